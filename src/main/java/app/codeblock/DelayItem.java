/*
 * Holds a delay statement "dl value" in one untagged button. The value is typed freely into the
 * shared edit field rather than picked from a dialog. buildStatement writes the text out, and
 * applyParsed reads it back.
 */
package app.codeblock;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.daltavex.bitmaker.R;

import java.util.Map;

import host.ProgramHost;

//延时(百毫秒)
public class DelayItem extends CodeItem {
    private Button numberButton;

    public DelayItem(ProgramHost winProgram, EditText editField) {
        super(winProgram, R.layout.codeitem_dl, editField);
        View view = getRootView();

        if (view != null) {
            numberButton = (Button) view.findViewById(R.id.buttonNo);
            numberButton.setOnClickListener(this);

            resetSelection();
        }
    }

    @Override
    public String buildStatement() {
        return "dl " + numberButton.getText().toString().trim();
    }

    @Override
    public Map<String, String> parseStatement(String text) {
        Map<String, String> result = super.parseStatement(text);

        if (result.get("result") != null) {
            return result;
        }

        // Any non-empty text after "dl " is accepted, so expressions are not checked here; for
        // example, "dl 10" gives no = "10".
        if (!text.matches("dl .+")) {
            result.put("result", "延时格式必须为：dl [数值或表达式]");
            return result;
        }

        result.put("no", text.substring(3));
        return result;
    }

    @Override
    public String applyParsed(String code) {
        Map<String, String> result = parseStatement(code);
        String error = result.get("result");

        if (numberButton != null) {
            numberButton.setText(result.get("no"));

            // Selects the button through CodeItem.onClick, loading its text into the edit field
            // ready for editing.
            numberButton.callOnClick();//触发onClick事件
        }

        return error;
    }
}
