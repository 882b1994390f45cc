// Stand-in for the speech SDK's EventManager: a plain engine with no audio and no network.
// Recognition ("asr") hears the text that the run gives it: the Java system property
// bitmaker.asr.text, else the UTF-8 file named by bitmaker.asr.file. Wake-up ("wp") hears the word
// in bitmaker.wp.word. With nothing given it hears nothing and says so; it makes up no result.
// Events go to the listeners on the main thread under the SDK's names:
//   asr.start -> asr.ready, asr.begin, asr.end, asr.partial {"result_type":"final_result",
//                "results_recognition":[text],"best_result":text,"error":0},
//                asr.finish {"error":0} (or {"error":7,"sub_error":7001,"desc":...} when nothing
//                was heard), asr.exit
//   asr.stop   -> ends listening; the result of what was heard still comes
//   asr.cancel -> drops what is still pending, then asr.exit if a session was open
//   wp.start  -> wp.ready, then wp.data {"errorCode":0,"errorDesc":"wakeup success","word":word}
//                when a word is given
//   wp.stop   -> wp.exit
package com.baidu.speech;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventManager {
    public static final String ASR_TEXT_PROPERTY = "bitmaker.asr.text";
    public static final String ASR_FILE_PROPERTY = "bitmaker.asr.file";
    public static final String WAKE_WORD_PROPERTY = "bitmaker.wp.word";

    private final String engine;
    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Object token = new Object();
    private volatile boolean sessionOpen = false;

    EventManager(String engine) {
        this.engine = engine;
    }

    public void registerListener(EventListener listener) {
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    public void unregisterListener(EventListener listener) {
        listeners.remove(listener);
    }

    public synchronized void send(String name, String params, byte[] data, int offset, int length) {
        switch (name) {
            case "asr.start":
                end(false);
                startRecognition();
                break;
            case "asr.stop":
                // The text was heard at the start, so its result and the session's end are
                // already on their way.
                break;
            case "asr.cancel":
                end(true);
                break;
            case "wp.start":
                end(false);
                startWakeUp();
                break;
            case "wp.stop":
                end(true);
                break;
            default:
                throw new IllegalArgumentException("engine " + engine + " does not take " + name);
        }
    }

    /** Drops every event still pending; when a session was open and exit is asked, reports its end. */
    private void end(boolean reportExit) {
        main.removeCallbacksAndMessages(token);
        if (sessionOpen && reportExit) {
            post(engine + ".exit", "{}");
        }
        sessionOpen = false;
    }

    private void startRecognition() {
        sessionOpen = true;
        String text = heardText();
        post("asr.ready", "{}");
        try {
            if (text == null || text.isEmpty()) {
                post("asr.finish", new JSONObject().put("error", 7).put("sub_error", 7001)
                        .put("desc", "No recognition result match").toString());
            } else {
                post("asr.begin", "{}");
                // As with a speaker: the speech ends, then the final result of it arrives.
                post("asr.end", "{}");
                post("asr.partial", new JSONObject().put("result_type", "final_result")
                        .put("results_recognition", new JSONArray().put(text))
                        .put("best_result", text).put("error", 0).toString());
                post("asr.finish", new JSONObject().put("error", 0).put("desc", "Speech Recognize success.").toString());
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        post("asr.exit", "{}");
        main.postAtTime(() -> sessionOpen = false, token, android.os.SystemClock.uptimeMillis());
    }

    private void startWakeUp() {
        sessionOpen = true;
        post("wp.ready", "{}");
        String word = System.getProperty(WAKE_WORD_PROPERTY);
        if (word != null && !word.isEmpty()) {
            try {
                post("wp.data", new JSONObject().put("errorCode", 0).put("errorDesc", "wakeup success")
                        .put("word", word).toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static String heardText() {
        String text = System.getProperty(ASR_TEXT_PROPERTY);
        if (text != null) return text.trim();
        String path = System.getProperty(ASR_FILE_PROPERTY);
        if (path == null) return null;
        try {
            return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            return null;
        }
    }

    private void post(String name, String params) {
        main.postAtTime(() -> {
            for (EventListener l : listeners) {
                l.onEvent(name, params, null, 0, 0);
            }
        }, token, android.os.SystemClock.uptimeMillis());
    }
}
