// Stand-in for the PhotoPicker library's PhotoPickerPortraitActivity: the picker held in portrait.
package com.foamtrace.photopicker;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

public class PhotoPickerPortraitActivity extends PhotoPickerActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onCreate(savedInstanceState);
    }
}
