package app.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches one picture from an HTTP URL (for example a camera snapshot) and hands it, or null on
 * failure, to the callback on the main thread. Its parameter is Object, as DeviceConnector runs it
 * as a raw AsyncTask (an Object[] holding the URL).
 */
public class BitmapLoadTask extends AsyncTask<Object, Void, Bitmap> {

    public interface BitmapLoadCallback {
        void onLoaded(Bitmap bitmap, BitmapLoadTask task);
    }

    private final BitmapLoadCallback callback;

    public BitmapLoadTask(BitmapLoadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Bitmap doInBackground(Object... urls) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL((String) urls[0]).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(10000);
            try (InputStream in = conn.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        callback.onLoaded(bitmap, this);
    }
}
