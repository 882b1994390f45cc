/*
 * Callback contract for one speech-recognition session, covering its lifecycle steps, volume and
 * raw audio, and partial, final or empty results with their AsrResult; VoiceController implements
 * it and reacts to each event.
 */
package speech2;

public interface AsrListener {

    void onReady();

    void onError(int errorCode, int subErrorCode, String message, String detailMessage, AsrResult errorResult);

    void onSpeechStart();

    void onRecognitionAborted();

    void onSpeechStop();

    void onAudioData(byte[] buffer, int start, int length);

    void onFinish(String reason);

    void onIdle();

    void onStart();

    void onVolumeChanged(int currentVolume, int recordingState);

    void onResults(String[] bestResult, AsrResult result);

    /**
     * 出现部分返回时
     */
    void onPartialResults(String[] results, AsrResult result);

    void onEmptyResult(AsrResult result);

    void onWaitingForCommand();
}
