package sensor;

import com.daltavex.bitblockly.SensorRegistry;
import com.daltavex.bitblockly.ui.BitBlocklyActivity;

import java.lang.ref.WeakReference;

/**
 * Pauses the phone sensors a running program has opened while the screen is paused, and resumes
 * them afterwards (CameraController.onPause/onResume/destroy).
 */
public class CodeText {
    private final WeakReference<BitBlocklyActivity> activityRef;

    public CodeText(BitBlocklyActivity activity) {
        activityRef = new WeakReference<>(activity);
    }

    /** Resumes the sensors paused by stop(). */
    public void start() {
        SensorRegistry registry = getRegistry();
        if (registry != null) registry.activateAll();
    }

    /** Pauses the started sensors; they stay marked as started. */
    public void stop() {
        SensorRegistry registry = getRegistry();
        if (registry != null) registry.deactivateAll();
    }

    private SensorRegistry getRegistry() {
        BitBlocklyActivity activity = activityRef.get();
        return activity == null ? null : activity.getBlocklyConfig();
    }
}
