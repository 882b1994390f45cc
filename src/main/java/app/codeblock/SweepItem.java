/*
 * Holds a sweep statement "dc var,init,end,delay" in four untagged buttons, so every part is typed
 * as free text into the shared edit field. buildStatement joins the parts with commas. applyParsed
 * fills the buttons from the map returned by parseStatement and then selects the variable button.
 */
package app.codeblock;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.daltavex.bitmaker.R;

import java.util.Map;

import host.ProgramHost;

// 扫描播报
public class SweepItem extends CodeItem {
    private Button varButton;// var远程变量
    private Button initButton;// value初始值
    private Button endButton;// end结束值
    private Button delayButton;// delay延时(百毫秒)

    public SweepItem(ProgramHost winProgram, EditText editField) {
        super(winProgram, R.layout.codeitem_dc, editField);
        View view = getRootView();
        if (view != null) {
            varButton = view.findViewById(R.id.buttonVar);
            varButton.setOnClickListener(this);
            initButton = view.findViewById(R.id.buttonInitVal);
            initButton.setOnClickListener(this);
            endButton = view.findViewById(R.id.buttonEndValue);
            endButton.setOnClickListener(this);
            delayButton = view.findViewById(R.id.buttonDelayVal);
            delayButton.setOnClickListener(this);
            resetSelection();
        }
    }

    @Override
    public String buildStatement() {
        return "dc " +
                varButton.getText().toString().trim() + "," +
                initButton.getText().toString().trim() + "," +
                endButton.getText().toString().trim() + "," +
                delayButton.getText().toString().trim();
    }

    @Override
    public Map<String, String> parseStatement(String text) {
        Map<String, String> result = super.parseStatement(text);

        if (result.get("result") != null) {
            return result;
        }

        // The variable must be one lowercase letter; the other three parts may be any non-empty
        // text, commas included.
        if (!text.matches("dc \\b[a-z]\\b,.+,.+,.+")) {
            result.put("result", "延时格式必须为：dc [远程变量],[初始数值或表达式],[结束数值或表达式],[延时百毫秒数值或表达式]");
            return result;
        }

        // Splitting into at most four parts keeps extra commas in the last part: "dc a,0,10,5"
        // gives a, 0, 10 and 5, while "dc a,0,10,5,6" gives delay "5,6".
        String[] s = text.substring(3).split(",", 4);
        result.put("var", s[0]);
        result.put("init", s[1]);
        result.put("end", s[2]);
        result.put("delay", s[3]);

        return result;
    }

    @Override
    public String applyParsed(String code) {
        Map<String, String> result = parseStatement(code);
        String error = result.get("result");

        if (varButton != null) {
            varButton.setText(result.get("var"));
            // Selects the variable button so its text is loaded into the edit field.
            varButton.callOnClick();//触发onClick事件
        }

        if (initButton != null) {
            initButton.setText(result.get("init"));
        }

        if (endButton != null) {
            endButton.setText(result.get("end"));
        }

        if (delayButton != null) {
            delayButton.setText(result.get("delay"));
        }

        // Returns the error text, or null when parsing succeeded; the button texts are set either
        // way.
        return error;
    }

}
