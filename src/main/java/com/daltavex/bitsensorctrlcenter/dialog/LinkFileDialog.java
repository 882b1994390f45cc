/*
 * Shows a dialog that collects a name, a media URL and a media type, then writes a .bitlnk link
 * file into an existing directory through MediaLink. showForFile and showWithDefaults build and
 * show the dialog. The URL field previews the image with Glide when it loses focus. The positive
 * button runs saveLinkFile, which checks the input, writes the file and reports its absolute path
 * to the optional OnFileSavedListener.
 */
package com.daltavex.bitsensorctrlcenter.dialog;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatSpinner;

import com.daltavex.bitmaker.R;
import com.bumptech.glide.Glide;
import com.google.blockly.android.ui.fieldview.BasicFieldDropdownView;

import java.io.File;
import java.lang.ref.WeakReference;

import app.util.DialogHelper;
import app.util.MediaLink;
import dialogs.AppDialog;

/**
 * 图片/视频文件链接对话框
 */
public class LinkFileDialog {
    /**
     * Called only after the link file was written successfully, with the new file's absolute path.
     */
    public interface OnFileSavedListener {
        void onSaved(String fullFilename);
    }

    /**
     * Weak, so this object does not keep the activity alive; each show call reads it again and
     * gives up if it has been collected.
     */
    private final WeakReference<Activity> activityRef;

    public LinkFileDialog(Activity activity) {
        activityRef = new WeakReference<>(activity);
    }

    /**
     * Optional; when null, a successful save only closes the dialog.
     */
    private OnFileSavedListener listener = null;

    public void setListener(OnFileSavedListener listener) {
        this.listener = listener;
    }

    public void showForFile(String itemFullFileName) {
        showWithDefaults(itemFullFileName, "", "", "jpg");
    }

    /**
     * itemFullFileName is used as the parent directory of the new link file. If that path does not
     * exist, or the activity is gone, the method returns without showing anything.
     */
    public void showWithDefaults(String itemFullFileName, String defaultName, String defaultUrl, String defaultType) {
        if (!new File(itemFullFileName).exists()) return;
        Activity activity = activityRef.get();
        if (activity == null) return;

        View rootView = LayoutInflater.from(activity).inflate(R.layout.dialog_create_linkfile, null);
        ImageView imageView = (ImageView) rootView.findViewById(R.id.imageView);

        EditText editText = rootView.findViewById(R.id.editTextName);
        editText.setText(defaultName);

        EditText editTextUrl = rootView.findViewById(R.id.editTextUrl);
        editTextUrl.setText(defaultUrl);
        // Previews a supplied URL at once; an empty default leaves the image blank until the field
        // loses focus.
        if (defaultUrl.length() > 0) {
            Glide.with(activity).
                    load(defaultUrl).
                    into(imageView);
        }
        editTextUrl.setOnFocusChangeListener((view, hasFocus) -> loadPreviewOnFocus(activity, editTextUrl, imageView, view, hasFocus));

        AppCompatSpinner tspinner = rootView.findViewById(R.id.spinnerType);
        BasicFieldDropdownView.setUnFocusable(tspinner);

        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item);
        spinnerAdapter.setDropDownViewResource(R.layout.sensor_spinner_dropdown_item);
        spinnerAdapter.add("jpg");
        spinnerAdapter.add("png");
        spinnerAdapter.add("bmp");
        spinnerAdapter.add("svg");
        spinnerAdapter.add("mp4");

        tspinner.setAdapter(spinnerAdapter);
        tspinner.setSelection(0);

        // Selects the entry equal to defaultType. An empty or unknown type keeps the first entry,
        // jpg, which was selected just above.
        if (defaultType.length() > 0) {
            for (int i = 0; i < spinnerAdapter.getCount(); i++) {
                String ext = spinnerAdapter.getItem(i);
                if (ext.equals(defaultType)) {
                    tspinner.setSelection(i);
                }
            }
        }

        AppDialog dlg = DialogHelper.buildDialog(activity, rootView,
                "创建媒体链接", null, null, false);
        dlg.
                withNegativeText(activity.getString(R.string.cancel)).
                setNegativeClick(v -> dismissDialog(dlg, v));
        dlg.
                withPositiveText("创建").
                setPositiveClick(v -> saveLinkFile(editText, activity, itemFullFileName, editTextUrl, tspinner, dlg, v));

        dlg.show();
    }

    /**
     * Runs on every focus change but loads only when focus leaves the field. The untrimmed text is
     * passed to Glide, so edits are previewed before saving.
     */
    private static void loadPreviewOnFocus(Activity activity, EditText editTextUrl, ImageView imageView, View view, boolean hasFocus) {
        if (!hasFocus) {
            String url = editTextUrl.getText().toString();
            Glide.with(activity).
                    load(url).
                    into(imageView);
        }
    }

    private static void dismissDialog(AppDialog dlg, View v) {
        dlg.dismiss();
    }

    /**
     * Checks run in this order: name, existing file, URL. Each failure shows a message and leaves
     * the dialog open. The trimmed name "photo" under directory /x gives /x/photo.bitlnk.
     */
    private void saveLinkFile(EditText editText, Activity activity, String itemFullFileName, EditText editTextUrl, AppCompatSpinner tspinner, AppDialog dlg, View v) {
        String name = editText.getText().toString().trim();
        if (name.length() == 0) {
            DialogHelper.showTextMessage(activity, "名字不可为空");
            return;
        }

        File linkFile = new File(itemFullFileName, name + ".bitlnk");
        if (linkFile.exists()) {
            DialogHelper.showTextMessage(activity, "文件已存在，请修改名字");
            return;
        }
        String url = editTextUrl.getText().toString().trim();
        if (url.length() == 0) {
            DialogHelper.showTextMessage(activity, "网址不可为空");
            return;
        }

        String type = tspinner.getSelectedItem().toString();
        MediaLink mediaLink = new MediaLink(url, type);

        // The listener is called and the dialog closed only when write reports success. On failure
        // a toast appears and the dialog stays open for another try.
        if (mediaLink.write(linkFile)) {
            if (listener != null) {
                listener.onSaved(linkFile.getAbsolutePath());
            }

            dlg.dismiss();
        } else {
            DialogHelper.showToastText("保存失败！");
        }
    }
}
