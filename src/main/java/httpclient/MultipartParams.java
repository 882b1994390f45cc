package httpclient;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/** Form fields, files and headers of a request. With files the body is multipart/form-data. */
public class MultipartParams {
    final Map<String, String> params = new LinkedHashMap<>();
    final Map<String, File> files = new LinkedHashMap<>();
    final Map<String, String> headers = new LinkedHashMap<>();
    String body;

    public void put(String key, String value) {
        params.put(key, value);
    }

    public void putInt(String key, int value) {
        params.put(key, String.valueOf(value));
    }

    public void putFile(String key, File file) {
        files.put(key, file);
    }

    public void putFile(String key, String path) {
        files.put(key, new File(path));
    }

    public void putHeader(String key, String value) {
        headers.put(key, value);
    }

    /** A raw request body; it replaces the form fields. */
    public void setBody(String body) {
        this.body = body;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    /** The fields as a query string "?a=1&b=2" (empty when there are none). */
    public StringBuilder getUrlParams() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            sb.append(sb.length() == 0 ? '?' : '&');
            sb.append(encode(e.getKey())).append('=').append(encode(e.getValue()));
        }
        return sb;
    }

    String getFormBody() {
        StringBuilder sb = getUrlParams();
        return sb.length() == 0 ? "" : sb.substring(1);
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }
}
