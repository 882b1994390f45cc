/*
 * Holds a loop header "for var=from to to" in three buttons. The variable is typed freely, while
 * the start and end values carry RangeTags and open number dialogs. buildStatement joins the three
 * parts, applyParsed reads them back through parseStatement, and getVarText exposes the loop
 * variable.
 */
package app.codeblock;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.daltavex.bitmaker.R;

import java.util.Map;

import host.ProgramHost;

// 循环首
public class ForItem extends CodeItem {
    private Button varButton;// var
    private Button fromButton;// from
    private Button toButton;// to

    public ForItem(ProgramHost winProgram, EditText editField) {
        super(winProgram, R.layout.codeitem_for, editField);
        View view = getRootView();
        if (view != null) {
            varButton = view.findViewById(R.id.buttonVar);
            varButton.setOnClickListener(this);
            fromButton = view.findViewById(R.id.buttonNoFrom);
            // RangeTag arguments are starting value 0, max 32767 and step 0, passed unchanged to
            // the number dialog.
            fromButton.setTag(new RangeTag("设置循环变量起始值", 0, 32767, 0));
            fromButton.setOnClickListener(this);
            toButton = view.findViewById(R.id.buttonNoTo);
            toButton.setTag(new RangeTag("设置循环变量结束值", 0, 32767, 0));
            toButton.setOnClickListener(this);
            resetSelection();
        }
    }

    @Override
    public String buildStatement() {
        return "for " + varButton.getText().toString().trim() + "=" + fromButton.getText().toString().trim() + " to " + toButton.getText().toString().trim();
    }

    @Override
    public Map<String, String> parseStatement(String text) {
        Map<String, String> result = super.parseStatement(text);

        if (result.get("result") != null) {
            return result;
        }

        // Matches only a single lowercase variable and non-negative integer bounds; expressions
        // are rejected.
        if (!text.matches("for \\b[a-z]\\b=[0-9]+ to [0-9]+")) {
            result.put("result", "循环格式必须为：for [变量]=[起始数值] to [结束数值]");
            return result;
        }

        // Example "for i=0 to 200": the variable at index 4 is "i" and " to " starts at index 7.
        // So noFrom is substring(6, 7) = "0", and noTo, from index 11, is "200". The regex
        // guarantees the variable sits at index 4 and the start value begins at index 6.
        result.put("var", text.substring(4, 5));
        int i = text.indexOf(" to ");

        result.put("noFrom", text.substring(6, i));

        result.put("noTo", text.substring(i + 4));
        return result;
    }

    /**
     * Trimmed text of the variable button, for example "i".
     */
    public String getVarText() {
        return varButton.getText().toString().trim();
    }

    @Override
    public String applyParsed(String code) {
        Map<String, String> result = parseStatement(code);
        String error = result.get("result");

        if (varButton != null) {
            varButton.setText(result.get("var"));
            // Selects the variable button so the edit field shows it.
            varButton.callOnClick();//触发onClick事件
        }

        if (fromButton != null) {
            fromButton.setText(result.get("noFrom"));
        }

        if (toButton != null) {
            toButton.setText(result.get("noTo"));
        }

        return error;
    }

}
