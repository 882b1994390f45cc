/*
 * getString reads a map value as text and returns "" when the value is missing or null.
 * findBetween returns every shortest match lying between two markers, in order.
 */
package app.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextUtils2 {
    public static String getString(Map<String, Object> map, String key) {
        Object value = map.get(key);
        if (value != null) {
            return value.toString();
        }
        return "";
    }

    public static List<String> findBetween(String value, String start, String end) {
        List<String> result = new ArrayList<>();

        // start and end are regex source rather than literals, so characters such as "(" must be
        // escaped, and "." does not cross line breaks.
        Pattern pattern = Pattern.compile(start + "(.*?)" + end);
        Matcher matcher = pattern.matcher(value);

        while (matcher.find()) {
            result.add(matcher.group(1));
        }

        return result;
    }
}
