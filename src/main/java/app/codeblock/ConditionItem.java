/*
 * Edits one condition of an if statement as four parts: a left expression, a comparison (>, < or
 * =), a right expression and an and/or connector, so several items can be chained into a compound
 * condition. The two expression buttons use the shared CodeItem selection and edit field. The
 * comparison and connector views open popup menus of their own and never become the selected view.
 * buildStatement joins the parts into text such as "a>100&", and applyParsed splits such text back
 * through parseStatement. The delete icon is tagged with this item, so a handler on it can tell
 * which condition to remove.
 */
package app.codeblock;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daltavex.bitmaker.R;

import java.util.Arrays;
import java.util.Map;

import me.kareluo.ui.OptionMenu;
import me.kareluo.ui.OptionMenuView;
import me.kareluo.ui.PopupMenuView;

import host.ProgramHost;

//if命令的条件模块，比较、与或初始化，一个判断语句中使用多个模块编写与或等关系
public class ConditionItem extends CodeItem {
    /**
     * A second reference to the shared edit field, kept here because the base class field is
     * private and the popup listeners must reach it.
     */
    private EditText editField2;
    private Context context;
    private Button expr1Button;// 表达式1
    private Button expr2Button;// 表达式2
    private ImageView deleteImage;// 删除本条件模块
    private TextView cmpView;// 比较关系
    /**
     * Shows "与" or "或" to the user; buildStatement maps these to "&" and "|".
     */
    private TextView andOrView;// 与或关系

    public ConditionItem(ProgramHost winProgram, EditText editField) {
        super(winProgram, R.layout.codeitem_condition, editField);
        this.context = winProgram.getContext();
        this.editField2 = editField;
        View view = getRootView();

        if (view != null) {
            // 使界面层间有点间隔
            LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Adds a 2 pixel bottom margin so stacked conditions are visibly separated.
            params1.setMargins(0, 0, 0, 2);
            view.setLayoutParams(params1);

            expr1Button = view.findViewById(R.id.buttonExpr1);// 条件关系式1，如：a
            expr1Button.setOnClickListener(this);

            expr2Button = view.findViewById(R.id.buttonExpr2);// 条件关系式2，如：100
            expr2Button.setOnClickListener(this);

            cmpView = view.findViewById(R.id.buttonCmp);// 中间关系符号
            andOrView = view.findViewById(R.id.buttonAndOr);// 用来选择是与还是或的按钮（显示出来的,与和或），两种状态切换，没有编辑功能。实际还是存储代码里的&|
            deleteImage = (ImageView) view.findViewById(R.id.imageViewDel);// 删除本条件模块

            // 比较符选择
            cmpView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Unlike the expression buttons, this view has its own listener instead of
                    // this, so choosing a comparison opens a menu and leaves the CodeItem
                    // selection unchanged.
                    PopupMenuView menu = new PopupMenuView(context);
                    menu.setMenuItems(Arrays.asList(new OptionMenu("大于 >"),
                            new OptionMenu("小于 <"),
                            new OptionMenu("等于 =")
                    ));
                    menu.setOnMenuClickListener(new OptionMenuView.OnOptionMenuClickListener() {
                        @Override
                        public boolean onOptionMenuClick(int position, OptionMenu item) {
                            // Menu positions 0, 1 and 2 map to ">", "<" and "=". After each
                            // choice, callOnClick runs the edit field's click listener so it is
                            // told about the change.
                            switch (position) {
                                case 0:
                                    cmpView.setText(">");
                                    editField2.callOnClick();
                                    break;
                                case 1:
                                    cmpView.setText("<");
                                    editField2.callOnClick();
                                    break;
                                case 2:
                                    cmpView.setText("=");
                                    editField2.callOnClick();
                                    break;
                            }
                            return true;
                        }
                    });
                    menu.show(view);
                }
            });
            // 与或选择
            andOrView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    PopupMenuView menu = new PopupMenuView(context);
                    menu.setMenuItems(Arrays.asList(new OptionMenu("与 &"),
                            new OptionMenu("或 |")
                    ));
                    menu.setOnMenuClickListener(new OptionMenuView.OnOptionMenuClickListener() {
                        @Override
                        public boolean onOptionMenuClick(int position, OptionMenu item) {
                            // Position 0 shows "与" and position 1 shows "或"; the built statement
                            // stores "&" or "|" instead.
                            switch (position) {
                                case 0:
                                    andOrView.setText("与");
                                    editField2.callOnClick();
                                    break;
                                case 1:
                                    andOrView.setText("或");
                                    editField2.callOnClick();
                                    break;
                            }
                            return true;
                        }
                    });
                    menu.show(view);
                }
            });

            // Lets a delete handler get the owning ConditionItem back from the clicked icon
            // through getTag.
            deleteImage.setTag(this);// 标记所属的条件模块

            resetSelection();
        }
    }

    @Override
    public String buildStatement() {
        // Example: expressions "a" and "100", comparison ">" and connector "与" give "a>100&". The
        // comparison text is not trimmed.
        String statement = expr1Button.getText().toString().trim() +
                cmpView.getText().toString() +
                expr2Button.getText().toString().trim() +
                andOrView.getText().toString().replace("与", "&").replace("或", "|");
        return statement;
    }

    @Override
    public Map<String, String> parseStatement(String text) {
        Map<String, String> result = super.parseStatement(text);

        if (result.get("result") != null) {//说明出现了错误，这里先处理错误，直接退出
            return result;
        }

        String expr1 = text;

        // A trailing "&" or "|" is the connector and is removed before the comparison is searched
        // for; without one the connector defaults to "&".
        if (text.endsWith("&") || text.endsWith("|")) {
            result.put("andOr", text.substring(text.length() - 1));
            expr1 = text.substring(0, text.length() - 1);
        } else {
            result.put("andOr", "&");
        }

        int index = 0;
        // Stops at the first comparison character, so "a>=b" yields cmp ">" and right expression
        // "=b".
        for (; index < expr1.length(); index++) {
            if (expr1.charAt(index) == '>' || expr1.charAt(index) == '<' || expr1.charAt(index) == '=') {
                break;
            }
        }

        // Text with no comparison character at all is a format error.
        if (index >= expr1.length()) {
            result.put("result", "条件表达式格式错误");
            return result;
        }

        // Example "a>100|": the connector is "|", index is 1, cmp is '>', expr2 is "100" and expr1
        // is "a".
        char cmp = expr1.charAt(index);
        String expr2 = expr1.substring(index + 1).trim();

        expr1 = expr1.substring(0, index).trim();

        // Both sides are checked after trimming, so "a> " and " =5" are rejected.
        if (expr1.length() == 0 || expr2.length() == 0) {
            result.put("result", "条件表达式不可为空！");
            return result;
        }

        result.put("cmp", String.valueOf(cmp));
        result.put("expr1", expr1);
        result.put("expr2", expr2);

        return result;
    }

    @Override
    public String applyParsed(String code) {
        Map<String, String> result = parseStatement(code);
        String error = result.get("result");

        if (expr1Button != null) {
            expr1Button.setText(result.get("expr1"));
        }

        if (expr2Button != null) {
            expr2Button.setText(result.get("expr2"));
        }

        if (cmpView != null) {
            cmpView.setText(result.get("cmp"));
        }

        // Any connector other than "&" is shown as "或", including the absent connector left when
        // the text was empty.
        if (andOrView != null) {
            String andOr = result.get("andOr");
            if ("&".equals(andOr)) {
                andOrView.setText("与");
            } else {
                andOrView.setText("或");
            }
        }

        // The fields are set even when parsing failed, and the returned error is null on success.
        return error;
    }

    public ImageView getDeleteImage() {
        return deleteImage;
    }

    /**
     * Simulates a click, so the left expression becomes the selected button and its text is loaded
     * into the edit field.
     */
    public void clickExpr1() {
        expr1Button.callOnClick();
    }

}
