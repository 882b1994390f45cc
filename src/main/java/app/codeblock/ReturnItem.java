/*
 * Represents the fixed "return" statement: it has no editable parts, always builds "return", and
 * applyParsed reports no diagnosis whatever text it is given.
 */
package app.codeblock;

import android.widget.EditText;

import com.daltavex.bitmaker.R;

import host.ProgramHost;

public class ReturnItem extends CodeItem {
    public ReturnItem(ProgramHost host, EditText editText) {
        super(host, R.layout.codeitem_return, editText);
        resetSelection();
    }

    @Override
    public String applyParsed(String statement) {
        return null;
    }

    @Override
    public String buildStatement() {
        return "return";
    }
}
