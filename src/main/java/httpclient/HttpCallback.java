package httpclient;

import android.graphics.Bitmap;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Result callbacks of one HTTP request. HttpClient calls them on the main thread; a caller
 * overrides only the ones it needs.
 */
public abstract class HttpCallback {

    /** Called before the request goes out. */
    public void onPreStart() {
    }

    /** The raw body with the response headers; by default it is handed on as UTF-8 text. */
    public void onSuccessBytes(Map<String, String> headers, byte[] bytes) {
        onSuccess(bytes == null ? "" : new String(bytes, StandardCharsets.UTF_8));
    }

    /** The response body as text. */
    public void onSuccess(String response) {
    }

    /** A decoded image (image loads only). */
    public void onImageLoaded(Map<String, String> headers, Bitmap bitmap) {
    }

    /** errorNo is the HTTP status, or -1 when no response arrived. By default it goes on to onError. */
    public void onFailure(int errorNo, String strMsg) {
        onError(errorNo, strMsg);
    }

    public void onError(int errorNo, String strMsg) {
        Log.w("HttpCallback", "request failed: " + errorNo + " " + strMsg);
    }

    /** Called last, after success or failure. */
    public void onFinish() {
    }
}
