/*
 * Fixed "else" statement with no editable parts: buildStatement always returns the keyword, and
 * applyParsed ignores its input and reports no error.
 */
package app.codeblock;

import android.widget.EditText;

import com.daltavex.bitmaker.R;

import host.ProgramHost;

//无then的if语句的中间分支
public class ElseItem extends CodeItem {
    public ElseItem(ProgramHost winProgram, EditText editField) {
        super(winProgram, R.layout.codeitem_else, editField);
        resetSelection();
    }

    @Override
    public String buildStatement() {
        return "else";
    }

    @Override
    public String applyParsed(String code) {
        return null;
    }

}
