/*
 * Edits a timer statement "on t=<seconds> gosub label<number>" with a seconds button and a
 * label-number button. parseStatement checks the pattern and pulls both numbers out by splitting
 * on spaces. applyParsed writes them onto the buttons, and buildStatement recreates the line from
 * the trimmed button texts.
 */
package app.codeblock;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.daltavex.bitmaker.R;

import java.util.Map;

import host.ProgramHost;

public class TimerItem extends CodeItem {

    private Button noButton;
    private Button timerSecondsButton;

    public TimerItem(ProgramHost host, EditText editText) {
        super(host, R.layout.codeitem_timer, editText);

        View rootView = getRootView();
        if (rootView != null) {

            timerSecondsButton = rootView.findViewById(R.id.buttonTimerSeconds);
            timerSecondsButton.setTag(new RangeTag("设置定时秒数(秒)",1,255,1));
            timerSecondsButton.setOnClickListener(this);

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

        if (timerSecondsButton != null) {
            timerSecondsButton.setText(matcher.get("timerSec"));
        }

        if (noButton != null) {
            noButton.setText(matcher.get("no"));
        }
        return diag;
    }

    @Override
    public String buildStatement() {
        // The built text uses the same single spacing as the pattern, so it parses back into the
        // same two numbers.
        return "on t=" + timerSecondsButton.getText().toString().trim()+" gosub label"+noButton.getText().toString().trim();
    }

    @Override
    public Map<String, String> parseStatement(String statement) {
        Map<String, String> matcher = super.parseStatement(statement);
        if (matcher.get("result") != null)
            return matcher;

        // The pattern accepts any number of digits in both places and exactly one space between
        // the four words.
        if (!statement.matches("on t=[0-9]+ gosub label[0-9]+")) {
            matcher.put("result", "函数调用格式必须为：on t=[数字(1~255)] gosub label[数字]");
            return matcher;
        }

        // "on t=5 gosub label3" splits into "on", "t=5", "gosub" and "label3"; dropping 2 and 5
        // leading characters gives seconds "5" and label "3".
        String[] items = statement.split(" ");
        if (items.length==4){
            matcher.put("timerSec", items[1].substring(2));
            matcher.put("no", items[3].substring(5));
        }else {
            matcher.put("timerSec","");
            matcher.put("no", "");
        }
        return matcher;
    }

}
