package httpclient;

/** Progress of a transfer; total is -1 when the server sends no length. */
public interface ProgressListener {
    void onProgress(long transferredBytes, long totalSize);
}
