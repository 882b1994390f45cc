package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;

import java.nio.ByteBuffer;

/**
 * Captures the screen through the MediaProjection the user granted (the result Intent of
 * createScreenCaptureIntent) and hands the listener one bitmap about every 200 ms.
 */
public class ScreenCapture {
    public interface Listener {
        void onScreenCaptured(Bitmap bitmap);
    }

    private static final long FRAME_INTERVAL_MS = 200;

    private final HandlerThread thread = new HandlerThread("ScreenCapture");
    private final MediaProjection projection;
    private final ImageReader imageReader;
    private final VirtualDisplay virtualDisplay;
    private volatile Listener listener;
    private long lastFrameTime;

    public ScreenCapture(Activity activity, Intent resultData) {
        thread.start();
        Handler handler = new Handler(thread.getLooper());
        MediaProjectionManager manager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        projection = manager.getMediaProjection(Activity.RESULT_OK, resultData);
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        projection.registerCallback(new MediaProjection.Callback() {
            @Override
            public void onStop() {
                release();
            }
        }, handler);
        virtualDisplay = projection.createVirtualDisplay("ScreenCapture", width, height, dm.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(), null, handler);
        imageReader.setOnImageAvailableListener(this::onImageAvailable, handler);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void stop() {
        listener = null;
        projection.stop();
        release();
    }

    private void release() {
        virtualDisplay.release();
        imageReader.close();
        thread.quitSafely();
    }

    private void onImageAvailable(ImageReader reader) {
        Image image;
        try {
            image = reader.acquireLatestImage();
        } catch (IllegalStateException e) {
            return;
        }
        if (image == null) return;
        try {
            long now = System.currentTimeMillis();
            Listener l = listener;
            if (l == null || now - lastFrameTime < FRAME_INTERVAL_MS) return;
            lastFrameTime = now;
            Image.Plane plane = image.getPlanes()[0];
            ByteBuffer buffer = plane.getBuffer();
            int pixelStride = plane.getPixelStride();
            int rowPadding = plane.getRowStride() - pixelStride * image.getWidth();
            Bitmap padded = Bitmap.createBitmap(image.getWidth() + rowPadding / pixelStride, image.getHeight(), Bitmap.Config.ARGB_8888);
            padded.copyPixelsFromBuffer(buffer);
            Bitmap bitmap = Bitmap.createBitmap(padded, 0, 0, image.getWidth(), image.getHeight());
            if (bitmap != padded) padded.recycle();
            l.onScreenCaptured(bitmap);
        } finally {
            image.close();
        }
    }
}
