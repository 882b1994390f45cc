// Stand-in for the speech SDK's SpeechSynthesizer: a plain engine with no voice. speak() appends
// the text it was asked to say, one utterance a line (UTF-8), to the file named by the Java system
// property bitmaker.tts.out, where a run can read it, and reports the utterance's callbacks in
// order. Without that property the text goes nowhere but the callbacks still come. auth() has no
// licence service to ask, so it never reports success; nothing here verifies or accepts a key.
package com.baidu.tts.client;

import android.content.Context;

import com.baidu.tts.auth.AuthInfo;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class SpeechSynthesizer {
    public static final String OUTPUT_PROPERTY = "bitmaker.tts.out";

    public static final String PARAM_SPEAKER = "per";
    public static final String PARAM_VOLUME = "vol";
    public static final String PARAM_SPEED = "spd";
    public static final String PARAM_PITCH = "pit";
    public static final String PARAM_MIX_MODE = "mix_mode";
    public static final String PARAM_TTS_TEXT_MODEL_FILE = "tts_text_model_file";
    public static final String PARAM_TTS_SPEECH_MODEL_FILE = "tts_speech_model_file";
    public static final String MIX_MODE_HIGH_SPEED_NETWORK = "HIGH_SPEED_NETWORK";

    private static SpeechSynthesizer instance;

    private final Map<String, String> params = new HashMap<>();
    private Context context;
    private SpeechSynthesizerListener listener;
    private TtsMode mode;
    private int nextUtterance = 0;

    public static synchronized SpeechSynthesizer getInstance() {
        if (instance == null) instance = new SpeechSynthesizer();
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setSpeechSynthesizerListener(SpeechSynthesizerListener listener) {
        this.listener = listener;
    }

    public int setAppId(String appId) {
        params.put("appid", appId);
        return 0;
    }

    public int setApiKey(String apiKey, String secretKey) {
        params.put("key", apiKey);
        params.put("secret", secretKey);
        return 0;
    }

    public int setParam(String key, String value) {
        params.put(key, value);
        return 0;
    }

    public int setAudioStreamType(int streamType) {
        params.put("stream", String.valueOf(streamType));
        return 0;
    }

    public int setStereoVolume(float left, float right) {
        params.put("stereo", left + "," + right);
        return 0;
    }

    public AuthInfo auth(TtsMode mode) {
        return new AuthInfo(new SpeechError(-100, "no licence service in this stand-in; keys for " + mode + " cannot be verified"));
    }

    public synchronized int initTts(TtsMode mode) {
        this.mode = mode;
        return 0;
    }

    /** Returns 0 when the utterance was taken, -1 before initTts. */
    public synchronized int speak(String text) {
        if (mode == null) return -1;
        String id = String.valueOf(nextUtterance++);
        SpeechSynthesizerListener l = listener;
        if (l != null) l.onSynthesizeStart(id);
        String out = System.getProperty(OUTPUT_PROPERTY);
        if (out != null) {
            try (OutputStream os = new FileOutputStream(out, true)) {
                os.write((text + "\n").getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                if (l != null) l.onError(id, new SpeechError(-1, "cannot write " + out + ": " + e.getMessage()));
                return 0;
            }
        }
        if (l != null) {
            l.onSynthesizeFinish(id);
            l.onSpeechStart(id);
            l.onSpeechProgressChanged(id, text.length());
            l.onSpeechFinish(id);
        }
        return 0;
    }

    /** Utterances finish inside speak(), so there is never one left to cut short. */
    public int stop() {
        return 0;
    }

    public synchronized void release() {
        mode = null;
        listener = null;
        context = null;
        synchronized (SpeechSynthesizer.class) {
            if (instance == this) instance = null;
        }
    }
}
