package handler;

import android.os.Handler;
import android.os.Looper;

/** Runs work on the main (UI) thread. */
public class ServiceHelper {
    private final Handler handler = new Handler(Looper.getMainLooper());

    public boolean post(Runnable r) {
        return handler.post(r);
    }

    public boolean postDelayed(Runnable r, long delayMillis) {
        return handler.postDelayed(r, delayMillis);
    }
}
