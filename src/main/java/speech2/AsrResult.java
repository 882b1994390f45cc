package speech2;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One recognition event's parameters as the engine sends them (JSON): the candidate texts, the
 * result type (partial or final) and, for a finished session, the error codes.
 */
public class AsrResult {
    private String[] resultsRecognition = new String[0];
    private String resultType = "";
    private int error = 0;
    private int subError = 0;
    private String desc = "";

    public static AsrResult parseJson(String json) {
        AsrResult result = new AsrResult();
        if (json == null || json.isEmpty()) {
            return result;
        }
        try {
            JSONObject obj = new JSONObject(json);
            result.error = obj.optInt("error", 0);
            result.subError = obj.optInt("sub_error", 0);
            result.desc = obj.optString("desc", "");
            result.resultType = obj.optString("result_type", "");
            JSONArray arr = obj.optJSONArray("results_recognition");
            if (arr != null) {
                String[] list = new String[arr.length()];
                for (int i = 0; i < arr.length(); i++) {
                    list[i] = arr.optString(i);
                }
                result.resultsRecognition = list;
            }
        } catch (Exception e) {
            result.error = -1;
            result.desc = e.getMessage();
        }
        return result;
    }

    public boolean hasError() {
        return error != 0;
    }

    public boolean isPartialResult() {
        return "partial_result".equals(resultType);
    }

    public boolean isFinalResult() {
        return "final_result".equals(resultType);
    }

    public String[] getResultsRecognition() {
        return resultsRecognition;
    }

    public int getError() {
        return error;
    }

    public int getSubError() {
        return subError;
    }

    public String getDesc() {
        return desc;
    }
}
