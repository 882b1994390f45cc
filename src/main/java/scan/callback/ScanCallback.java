package scan.callback;

import android.graphics.Bitmap;

import com.google.zxing.Result;

/**
 * Receives a decoded ZXing Result together with the barcode bitmap and a scale factor.
 */
public interface ScanCallback {

    /**
     * 扫码结果回调
     */
    void onScanResult(Result result, Bitmap barcodeBitmap, float scaleFactor);
}
