package app.util;

import android.content.Context;
import android.os.PowerManager;

/**
 * Keeps the screen and CPU awake between acquire() and release(). Calls are counted, so each
 * acquire needs its own release; a release with nothing held does nothing.
 */
public class WakeLockHolder {
    private final PowerManager.WakeLock wakeLock;

    @SuppressWarnings("deprecation")
    public WakeLockHolder(Context context, String tag) {
        PowerManager pm = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, tag);
        wakeLock.setReferenceCounted(true);
    }

    public void acquire() {
        wakeLock.acquire();
    }

    public void release() {
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
