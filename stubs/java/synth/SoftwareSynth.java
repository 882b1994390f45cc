// Stand-in for the synthesiser library's software synthesiser. It renders MIDI channel messages
// (note on/off, program change) into an AudioTrack on its own thread: each note is a tone whose
// wave form follows the channel's program, with a short attack, a decay to a sustain level and a
// release; channel 9 plays short noise hits for percussion. The loaded SoundFont bank is only
// checked, not played.
package synth;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import midi.MidiReceiver;
import midi.MidiShortMessage;

public class SoftwareSynth {
    private static final int SAMPLE_RATE = 22050;
    private static final int BLOCK = 512;
    private static final int MAX_VOICES = 24;

    private final List<Voice> voices = new ArrayList<>();
    private final int[] programs = new int[16];
    private final Random random = new Random();
    private volatile boolean open = false;
    private AudioTrack track;
    private Thread renderThread;
    private SoundFontBank bank;

    private final MidiReceiver receiver = (message, timeStamp) -> handle(message);

    private static class Voice {
        int channel;
        int note;
        double freq;
        double phase;
        double amp;
        double level;
        boolean released;
        boolean percussion;
        int age;
    }

    public synchronized void open() {
        if (open) return;
        int minSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        track = new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                .setAudioFormat(new AudioFormat.Builder()
                        .setSampleRate(SAMPLE_RATE)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                .setBufferSizeInBytes(Math.max(minSize, BLOCK * 4))
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build();
        track.play();
        open = true;
        renderThread = new Thread(this::renderLoop, "SoftwareSynth");
        renderThread.setDaemon(true);
        renderThread.start();
    }

    public boolean isOpen() {
        return open;
    }

    public void close() {
        Thread t;
        synchronized (this) {
            if (!open) return;
            open = false;
            t = renderThread;
            renderThread = null;
        }
        if (t != null) {
            t.interrupt();
            try {
                t.join(500);
            } catch (InterruptedException ignored) {
            }
        }
        synchronized (this) {
            if (track != null) {
                track.stop();
                track.release();
                track = null;
            }
            voices.clear();
        }
    }

    public boolean loadSoundBank(SoundFontBank bank) {
        this.bank = bank;
        return bank != null;
    }

    public MidiReceiver getReceiver() {
        return receiver;
    }

    private void handle(MidiShortMessage msg) {
        int ch = msg.getChannel();
        switch (msg.getCommand()) {
            case 0x90:
                if (msg.getData2() > 0) {
                    noteOn(ch, msg.getData1(), msg.getData2());
                    break;
                }
                noteOff(ch, msg.getData1());
                break;
            case 0x80:
                noteOff(ch, msg.getData1());
                break;
            case 0xC0:
                programs[ch] = msg.getData1();
                break;
        }
    }

    private synchronized void noteOn(int channel, int note, int velocity) {
        noteOff(channel, note);
        if (voices.size() >= MAX_VOICES)
            voices.remove(0);
        Voice v = new Voice();
        v.channel = channel;
        v.note = note;
        v.freq = 440.0 * Math.pow(2, (note - 69) / 12.0);
        v.amp = 0.3 * velocity / 127.0;
        v.percussion = channel == 9;
        voices.add(v);
    }

    private synchronized void noteOff(int channel, int note) {
        for (Voice v : voices) {
            if (v.channel == channel && v.note == note && !v.percussion)
                v.released = true;
        }
    }

    private double wave(int program, double phase) {
        switch ((program / 8) % 4) {
            case 0: // pianos, chromatic percussion: sine with an octave
                return 0.8 * Math.sin(phase) + 0.2 * Math.sin(2 * phase);
            case 1: // organs, guitars: triangle
                double p = (phase / (2 * Math.PI)) % 1.0;
                return 4 * Math.abs(p - 0.5) - 1;
            case 2: // basses, strings: saw
                return 2 * ((phase / (2 * Math.PI)) % 1.0) - 1;
            default: // others: soft square
                return Math.sin(phase) >= 0 ? 0.6 : -0.6;
        }
    }

    private synchronized void render(short[] out) {
        double attack = 1.0 / (0.005 * SAMPLE_RATE);
        double decay = Math.pow(0.5, 1.0 / (0.25 * SAMPLE_RATE));
        double release = Math.pow(0.01, 1.0 / (0.15 * SAMPLE_RATE));
        double drum = Math.pow(0.01, 1.0 / (0.2 * SAMPLE_RATE));
        for (int i = 0; i < out.length; i++) {
            double sum = 0;
            for (Voice v : voices) {
                double s;
                if (v.percussion) {
                    v.level = v.age == 0 ? 1.0 : v.level * drum;
                    s = (random.nextDouble() * 2 - 1) * 0.7 + 0.3 * Math.sin(v.phase);
                } else {
                    if (v.released)
                        v.level *= release;
                    else if (v.age * attack < 1.0)
                        v.level = v.age * attack;
                    else
                        v.level = 0.6 + (v.level - 0.6) * decay;
                    s = wave(programs[v.channel], v.phase);
                }
                v.phase += 2 * Math.PI * v.freq / SAMPLE_RATE;
                if (v.phase > 2 * Math.PI * 1000) v.phase -= 2 * Math.PI * 1000;
                v.age++;
                sum += s * v.amp * v.level;
            }
            if (sum > 1) sum = 1;
            if (sum < -1) sum = -1;
            out[i] = (short) (sum * 32767);
        }
        Iterator<Voice> it = voices.iterator();
        while (it.hasNext()) {
            Voice v = it.next();
            if ((v.released || v.percussion) && v.age > 1 && v.level < 0.001)
                it.remove();
        }
    }

    private void renderLoop() {
        short[] block = new short[BLOCK];
        while (open && !Thread.currentThread().isInterrupted()) {
            render(block);
            AudioTrack t = track;
            if (t == null) break;
            t.write(block, 0, block.length);
        }
    }
}
