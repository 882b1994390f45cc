package encode;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import export.ExportListener;
import frames.ServiceHelper;

/**
 * Writes the frames of a source into an animated GIF (looping, one frame every 1/fps s) on a
 * worker thread. Colours map onto a fixed 6x7x6 palette; transparent pixels take the background
 * colour. The listener hears on the main thread.
 */
public class GifComposer {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void encodeGif(ServiceHelper<Bitmap> frames, float fps, int bgColor,
                                 ExportListener<String> listener, String outFile) {
        mainHandler.post(listener::onStart);
        Thread t = new Thread(() -> {
            try (OutputStream out = new BufferedOutputStream(new FileOutputStream(outFile))) {
                frames.prepare();
                int total = Math.max(1, frames.size());
                int delayCs = Math.max(2, Math.round(100f / (fps <= 0 ? 1 : fps)));
                int width = 0, height = 0, done = 0, lastPercent = -1;
                while (frames.hasNext()) {
                    Bitmap bmp = frames.next();
                    done++;
                    if (bmp == null) continue;
                    if (width == 0) {
                        width = bmp.getWidth();
                        height = bmp.getHeight();
                        writeHeader(out, width, height);
                    }
                    writeFrame(out, bmp, width, height, bgColor, delayCs);
                    frames.onFrameDone(bmp);
                    int percent = done * 100 / total;
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        final String p = String.valueOf(percent);
                        mainHandler.post(() -> listener.onProgress(p));
                    }
                }
                frames.onComplete();
                if (width == 0) throw new IOException("没有可用的图片");
                out.write(0x3B);
                mainHandler.post(() -> listener.onSuccess(outFile));
            } catch (Exception e) {
                final String msg = "合成失败: " + e.getMessage();
                mainHandler.post(() -> listener.onFailure(msg));
            }
            mainHandler.post(listener::onFinish);
        }, "GifComposer");
        t.start();
    }

    private static void writeHeader(OutputStream out, int w, int h) throws IOException {
        out.write("GIF89a".getBytes());
        writeShort(out, w);
        writeShort(out, h);
        out.write(0xF7); // global colour table, 8 bits, 256 entries
        out.write(0);
        out.write(0);
        for (int i = 0; i < 256; i++) {
            int c = paletteColor(i);
            out.write(Color.red(c));
            out.write(Color.green(c));
            out.write(Color.blue(c));
        }
        // NETSCAPE2.0: loop forever
        out.write(new byte[]{0x21, (byte) 0xFF, 0x0B});
        out.write("NETSCAPE2.0".getBytes());
        out.write(new byte[]{3, 1, 0, 0, 0});
    }

    private static int paletteColor(int i) {
        if (i >= 252) return Color.BLACK;
        int r = i / 42, g = (i / 6) % 7, b = i % 6;
        return Color.rgb(r * 255 / 5, g * 255 / 6, b * 255 / 5);
    }

    private static int paletteIndex(int argb, int bg) {
        int a = Color.alpha(argb);
        int r = (Color.red(argb) * a + Color.red(bg) * (255 - a)) / 255;
        int g = (Color.green(argb) * a + Color.green(bg) * (255 - a)) / 255;
        int b = (Color.blue(argb) * a + Color.blue(bg) * (255 - a)) / 255;
        return ((r * 5 + 127) / 255) * 42 + ((g * 6 + 127) / 255) * 6 + (b * 5 + 127) / 255;
    }

    private static void writeFrame(OutputStream out, Bitmap bmp, int w, int h, int bg, int delayCs) throws IOException {
        Bitmap frame = bmp;
        if (bmp.getWidth() != w || bmp.getHeight() != h) {
            frame = Bitmap.createScaledBitmap(bmp, w, h, true);
        }
        int[] pixels = new int[w * h];
        frame.getPixels(pixels, 0, w, 0, 0, w, h);
        if (frame != bmp) frame.recycle();
        byte[] indexed = new byte[w * h];
        for (int i = 0; i < pixels.length; i++) {
            indexed[i] = (byte) paletteIndex(pixels[i], bg);
        }
        // graphic control extension: delay
        out.write(new byte[]{0x21, (byte) 0xF9, 4, 0});
        writeShort(out, delayCs);
        out.write(new byte[]{0, 0});
        // image descriptor
        out.write(0x2C);
        writeShort(out, 0);
        writeShort(out, 0);
        writeShort(out, w);
        writeShort(out, h);
        out.write(0);
        lzwEncode(out, indexed);
    }

    private static void writeShort(OutputStream out, int v) throws IOException {
        out.write(v & 0xFF);
        out.write((v >> 8) & 0xFF);
    }

    /** GIF LZW with 8-bit minimum code size, written as data sub-blocks. */
    private static void lzwEncode(OutputStream out, byte[] data) throws IOException {
        final int minCodeSize = 8, clear = 256, eoi = 257;
        out.write(minCodeSize);
        BlockWriter bw = new BlockWriter(out);
        java.util.HashMap<Integer, Integer> table = new java.util.HashMap<>();
        int codeSize = minCodeSize + 1, next = eoi + 1;
        bw.write(clear, codeSize);
        int prefix = data.length > 0 ? (data[0] & 0xFF) : -1;
        for (int i = 1; i < data.length; i++) {
            int k = data[i] & 0xFF;
            int key = (prefix << 8) | k;
            Integer code = table.get(key);
            if (code != null) {
                prefix = code;
                continue;
            }
            bw.write(prefix, codeSize);
            if (next < 4096) {
                table.put(key, next++);
                if (next > (1 << codeSize) && codeSize < 12) codeSize++;
            } else {
                bw.write(clear, codeSize);
                table.clear();
                codeSize = minCodeSize + 1;
                next = eoi + 1;
            }
            prefix = k;
        }
        if (prefix >= 0) bw.write(prefix, codeSize);
        // the decoder adds one more entry on reading the last code, which may widen the codes
        if (data.length > 1 && next >= (1 << codeSize) && codeSize < 12) codeSize++;
        bw.write(eoi, codeSize);
        bw.finish();
    }

    private static class BlockWriter {
        private final OutputStream out;
        private final byte[] block = new byte[255];
        private int blockLen, bitBuf, bitCount;

        BlockWriter(OutputStream out) {
            this.out = out;
        }

        void write(int code, int size) throws IOException {
            bitBuf |= code << bitCount;
            bitCount += size;
            while (bitCount >= 8) {
                put(bitBuf & 0xFF);
                bitBuf >>>= 8;
                bitCount -= 8;
            }
        }

        private void put(int b) throws IOException {
            block[blockLen++] = (byte) b;
            if (blockLen == 255) flush();
        }

        private void flush() throws IOException {
            if (blockLen > 0) {
                out.write(blockLen);
                out.write(block, 0, blockLen);
                blockLen = 0;
            }
        }

        void finish() throws IOException {
            if (bitCount > 0) put(bitBuf & 0xFF);
            bitBuf = 0;
            bitCount = 0;
            flush();
            out.write(0);
        }
    }
}
