package sound;

import android.app.Activity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import app.util.DialogHelper;

/**
 * Makes a short sound effect file: the user picks an effect and a name, and a 16-bit mono WAV
 * (22050 Hz) is written into the folder. The listener's onInput gets the new file's path.
 */
public class SoundEffectHelper {
    private static final int RATE = 22050;
    private static final String[] EFFECTS = {"提示音 - 嘀", "上升音", "下降音", "警报音", "噪音"};

    public void show(Activity activity, String dir, DialogHelper.InputListener listener) {
        DialogHelper.createSimpleChoiceDialog(activity, "选择音效", EFFECTS,
                (dialog, which) -> askName(activity, dir, which, listener),
                activity.getString(android.R.string.cancel), v -> listener.onCancel()).show();
    }

    private void askName(Activity activity, String dir, int effect, DialogHelper.InputListener listener) {
        DialogHelper.showInputDialogWithHint(activity, "音效文件名", EFFECTS[effect], new DialogHelper.InputListener() {
            @Override
            public void onCancel() {
                listener.onCancel();
            }

            @Override
            public void onInput(String text) {
                String name = text.isEmpty() ? "effect" + System.currentTimeMillis() : text;
                File file = new File(dir, name.endsWith(".wav") ? name : name + ".wav");
                try {
                    writeWav(file, synthesize(effect));
                    listener.onInput(file.getAbsolutePath());
                } catch (IOException e) {
                    DialogHelper.showTextMessage(activity, "保存音效失败: " + e.getMessage());
                    listener.onCancel();
                }
            }
        });
    }

    /** The samples of one effect, about 0.3 to 1 s long. */
    static short[] synthesize(int effect) {
        int n = effect == 3 ? RATE : effect == 0 ? RATE * 3 / 10 : RATE * 6 / 10;
        short[] s = new short[n];
        double phase = 0;
        java.util.Random random = new java.util.Random(1);
        for (int i = 0; i < n; i++) {
            double t = (double) i / n;
            double freq;
            switch (effect) {
                case 1: freq = 300 + 1200 * t; break;
                case 2: freq = 1500 - 1200 * t; break;
                case 3: freq = ((i / (RATE / 4)) % 2 == 0) ? 880 : 660; break;
                default: freq = 1000;
            }
            phase += 2 * Math.PI * freq / RATE;
            double v = effect == 4 ? random.nextDouble() * 2 - 1 : Math.sin(phase);
            double envelope = Math.min(1, Math.min(i, n - i) / (RATE * 0.01));
            s[i] = (short) (v * envelope * 0.6 * Short.MAX_VALUE);
        }
        return s;
    }

    static void writeWav(File file, short[] samples) throws IOException {
        int dataLen = samples.length * 2;
        try (OutputStream out = new FileOutputStream(file)) {
            out.write("RIFF".getBytes());
            writeInt(out, 36 + dataLen);
            out.write("WAVEfmt ".getBytes());
            writeInt(out, 16);
            writeShort(out, 1);           // PCM
            writeShort(out, 1);           // mono
            writeInt(out, RATE);
            writeInt(out, RATE * 2);      // byte rate
            writeShort(out, 2);           // block align
            writeShort(out, 16);          // bits per sample
            out.write("data".getBytes());
            writeInt(out, dataLen);
            byte[] pcm = new byte[dataLen];
            for (int i = 0; i < samples.length; i++) {
                pcm[2 * i] = (byte) samples[i];
                pcm[2 * i + 1] = (byte) (samples[i] >> 8);
            }
            out.write(pcm);
        }
    }

    private static void writeInt(OutputStream out, int v) throws IOException {
        writeShort(out, v);
        writeShort(out, v >>> 16);
    }

    private static void writeShort(OutputStream out, int v) throws IOException {
        out.write(v & 0xFF);
        out.write((v >> 8) & 0xFF);
    }
}
