/*
 * Edits the remote control statement "nc <address>,<variable>,<value>" using three buttons.
 * parseStatement validates the shape and splits the text after "nc " into the three parts, and
 * applyParsed copies them onto the buttons. buildStatement rejoins the trimmed button texts with
 * commas in the same address, variable, value order.
 */
package app.codeblock;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.daltavex.bitmaker.R;

import java.util.Map;

import host.ProgramHost;

public class NcItem extends CodeItem {

    private Button addrButton;
    private Button varButton;
    private Button valueButton;

    public NcItem(ProgramHost host, EditText editText) {
        super(host, R.layout.codeitem_nc, editText);

        View rootView = getRootView();
        if (rootView != null) {

            varButton = rootView.findViewById(R.id.buttonVar);
            varButton.setTag(3);
            varButton.setOnClickListener(this);

            addrButton = rootView.findViewById(R.id.buttonAddr);
            addrButton.setTag(new RangeTag("设置远程设备地址",1,254,1));
            addrButton.setOnClickListener(this);

            valueButton = rootView.findViewById(R.id.buttonValue);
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
        }

        if (addrButton != null) {
            addrButton.setText(matcher.get("addr"));
        }

        if (valueButton != null) {
            valueButton.setText(matcher.get("value"));
        }
        return diag;
    }

    @Override
    public String buildStatement() {
        // The order here matches parseStatement, so built text parses back into the same buttons.
        return "nc "+addrButton.getText().toString().trim()
                +","
                +varButton.getText().toString().trim()
                +","
                +valueButton.getText().toString().trim();
    }

    @Override
    public Map<String, String> parseStatement(String statement) {
        Map<String, String> matcher = super.parseStatement(statement);
        if (matcher.get("result") != null)
            return matcher;

        // The address must be digits and the variable a single lowercase letter; the value may be
        // any text.
        if (!statement.matches("nc [0-9]+,\\b[a-z]\\b,.+")) {
            matcher.put("result", "远程控制格式必须为：nc [设备地址],[受控变量],[数值或表达式]");
            return matcher;
        }

        // A limit of 3 keeps commas inside the value: "nc 12,b,c+1,2" gives "12", "b" and "c+1,2".
        String[] variables = statement.substring(3).split(",",3);
        matcher.put("addr", variables[0]);
        matcher.put("var", variables[1]);
        matcher.put("value", variables[2]);
        return matcher;
    }

}
