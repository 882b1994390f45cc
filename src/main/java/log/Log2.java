package log;

import android.util.Log;

/**
 * Error log lines for the drawing helpers.
 */
public class Log2 {
    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
