/*
 * Renders an integer field as one of a fixed list of option names, with the numeric index appended
 * in parentheses and restyled as small grey HTML text. formatValue picks the name. The three
 * rendering overrides each pass its result through the same parenthesis-to-markup replacement
 * before building Html or emotion-parsed text.
 */
package view;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;

import app.device2.BitFrameDecoder;
import app.emotion.EmotionParser;

public class ChoiceField extends TextField {
    /**
     * Indexed by the integer value; the array reference is stored as given, so later changes to
     * the caller's array show up here.
     */
    private String choices[];


    public ChoiceField(int spCode, String label, String options[]) {
        this(spCode, 0, label, options);
    }

    public ChoiceField(int spCode, int order, String label, String options[]) {
        super(spCode, order, label, "");
        this.choices = options;
    }

    @Override
    public Spanned toHtml(BitFrameDecoder bitFrameDecoder, Object value) {
        String valueStr = formatValue(bitFrameDecoder, value);
        if (valueStr == null) {
            valueStr = "--";
        } else {
            // Every "(" and ")" in the string is replaced, including any inside the option name
            // itself; "Low(2)" becomes "Low <font color=#CCCCCC><small>2</small></font>".
            valueStr = valueStr.replace("(", " <font color=#CCCCCC><small>").replace(")", "</small></font>");
        }
        return Html.fromHtml("<b>" + label + "：</b>" + valueStr + unit);
    }

    @Override
    public Spanned toSpannedWithContext(BitFrameDecoder bitFrameDecoder, Object value, Context context, float fontScale) {
        String valueStr = formatValue(bitFrameDecoder, value);
        if (valueStr == null) {
            valueStr = "--";
        } else {
            valueStr = valueStr.replace("(", " <font color=#CCCCCC><small>").replace(")", "</small></font>");
        }
        return EmotionParser.parseEmotions(context, "<b>" + label + "：</b>" + valueStr + unit, fontScale, false);
    }

    @Override
    public Spanned toSpannedValue(BitFrameDecoder bitFrameDecoder, Object value, Context context, float fontScale) {
        String valueStr = formatValue(bitFrameDecoder, value);
        if (valueStr == null) {
            valueStr = "--";
        } else {
            valueStr = valueStr.replace("(", " <font color=#CCCCCC><small>").replace(")", "</small></font>");
        }
        return EmotionParser.parseEmotions(context, valueStr + unit, fontScale, false);
    }

    @Override
    public String formatValue(BitFrameDecoder bitFrameDecoder, Object value) {
        if (value == null) {
            return "--";
        }
        String valueStr = "--";
        if (value instanceof Integer) {
            int opt = (Integer) value;
            // Negative, out-of-range or non-Integer values leave the result as "--"; with options
            // {"Off","On"}, a value of 1 gives "On(1)".
            if (opt >= 0 && opt < choices.length) {
                valueStr = choices[opt] + "(" + opt + ")";
            }
        }
        return valueStr;
    }
}
