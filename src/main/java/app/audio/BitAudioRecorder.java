/*
 * Records microphone audio to an AAC file in an MPEG-4 container with MediaRecorder and reports
 * elapsed seconds on the main thread. startRecord configures and starts a recorder, then posts a
 * one-second tick that passes the count to the callback's onProgress and stops recording once the
 * count passes the maximum. stopRecord cancels the tick, releases the recorder, fires onStop and
 * then drops the callback. The output path and quality must be set before startRecord, because
 * they are read only while the recorder is being configured.
 */
package app.audio;

import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;

/**
 * 音频录制类
 */
public class BitAudioRecorder {
    private android.media.MediaRecorder recorder = null;
    private String outputPath = null;
    private RecordCallback listener = null;
    private int elapsedSeconds = 0;
    /**
     * Bound to the main looper, so the tick and the onProgress and onStop calls it triggers run on
     * the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    // 录制最大时长(秒)
    private int maxDurationSeconds = 20;
    private int channels = 1;
    private int sampleRate = 16000;
    private int bitRate = 32000;
    private final Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                // Post-increment reports the current count and then advances it, so the tick
                // posted at start reports 0.
                listener.onProgress(elapsedSeconds++);
                // The tick reschedules itself only while a listener is set, and the count only
                // advances on those runs.
                handler.postDelayed(tickRunnable, 1000);
            }
            // With the default maximum of 20, the tick that reports 20 leaves the count at 21,
            // which passes the check, so onProgress sees 0 through 20 and recording stops about 20
            // seconds after start.
            if (elapsedSeconds > maxDurationSeconds) {
                stopRecord();
            }
        }
    };

    public BitAudioRecorder() {
        // The field initializers already hold the same mono, 16000 Hz, 32 kbit/s values.
        setDefaultQuality();
    }

    public int getMaxDuration() {
        return maxDurationSeconds;
    }

    /**
     * 设置声音文件路径
     */
    public void setOutputPath(String myFile) {
        this.outputPath = myFile;
    }

    /**
     * 设置最长录制时间(秒)
     */
    public void setMaxDuration(int durationSeconds) {
        // Stored without a range check and compared against the tick count in tickRunnable.
        this.maxDurationSeconds = durationSeconds;
    }

    // 提高录制品质
    public void setHighQuality() {
        // Mono at 22050 Hz and 64 kbit/s, which applies from the next startRecord because the
        // values are only read while configuring.
        this.channels = 1;
        this.sampleRate = 22050;
        this.bitRate = 64000;
    }

    public void setDefaultQuality() {
        this.channels = 1;
        this.sampleRate = 16000;
        this.bitRate = 32000;
    }

    /**
     * 开始录制
     *
     * @param listener 录制回调
     */
    public void startRecord(RecordCallback listener) {
        // Without a path no recorder is made: stopRecord finds recorder null, so this listener
        // gets onStop at once and is then cleared.
        if (outputPath == null) {
            this.listener = listener;
            stopRecord();
            return;
        }

        if (recorder != null) {
            // stopRecord releases the running recorder, so a fresh one is made below.
            stopRecord();
        }
        // This runs before the new listener is stored, so a stopRecord for a running recording
        // notifies the previous listener.
        recorder = new MediaRecorder();

        this.listener = listener;
        try {
            // The setters follow MediaRecorder's required order: source, output format, encoder,
            // encoder parameters and file, then prepare and start. A call out of order throws, and
            // that exception lands in the catch below.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(android.media.MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setAudioChannels(channels);
            recorder.setAudioSamplingRate(sampleRate);
            recorder.setAudioEncodingBitRate(bitRate);
            recorder.setOutputFile(outputPath);
            recorder.prepare();
            recorder.start();
            // The counter is reset and the tick posted only after start succeeds, and the first
            // tick runs right away.
            elapsedSeconds = 0;
            handler.post(tickRunnable);

        } catch (Exception ex) {
            // stopRecord releases the partly configured recorder and sends onStop, so the caller's
            // UI returns to idle.
            stopRecord();
            Log.e("BitAudioRecorder", "startRecord failed! " + ex.getMessage());
        }
    }

    /**
     * 停止录制
     */
    public void stopRecord() {
        // The tick is removed first, so no progress or automatic stop can run against a released
        // recorder.
        handler.removeCallbacks(tickRunnable);
        if (recorder == null) {
            if (listener != null) {
                listener.onStop();
                listener = null;
            }
            elapsedSeconds = 0;
            return;
        }
        try {
            // MediaRecorder.stop throws a RuntimeException when no valid data was recorded, for
            // example when stop follows start almost at once.
            recorder.stop();

        } catch (RuntimeException ex) {
            Log.e("BitAudioRecorder", "stopRecord failed! " + ex.getMessage());
            // 状态错误，停止失败
            recorder.reset();
            File f = new File(outputPath);
            // Only a zero-length file is deleted, so a partly written recording is kept.
            if (f.exists() && f.length() == 0) f.delete();
        }

        recorder.release();
        recorder = null;
        if (listener != null) {
            listener.onStop();
            // Clearing the listener means a second stopRecord call does not send onStop again.
            listener = null;
        }
        elapsedSeconds = 0;
    }

    /**
     * 录制回调接口
     */
    public interface RecordCallback {

        /**
         * 录制中回调
         *
         * @param duration 当前录制时长(秒)
         */
        void onProgress(int duration);

        /**
         * 录制结束回调
         */
        void onStop();
    }
}
