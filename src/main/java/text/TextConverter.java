package text;

import android.text.Html;

/**
 * Turns the text a control shows into what a dot-matrix (LED) view can draw.
 */
public class TextConverter {

    /**
     * Control texts may carry HTML markup and entities; the LED view draws plain characters, so
     * the markup is rendered away and line breaks become spaces.
     */
    public static String toLedText(String text) {
        if (text == null) {
            return "";
        }
        String plain = Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY).toString();
        return plain.replace('\n', ' ').replace('\u00A0', ' ').trim();
    }
}
