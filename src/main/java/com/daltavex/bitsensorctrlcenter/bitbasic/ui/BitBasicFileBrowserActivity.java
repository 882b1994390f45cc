/*
 * An Android screen that shows one layout resource as its whole content and adds no behavior of
 * its own.
 */
package com.daltavex.bitsensorctrlcenter.bitbasic.ui;

import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;

import com.daltavex.bitmaker.R;

public class BitBasicFileBrowserActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views from this layout exist only after this call.
        setContentView(R.layout.activity_bitbasic_file_browser);
    }
}
