/*
 * Shows a dialog that plays an audio file with a play/stop toggle and, while playing, an "elapsed
 * / total" text refreshed each second. The control's view tag holds the state: null while idle and
 * non-null while playing. A click asks AudioHelper to play and gives it two callbacks: one resets
 * the button and text, the other seeds a PlaybackTicker from the player's duration and starts it.
 * Dismissing the dialog always cancels the ticker and stops playback, and for local files the
 * dialog clicks its own button shortly after it appears.
 */
package app.audio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.daltavex.bitmaker.R;

import java.io.File;

import app.util.AudioHelper;
import app.util.DialogHelper;

import dialogs.AppDialog;

/**
 * 音频播放对话框辅助类，用于显示和管理声音文件播放对话框。
 * 提供时间格式化、播放控制等功能。
 */
public class PlayDialogHelper {
    /**
     * 将秒数格式化为 "mm:ss" 或 "00:ss" 格式的时间字符串。
     *
     * @param seconds 秒数
     * @return 格式化后的时间字符串
     */
    public static String formatTime(int seconds) {
        // Minutes are never capped: 75 gives "01:15", 605 gives "10:05" and 6000 gives "100:00".
        if (seconds >= 60) {
            int min = seconds / 60;
            int sec = seconds % 60;
            if (min < 10) {
                if (sec < 10) return "0" + min + ":0" + sec;
                else return "0" + min + ":" + sec;
            } else {
                if (sec < 10) return min + ":0" + sec;
                else return min + ":" + sec;
            }
        } else if (seconds < 60) {
            // The zero pad applies only to 0 through 9, so 7 gives "00:07" and 42 gives "00:42".
            if (seconds >= 0 && seconds < 10) return "00:0" + seconds;
            else return "00:" + seconds;
        }
        return "";
    }

    /**
     * 显示录音播放对话框。
     *
     * @param context    应用上下文
     * @param myFilePath 声音文件路径
     * @param isLocal    是否为本地文件
     */
    @SuppressLint("SetTextI18n")
    public static void showRecordPlayDialog(Activity context, String myFilePath, boolean isLocal) {
        // 1. 加载自定义布局用于显示在对话框中
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with no parent because the dialog supplies the container.
        final View dialogView = inflater.inflate(R.layout.dialog_record_play, null);

        final TextView textViewStatus = dialogView.findViewById(R.id.textViewStatus);
        final ImageView imageViewCtrl = dialogView.findViewById(R.id.imageViewCtrl);
        // The play icon matches the null tag, which onPlayClick reads as idle.
        imageViewCtrl.setImageResource(R.drawable.ic_play_arrow_white_24dp);
        if (isLocal) {
            // 本地声音文件，显示播放进度
            textViewStatus.setText("00:00 / 00:00");
        } else {
            textViewStatus.setText("点击播放");
        }
        final Handler handler = new Handler(Looper.getMainLooper());
        final PlayDialogHelper.PlaybackTicker ticker = new PlayDialogHelper.PlaybackTicker() {
            @Override
            public void run() {
                // Reposting stops once elapsed passes duration: a 3-second file shows 00:00 /
                // 00:03 through 00:03 / 00:03, and then the tick ends.
                if (elapsed > duration) return;
                textViewStatus.setText(formatTime(elapsed) + " / " + formatTime(duration));
                elapsed++;
                handler.postDelayed(this, 1000);
            }
        };

        // The handler and ticker created here are shared by the click, show and dismiss listeners,
        // so any of them can cancel a tick that another one posted.
        imageViewCtrl.setOnClickListener(v -> onPlayClick(imageViewCtrl, handler, ticker, textViewStatus, myFilePath, context, v));

        // 2. 构建对话框
        AppDialog builder = DialogHelper.buildDialog(
                context,
                dialogView,
                new File(myFilePath).getName(),
                (dialog, which) -> onIgnoredButton(dialog, which),
                null,
                true
        );
        if (isLocal) {
            // Only local files start playing without a tap; other files wait for a click.
            builder.setOnShowListener(dialog -> onDialogShow(handler, imageViewCtrl, dialog));
        }
        builder.setOnDismissListener(dialog -> onDialogDismiss(handler, ticker, dialog));

        builder.setCanceledOnTouchOutside(true);
        builder.withPositiveText(context.getString(R.string.close));
        builder.show();
    }


    /**
     * 播放进度计时器，用于更新播放进度显示。
     */
    private static abstract class PlaybackTicker implements Runnable {
        /**
         * 当前播放时间(秒)
         */
        public int elapsed = 0;
        /**
         * 录音总时长(秒)
         */
        public int duration = 0;
    }

    /**
     * 处理弹出播放按钮功能。
     * 点击播放/停止按钮。
     *
     * @param button  播放/停止按钮
     * @param handler Handler
     * @param ticker  播放计时器
     * @param status  状态文本视图
     * @param file    文件路径
     * @param context Activity
     * @param view    按钮视图
     */
    private static void onPlayClick(ImageView button, Handler handler, PlaybackTicker ticker, TextView status,
                                    String file, Activity context, View view) {
        // A non-null tag means playing, so this branch is the stop path, and clearing the tag
        // makes the next click play again.
        if (button.getTag() != null) {
            button.setTag(null);
            // 当前是播放状态，则停止
            button.setImageResource(R.drawable.ic_play_arrow_white_24dp);
            // Removing the ticker before stopping means the status text is not overwritten after
            // it is reset to the idle label.
            handler.removeCallbacks(ticker);
            AudioHelper.stopCurrent();
            status.setText("点击播放");
        } else {
            // The tag is set before playback is requested, so a second click arriving before the
            // start callback still takes the stop path.
            button.setTag(1);
            // 按钮状态改为停止，准备开始播放
            button.setImageResource(R.drawable.ic_stop_white_24dp);
            // The first callback resets the button and text through resetPlayButton, and the
            // second one starts the ticker through startPlayback.
            AudioHelper.playSoundFileWithCallbacks(
                    file, 1.0F,
                    mp -> resetPlayButton(handler, ticker, button, status, mp),
                    mp -> startPlayback(ticker, handler, mp)
            );
            AudioHelper.warnIfSilent(context);
        }
    }

    /**
     * 空的按钮点击监听器，用于忽略确定和取消按钮。
     */
    private static void onIgnoredButton(DialogInterface dialog, int which) {
    }

    /**
     * 对话框显示后的回调，延迟自动播放。
     */
    private static void onDialogShow(Handler handler, final ImageView imageViewCtrl, DialogInterface dialog) {
        // The 200 ms delay gives the dialog time to appear, and callOnClick runs onPlayClick
        // exactly as a user tap would.
        handler.postDelayed(imageViewCtrl::callOnClick, 200);
    }

    /**
     * 对话框关闭时调用，停止播放并清理资源。
     */
    private static void onDialogDismiss(Handler handler, PlaybackTicker ticker, DialogInterface dialog) {
        handler.removeCallbacks(ticker);
        AudioHelper.stopCurrent();
    }

    /**
     * 重置播放按钮状态到播放状态。
     * 当播放完成时调用，恢复按钮为播放图标，清空状态。
     *
     * @param handler 主线程Handler，用于移除回调
     * @param ticker  播放计时器
     * @param button  播放/停止按钮
     * @param state   状态文本视图
     * @param mp      播放器实例
     */
    private static void resetPlayButton(Handler handler, PlaybackTicker ticker, ImageView button, TextView state, MediaPlayer mp) {
        // The same cleanup as a manual stop, with the tag cleared so the next click starts
        // playback again.
        handler.removeCallbacks(ticker);
        button.setImageResource(R.drawable.ic_play_arrow_white_24dp);
        button.setTag(null);
        state.setText("点击播放");
    }

    /**
     * 开始播放并启动进度计时。
     * 初始化播放时长并启动定时器。
     *
     * @param ticker  播放计时器
     * @param handler 主线程Handler，用于启动计时
     * @param mp      播放器实例
     */
    private static void startPlayback(PlaybackTicker ticker, Handler handler, MediaPlayer mp) {
        // Integer division drops the fraction: 2500 ms becomes 2 seconds.
        ticker.duration = mp.getDuration() / 1000;
        // 预防万一
        if (ticker.duration <= 0) ticker.duration = 1;
        // Resetting elapsed lets a replay count from 00:00, and posting right away shows that
        // value before the first second passes.
        ticker.elapsed = 0;
        handler.post(ticker);
    }

}
