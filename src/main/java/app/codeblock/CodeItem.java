/*
 * Base for one visual program statement: it inflates a layout, lets its buttons be selected, and
 * mirrors the selected button's text into one shared EditText supplied by the host. Subclasses
 * register this object as the click listener on their buttons. onClick then highlights the chosen
 * button and copies its text into the edit field, and depending on the button's tag it either
 * allows free typing or opens a number or letter picker that writes back to the field.
 * buildStatement turns the buttons into statement text, and applyParsed reads text back through
 * parseStatement, whose map carries an error under "result". opcodeOf classifies statement text
 * into the codes that CodeItemFactory switches on.
 */
package app.codeblock;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.daltavex.bitmaker.R;

import java.util.HashMap;
import java.util.Map;

import host.ProgramHost;
import app.ui.NumberInputDialog;
import app.util.DialogHelper;

public abstract class CodeItem implements View.OnClickListener {
    /**
     * The button currently highlighted as selected, or null; resetSelection clears it and onClick
     * sets it.
     */
    private TextView selectedView = null;
    /**
     * Stays null when no field is passed, and then a click only highlights a button and never
     * opens a dialog.
     */
    private EditText editField = null;
    private View rootView;
    private ProgramHost host;
    /**
     * Optional listener that runs first on every onClick, before the previous selection is
     * cleared.
     */
    private View.OnClickListener externalListener = null;

    public CodeItem(ProgramHost winProgram, int layout_id, EditText editField) {
        this.host = winProgram;
        // The layout is inflated with no parent, so rootView is not attached to any view hierarchy
        // here.
        rootView = View.inflate(winProgram.getContext(), layout_id, null);

        if (editField != null) {
            this.editField = editField;//指定一个EditText关联
            // Any text already in the shared field is cleared whenever an item is created with it.
            editField.setText("");
        }
    }

    public abstract String buildStatement();

    public abstract String applyParsed(String code);

    /**
     * Checks run in order and the first match wins. Any text ending in ":" is a label even if it
     * starts with "goto ", and "if " text is split by whether "then" appears anywhere in it.
     * Prefixes include the trailing space, so a bare "goto" is unmatched. Null or unmatched text
     * gives 0xffff, which has no case in CodeItemFactory, so the factory returns null for it.
     */
    public static int opcodeOf(String code) {
        if (code == null) {
            return 0xffff;
        }
        if (code.endsWith(":")) {
            return 0x4000;//标签
        }
        if (code.startsWith("on t=")) {
            return 0x0001;//时间事件
        }
        if (code.startsWith("goto ")) {
            return 0x4002;//跳转
        }
        if (code.startsWith("gosub ")) {
            return 0x4003;//调用子程序
        }
        if (code.equals("return")) {
            return 0xC004;//子程序返回
        }
        if (code.startsWith("if ")) {
            if (code.contains("then")) {
                return 0x4005;//有then的if语句
            }

            return 0x4006;//无then的if语句，需要与else和endif配合使用
        }
        if (code.equals("endif")) {
            return 0xC008;//无then的if语句的结束
        }
        if (code.equals("else")) {
            return 0x8007;//无then的if语句的答案，假值的分支
        }
        if (code.startsWith("let ")) {
            return 0x0009;//赋值
        }
        if (code.startsWith("dl ")) {
            return 0x000a;//延时
        }
        if (code.startsWith("for ")) {
            return 0x400b;//循环首
        }
        if (code.startsWith("next ")) {
            return 0xc00c;//循环尾
        }
        if (code.startsWith("dc ")) {
            return 0x000d;//扫描播报
        }
        if (code.startsWith("pn ")) {
            return 0x000e;//持续播报
        }
        if (code.startsWith("al ")) {
            return 0x000f;//蜂鸣设置
        }
        if (code.startsWith("nc ")) {
            return 0x0010;//推送控制字
        }

        return 0xffff;//其他
    }

    /**
     * Un-highlights the old selection and disables and empties the edit field, leaving nothing
     * selected.
     */
    public void resetSelection() {
        if (selectedView != null)
            selectedView.setBackgroundResource(R.drawable.normal_button_style);//表示未选中
        selectedView = null;
        if (editField != null) {
            editField.setEnabled(false);
            editField.setText("");
        }
    }

    public ProgramHost getHost() {
        return host;
    }

    public TextView getSelectedView() {
        return selectedView;
    }

    public View getRootView() {
        return rootView;
    }

    public void setExternalListener(View.OnClickListener listener) {
        this.externalListener = listener;
    }

    /**
     * Returns false and changes nothing when no view is selected; null text is written as an empty
     * string.
     */
    public boolean setSelectedText(String text) {
        if (selectedView != null) {
            selectedView.setText(text == null ? "" : text);
            return true;
        } else {
            return false;
        }
    }

    public void setSelectedView(TextView view) {
        selectedView = view;
    }

    /**
     * Only catches null or empty code, storing the error under "result". Subclasses call this
     * first and return early on that key, so they never use a null text.
     */
    public Map<String, String> parseStatement(String code) {
        Map<String, String> result = new HashMap<String, String>();
        if (code == null || code.length() == 0) {
            result.put("result", "代码为空");
        }
        return result;
    }

    /**
     * Settings for a number-picker button. When a button's tag is a RangeTag, onClick hands its
     * title, value, max and step to NumberInputDialog.
     */
    public static class RangeTag {
        String title;
        int max;
        int step;
        int value;

        public RangeTag(String title, int value, int max, int step) {
            this.title = title;
            this.value = value;
            this.max = max;
            this.step = step;
        }
    }

    // 设置简单选择对话框的选择项目
    private void applyChoice(String[] items, DialogInterface dialog, int which) {
        // Writes the picked item into the edit field; for example, which = 2 gives "c" from the
        // letter list.
        editField.setText(items[which]);
        editField.selectAll();//全选
    }

    // tag为null时直接编辑文字并显示到EditText上；tag为整数1时选择标签序号，为3时选择变量；为RangeTag时输入范围内的数值
    @Override
    public void onClick(View view) {
        // Order matters: the external listener sees the click first, then the previous selection
        // is reset before the new one is highlighted.
        if (externalListener != null)
            externalListener.onClick(view);
        resetSelection();

        // A view that is not a TextView is not selected, and the reset above has already left
        // nothing selected.
        if (!(view instanceof TextView))
            return;//如果被点击的view不是TextView或者其派生类就退出

        selectedView = (TextView) view;

        selectedView.setBackgroundResource(R.drawable.selected_button_style);//表示选中

        // Without an edit field, a click only highlights the button.
        if (editField == null)
            return;
        // A null tag means the value is typed directly. Any other tag makes the field read-only,
        // and the value comes from a dialog.
        if (selectedView.getTag() == null) {
            editField.setEnabled(true);//当其tag为空时(表示需要输入文字)就将可编辑置于可编辑状态
            editField.requestFocus();
            editField.setText(selectedView.getText());
        } else {
            editField.setEnabled(false);//当其tag不为空时(表示需要选择时)就将可编辑置于不可编辑状态
            editField.setText(selectedView.getText());
            if (selectedView.getTag() instanceof Integer) {
                int type = (Integer) selectedView.getTag();

                // Text that is not an integer leaves the starting value at 0. The dialog gets max
                // 255 and step 1 and writes its result back into the edit field.
                if (type == 1) {//数字选择
                    int v = 0;
                    try {
                        v = Integer.parseInt(editField.getText().toString());
                    } catch (Exception ex) {
                    }

                    new NumberInputDialog(host.getContext(), "设置标签序号", v, 255, 1, new NumberInputDialog.ValueListener() {
                        @Override
                        public void onValueChanged(int value) {
                            String text = String.valueOf(value);
                            editField.setText(text);
                            editField.selectAll();
                        }
                    }).show(true, false, false);
                } else if (type == 3) {//单文字选择
                    // Builds the 26 single-letter names "a" to "z" offered as variable choices.
                    String[] items = new String[26];
                    for (int i = 0; i < 26; i++) {
                        items[i] = "" + (char) (i + 'a');
                    }

                    DialogHelper.createSimpleChoiceDialog(host.getActivity(),
                            "选择变量",
                            items,
                            (di, which) -> applyChoice(items, di, which),
                            host.getContext().getString(android.R.string.cancel),
                            null).show();
                }
            } else if (selectedView.getTag() instanceof RangeTag) {
                RangeTag tag = (RangeTag) selectedView.getTag();

                // The tag's value is the fallback when the current text does not parse as an
                // integer, so an empty button opens at the RangeTag start value.
                int v = tag.value;
                try {
                    v = Integer.parseInt(editField.getText().toString());
                } catch (Exception ex) {
                }

                new NumberInputDialog(host.getContext(), tag.title, v, tag.max, tag.step, new NumberInputDialog.ValueListener() {
                    @Override
                    public void onValueChanged(int value) {
                        String text = String.valueOf(value);
                        editField.setText(text);
                        editField.selectAll();
                    }
                }).show(true, false, false);
            }
        }
        // Every path that reaches this point ends by selecting the field's text, including after a
        // dialog is shown.
        editField.selectAll();
    }
}
