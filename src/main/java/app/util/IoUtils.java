/*
 * Stream helpers that close streams without throwing, copy bytes either to the end of a stream or
 * up to a byte limit, read a whole stream into a UTF-8 string, and open app assets. copySafely and
 * readString close the streams they are given, while copy leaves closing to its caller.
 */
package app.util;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

/**
 * IO 辅助关闭流等功能
 */
public class IoUtils {
    /**
     * Ignores null and only prints close failures, so it can be called from finally blocks.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void copy(InputStream is, OutputStream os, int length) throws IOException {
        // A length of -1 means copy until the input reports end of stream.
        if (length == -1) {
            byte[] b = new byte[8192];
            int read;
            while (true) {
                read = is.read(b);
                if (read == -1) {
                    break;
                }
                os.write(b, 0, read);
            }
        }
        else {
            byte[] b = new byte[8192];
            // Caps each read at length bytes; for example, a length of 100 reads at most 100 bytes
            // at a time.
            int chunk = Math.min(length, b.length);
            int read = 0;
            int increment;
            // remaining starts at length and shrinks by each read. Once a read reaches remaining,
            // only those bytes are written. For example, with length 10000 the first read writes
            // 8192 bytes and the second writes just the last 1808. If the stream ends early, fewer
            // bytes are copied.
            for (int remaining = length; (increment = is.read(b, 0, chunk)) != -1; remaining -= read) {
                read = increment;
                if (remaining <= read) {
                    os.write(b, 0, remaining);
                    break;
                } else {
                    os.write(b, 0, read);
                }
            }
        }

        // Flushes on both branches, but is skipped when an exception propagates.
        os.flush();
    }

    /**
     * Returns false on an IO failure instead of throwing, and closes both streams in every case.
     */
    public static boolean copySafely(InputStream inputStream, OutputStream outputStream) {
        try {
            copy(inputStream, outputStream, -1);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            closeQuietly(inputStream);
            closeQuietly(outputStream);
        }
    }

    public static InputStream openAsset(Context ctxt, String assetName) throws IOException {
        AssetManager assets = ctxt.getAssets();

        return assets.open(assetName);
    }

    public static String readString(InputStream is) throws IOException {
        StringWriter result = new StringWriter();
        char[] buf = new char[8192];
        Reader reader;

        try {
            // Decodes as UTF-8 whatever the platform default is.
            reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
            int read;
            while ((read = reader.read(buf)) != -1) {
                result.write(buf, 0, read);
            }
        }
        finally {
            // The caller's stream is closed even when reading throws.
            closeQuietly(is);
        }

        return result.toString();
    }
}
