package export;

/**
 * Hears an export job on the main thread: onStart, any number of onProgress (percent as text),
 * then onSuccess(result) or onFailure(message), and last onFinish.
 */
public interface ExportListener<T> {
    void onStart();

    void onProgress(String percent);

    void onSuccess(T result);

    void onFailure(String message);

    void onFinish();
}
