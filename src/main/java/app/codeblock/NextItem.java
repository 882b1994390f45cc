/*
 * Edits a loop end "next <letter>" with a single variable button. parseStatement takes the letter
 * after the 5-character "next " prefix, and applyParsed shows it and fires the button's click
 * handler. buildStatement prefixes the trimmed button text with "next ".
 */
package app.codeblock;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.daltavex.bitmaker.R;

import java.util.Map;

import host.ProgramHost;

public class NextItem extends CodeItem {

    private Button varButton;

    public NextItem(ProgramHost host, EditText editText) {
        super(host, R.layout.codeitem_next, editText);

        View rootView = getRootView();
        if (rootView != null) {

            varButton = rootView.findViewById(R.id.buttonVar);
            varButton.setOnClickListener(this);
            resetSelection();
        }
    }

    @Override
    public String applyParsed(String statement) {
        Map<String, String> matcher = parseStatement(statement);
        String diag = matcher.get("result");

        if (varButton != null) {
            varButton.setText(matcher.get("var"));
            // Fires this item's onClick for the variable button after the text is set, as a user
            // tap would.
            varButton.callOnClick();
        }

        return diag;
    }

    @Override
    public String buildStatement() {
        return "next "+varButton.getText().toString().trim();
    }

    @Override
    public Map<String, String> parseStatement(String statement) {
        Map<String, String> matcher = super.parseStatement(statement);
        if (matcher.get("result") != null)
            return matcher;

        // Only a single lowercase letter is accepted, so "next i" yields "i" and "next ab" is
        // rejected.
        if (!statement.matches("next \\b[a-z]\\b")) {
            matcher.put("result", "循环格式必须为：next [变量]");
            return matcher;
        }

        matcher.put("var", statement.substring(5));
        return matcher;
    }

}
