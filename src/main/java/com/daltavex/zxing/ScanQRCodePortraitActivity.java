/*
 * Runs the same single-shot QR scanner as the landscape-capable activity, using the same layout
 * and identical result handling. A decode returns RESULT_OK with the caller's deviceAddr (-1 if
 * missing) and the text under "result". Tapping the image-file control returns RESULT_OK with
 * "pickimage" true and no result text. Beep, vibration and format settings are applied 500 ms
 * after creation. The landscape check still runs, hiding the system bars on resume and on touch
 * down whenever the configuration reports landscape.
 */
package com.daltavex.zxing;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.daltavex.bitmaker.R;
import com.king.zxing.CaptureActivity;

import app.util.BarcodeConfig;

/**
 * 竖屏扫描二维码
 *
 */
public class ScanQRCodePortraitActivity extends CaptureActivity {


    public ScanQRCodePortraitActivity() {
    }

    private void onBackClick(View view) {
        onBackPressed();
    }

    // Scanner options, including the decode formats
    private void configureScanner() {
        // Turns on beep and vibration, turns off continuous scanning, and limits decoding to
        // BarcodeConfig.QR_CODE_FORMATS.
        getCaptureHelper().playBeep(true)
                .vibrate(true)
                .decodeFormats(BarcodeConfig.QR_CODE_FORMATS)
                .continuousScan(false);
    }

    @Override
    public boolean onResultCallback(String result) {
        // Echoes the deviceAddr from the launching intent, or -1 when it was not supplied, so the
        // caller can route the result.
        int deviceAddr = getIntent().getIntExtra("deviceAddr", -1);
        Intent intent = new Intent();
        intent.putExtra("deviceAddr", deviceAddr);
        intent.putExtra("result", result);
        setResult(RESULT_OK, intent);
        finish();
        return true;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_scan_qrcode;
    }



    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only touch-down events reapply the immersive flags. Other events go straight through to
        // the base class.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (isLandscape()) {
                this.hideSystemUi();
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @SuppressLint("InlinedApi")
    public void hideSystemUi() {
        getWindow()
                .getDecorView()
                .setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    public boolean isLandscape() {
        final int orientation = getResources().getConfiguration().orientation;
        return (orientation == Configuration.ORIENTATION_LANDSCAPE);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        findViewById(R.id.ivBack).setOnClickListener(this::onBackClick);
        // Shares RESULT_OK with a decoded scan, so callers must tell the two apart by the
        // "pickimage" extra.
        findViewById(R.id.textViewScanImageFile).setOnClickListener(view -> {
            Intent intent = new Intent();
            intent.putExtra("pickimage", true);
            setResult(RESULT_OK, intent);
            finish();
        });

        // The delayed task is never cancelled and still runs against the activity if it finishes
        // within 500 ms.
        new Handler(Looper.getMainLooper()).postDelayed(this::configureScanner, 500);
    }

    @Override
    public void onResume() {
        // Applied before super.onResume so the scanner preview starts with the bars already hidden
        // in landscape.
        if (isLandscape()) {
            this.hideSystemUi();
        }
        super.onResume();
    }

}
