/*
 * Plays PCM audio through an Android AudioTrack in streaming mode behind the app's AudioOutput
 * interface. open builds the track, start begins playback, write streams bytes and close stops and
 * releases the track. Before open and after close, every method returns 0 or false, or does
 * nothing.
 */
package app.audio2;

import android.media.AudioManager;
import android.media.AudioTrack;

import app.audio.AudioException;
import app.audio.AudioFormat;
import app.audio.AudioOutput;

public class AudioTrackOutput implements AudioOutput {
    private AudioTrack audioTrack;
    private AudioFormat format = new AudioFormat(22050.0F, 16, 1, true, false);
    private int bufferSize;

    public AudioTrackOutput(AudioFormat format) {
        this.format = format;
    }

    @Override
    public void open(AudioFormat format, int bufferSize) throws AudioException {
        this.format = format;
        this.bufferSize = bufferSize;

        // The float rate is truncated to whole hertz, so 22050.0 becomes 22050.
        int sampleRate = (int) format.getSampleRate();
        int channels;
        if (format.getChannels() == 1) {
            channels = android.media.AudioFormat.CHANNEL_OUT_MONO;
        } else if (format.getChannels() == 2) {
            channels = android.media.AudioFormat.CHANNEL_OUT_STEREO;
        } else {
            // Only one or two channels map to an Android channel mask, and this check runs before
            // any track is created.
            throw new IllegalArgumentException("format.getChannels() must in (1,2)");
        }


        // The encoding is always 16-bit PCM, and bufferSize becomes the track's buffer size in
        // bytes.
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channels, android.media.AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
    }

    @Override
    public int getBufferSize() {
        if (audioTrack != null) {
            return bufferSize;
        }

        return 0;
    }

    public boolean isPlaying() {
        return audioTrack != null && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
    }

    @Override
    public void close() {
        if (audioTrack != null) {
            // Nulling the field after release makes isOpen false and turns a second close into a
            // no-op.
            audioTrack.stop();
            audioTrack.release();
            audioTrack = null;
        }
    }

    @Override
    public AudioFormat getFormat() {
        return format;
    }

    @Override
    public boolean isActive() {
        return isPlaying();
    }

    @Override
    public boolean isOpen() {
        return audioTrack != null;
    }

    @Override
    public void start() {
        if (audioTrack != null) {
            audioTrack.play();
        }
    }

    @Override
    public int write(byte[] data, int offset, int length) {
        if (audioTrack != null) {
            // Passes through AudioTrack's result, which is the number of bytes written or a
            // negative error code.
            return audioTrack.write(data, offset, length);
        }

        return 0;
    }
}
