// Stand-in for the PhotoPicker library's PhotoPickerIntent: an Intent that opens the picker
// activity with its options. The chosen paths come back as the string list "select_result".
package com.foamtrace.photopicker.intent;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.foamtrace.photopicker.ImageConfig;
import com.foamtrace.photopicker.PhotoPickerActivity;
import com.foamtrace.photopicker.SelectModel;

public class PhotoPickerIntent extends Intent {

    public PhotoPickerIntent(Context context) {
        this(context, PhotoPickerActivity.class);
    }

    public PhotoPickerIntent(Context context, Class<? extends Activity> picker) {
        super(context, picker);
    }

    public void setSelectModel(SelectModel model) {
        putExtra(PhotoPickerActivity.EXTRA_SELECT_MODEL, model);
    }

    public void setShowCamera(boolean show) {
        putExtra(PhotoPickerActivity.EXTRA_SHOW_CAMERA, show);
    }

    public void setImageConfig(ImageConfig config) {
        putExtra(PhotoPickerActivity.EXTRA_IMAGE_CONFIG, config);
    }
}
