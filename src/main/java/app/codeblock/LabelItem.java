/*
 * Edits a label line "label<digits>:" through one button that holds the number. parseStatement
 * extracts the digits, applyParsed shows them on the button, and buildStatement wraps the button
 * text back in "label" and ":".
 */
package app.codeblock;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.daltavex.bitmaker.R;

import java.util.Map;

import host.ProgramHost;

public class LabelItem extends CodeItem {

    private Button noButton;

    public LabelItem(ProgramHost host, EditText editText) {
        super(host, R.layout.codeitem_label, editText);

        View rootView = getRootView();
        if (rootView != null) {

            noButton = rootView.findViewById(R.id.buttonNo);
            noButton.setTag(1);
            noButton.setOnClickListener(this);

            resetSelection();
        }
    }

    @Override
    public String applyParsed(String statement) {
        Map<String, String> matcher = parseStatement(statement);
        String diag = matcher.get("result");

        // The button receives whatever the map holds for "no", which is null after a failed parse.
        if (noButton != null) {
            noButton.setText(matcher.get("no"));
        }
        return diag;
    }

    @Override
    public String buildStatement() {
        return "label" + noButton.getText().toString().trim()+":";
    }

    @Override
    public Map<String, String> parseStatement(String statement) {
        Map<String, String> matcher = super.parseStatement(statement);
        if (matcher.get("result") != null)
            return matcher;

        if (!statement.matches("label[0-9]+:")) {
            matcher.put("result", "标签格式必须为：label[数字]:");
            return matcher;
        }

        // The digits sit between the 5-character "label" prefix and the final colon, e.g.
        // "label12:" gives "12".
        matcher.put("no", statement.substring(5,statement.length()-1));
        return matcher;
    }

}
