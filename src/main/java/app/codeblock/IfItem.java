/*
 * Edits the head line "if <conditions>" of a conditional as a list of ConditionItem rows the user
 * can add and delete. parseStatement checks the "if " prefix and splits the rest at each & or |
 * into conditionTexts, keeping the connector on each piece. applyParsed calls parseStatement first
 * and then replaces all rows with one per stored text. buildStatement concatenates the rows back,
 * and clicks inside the rows reach clickListener, which clears the selection across all of them.
 */
package app.codeblock;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.daltavex.bitmaker.R;

import java.util.ArrayList;
import java.util.Map;

import host.ProgramHost;

public class IfItem extends CodeItem {

    /**
     * Given to each row as its external listener, so a click in one row clears the highlight in
     * every row.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            resetSelection();
        }
    };

    /**
     * Rows in display order, kept in step with the views in conditionsLayout by addCondition, the
     * delete handler and applyParsed.
     */
    private ArrayList<ConditionItem> children;
    private ViewGroup conditionsLayout;
    private Button addButton;
    private EditText editText;

    /**
     * Expressions from the latest split, e.g. "if a>1|b=2" gives "a>1|" and "b=2".
     */
    private ArrayList<String> conditionTexts;

    public IfItem(ProgramHost host, final EditText editText) {
        super(host, R.layout.codeitem_if, editText);
        host.onIfItemCreated();
        conditionTexts = new ArrayList<>();
        this.editText = editText;
        children = new ArrayList<ConditionItem>();

        View rootView = getRootView();
        // Without an inflated root view, no button or layout is wired.
        if (rootView != null) {
            conditionsLayout = rootView.findViewById(R.id.layoutConditions);
            addButton = rootView.findViewById(R.id.buttonAdd);
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    addCondition();
                }
            });

            resetSelection();
        }
    }

    //动态添加一个条件项
    private void addCondition() {
        // Adds one blank row to both the model list and the layout, then fires the editor click
        // and clicks the row's first expression.
        resetSelection(); //重置选中状态

        ConditionItem item = new ConditionItem(this.getHost(), editText);
        //把外部事件监听器传递给条件项，让条件项在触发时候可以执行
        item.setExternalListener(clickListener);
        //让条件项可以删除自己
        bindRemoveListener(item);
        children.add(item);
        //if中会多出一行，那么界面中应该动态添加一个子视图。
        conditionsLayout.addView(item.getRootView());

        editText.callOnClick();

        item.clickExpr1();
    }

    private void bindRemoveListener(ConditionItem item){
        // The delete handler finds its row through the image's tag, removes the view and the list
        // entry together, then fires the editor click.
        item.getDeleteImage().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //删除条件项按钮
                ConditionItem ci = (ConditionItem) view.getTag();
                conditionsLayout.removeView(ci.getRootView());
                children.remove(ci);

                editText.callOnClick();
            }
        });

    }

    /**
     * Restores the normal background on whichever view each row has selected and clears it, then
     * resets this item's own selection.
     */
    @Override
    public void resetSelection() {
        //向下传递重置选择命令
        for (ConditionItem child : children) {
            if (child.getSelectedView() != null) {
                child.getSelectedView().setBackgroundResource(R.drawable.normal_button_style);
                child.setSelectedView(null);
            }
        }

        //调用父类函数
        super.resetSelection();
    }

    /**
     * Rebuilds the rows from text. Old row views are detached from conditionsLayout before the
     * list is cleared, so no stale row stays on screen. The result is this item's parse error if
     * there is one, otherwise the first row error.
     */
    @Override
    public String applyParsed(String statement) {
        //从代码行matcher信息中取出诊断结果。
        Map<String, String> matcher = parseStatement(statement);
        String diag = matcher.get("result");

        ConditionItem lastItem = null;
        resetSelection();
        for (ConditionItem child : children) {
            conditionsLayout.removeView(child.getRootView());
        }
        children.clear();

        ConditionItem item;
        // With no stored expression, a single blank row is created instead.
        if (conditionTexts.size()==0){
            //如果没有解析出任何条件项，那么建立一个空的。
            addCondition();
        }else {
            //否则批量解析各个条件项
            for (String text : conditionTexts) {
                item = new ConditionItem(getHost(), editText);
                if (lastItem == null) {
                    //保留第一个item备用。
                    lastItem = item;
                }

                bindRemoveListener(item);
                //把外部事件监听器传递给条件项，让条件项在触发时候可以执行
                item.setExternalListener(clickListener);
                //条件项解析
                String itemDiag = item.applyParsed(text);
                //最多出现一次诊断报告。
                if (diag == null && itemDiag != null) {
                    diag = itemDiag;
                }

                //动态添加界面
                conditionsLayout.addView(item.getRootView());
                //记录子条件项
                children.add(item);
            }

            // lastItem is the first row built; the loop ran at least once in this branch, so it is
            // set before clickExpr1 is called.
            lastItem.clickExpr1();
        }

        return diag;
    }


    //传递文字
    @Override
    public boolean setSelectedText(String text) {
        if (super.setSelectedText(text))
            return true;

        for (ConditionItem item : children) {
            if (item.setSelectedText(text))
                return true;
        }
        return false;
    }

    @Override
    public String buildStatement() {
        // Rows "a>1|" and "b=2" give "if a>1|b=2"; one trailing & or | is dropped so a last row
        // ending in a connector does not leave it dangling.
        String result ="";
        //把所有表达式全部连接起来。
        for (ConditionItem item : children) {
            result += item.buildStatement();
        }
        //如果语句的最后一个字符是"&|"等连接字符，那么去除之。
        if (result.endsWith("&")||result.endsWith("|")){
            result = result.substring(0,result.length()-1);
        }
        result = "if " +result;
        return result;
    }

    @Override
    public Map<String, String> parseStatement(String statement) {
        // If CodeItem already reported an error it is returned as is; otherwise the text must be
        // "if " followed by at least one character.
        Map<String, String> matcher = super.parseStatement(statement);
        if (matcher.get("result") != null)
            return matcher;

        if (!statement.matches("if .+")) {
            matcher.put("result", "条件格式必须为：if [条件表达式]");
            return matcher;
        }

        //去掉 if
        String expString = statement.substring(3);
        // conditionTexts is only cleared after the pattern has passed, so a rejected statement
        // leaves the previous split in place.
        conditionTexts.clear();
        // One scratch row is reused only to validate each piece; it is not added to the layout.
        ConditionItem item = new ConditionItem(getHost(),editText);
        //依次访问表达式字符串，分解表达式。
        int start, index = 0;
        start = index;
        // Scanning "a>1| b=2": the | at index 3 stores "a>1|", the rest trims to "b=2" and the
        // scan restarts at 0, then at its last character "b=2" is stored and the loop stops. A
        // condition ending in a connector leaves an empty remainder and the loop just ends.
        while (index<expString.length()){
            char character = expString.charAt(index);
            if (character=='&'||character=='|'){
                //如果遭遇连接符，那么这里应该是一个独立的表达式。
                //考虑到子串中没有包含这个字符，所以手动+1，这样substring就能包含这个字符了。
                index = index + 1;
                String exp = expString.substring(start,index).trim();
                //把表达式加入列表备用
                conditionTexts.add(exp);
                //获得item的诊断结果
                Map<String, String> itemMatcher = item.parseStatement(exp);
                if (matcher.get("result")==null && itemMatcher.get("result")!=null){
                    matcher = itemMatcher;
                }
                //截取字符串的下一段，继续分析
                expString = expString.substring(index).trim();
                //因为截取了，那么这里恒回到0.
                start = index = 0;
            }else {
                //常规情况，不断分析
                if (index==expString.length()-1){
                    //如果已经是最后的字符了，
                    String exp = expString.trim();
                    //把表达式加入列表备用
                    conditionTexts.add(exp);
                    //获得item的诊断结果
                    Map<String, String> itemMatcher = item.parseStatement(exp);
                    if (matcher.get("result")==null && itemMatcher.get("result")!=null){
                        matcher = itemMatcher;
                    }
                    break;
                }else{
                    //记住当前指针，字符串交给下一个来
                    index++;
                }
            }
        }

        return matcher;
    }

}
