/*
 * Holds a jump "goto labelN" where N sits in one button tagged 1. Clicking that button opens the
 * CodeItem label number dialog with a maximum of 255. buildStatement adds the "goto label" prefix,
 * and applyParsed extracts the number.
 */
package app.codeblock;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.daltavex.bitmaker.R;

import java.util.Map;

import host.ProgramHost;

//跳转
public class GotoItem extends CodeItem {
    private Button numberButton;

    public GotoItem(ProgramHost winProgram, EditText editField) {
        super(winProgram, R.layout.codeitem_goto, editField);
        View view = getRootView();

        if (view != null) {
            numberButton = (Button) view.findViewById(R.id.buttonNo);
            numberButton.setTag(1);
            numberButton.setOnClickListener(this);

            resetSelection();
        }
    }

    @Override
    public String buildStatement() {
        return "goto label" + numberButton.getText().toString().trim();
    }

    @Override
    public Map<String, String> parseStatement(String text) {
        Map<String, String> result = super.parseStatement(text);

        if (result.get("result") != null) {
            return result;
        }

        // Only digits may follow "label": "goto label7" passes and "goto label" alone fails.
        if (!text.matches("goto label[0-9]+")) {
            result.put("result", "跳转格式必须为：goto label[数字]");
            return result;
        }

        // "goto label" is 10 characters, so the number starts at index 10, giving "7" for "goto
        // label7".
        result.put("no", text.substring(10));
        return result;
    }

    @Override
    public String applyParsed(String code) {
        Map<String, String> result = parseStatement(code);
        String error = result.get("result");

        if (numberButton != null) {
            numberButton.setText(result.get("no"));
        }

        return error;
    }

}
