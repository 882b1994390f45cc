package httpclient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A download into a file. The body goes to "path.tmp" first and is renamed to path when complete;
 * the callback's onSuccess receives the file path.
 */
public class DownloadHandle extends UploadCancelable {
    private final String path;

    public DownloadHandle(String path, UploadRequest config, HttpCallback callback) {
        super(config, null, callback);
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    @Override
    protected byte[] readBody(InputStream in, long total) throws IOException {
        File tmp = new File(path + ".tmp");
        File parent = tmp.getParentFile();
        if (parent != null && !parent.exists()) parent.mkdirs();
        try (InputStream input = in; FileOutputStream out = new FileOutputStream(tmp)) {
            copy(input, out, total);
        }
        File target = new File(path);
        if (target.exists()) target.delete();
        if (!tmp.renameTo(target)) throw new IOException("cannot write " + path);
        return path.getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }
}
