/*
 * Renders rule code for the code list. A line starting with "if" becomes HTML: keywords are shown
 * as colored Chinese words, and each lone lowercase letter is shown as a sensor name or a variable
 * label. Any other code goes to the parent formatting. Editing opens the shared simple
 * if/then/else dialog.
 */
package com.daltavex.bitsensorctrlcenter.bitbasic.ui;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.block.pin.BaseBlock;
import host.ProgramHost;

public class RuleEditList extends CodeListAdapter {

    public RuleEditList(ProgramHost host, ArrayList<CodeListAdapter.CodeItem> codeItems) {
        super(host, codeItems);
    }

    @Override
    public void openEditor(String code, CodeInstructionDialog.CodeListener callback) {
        SimpleCodeDialog.show(host, code, callback);
    }

    @Override
    protected String formatCode(String code) {
        if (code.startsWith("if")) {
            // Angle brackets are escaped before the font tags are added, so comparison operators
            // are not read as markup. Newlines become <br> so the else line still shows on its own
            // line.
            code = code
                    .replaceAll("<", "&lt;")
                    .replaceAll(">", "&gt;")
                    .replaceAll("if", "<font color=#1a62ff>如果</font>")
                    .replaceAll("then", "<font color=#1a62ff>则</font>")
                    .replaceAll("else", "<font color=#1a62ff>否则</font>")
                    .replaceAll("let", "<font color=#117c00>设置</font>")
                    .replaceAll("\n", "<br>");
            Matcher matcher = Pattern.compile("\\b[a-z]\\b").matcher(code);
            SensorListAdapter sensorList = host.getSensorPage().getAdapter();
            StringBuffer result = new StringBuffer(100);
            while (matcher.find()) {
                // A letter maps to a sensor by its position in the sensor page list. With three
                // sensors, "a" to "c" become sensor names with suffixes and "d" becomes 变量[d].
                // With an empty list, "a" stays as it is.
                final int index = matcher.group().charAt(0) - 'a';
                if (index >= 0 && index < sensorList.getCount()) {
                    BaseBlock sensor = sensorList.getItem(index);
                    String v = "<font color=#A98D00>" + sensor.getDisplayName() + "[" + sensor.getSuffix() + "]" + "</font>";
                    // appendReplacement treats '$' and '\' in the replacement specially, so
                    // the replacement is quoted to keep display names literal.
                    matcher.appendReplacement(result, Matcher.quoteReplacement(v));
                } else if (index > 0) {
                    String v = "<font color=blue>变量[" + matcher.group() + "]</font>";
                    matcher.appendReplacement(result, v);
                } else {
                    matcher.appendReplacement(result, matcher.group());
                }
            }
            // appendTail copies the text after the last match; without it the end of the line
            // would be lost.
            matcher.appendTail(result);
            code = result.toString();
        } else {
            code = super.formatCode(code);
        }
        return code;
    }
}
