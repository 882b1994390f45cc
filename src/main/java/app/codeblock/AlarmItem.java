/*
 * Holds a buzzer statement of the form "al var,value" in two buttons. buildStatement turns the
 * buttons into text, and applyParsed fills them back in through parseStatement. Both buttons use
 * the shared CodeItem click handling. The variable button has no tag, so it is typed as free text,
 * while the value button carries a RangeTag and opens a number dialog.
 */
package app.codeblock;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.daltavex.bitmaker.R;

import java.util.Map;

import host.ProgramHost;

// 报警(蜂鸣器)
public class AlarmItem extends CodeItem {
    private Button varButton;// var报警变量
    private Button valueButton;// value报警值

    public AlarmItem(ProgramHost winProgram, EditText editField) {
        super(winProgram, R.layout.codeitem_al, editField);
        View view = getRootView();
        if (view != null) {
            varButton = view.findViewById(R.id.buttonVar);
            varButton.setOnClickListener(this);
            valueButton = view.findViewById(R.id.buttonVal);
            // RangeTag arguments are title, starting value 0, max 1 and step -1, and they are
            // passed unchanged to the number dialog.
            valueButton.setTag(new RangeTag("设置警报值", 0, 1, -1));
            valueButton.setOnClickListener(this);
            resetSelection();
        }
    }

    @Override
    public String buildStatement() {
        return "al " + varButton.getText().toString().trim() + "," + valueButton.getText().toString().trim();
    }

    @Override
    public Map<String, String> parseStatement(String text) {
        Map<String, String> result = super.parseStatement(text);

        if (result.get("result") != null) {
            return result;
        }

        // Example: "al a,-1" matches, because the variable must be one lowercase letter and the
        // value an optionally negative integer.
        if (!text.matches("al \\b[a-z]\\b,-?[0-9]+")) {
            result.put("result", "警报格式必须为：al [受控变量],[-1或0或1]");
            return result;
        }

        // Dropping the "al " prefix and splitting once on the first comma gives ["a", "-1"] for
        // that example.
        String[] s = text.substring(3).split(",", 2);
        result.put("var", s[0]);
        result.put("value", s[1]);

        return result;
    }

    @Override
    public String applyParsed(String code) {
        // The fields are applied even when parsing failed, and the returned error text is null on
        // success.
        Map<String, String> result = parseStatement(code);
        String error = result.get("result");

        if (varButton != null) {
            varButton.setText(result.get("var"));
            // The click goes through CodeItem.onClick, which selects this button so the shared
            // edit field shows the parsed variable.
            varButton.callOnClick();//触发onClick事件
        }

        if (valueButton != null) {
            valueButton.setText(result.get("value"));
        }

        return error;
    }

}
