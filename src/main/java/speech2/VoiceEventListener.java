package speech2;

import com.baidu.speech.EventListener;

/**
 * Turns the recognition engine's named events ("asr.*") into AsrListener calls, in the order of a
 * session: ready (waiting for a command), speech begins, speech ends (recognizing), results,
 * finish, exit.
 */
public class VoiceEventListener implements EventListener {
    private final AsrListener listener;
    private boolean gotFinal = false;

    public VoiceEventListener(AsrListener listener) {
        this.listener = listener;
    }

    @Override
    public void onEvent(String name, String params, byte[] data, int offset, int length) {
        switch (name) {
            case "asr.ready":
                gotFinal = false;
                listener.onWaitingForCommand();
                break;
            case "asr.begin":
                listener.onStart();
                listener.onSpeechStart();
                break;
            case "asr.end":
                listener.onSpeechStop();
                listener.onReady();
                break;
            case "asr.partial": {
                AsrResult result = AsrResult.parseJson(params);
                if (result.isFinalResult()) {
                    gotFinal = true;
                    listener.onResults(result.getResultsRecognition(), result);
                } else if (result.isPartialResult()) {
                    listener.onPartialResults(result.getResultsRecognition(), result);
                }
                break;
            }
            case "asr.finish": {
                AsrResult result = AsrResult.parseJson(params);
                if (result.hasError()) {
                    listener.onError(result.getError(), result.getSubError(), result.getDesc(), params, result);
                } else if (!gotFinal) {
                    listener.onEmptyResult(result);
                } else {
                    listener.onFinish(result.getDesc());
                }
                break;
            }
            case "asr.cancel":
                listener.onRecognitionAborted();
                break;
            case "asr.exit":
                listener.onIdle();
                break;
            case "asr.volume": {
                try {
                    org.json.JSONObject obj = new org.json.JSONObject(params);
                    listener.onVolumeChanged(obj.optInt("volume", 0), obj.optInt("volume-percent", 0));
                } catch (org.json.JSONException e) {
                    e.printStackTrace();
                }
                break;
            }
            case "asr.audio":
                if (data != null) {
                    listener.onAudioData(data, offset, length);
                }
                break;
            default:
                break;
        }
    }
}
