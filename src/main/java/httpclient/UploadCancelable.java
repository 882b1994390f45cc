package httpclient;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.kymjs.rxvolley.http.NetworkResponse;
import com.kymjs.rxvolley.http.Response;

/**
 * One HTTP request that can be cancelled. HttpClient runs {@link #perform()} on a worker thread;
 * the callback hears the result on the main thread (nothing after cancel()).
 */
public class UploadCancelable {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    protected final UploadRequest config;
    protected final MultipartParams params;
    protected final HttpCallback callback;
    private final Map<String, String> extraHeaders = new HashMap<>();
    private ProgressListener progressListener;
    private Object tag;
    private volatile boolean canceled;

    public UploadCancelable(UploadRequest config, MultipartParams params, HttpCallback callback) {
        this.config = config;
        this.params = params == null ? new MultipartParams() : params;
        this.callback = callback;
    }

    public void cancel() {
        canceled = true;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public String getUrl() {
        return config.url;
    }

    public UploadRequest getConfig() {
        return config;
    }

    public void addHeader(String name, String value) {
        extraHeaders.put(name, value);
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    public void setProgressListener(ProgressListener listener) {
        this.progressListener = listener;
    }

    /** The result to deliver from a response. Subclasses may read the headers here (worker thread). */
    public Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        return Response.success(response.data, response.headers);
    }

    /** The URL actually requested: GET carries the form fields in the query string. */
    protected String buildUrl() {
        if (config.method == 0 && !params.params.isEmpty()) {
            String query = params.getUrlParams().toString();
            return config.url.contains("?") ? config.url + "&" + query.substring(1) : config.url + query;
        }
        return config.url;
    }

    /** Runs the request with its retries and delivers the result. Called by HttpClient off the main thread. */
    public void perform(httpcore.HttpClient.Cache cache) {
        post(() -> callback.onPreStart());
        String url = buildUrl();
        if (config.method == 0 && config.shouldCache) {
            NetworkResponse cached = cache.get(url);
            if (cached != null) {
                deliverSuccess(parseNetworkResponse(cached));
                return;
            }
        }
        IOException last = null;
        int status = -1;
        for (int attempt = 0; attempt <= config.retryCount && !canceled; attempt++) {
            try {
                NetworkResponse response = execute(url);
                status = response.statusCode;
                if (status >= 200 && status < 300) {
                    Response<byte[]> result = parseNetworkResponse(response);
                    if (!result.isSuccess()) {
                        last = new IOException(result.error);
                        break;
                    }
                    if (config.method == 0 && config.shouldCache) {
                        cache.put(url, response, config.useServerControl);
                    }
                    deliverSuccess(result);
                    return;
                }
                last = new IOException("HTTP " + status);
            } catch (IOException e) {
                last = e;
            }
        }
        final int code = status;
        final String msg = last == null ? "canceled" : last.getMessage();
        post(() -> {
            callback.onFailure(code, msg);
            callback.onFinish();
        });
    }

    private void deliverSuccess(Response<byte[]> result) {
        post(() -> {
            callback.onSuccessBytes(result.headers, result.result);
            callback.onFinish();
        });
    }

    protected void post(Runnable r) {
        if (callback == null) return;
        mainHandler.post(() -> {
            if (!canceled) r.run();
        });
    }

    protected void postProgress(long done, long total) {
        ProgressListener listener = progressListener;
        if (listener != null) {
            mainHandler.post(() -> {
                if (!canceled) listener.onProgress(done, total);
            });
        }
    }

    private NetworkResponse execute(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(config.timeout);
        conn.setReadTimeout(config.timeout);
        conn.setInstanceFollowRedirects(true);
        for (Map.Entry<String, String> h : params.headers.entrySet()) {
            conn.setRequestProperty(h.getKey(), h.getValue());
        }
        for (Map.Entry<String, String> h : extraHeaders.entrySet()) {
            conn.setRequestProperty(h.getKey(), h.getValue());
        }
        try {
            if (config.method == 1) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                writeBody(conn);
            }
            int status = conn.getResponseCode();
            Map<String, String> headers = new java.util.TreeMap<>(String.CASE_INSENSITIVE_ORDER); // header names are case-insensitive
            for (Map.Entry<String, List<String>> h : conn.getHeaderFields().entrySet()) {
                if (h.getKey() != null && !h.getValue().isEmpty()) {
                    headers.put(h.getKey(), String.join("; ", h.getValue()));
                }
            }
            byte[] data;
            if (status >= 300) {
                InputStream err = conn.getErrorStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                if (err != null) {
                    try (InputStream input = err) {
                        copy(input, out, -1);
                    }
                }
                data = out.toByteArray();
            } else {
                data = readBody(conn.getInputStream(), conn.getContentLengthLong());
            }
            return new NetworkResponse(status, data, headers, false);
        } finally {
            conn.disconnect();
        }
    }

    /** Reads the body; subclasses may stream it elsewhere (see DownloadHandle). */
    protected byte[] readBody(InputStream in, long total) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(input, out, total);
            return out.toByteArray();
        }
    }

    protected void copy(InputStream in, OutputStream out, long total) throws IOException {
        byte[] buf = new byte[8192];
        long done = 0;
        int n;
        while ((n = in.read(buf)) != -1) {
            if (canceled) throw new IOException("canceled");
            out.write(buf, 0, n);
            done += n;
            postProgress(done, total);
        }
    }

    private void writeBody(HttpURLConnection conn) throws IOException {
        if (params.files.isEmpty()) {
            String body = params.body != null ? params.body : params.getFormBody();
            if (params.body == null) {
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            }
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            return;
        }
        String boundary = "----Boundary" + System.currentTimeMillis();
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        long total = 0;
        for (File f : params.files.values()) total += f.length();
        try (DataOutputStream out = new DataOutputStream(conn.getOutputStream())) {
            for (Map.Entry<String, String> e : params.params.entrySet()) {
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
                        + "\"\r\n\r\n" + e.getValue() + "\r\n").getBytes(StandardCharsets.UTF_8));
            }
            long done = 0;
            byte[] buf = new byte[8192];
            for (Map.Entry<String, File> e : params.files.entrySet()) {
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
                        + "\"; filename=\"" + e.getValue().getName()
                        + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                try (FileInputStream in = new FileInputStream(e.getValue())) {
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        if (canceled) throw new IOException("canceled");
                        out.write(buf, 0, n);
                        done += n;
                        postProgress(done, total);
                    }
                }
                out.write("\r\n".getBytes(StandardCharsets.UTF_8));
            }
            out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        }
    }
}
