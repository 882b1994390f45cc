/*
 * Attaches itself to an EditText and recolors the text as the user types. The original color is
 * kept while the text parses to a number within [min, max], and the text turns red otherwise. The
 * input itself is never rejected or changed.
 */
package app.util;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

// 数字范围输入限制
public class NumberRangeWatcher implements TextWatcher {
    private EditText editText;
    private int normalColor;
    private double min;
    private double max;

    public NumberRangeWatcher(Context context, EditText editText, double min, double max) {
        this.max = max;
        // A min above max is clamped to max, so (10, 5) accepts only 5.
        if (min > max) {
            this.min = max;
        } else {
            this.min = min;
        }
        this.editText = editText;

        if (this.editText != null) {
            this.editText.addTextChangedListener(this);
            this.normalColor = this.editText.getCurrentTextColor();
        }
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        s.toString();
    }

    public void onTextChanged(CharSequence value, int start,
                              int before, int count) {
        if (editText == null) {
            return;
        }

        // Empty text and a lone minus sign leave the current color, so a half-typed negative
        // number is not flagged.
        if (value == null || value.length() == 0 || value.toString().equals("-")) {
            return;
        }

        double doubleInput;

        try {
            doubleInput = Double.parseDouble(value.toString());
            // Both ends are inclusive, and text that fails to parse, such as "1-", falls through
            // to red.
            if (doubleInput >= min && doubleInput <= max) {// 符合输入范围
                editText.setTextColor(normalColor);
                return;
            }
        } catch (NumberFormatException e) {
        }

        editText.setTextColor(Color.RED);
    }

    public void afterTextChanged(Editable s) {
    }
}
