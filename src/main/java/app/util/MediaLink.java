package app.util;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A media link file (".bitlnk"): a web address and the media type it points to ("jpg", "mp4"...),
 * kept as a small JSON text so it can stand in the file lists beside real media files.
 */
public class MediaLink {
    private final String path;
    private final String type;

    public MediaLink(String path, String type) {
        this.path = path;
        this.type = type;
    }

    /**
     * The address the link points to.
     */
    public String getPath() {
        return path;
    }

    /**
     * The media type, a file extension without the dot.
     */
    public String getType() {
        return type;
    }

    /**
     * Returns null when the file cannot be read or holds no address.
     */
    public static MediaLink read(File file) {
        try (InputStream in = new FileInputStream(file)) {
            byte[] data = new byte[(int) file.length()];
            int off = 0;
            while (off < data.length) {
                int n = in.read(data, off, data.length - off);
                if (n < 0) {
                    break;
                }
                off += n;
            }
            JSONObject json = new JSONObject(new String(data, 0, off, StandardCharsets.UTF_8));
            String url = json.optString("url", "");
            if (url.length() == 0) {
                return null;
            }
            return new MediaLink(url, json.optString("type", ""));
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public boolean write(File file) {
        try (OutputStream out = new FileOutputStream(file)) {
            JSONObject json = new JSONObject();
            json.put("url", path);
            json.put("type", type);
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return false;
        }
    }
}
