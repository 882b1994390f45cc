/*
 * Shows a recording dialog built on BitAudioRecorder. A mic button toggles recording of a
 * timestamp-named .m4a file in the given folder, and the status text shows the running seconds.
 * Once the file exists and no recording is running, tapping the status text opens PlayDialogHelper
 * to play it back. The positive button stops recording and reports save=true, and the other button
 * stops, deletes the file and reports false. The mic button's view tag marks recording in
 * progress, and both a manual stop and the recorder's own onStop clear it.
 */
package app.audio;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.daltavex.bitmaker.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.util.AppUtils2;
import app.util.DialogHelper;

import dialogs.AppDialog;

/**
 * 录音对话框辅助类，用于显示和管理录音对话框。
 * 提供点击播放文件、开始/停止录音等功能。
 */
public class RecordDialogHelper {
    /**
     * 显示录音对话框。
     *
     * @param context 应用上下文
     * @param path    音频文件夹路径
     * @param listener 结果监听器，保存或丢弃录音后回调
     */
    public static void showRecordDialog(final Activity context, String path, final RecordResultListener listener) {
        // Each dialog gets its own recorder, and the save and discard listeners below call
        // stopRecord on that recorder.
        final BitAudioRecorder recorder = new BitAudioRecorder();
        recorder.setHighQuality();
        final String fileName;
        String prefix = "声音_";
        // The timestamp has one-second resolution, so dialogs opened within the same second for
        // the same folder get the same file name.
        String date = new SimpleDateFormat("yyyyMMdd_HHmmss",
                Locale.CHINA).format(new Date());
        String name = prefix + date + ".m4a";
        // The folder and the name are joined with "/", and this one path is shared by recording,
        // playback and discard.
        fileName = path + "/" + name;
        recorder.setOutputPath(fileName);
        // 600 seconds: the recorder stops itself once its count passes 600, and its onStop
        // callback then resets the UI.
        recorder.setMaxDuration(10 * 60);

        // 1. 加载自定义布局用于显示在对话框中
        LayoutInflater inflater = LayoutInflater.from(context);
        final View dialogView = inflater.inflate(R.layout.dialog_record_play, null);
        final TextView textViewStatus = dialogView.findViewById(R.id.textViewStatus);
        final ImageView imageViewCtrl = dialogView.findViewById(R.id.imageViewCtrl);
        imageViewCtrl.setBackground(AppUtils2.getDrawableSafe(context, R.drawable.red_button_style));
        imageViewCtrl.setImageResource(R.drawable.bd_asr_mic);
        textViewStatus.setText("点击录音");
        // 1.1 弹出界面点击事件：播放文件
        textViewStatus.setOnClickListener(v -> onPlayFileClick(fileName, imageViewCtrl, context, v));

        // 1.2 弹出界面点击事件：录音按钮
        imageViewCtrl.setOnClickListener(v -> onRecordClick(imageViewCtrl, textViewStatus, context, recorder, v));

        // 2. 构建对话框界面
        AppDialog builder = DialogHelper.buildDialog(
                context,
                dialogView,
                "录音",
                (dialog, which) -> onSaveClick(recorder, listener, dialog, which),
                (dialog, which) -> onDiscardClick(recorder, fileName, listener, dialog, which),
                true
        );
        builder.withPositiveText(context.getString(R.string.save));
        // Touching outside does not close this dialog, so that gesture cannot skip the save or
        // discard step.
        builder.setCanceledOnTouchOutside(false);
        builder.show();
    }

    /**
     * 点击录音文件时播放。
     *
     * @param myFilePath 要播放的音频文件路径
     * @param button 录音按钮
     * @param context Activity
     * @param view 按钮视图
     */
    private static void onPlayFileClick(String myFilePath, ImageView button, Activity context, View view) {
        // A null tag means no recording is running, so the file is never opened for playback while
        // it is still being written.
        if (new File(myFilePath).exists() && button.getTag() == null) {
            PlayDialogHelper.showRecordPlayDialog(context, myFilePath, true);
        }
    }

    /**
     * 开始/停止录音。
     *
     * @param button 录音按钮
     * @param textViewStatus 状态文本视图
     * @param context Activity
     * @param recorder 录音器
     * @param v 按钮视图
     */
    private static void onRecordClick(ImageView button, TextView textViewStatus, Activity context, BitAudioRecorder recorder, View v) {
        // A non-null tag means recording, so this branch stops the recording.
        if (button.getTag() != null) {
            button.setTag(null);
            // 正在录制，则停止
            button.setImageResource(R.drawable.bd_asr_mic);
            textViewStatus.setTextColor(AppUtils2.getColorSafe(context, R.color.colorText));
            // stopRecord also fires the onStop callback given at start, which resets the same
            // views again and appends the play mark.
            recorder.stopRecord();
        } else {
            button.setTag(1);
            // 开始录音
            button.setImageResource(R.drawable.ic_stop_white_24dp);
            textViewStatus.setTextColor(AppUtils2.getColorSafe(context, R.color.colorPrimaryRedLight));
            // A new callback is made on each start because BitAudioRecorder drops its listener
            // after onStop.
            recorder.startRecord(new BitAudioRecorder.RecordCallback() {
                @Override
                public void onProgress(int duration) {
                    // Shows, for example, "12 / 600 s" while recording.
                    textViewStatus.setText(duration + " / " + recorder.getMaxDuration() + " s");
                }

                @Override
                public void onStop() {
                    // Clearing the tag here also covers the automatic stop at the maximum
                    // duration, when no click has cleared it.
                    button.setTag(null);
                    textViewStatus.setBackground(AppUtils2.getDrawableSafe(context, R.drawable.flatbutton));
                    textViewStatus.setText(textViewStatus.getText().toString() + " \u25b6\ufe0e");
                    button.setImageResource(R.drawable.bd_asr_mic);
                    textViewStatus.setTextColor(AppUtils2.getColorSafe(context, R.color.colorText));
                }
            });
        }
    }

    /**
     * 保存录音文件。
     *
     * @param recorder 录音器
     * @param listener 结果监听器
     * @param dialog 对话框
     * @param which 按钮类型
     */
    private static void onSaveClick(BitAudioRecorder recorder, RecordResultListener listener, DialogInterface dialog, int which) {
        // Stopping first finalizes the file before the listener is told to keep it.
        recorder.stopRecord();
        if (listener != null) {
            listener.onResult(true);
        }
    }

    /**
     * 丢弃录音文件。
     *
     * @param recorder 录音器
     * @param fileName 文件路径
     * @param listener 结果监听器
     * @param dialog 对话框
     * @param which 按钮类型
     */
    private static void onDiscardClick(BitAudioRecorder recorder, String fileName, RecordResultListener listener, DialogInterface dialog, int which) {
        recorder.stopRecord();
        // Deleting after stopRecord means the recorder is no longer writing to the file, and the
        // result of delete is not checked.
        new File(fileName).delete();
        if (listener != null) {
            listener.onResult(false);
        }
    }

    /**
     * 录音结果回调接口。
     */
    public interface RecordResultListener {

        /**
         * 将弹出界面结果回传
         *
         * @param save 是保存
         */
        void onResult(boolean save);
    }

}
