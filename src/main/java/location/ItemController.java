package location;

/**
 * GPS state of the phone, posted on the EventBus while a program reads the location sensor, so
 * that the block editor can show it with its GPS icon.
 */
public class ItemController {

    public enum GpsState {update, disabled, enabled}

    public static class GpsStatusEvent {
        public final GpsState state;
        /** With update: 0 no signal, 1 searching (no fix), 2 position fixed. */
        public final int level;

        public GpsStatusEvent(GpsState state, int level) {
            this.state = state;
            this.level = level;
        }
    }
}
