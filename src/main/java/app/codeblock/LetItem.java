/*
 * Edits an assignment "let <letter>=<expression>" with one button for the single lowercase
 * variable and one for the value text. parseStatement checks the shape and cuts out both parts at
 * fixed positions. applyParsed puts them on the buttons, and buildStatement joins the trimmed
 * button texts back with "let " and "=".
 */
package app.codeblock;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.daltavex.bitmaker.R;

import java.util.Map;

import host.ProgramHost;

public class LetItem extends CodeItem {

    private Button varNameButton=null;
    private Button valueButton=null;

    public LetItem(ProgramHost host, EditText editText) {
        super(host, R.layout.codeitem_let, editText);

        View rootView = getRootView();
        if (rootView != null) {

            varNameButton = rootView.findViewById(R.id.buttonVarName);
            valueButton = rootView.findViewById(R.id.buttonValue);
            varNameButton.setOnClickListener(this);
            valueButton.setOnClickListener(this);

            resetSelection();
        }
    }

    @Override
    public String applyParsed(String statement) {
        Map<String, String> matcher = parseStatement(statement);
        String diag = matcher.get("result");

        if (varNameButton != null) {
            varNameButton.setText(matcher.get("varName"));
            // After the name is set, the name button's click handler (this item's onClick) is
            // fired as if the user had tapped it.
            varNameButton.callOnClick();
        }

        if (valueButton != null) {
            valueButton.setText(matcher.get("value"));
        }
        return diag;
    }

    @Override
    public String buildStatement() {
        return "let " + varNameButton.getText().toString().trim()+"="+valueButton.getText().toString().trim();
    }

    @Override
    public Map<String, String> parseStatement(String statement) {
        Map<String, String> matcher = super.parseStatement(statement);
        if (matcher.get("result") != null)
            return matcher;

        // The \b marks around [a-z] plus the following = demand exactly one letter, so the
        // positions are fixed: "let a=b+1" gives the name "a" at index 4 and the value "b+1" from
        // index 6.
        if (!statement.matches("let \\b[a-z]\\b=.+")) {
            matcher.put("result", "赋值语句格式必须为：let [小写字母]=[表达式]");
            return matcher;
        }


        matcher.put("varName", statement.substring(4,5));
        matcher.put("value", statement.substring(6));
        return matcher;
    }

}
