package firmware;

import app.programmer.CodeText;
import app.programmer.DeviceUtil;
import app.programmer.FirmwareUploader;
import app.programmer.ItemController;
import app.programmer.UploadError;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Burns a firmware file (Intel HEX, or a raw binary image) into a board's flash over an open
 * device stream, through the board's STK500 bootloader.
 */
public class FirmwareBurner {

    public void burn(String path, BurnType type, InputStream input, OutputStream output,
                     FirmwareUploader.UploadListener listener) {
        listener.onRestartPrompt();
        DeviceUtil part = type.getPart();
        byte[] image;
        try {
            image = readImage(path, part.flash.size);
        } catch (IOException | IllegalArgumentException e) {
            listener.onError(UploadError.FILE);
            listener.onFinished(false);
            return;
        }
        CodeText memory = new CodeText("flash", image, part.flash.size, part.flash.pageSize);
        new FirmwareUploader(new ItemController(input, output)).upload(part, memory, listener);
    }

    private static byte[] readImage(String path, int maxSize) throws IOException {
        byte[] raw;
        try (InputStream in = new FileInputStream(new File(path))) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                bos.write(buf, 0, n);
            }
            raw = bos.toByteArray();
        }
        if (raw.length > 0 && raw[0] == ':') {
            return parseHex(new String(raw, StandardCharsets.US_ASCII), maxSize);
        }
        if (raw.length == 0 || raw.length > maxSize) {
            throw new IllegalArgumentException("bad image size");
        }
        return raw;
    }

    /**
     * Intel HEX records 00 (data), 01 (end), 02 and 04 (segment and linear base). Gaps are 0xFF.
     */
    static byte[] parseHex(String text, int maxSize) {
        byte[] image = new byte[maxSize];
        Arrays.fill(image, (byte) 0xFF);
        int end = 0;
        int base = 0;
        for (String line : text.split("\\r?\\n")) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            if (line.charAt(0) != ':' || line.length() < 11) {
                throw new IllegalArgumentException("bad record");
            }
            int count = Integer.parseInt(line.substring(1, 3), 16);
            if (line.length() < 11 + count * 2) {
                throw new IllegalArgumentException("short record");
            }
            byte[] rec = new byte[count + 5];
            int sum = 0;
            for (int i = 0; i < rec.length; i++) {
                rec[i] = (byte) Integer.parseInt(line.substring(1 + i * 2, 3 + i * 2), 16);
                sum += rec[i] & 0xFF;
            }
            if ((sum & 0xFF) != 0) {
                throw new IllegalArgumentException("checksum");
            }
            int addr = ((rec[1] & 0xFF) << 8) | (rec[2] & 0xFF);
            int kind = rec[3] & 0xFF;
            if (kind == 0) {
                int at = base + addr;
                if (at + count > maxSize) {
                    throw new IllegalArgumentException("image too large");
                }
                System.arraycopy(rec, 4, image, at, count);
                end = Math.max(end, at + count);
            } else if (kind == 1) {
                break;
            } else if (kind == 2) {
                base = (((rec[4] & 0xFF) << 8) | (rec[5] & 0xFF)) << 4;
            } else if (kind == 4) {
                base = (((rec[4] & 0xFF) << 8) | (rec[5] & 0xFF)) << 16;
            }
        }
        if (end == 0) {
            throw new IllegalArgumentException("empty image");
        }
        return Arrays.copyOf(image, end);
    }
}
