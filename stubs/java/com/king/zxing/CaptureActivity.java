// Stand-in for zxing-lite 1.x's CaptureActivity: shows the subclass's layout and scans through a
// CaptureHelper. A decoded text goes to onResultCallback; when that does not take it, the activity
// returns it under SCAN_RESULT and finishes.
package com.king.zxing;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public abstract class CaptureActivity extends AppCompatActivity {
    public static final String KEY_RESULT = "SCAN_RESULT";

    private CaptureHelper captureHelper;

    /** The content layout. */
    public abstract int getLayoutId();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        captureHelper = new CaptureHelper(this);
    }

    public CaptureHelper getCaptureHelper() {
        return captureHelper;
    }

    /** Returns true when the subclass has dealt with the result itself. */
    public boolean onResultCallback(String result) {
        return false;
    }

    void handleResult(String text) {
        if (!onResultCallback(text)) {
            Intent intent = new Intent();
            intent.putExtra(KEY_RESULT, text);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        captureHelper.onResume();
    }

    @Override
    public void onPause() {
        captureHelper.onPause();
        super.onPause();
    }
}
