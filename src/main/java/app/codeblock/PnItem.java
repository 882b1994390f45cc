/*
 * Edits the number announcement statement "pn <variable>,<expression>" with a variable button and
 * a value button. parseStatement validates the shape and splits at the first comma. applyParsed
 * fills both buttons and fires the variable button's click handler, and buildStatement joins the
 * trimmed texts as "pn var,value".
 */
package app.codeblock;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.daltavex.bitmaker.R;

import java.util.Map;

import host.ProgramHost;

public class PnItem extends CodeItem{

    private Button varButton;
    private Button valueButton;

    public PnItem(ProgramHost host, EditText editText) {
        super(host, R.layout.codeitem_pn, editText);
        View rootView = getRootView();
        if (rootView != null) {

            varButton = rootView.findViewById(R.id.buttonVar);
            varButton.setOnClickListener(this);

            valueButton = rootView.findViewById(R.id.buttonVal);
            valueButton.setOnClickListener(this);

            resetSelection();
        }
    }

    @Override
    public String applyParsed(String statement) {
        Map<String, String> matcher = parseStatement(statement);
        String diag = matcher.get("result");

        if (varButton != null) {
            varButton.setText(matcher.get("var"));
            // The variable button's click handler is fired after its text is set, the same path as
            // a tap.
            varButton.callOnClick();
        }

        if (valueButton != null) {
            valueButton.setText(matcher.get("value"));
        }
        return diag;
    }

    @Override
    public String buildStatement() {
        return "pn "+varButton.getText().toString().trim()+","+valueButton.getText().toString().trim();
    }

    @Override
    public Map<String, String> parseStatement(String statement) {
        Map<String, String> matcher = super.parseStatement(statement);
        if (matcher.get("result") != null)
            return matcher;

        // The variable must be a single lowercase letter followed directly by a comma.
        if (!statement.matches("pn \\b[a-z]\\b,.+")) {
            matcher.put("result", "播报数字格式必须为：pn [受控变量],[表达式]");
            return matcher;
        }

        // Splitting at most once keeps any comma inside the expression: "pn a,b,1" gives "a" and
        // "b,1".
        String[] variables = statement.substring(3).split(",",2);
        matcher.put("var", variables[0]);
        matcher.put("value", variables[1]);
        return matcher;
    }




}
