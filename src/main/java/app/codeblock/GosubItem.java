/*
 * Holds a subroutine call "gosub labelN" where N sits in one button tagged 1. Clicking that button
 * opens the CodeItem label number dialog with a maximum of 255. buildStatement adds the "gosub
 * label" prefix, and applyParsed extracts the number.
 */
package app.codeblock;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.daltavex.bitmaker.R;

import java.util.Map;

import host.ProgramHost;

//调用子程序
public class GosubItem extends CodeItem {
    private Button numberButton;

    public GosubItem(ProgramHost winProgram, EditText editField) {
        super(winProgram, R.layout.codeitem_gosub, editField);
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
        return "gosub label" + numberButton.getText().toString().trim();
    }

    @Override
    public Map<String, String> parseStatement(String text) {
        Map<String, String> result = super.parseStatement(text);

        if (result.get("result") != null) {
            return result;
        }

        // Only digits may follow "label": "gosub label12" passes and "gosub label x" fails.
        if (!text.matches("gosub label[0-9]+")) {
            result.put("result", "函数调用格式必须为：gosub label[数字]");
            return result;
        }

        // "gosub label" is 11 characters, so the number starts at index 11, giving "12" in the
        // example above.
        result.put("no", text.substring(11));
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
