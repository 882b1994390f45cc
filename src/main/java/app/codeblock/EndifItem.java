/*
 * Fixed "endif" statement with no editable parts: buildStatement always returns the keyword, and
 * applyParsed ignores its input and reports no error.
 */
package app.codeblock;

import android.widget.EditText;

import com.daltavex.bitmaker.R;

import host.ProgramHost;

//无then的if语句的结束
public class EndifItem extends CodeItem {
    public EndifItem(ProgramHost winProgram, EditText editField) {
        super(winProgram, R.layout.codeitem_endif, editField);
        resetSelection();
    }

    @Override
    public String buildStatement() {
        return "endif";
    }

    @Override
    public String applyParsed(String code) {
        return null;
    }

}
