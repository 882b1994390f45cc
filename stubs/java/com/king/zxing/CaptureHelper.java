// Stand-in for zxing-lite 1.x's CaptureHelper: runs the back camera's preview with no view and
// decodes each frame with the ZXing core reader, limited to the chosen formats. A decoded text is
// handed to the activity on the main thread, with a beep and a buzz when asked for. Without a
// camera (as under Robolectric) it decodes nothing; decode() reads a frame given to it directly.
package com.king.zxing;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

@SuppressWarnings("deprecation")
public class CaptureHelper {
    private final CaptureActivity activity;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final AtomicBoolean busy = new AtomicBoolean(false);
    private boolean playBeep = false;
    private boolean vibrate = false;
    private boolean continuousScan = false;
    private Collection<BarcodeFormat> decodeFormats;
    private Camera camera;
    private volatile boolean done = false;

    CaptureHelper(CaptureActivity activity) {
        this.activity = activity;
    }

    public CaptureHelper playBeep(boolean playBeep) {
        this.playBeep = playBeep;
        return this;
    }

    public CaptureHelper vibrate(boolean vibrate) {
        this.vibrate = vibrate;
        return this;
    }

    public CaptureHelper decodeFormats(Collection<BarcodeFormat> formats) {
        this.decodeFormats = formats;
        return this;
    }

    /** When false, scanning stops after the first result. */
    public CaptureHelper continuousScan(boolean continuousScan) {
        this.continuousScan = continuousScan;
        return this;
    }

    /** Decodes one frame of luminance data (the Y plane of an NV21 preview frame); null when it holds no code. */
    public Result decode(byte[] yuv, int width, int height) {
        MultiFormatReader reader = new MultiFormatReader();
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        if (decodeFormats != null && !decodeFormats.isEmpty()) {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        }
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        reader.setHints(hints);
        try {
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(yuv, width, height, 0, 0, width, height, false);
            return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (NotFoundException e) {
            return null;
        }
    }

    void onResume() {
        done = false;
        try {
            camera = Camera.open();
            if (camera == null) return;
            camera.setPreviewTexture(new SurfaceTexture(0));
            Camera.Size size = camera.getParameters().getPreviewSize();
            camera.setPreviewCallback((data, cam) -> onFrame(data, size.width, size.height));
            camera.startPreview();
        } catch (Exception e) {
            Log.w("CaptureHelper", "no camera preview", e);
            onPause();
        }
    }

    void onPause() {
        if (camera != null) {
            try {
                camera.setPreviewCallback(null);
                camera.stopPreview();
            } finally {
                camera.release();
                camera = null;
            }
        }
    }

    private void onFrame(byte[] data, int width, int height) {
        if (done || data == null || !busy.compareAndSet(false, true)) return;
        new Thread(() -> {
            Result result = decode(data, width, height);
            busy.set(false);
            if (result != null) main.post(() -> deliver(result.getText()));
        }, "capture-decode").start();
    }

    /** Hands a decoded text to the activity, as a decoded frame does. */
    void deliver(String text) {
        if (done) return;
        if (!continuousScan) {
            done = true;
            onPause();
        }
        if (playBeep) {
            new ToneGenerator(AudioManager.STREAM_MUSIC, 80).startTone(ToneGenerator.TONE_PROP_BEEP, 150);
        }
        if (vibrate) {
            Vibrator v = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            if (v != null) v.vibrate(200);
        }
        activity.handleResult(text);
    }
}
