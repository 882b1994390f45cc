// Stand-in for the PhotoPicker library's picker screen: lists the device's images (from
// MediaStore, filtered by the ImageConfig), optionally led by a "take photo" row, and returns the
// chosen file path in the string list extra "select_result".
package com.foamtrace.photopicker;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PhotoPickerActivity extends Activity {
    public static final String EXTRA_SELECT_MODEL = "select_count_mode";
    public static final String EXTRA_SHOW_CAMERA = "show_camera";
    public static final String EXTRA_IMAGE_CONFIG = "image_config";
    public static final String EXTRA_RESULT = "select_result";
    private static final int REQUEST_CAMERA = 1;

    private final List<String> paths = new ArrayList<>();
    private boolean showCamera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showCamera = getIntent().getBooleanExtra(EXTRA_SHOW_CAMERA, false);
        ImageConfig config = (ImageConfig) getIntent().getSerializableExtra(EXTRA_IMAGE_CONFIG);
        loadImages(config);

        List<String> rows = new ArrayList<>();
        if (showCamera) rows.add("Take photo");
        for (String p : paths) rows.add(new File(p).getName());
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        list.setOnItemClickListener((parent, view, position, id) -> {
            if (showCamera && position == 0) {
                startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
            } else {
                finishWith(paths.get(showCamera ? position - 1 : position));
            }
        });
        setContentView(list);
    }

    private void loadImages(ImageConfig config) {
        String[] columns = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.SIZE, MediaStore.Images.Media.MIME_TYPE};
        try (Cursor c = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns,
                null, null, MediaStore.Images.Media.DATE_ADDED + " DESC")) {
            while (c != null && c.moveToNext()) {
                if (config != null && c.getLong(1) < config.minSize) continue;
                if (config != null && config.mimeType != null && config.mimeType.length > 0
                        && !Arrays.asList(config.mimeType).contains(c.getString(2))) continue;
                paths.add(c.getString(0));
            }
        } catch (SecurityException e) {
            // Without storage permission the list stays empty; the camera row still works.
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CAMERA || resultCode != RESULT_OK || data == null) return;
        Bitmap photo = (Bitmap) data.getExtras().get("data");
        if (photo == null) return;
        File file = new File(getExternalCacheDir(), "photo_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
            finishWith(file.getAbsolutePath());
        } catch (IOException e) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    private void finishWith(String path) {
        ArrayList<String> result = new ArrayList<>();
        result.add(path);
        setResult(RESULT_OK, new Intent().putStringArrayListExtra(EXTRA_RESULT, result));
        finish();
    }
}
