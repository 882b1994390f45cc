package wakeup;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A wake-up engine event's parameters: the error code and, on success, the word heard.
 */
public class WakeUpResult {
    private String word;
    private String desc;
    private int errorCode;

    public static WakeUpResult parse(String name, String params) {
        WakeUpResult result = new WakeUpResult();
        try {
            JSONObject json = new JSONObject(params == null ? "{}" : params);
            result.errorCode = json.optInt("errorCode", 0);
            result.desc = json.optString("errorDesc", "");
            result.word = json.optString("word", null);
        } catch (JSONException e) {
            result.errorCode = -1;
            result.desc = e.getMessage();
        }
        return result;
    }

    public boolean isError() {
        return errorCode != 0;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getWord() {
        return word;
    }
}
