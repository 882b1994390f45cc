/*
 * Edits a one-line conditional of the form "if <conditions> then <instruction>", optionally
 * followed by a newline and "else <instruction>". parseStatement validates the text, splits the
 * condition part at each & or | into conditionTexts, and returns the then and else instruction
 * texts. applyParsed calls parseStatement first, since it reads conditionTexts. It then turns each
 * stored condition into a ConditionItem row and asks CodeItemFactory for the then and else items.
 * buildStatement joins everything back into text, and clicks inside any nested row or item are
 * routed to clickListener so this item's whole selection is reset.
 */
package app.codeblock;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.daltavex.bitmaker.R;

import java.util.ArrayList;
import java.util.Map;

import host.ProgramHost;

public class IfElseItem extends CodeItem {

    /**
     * Instruction item shown in the then container; null until setThenItem or applyParsed supplies
     * one, and null when the factory produced no item for the then text.
     */
    private CodeItem thenItem=null;
    /**
     * Instruction item shown in the else container; set to null by the else delete button, which
     * makes buildStatement leave out the else line.
     */
    private CodeItem elseItem=null;

    private ViewGroup thenEditContainer;
    private ViewGroup elseSelectLayout;
    private ViewGroup thenSelectLayout;
    private ViewGroup elseEditContainer;

    /**
     * Shared listener handed to every nested item, so a click anywhere inside clears the highlight
     * across all rows and branches of this conditional.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            resetSelection();
        }
    };

    /**
     * Condition rows in display order; buildStatement concatenates them in this order, so it is
     * also the order of the expressions in the text.
     */
    private ArrayList<ConditionItem> children;
    private ViewGroup conditionsLayout;
    private ImageView addImage;
    private EditText editText;

    /**
     * Expressions from the last split in parseStatement, each keeping its trailing connector, e.g.
     * "a>1&" then "b<2"; applyParsed builds one row per entry.
     */
    private ArrayList<String> conditionTexts;


    public IfElseItem(ProgramHost host, final EditText editText) {
        super(host, R.layout.codeitem_ifelse, editText);
        this.getHost().onIfItemCreated();
        conditionTexts = new ArrayList<>();

        this.editText = editText;
        this.setExternalListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetSelection();
            }
        });
        children = new ArrayList<ConditionItem>();

        // Views are only looked up when a layout was inflated; without a root view every view
        // field below stays null.
        View rootView = getRootView();
        if (rootView != null) {
            conditionsLayout = rootView.findViewById(R.id.layoutConditions);

            addImage = rootView.findViewById(R.id.imageViewAdd);
            addImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    addCondition();
                }
            });

            //select layout
            thenSelectLayout = rootView.findViewById(R.id.layoutSelectInstructionThen);
            elseSelectLayout = rootView.findViewById(R.id.layoutSelectInstructionElse);
            //edit layout
            thenEditContainer= rootView.findViewById(R.id.layoutCodeEditContainerThen);
            elseEditContainer = rootView.findViewById(R.id.layoutCodeEditContainerElse);

            //else delete button
            View v = rootView.findViewById(R.id.imageViewDelElse);
            // Deleting the else branch empties its container and drops elseItem, so no else line
            // is built, and then fires the editor's click handler.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //remove from edit container layout
                    elseEditContainer.removeAllViews();
                    setElseItem(null);
                    editText.callOnClick();
                }
            });


            resetSelection();
        }
    }

    //动态添加一个条件项
    private void addCondition() {
        // Appends one blank condition row. The row gets the shared reset listener and its delete
        // binding, and it is added to both children and conditionsLayout so model and screen stay
        // in step. The editor click is then fired and the row's first expression is clicked via
        // clickExpr1.
        resetSelection(); //重置选中状态
        ConditionItem item = new ConditionItem(this.getHost(),editText);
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

    /**
     * Wires a row's delete image; the handler reads the row back from the image's tag, removes its
     * view and its list entry together, then fires the editor click.
     */
    private void bindRemoveListener(ConditionItem item){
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
     * Replaces the then item and, when non-null, attaches clickListener so clicks inside it reset
     * this conditional's selection.
     */
    public void setThenItem(CodeItem item) {
        this.thenItem = item;
        if (item != null)
            item.setExternalListener(clickListener);
    }

    /**
     * Clears the highlight in each condition row, then in the else and then items, by restoring
     * the normal button background and dropping the selected view, and finally lets CodeItem reset
     * this item's own selection.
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

        if (elseItem != null) {
            if (elseItem.getSelectedView() != null) {
                elseItem.getSelectedView().setBackgroundResource(R.drawable.normal_button_style);
                elseItem.setSelectedView(null);
            }
        }

        if (thenItem != null) {
            if (thenItem.getSelectedView() != null) {
                thenItem.getSelectedView().setBackgroundResource(R.drawable.normal_button_style);
                thenItem.setSelectedView(null);
            }
        }

        //调用父类函数
        super.resetSelection();
    }

    /**
     * Rebuilds the editor from text. Diagnostics are first-wins in this order: this item's own
     * parse result, each condition row in order, the then item, then the else item. For example,
     * an error in the second condition beats an error in the then instruction.
     */
    @Override
    public String applyParsed(String statement) {
        //从代码行matcher信息中取出诊断结果。
        Map<String, String> matcher = parseStatement(statement);
        String diag = matcher.get("result");
        String thenString = matcher.get("then");
        String elseString = matcher.get("else");


        ConditionItem lastItem = null;
        children.clear();
        // children is already empty here, so this reset only reaches the then and else items and
        // this item itself.
        resetSelection();

        ConditionItem item;
        // An empty list gets one blank row via addCondition, so at least one condition row exists.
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

        }

        //build then code item
        thenItem = CodeItemFactory.create(getHost(),editText, opcodeOf(thenString));

        // The factory picks the item type from the opcode of the then text; a null result leaves
        // the then branch with no item and no diagnosis from it.
        if (thenItem!=null) {
            //release selected item
            if (thenItem.getSelectedView() != null) {
                thenItem.resetSelection();
            }

            thenEditContainer.addView(thenItem.getRootView()); //show edit code layout
            thenItem.setExternalListener(clickListener);
        }

        // The else text is null when the statement had only one line.
        elseItem = CodeItemFactory.create(getHost(), editText, opcodeOf(elseString));
        if (elseItem!=null) {
            //release selected elseitem
            if (elseItem.getSelectedView() != null) {
                elseItem.resetSelection();
            }

            elseEditContainer.addView(elseItem.getRootView());//show else edit layout
            elseItem.setExternalListener(clickListener);
        }

        if (thenItem!=null){
            // The then item's own diagnosis only counts if nothing earlier reported one.
            String thenDiag = thenItem.applyParsed(thenString);
            if (diag==null) diag = thenDiag;
        }


        if (elseItem!=null){
            String elseDiag = elseItem.applyParsed(elseString);
            // An else diagnosis is only taken when an else line was actually parsed.
            if (diag==null&&elseString!=null) diag = elseDiag;
        }



        // lastItem holds the first row created, not the last; clickExpr1 is called on it once all
        // rows are in place.
        if (lastItem!=null){
            lastItem.clickExpr1();
        }

        return diag;
    }



    //传递文字
    @Override
    public boolean setSelectedText(String text) {
        // Offers the text first to this item's own selection, then to each condition row, then the
        // then item, then the else item; the first one that accepts it wins and the rest are not
        // asked.
        if (super.setSelectedText(text))
            return true;

        for (ConditionItem item : children) {
            if (item.setSelectedText(text))
                return true;
        }

        if (thenItem!=null && thenItem.setSelectedText(text)){
            return true;
        }

        if (elseItem !=null && elseItem.setSelectedText(text)){
            return true;
        }

        return false;
    }

    @Override
    public String buildStatement() {
        // Rows "a>1&" and "b<2" join to "a>1&b<2". One trailing & or | is cut so a last row ending
        // in a connector does not leave it dangling. With then "let c=1" and else "return" the
        // result is "if a>1&b<2 then let c=1" followed by "\nelse return".
        String conditionString ="";
        //把所有表达式全部连接起来。
        for (ConditionItem item : children) {
            conditionString += item.buildStatement();
        }
        //如果语句的最后一个字符是"&|"等连接字符，那么去除之。
        if (conditionString.endsWith("&")||conditionString.endsWith("|")){
            conditionString = conditionString.substring(0,conditionString.length()-1);
        }

        String statement = "if "+conditionString + " then " + ((thenItem!=null)?thenItem.buildStatement():"");
        String elseString = (elseItem!=null)?elseItem.buildStatement():"";
        // The else line is only written when the else item builds non-empty text.
        if (elseString!=null&&elseString.length()>0){
            statement += "\nelse "+elseString;
        }

        return statement;
    }

    @Override
    public Map<String, String> parseStatement(String statement) {
        // Trace for "if a>1& b<2 then let c=1\nelse return": the first pattern matches because .
        // does not cross the newline. The condition part is "a>1& b<2", the loop stores "a>1&" and
        // "b<2", then is "let c=1" and else is "return". Each expression is also checked with one
        // scratch ConditionItem, and the first error found is kept.
        Map<String, String> matcher = super.parseStatement(statement);
        if (matcher.get("result") != null)
            return matcher;

        if (!statement.matches("if .+ then .+\nelse .+") && !statement.matches("if .+ then .+")) {
            matcher.put("result",
                    "条件格式必须为：\n" +
                            "if [条件表达式] then [指令]\n" +
                            "else [指令]\n" +
                            "或\n" +
                            "if [条件表达式] then [指令]");
            return matcher;
        }

        ProgramHost service = getHost();
        int tk = service.getDeviceLevel();
        // When the host reports a device level below 6, a dc delay-control instruction inside this
        // one-line form is rejected, and the message points to the multi-line if form.
        if (tk<6       &&
                (statement.contains(" dc "))
        ){
            matcher.put("result","等级5或者以下的设备不可在单行判断语句中使用 dc(延时控制) 语句。\n\n请在多行判断语句中使用 dc(延时控制) 语句。\n如：if a>10\ndc b,1,0,10\nendif");
            return matcher;
        }

        // thenLine is the first line; the condition is the text between "if " (index 3) and the
        // space before the first "then ", so "if a>1 then x" gives "a>1".
        String lines[] = statement.split("\n");
        String thenLine = lines[0];
        //then 前的部分
        String conditionString = statement.substring(3,thenLine.indexOf("then ")-1);

        conditionTexts.clear();
        ConditionItem item = new ConditionItem(getHost(),editText);
        //依次访问表达式字符串，分解表达式。
        int start, index = 0;
        start = index;
        // At each & or | the text up to and including the connector becomes one expression, and
        // the trimmed remainder is rescanned from 0. Reaching the last character of a
        // connector-free remainder stores it as the final expression and stops.
        while (index<conditionString.length()){
            char character = conditionString.charAt(index);
            if (character=='&'||character=='|'){
                //如果遭遇连接符，那么这里应该是一个独立的表达式。
                //考虑到子串中没有包含这个字符，所以手动+1，这样substring就能包含这个字符了。
                index = index + 1;
                String exp = conditionString.substring(start,index).trim();
                //把表达式加入列表备用
                conditionTexts.add(exp);
                //获得item的诊断结果
                Map<String, String> itemMatcher = item.parseStatement(exp);
                if (matcher.get("result")==null && itemMatcher.get("result")!=null){
                    matcher = itemMatcher;
                }
                //截取字符串的下一段，继续分析
                conditionString = conditionString.substring(index).trim();
                //因为截取了，那么这里恒回到0.
                start = index = 0;
            }else {
                //常规情况，不断分析
                if (index==conditionString.length()-1){
                    //如果已经是最后的字符了，
                    String exp = conditionString.trim();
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

        //then 后的部分，exp当然不需要分析了
        String thenString = thenLine.substring(thenLine.indexOf("then ")+ "then ".length());
        // Everything after the first "then " on the first line is the then instruction, left
        // unparsed here; applyParsed parses it through its own item.
        matcher.put("then", thenString);

        // A second line is taken as the else line and stripped of its 5-character "else " prefix;
        // any further lines are ignored.
        if (lines.length>1) {
            String elseString = lines[1];
            elseString = elseString.substring("else ".length());

            matcher.put("else", elseString);
        }


        return matcher;
    }

    public ViewGroup getElseEditContainer() {
        return elseEditContainer;
    }

    public ViewGroup getThenEditContainer() {
        return thenEditContainer;
    }

    public ViewGroup getElseSelectLayout() {
        return elseSelectLayout;
    }

    public ViewGroup getThenSelectLayout() {
        return thenSelectLayout;
    }

    /**
     * Sets the else item, attaching clickListener when it is non-null, as setThenItem does for the
     * then branch.
     */
    public void setElseItem(CodeItem imageViewElse) {
        this.elseItem = imageViewElse;
        if (imageViewElse!=null) {
            imageViewElse.setExternalListener(clickListener);
        }
    }
}
