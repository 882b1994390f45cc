package httpclient;

/** The settings of one request. method: 0 = GET, 1 = POST. */
public class UploadRequest {
    public String url;
    public int method = 0;
    public boolean shouldCache = true;
    /** Cache only as long as the server's Cache-Control max-age allows. */
    public boolean useServerControl = true;
    public int retryCount = 0;
    public int timeout = 15000;
}
