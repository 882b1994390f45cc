package sensors;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * Sound level from the microphone in dB (20*log10 of the RMS amplitude of 16-bit samples),
 * measured on a background thread every delay ms.
 */
public class SoundSensor extends TypedSensorHandler {
    private static final int SAMPLE_RATE = 8000;
    private AudioRecord recorder;
    private Thread thread;

    public SoundSensor(Context context) {
        super(context, 1000);
    }

    @Override
    protected boolean open(int delay) {
        int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (bufferSize <= 0) {
            return false;
        }
        try {
            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                recorder.release();
                recorder = null;
                return false;
            }
            recorder.startRecording();
        } catch (RuntimeException e) {
            recorder = null;
            return false;
        }
        final AudioRecord rec = recorder;
        final int interval = Math.max(delay, 20);
        final short[] buffer = new short[bufferSize / 2];
        thread = new Thread(() -> {
            while (!Thread.interrupted()) {
                int n = rec.read(buffer, 0, buffer.length);
                if (n > 0) {
                    double sum = 0;
                    for (int i = 0; i < n; i++) {
                        sum += (double) buffer[i] * buffer[i];
                    }
                    double rms = Math.sqrt(sum / n);
                    value = rms > 0 ? (float) (20 * Math.log10(rms)) : 0f;
                    values = new float[]{value};
                }
                try {
                    Thread.sleep(interval);
                } catch (InterruptedException e) {
                    break;
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
        return true;
    }

    @Override
    protected void close() {
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (IllegalStateException ignored) {
            }
            recorder.release();
            recorder = null;
        }
    }
}
