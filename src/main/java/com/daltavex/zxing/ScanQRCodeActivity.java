/*
 * Runs a camera QR scanner on top of CaptureActivity, with a back control and an image-file
 * control from the layout. A decoded code ends the activity with RESULT_OK, the caller's
 * deviceAddr extra (-1 if absent) and the text under "result". The image-file control also ends it
 * with RESULT_OK, but with "pickimage" set to true, so callers must check which extra is present.
 * Scanner options are applied 500 ms after onCreate. In landscape, the system bars are hidden on
 * resume and on each touch down.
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
 * 扫描二维码
 *
 */
public class ScanQRCodeActivity extends CaptureActivity {


    public ScanQRCodeActivity() {
    }

    private void onBackClick(View view) {
        onBackPressed();
    }

    // Scanner options, including the decode formats
    private void configureScanner() {
        // Single-shot scanning with beep and vibration, limited to the formats listed in
        // BarcodeConfig.QR_CODE_FORMATS.
        getCaptureHelper().playBeep(true)
                .vibrate(true)
                .decodeFormats(BarcodeConfig.QR_CODE_FORMATS)
                .continuousScan(false);
    }

    @Override
    public boolean onResultCallback(String result) {
        // Returns the requesting deviceAddr unchanged, so the caller can tie the scanned text to
        // the device it asked about.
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
        // Reapplies the flags on each touch down, which brings immersive mode back if the user
        // swiped the bars into view in landscape.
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
        // Gives the same RESULT_OK code as a scan but with no "result" extra, so the caller's
        // pickimage check decides the path.
        findViewById(R.id.textViewScanImageFile).setOnClickListener(view -> {
            Intent intent = new Intent();
            intent.putExtra("pickimage", true);
            setResult(RESULT_OK, intent);
            finish();
        });

        // Posted to the main looper and never removed, so it runs 500 ms later even if the
        // activity has finished by then.
        new Handler(Looper.getMainLooper()).postDelayed(this::configureScanner, 500);
    }

    @Override
    public void onResume() {
        // Hides the bars before the base class resumes scanning, so landscape starts full screen.
        if (isLandscape()) {
            this.hideSystemUi();
        }
        super.onResume();
    }

}
