package property;

/** Listener of the project property sheet shown when a project archive is opened. */
public class PropertyListDialog {
    public interface Listener {
        /** The sheet was closed. */
        void onClose();

        /** The project was changed (imported, renamed or moved). */
        void onProjectChanged();
    }
}
