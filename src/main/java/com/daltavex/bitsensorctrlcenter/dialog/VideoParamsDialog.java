/*
 * Shows options for turning a set of images into a GIF or MP4: output type, frame rate,
 * transparency and time order. A range seek bar holds the rate in tenths of a frame per second,
 * from 1 to 200. Its change listener keeps a status line in step, and the plus and minus icons
 * nudge it. Choosing a type resets the rate and turns the transparency switch on or off. Confirm
 * passes the current choices to VideoParamsListener, and cancel does nothing.
 */
package com.daltavex.bitsensorctrlcenter.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.daltavex.bitmaker.R;
import com.jaygoo.widget.OnRangeChangedListener;
import com.jaygoo.widget.RangeSeekBar;

import app.util.DialogHelper;
import dialogs.AppDialog;

public class VideoParamsDialog {
    public interface VideoParamsListener {
        /**
         * @param valFps        帧率（每秒帧数）
         * @param transBlack    透明通道指示
         */
        void onParamsChosen(boolean isGif, float valFps, boolean transBlack, boolean ascending);
    }

    /**
     * Held strongly; each show call inflates a fresh view and keeps no other state here.
     */
    private Activity activity;

    public VideoParamsDialog(Activity activity) {
        this.activity = activity;
    }

    /**
     * 显示合成动画或视频的选项对话框
     *
     * @param totalImageCount 图片总数量
     * @param listener        当用户参数选择完成并单击确定时调用函数
     */
    public void show(int totalImageCount, VideoParamsListener listener) {
        View rootView = LayoutInflater.from(activity).inflate(R.layout.dialog_make_video_params, null);
        final RadioGroup radioGrpType = (RadioGroup) rootView.findViewById(R.id.radioGroupType);
        final SwitchCompat transSwitch = rootView.findViewById(R.id.switchTransBlack);   // 透明通道指示

        TextView textViewTotalFrames = rootView.findViewById(R.id.textViewTotalFrames);
        TextView textViewSeekStatus = rootView.findViewById(R.id.textViewSeekStatus);

        final RangeSeekBar rangeSeekBar = rootView.findViewById(R.id.seekBarValue);
        ImageView imageViewSubtract = rootView.findViewById(R.id.imageViewSubtract);
        ImageView imageViewAdd = rootView.findViewById(R.id.imageViewAdd);

        // 升序/降序
        SwitchCompat switchOrder = rootView.findViewById(R.id.switchOrder);
        // Only relabels the switch when it changes; the first label comes from the layout.
        switchOrder.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                switchOrder.setText("时间升序");
            } else {
                switchOrder.setText("时间降序");
            }
        });

        // 设置显示
        textViewTotalFrames.setText("总帧数：" + totalImageCount);

        // Slider units are tenths of fps: 1 means 0.1 fps and 200 means 20 fps.
        rangeSeekBar.setRange(1, 200, 1.0f);

        rangeSeekBar.setIndicatorTextDecimalFormat("0");
        rangeSeekBar.setOnRangeChangedListener(new OnRangeChangedListener() {
            @Override
            public void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue, boolean isFromUser) {
                // 取整
                int value = (int) leftValue;
                // At slider value 50 this reads 5.0 frames per second and 0.200 seconds per frame
                // (10 / 50).
                String text = String.format("帧率：每秒%01.1f帧，每帧%01.3f秒", ((float) value) / 10, 10.0f / value);
                textViewSeekStatus.setText(text);
            }

            @Override
            public void onStartTrackingTouch(RangeSeekBar view, boolean isLeft) {
            }

            @Override
            public void onStopTrackingTouch(RangeSeekBar view, boolean isLeft) {
            }
        });

        // Set after the listener is registered, so the status text is filled. The type check below
        // then overrides this value.
        rangeSeekBar.setProgress(50);

        // Registered before the first check() so the default type's state is applied. GIF sets 50
        // (5 fps) and allows transparency; MP4 sets 100 (10 fps) and forces transparency off.
        radioGrpType.setOnCheckedChangeListener((group, checkedId) -> {
            if (checkedId == R.id.radioButtonGIF) {
                rangeSeekBar.setProgress(50);
                transSwitch.setEnabled(true);
            } else {
                rangeSeekBar.setProgress(100);
                transSwitch.setChecked(false);
                transSwitch.setEnabled(false);
            }
        });

        // Up to 10 images default to GIF; more default to MP4.
        if (totalImageCount <= 10) {
            radioGrpType.check(R.id.radioButtonGIF);
        } else {
            radioGrpType.check(R.id.radioButtonMP4);
        }

        imageViewAdd.setOnClickListener(v -> increaseProgress(rangeSeekBar, v));

        imageViewSubtract.setOnClickListener(v -> decreaseProgress(rangeSeekBar, v));

        AppDialog dialog = DialogHelper.buildDialog(activity, rootView, "合成视频动画", (dialog1, which) -> {
            confirmParams(listener, radioGrpType, rangeSeekBar, transSwitch, switchOrder, dialog1, which);
        }, (dialog12, which) -> {
            ignoreCancel(dialog12, which);
        }, true);

        dialog.show();
    }

    private static void ignoreCancel(DialogInterface dialog1, int which) {
    }

    private static void confirmParams(VideoParamsListener listener, RadioGroup radioGrpType, RangeSeekBar rangeSeekBar, SwitchCompat transSwitch, SwitchCompat switchOrder, DialogInterface dialog, int which) {
        boolean isGIF = (radioGrpType.getCheckedRadioButtonId() == R.id.radioButtonGIF);
        // Progress is cut to an int and divided by 10; for example, 73 gives 7.3 fps.
        float valFps = ((int) rangeSeekBar.getLeftSeekBar().getProgress()) / 10.0f;
        boolean transBlack = transSwitch.isChecked();
        // Checked means ascending time order, matching the switch label.
        boolean ascending = switchOrder.isChecked();

        // 返回用户选择结果
        listener.onParamsChosen(isGIF, valFps, transBlack, ascending);
    }

    /**
     * Steps up by one tenth of a frame per second and ignores clicks at the maximum.
     */
    private static void increaseProgress(RangeSeekBar rangeSeekBar, View v) {
        float value = rangeSeekBar.getLeftSeekBar().getProgress() + 1;
        if (value <= rangeSeekBar.getMaxProgress()) {
            rangeSeekBar.setProgress(value);
        }
    }

    /**
     * 减少帧率，最小为 1
     */
    private static void decreaseProgress(RangeSeekBar rangeSeekBar, View v) {
        // Stops at 1, which is 0.1 fps.
        float value = rangeSeekBar.getLeftSeekBar().getProgress() - 1;
        if (value >= 1) {
            rangeSeekBar.setProgress(value);
        }
    }
}
