/*
 * Holds the lines of a line-based program and shows each one as a styled HTML row in a list. Every
 * write goes through assignCode, which clears the selection and any highlights. It then caches the
 * line's opcode and builds its HTML through formatComment and formatCode. updateMarks turns a
 * chosen line into a set of related line positions, such as its matching label, return, loop end
 * or if/else/end, and stores them in markedLines. convert reads that set on every redraw to pick
 * each row's background. convert also rewrites a label row as a function header when a return
 * follows it.
 */
package com.daltavex.bitsensorctrlcenter.bitbasic.ui;

import android.view.View;
import android.widget.CheckBox;

import com.daltavex.bitmaker.R;

import app.article.BlockLine;

import app.block.pin.BaseBlock;

import app.util.DialogHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import menu.PopupMenuItem;


import adapter.BaseListAdapter;
import host.ProgramHost;

import adapter.ItemViewHolder;

/**
 * A row of the listing. code is the raw line, html its rendered form and opcode the cached
 * app.codeblock.CodeItem.opcodeOf(code). lineNumber 0 shows no number, which renumberLines gives to label
 * lines.
 */
public class CodeListAdapter extends BaseListAdapter<CodeListAdapter.CodeItem> {
    /**
     * Each list row owns one of these. html is rebuilt whenever code is assigned, and checked
     * carries the checkbox state across view recycling.
     */
    public static class CodeItem {
        public String code;
        public CharSequence html;
        public int lineNumber = 0;
        public int opcode = 0;
        public boolean checked = false;
    }

    /**
     * The host provides the context, the edit-mode flag, the program page that receives edit, jump
     * and insert requests, and the sensor list used to name variables.
     */
    protected ProgramHost host;

    // Positions of matching lines; mismatched lines are stored with an offset of 32768
    private final Set<Integer> markedLines = new HashSet<Integer>();
    /**
     * Receives a copy of markedLines whenever updateMarks produces a different set.
     */
    private Set<Integer> lastMarks = new HashSet<Integer>();

    private boolean lineNumberEnabled = false;
    /**
     * When true, convert shows a checkbox on every row, and removeSelected deletes the checked
     * rows.
     */
    private boolean selnabled = false;
    /**
     * The position the jump button scrolls to. A value below zero hides the button, and so does a
     * value equal to the selected row.
     */
    private int jumpTag = -1;

    public CodeListAdapter(ProgramHost host, ArrayList<CodeItem> objects) {
        super(host.getContext(), R.layout.item_code, objects);
        this.host = host;
        dialog = new CodeInstructionDialog(host);
    }

    private final CodeInstructionDialog dialog;
    private boolean scrolling = false;// 列表是否正在被手指拖动滚动

    public void setScrolling(boolean scrolling) {
        this.scrolling = scrolling;
    }

    /**
     * Each row's add button carries its position as a tag, set in convert. New lines are therefore
     * inserted at the row that was tapped.
     */
    private final View.OnClickListener addCodeListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int pos = (Integer)v.getTag();
            host.getProgramPage().insertNewLinesAt(pos);
        }

    };

    private final View.OnClickListener operationListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // All buttons in the operation panel act on the selected row, because convert attaches
            // the panel only to that row.
            int pos = getSelectedPosition();
            if (v.getId() == R.id.textViewJump) {
                host.getProgramPage().scrollToLine(jumpTag);
            } else if (v.getId() == R.id.textViewDelete) {
                // Delete, edit and clone first ask the host to enter edit mode; they act only once
                // it is already on.
                if (!host.isEditMode()) {
                    host.queryEnterEditable(v);
                } else {
                    me.kareluo.ui.PopupMenuView popupMenu = new me.kareluo.ui.PopupMenuView(context);
                    ArrayList<PopupMenuItem> items = new ArrayList<>();
                    items.add(new PopupMenuItem(host.getContext().getString(android.R.string.cancel)));
                    items.add(new PopupMenuItem(context.getString(R.string.delete)));
                    popupMenu.setMenuItems(items);
                    popupMenu.setOnMenuClickListener((index, item) -> {
                        // Index 1 is the delete entry, in the order the items were added above;
                        // index 0 (cancel) only closes the menu.
                        if (index == 1) {
                            host.getProgramPage().showHint(pos);
                            host.setCodeModified(true);
                        }
                        return true;
                    });
                    popupMenu.show(v);
                }
            } else if (v.getId() == R.id.textViewEdit) {
                if (!host.isEditMode()) {
                    host.queryEnterEditable(v);
                } else
                    host.getProgramPage().editLine(pos);
            } else if (v.getId() == R.id.textViewClone) {
                if (!host.isEditMode()) {
                    host.queryEnterEditable(v);
                } else {
                    // Inserts a copy of the selected line's text at the selected position, so the
                    // copy sits next to the original.
                    insertCode(pos, String.copyValueOf(codeAt(pos).toCharArray()));
                    host.setCodeModified(true);
                }
            } else if (v.getId() == R.id.textViewHelp) {
                // The help text is chosen by the opcode parsed from the raw line, not by the
                // cached opcode field.
                String message = CodeInstructionDialog.getExample(app.codeblock.CodeItem.opcodeOf(codeAt(pos)));
                DialogHelper.showTextMessage(host.getActivity(), message);
            }
        }

    };

    @Override
    protected void convert(ItemViewHolder holder, CodeItem item, int position) {
        // The line count on the program page is refreshed on every row bind.
        host.getProgramPage().updateLineCount();
        holder.setOnClickListener(R.id.imageViewAddCode, addCodeListener);

        if (lineNumberEnabled) {
            if (item.lineNumber != 0)
                holder.setText(R.id.textViewLineNo, String.valueOf(item.lineNumber));
            else
                holder.setText(R.id.textViewLineNo, "");
            holder.setVisible(R.id.textViewLineNo, true);
        } else {
            holder.setVisible(R.id.textViewLineNo, false);
        }

        // A label followed by a return is shown as a function header
        if (item.opcode == 16384) {
            int p = position + 1;
            while (p < getCount()) {
                CodeItem next = getItem(p);
                if (next.opcode == 49156) {
                    String text = item.html.toString();
                    // The startsWith check keeps a label that is rebound many times from
                    // collecting several prefixes and brackets.
                    if (!text.startsWith("<br>")) {
                        item.html = "<br>" + text.replace("\u6807\u7b7e","\u51fd\u6570") + " <font color=#008020>\u2508\u2508\u2508\u2508\u2508\u2508\u2508\u2508\u2513</font>";
                    }
                    break;
                }
                // When another label comes first, or the end is reached without a return, any
                // earlier header rewrite is undone. substring(4, length-37) removes the
                // 4-character br prefix and the 37-character bracket suffix: a 21-character
                // opening font tag with its leading space, nine box characters, and the
                // 7-character closing tag. The swapped tag texts are the same length, so the
                // offsets stay correct.
                if (next.opcode == 16384 || p == getCount()-1) {
                    String text = item.html.toString();
                    if (text.startsWith("<br>"))
                        item.html = text.replace("\u51fd\u6570","\u6807\u7b7e").substring(4, text.length()-37);
                    break;
                }
                p++;
            }
        }

        holder.setText(R.id.textViewCode, android.text.Html.fromHtml(item.html.toString()));
        holder.setTag(R.id.imageViewAddCode, position);
        holder.setVisible(R.id.layoutEdit, host.isEditMode());

        View layoutCode = holder.getView(R.id.layoutCode);
        // The row being dragged is dimmed to 0.3 alpha, and its highlight takes priority over any
        // mark.
        if (getDraggingPosition() == position) {
            layoutCode.setBackgroundResource(R.drawable.listitem_selector_highlight2);
            holder.getView(R.id.layoutCode).setAlpha(0.3f);
        } else {
            // A plain position in markedLines means the row matched. The same position plus 32768
            // means it is part of the group but mismatched, and it gets the error background.
            if (markedLines.contains(position))
                layoutCode.setBackgroundResource(R.drawable.listitem_selector_highlight);
            else if (markedLines.contains(errorIndex(position)))
                layoutCode.setBackgroundResource(R.drawable.listitem_selector_highlight_error);
            else
                layoutCode.setBackgroundResource(R.drawable.listitem_selector);
            holder.getView(R.id.layoutCode).setAlpha(1.0f);
        }

        holder.setVisible(R.id.checkboxItem, selnabled);
        holder.setChecked(R.id.checkboxItem, item.checked);
        // The checkbox carries its own CodeItem as a tag, so setChecked can write the state back
        // without knowing the row position.
        holder.setTag(R.id.checkboxItem, item);
        View.OnClickListener listener = (View v) -> setChecked(v);
        holder.setOnClickListener(R.id.checkboxItem, listener);


        if (getSelectedPosition() == position) {
            holder.setVisible(R.id.layoutOperation, true);
            holder.setVisible(R.id.textViewJump, jumpTag >= 0 && jumpTag != position);
            holder.setOnClickListener(R.id.textViewJump, operationListener);
            holder.setOnClickListener(R.id.textViewEdit, operationListener);
            holder.setOnClickListener(R.id.textViewDelete, operationListener);
            holder.setOnClickListener(R.id.textViewClone, operationListener);
            holder.setOnClickListener(R.id.textViewHelp, operationListener);
        } else {
            holder.setVisible(R.id.layoutOperation, false);
        }
    }

    /**
     * Copies the checkbox state into the item tagged on the view. Without this, a recycled row
     * would show a stale check, because convert restores the checkbox from item.checked.
     */
    private static void setChecked(View v) {
        CodeItem item = (CodeItem) v.getTag();
        item.checked = ((CheckBox) v).isChecked();
    }

    /**
     * BlockLine splits the raw line into a comment part and a code part. A non-empty comment is
     * drawn small and grey on its own line above the formatted code.
     */
    protected CharSequence formatComment(String text) {
        BlockLine line = new BlockLine(0, text);
        if (line.getComment().length() > 0) {
            return "<font color=#CCCCCC><small>#" + line.getComment() + "</small></font>" +
                    "<br>" +
                    formatCode(line.getCode());
        } else {
            return formatCode(line.getCode());
        }
    }

    /**
     * Builds HTML in four passes. First a small tag for the opcode, with early returns for timer,
     * label, return, gosub and goto. Then single lowercase letters are replaced with sensor or
     * variable badges. Then line breaks become br. Last come opcode-specific suffixes and the
     * if-condition markup.
     */
    protected String formatCode(String code) {
        // <, > and & become #<#, #># and #&# so user text cannot form HTML tags. For if lines
        // these placeholders are later turned into &lt;, &gt; and the joining word between
        // conditions. The opcode is read from the escaped text.
        String linetext = code.replaceAll("<", "#<#");
        linetext = linetext.replaceAll(">", "#>#");
        linetext = linetext.replaceAll("\\&", "#&#");
        StringBuffer sb = new StringBuffer(100);

        boolean remote = false;
        String elseCode = null;
        // The opcode is taken from the escaped text, so it can differ from the one assignCode
        // caches from the raw code.
        int opcode = app.codeblock.CodeItem.opcodeOf(linetext);

        switch (opcode) {
        case 1://timer
            sb.append("<font color=#AAAAAA><small>[\u5b9a\u65f6]</small></font>").append(" ")
                .append("<font color=#008020>").append(linetext).append("</font>");
            return sb.toString();
        case 9://=
            sb.append("<font color=#AAAAAA><small>[\u8d4b\u503c]</small></font>").append(" ");
            break;
        case 10://delay
            sb.append("<font color=#AAAAAA><small>[\u5ef6\u65f6]</small></font>").append(" ");
            break;
        case 13://delayed control
            sb.append("<font color=#AAAAAA><small>[\u5ef6\u63a7]</small></font>").append(" ");
            break;
        case 16395://loop
            sb.append("<font color=#8080ff><small>[\u5faa\u73af]</small></font>").append(" ");
            break;
        case 16390://if
            sb.append("<font color=#b366ff><small>[\u5224\u65ad]</small></font>").append(" ");
            break;
        case 32775://else
            sb.append("<font color=#b366ff><small>[\u5426\u5219]</small></font>").append(" ");
            break;
        case 49160://end
            sb.append("<font color=#b366ff><small>[\u7ed3\u675f]</small></font>").append(" ");
            break;
        case 16389://single-line if
            sb.append("<font color=#AAAAAA><small>[\u5355\u884c\u5224\u65ad]</small></font>").append(" ");
            // A single-line if is split on "then ". Only an exact two-part split fills elseCode.
            // Any other count leaves the text whole, and the second switch falls back to inline
            // replacements.
            String[] values = linetext.split("then ");
            if (values.length == 2) {
                linetext = values[0];
                elseCode = values[1];
            }
            break;
        case 16384://label
            sb.append("<font color=#AAAAAA><small>[\u6807\u7b7e]</small></font>").append(" ")
                .append("<font color=#008020><b>").append(linetext).append("</b></font>");
            return sb.toString();
        case 49156://return
            sb.append("<font color=#AAAAAA><small>[\u8fd4\u56de]</small></font>").append(" ")
                .append("<font color=#008020><b>").append(linetext).append("</b></font>")
                .append(" <font color=#008020>\u2508\u2508\u2508\u251b</font><br>");
            return sb.toString();
        case 49164://continue
            sb.append("<font color=#8080ff><small>[\u7ee7\u7eed]</small></font>").append(" ");
            break;
        case 16387://gosub
            sb.append("<font color=#AAAAAA><small>[\u8c03\u7528]</small></font>").append(" ").append("gosub").append(" ")
                .append("<font color=#008020><b>").append(linetext.split(" ")[1]).append("</b></font>")
                .append(" <font color=#8080ff>\u2194</font>");
            return sb.toString();
        case 16386://goto
            sb.append("<font color=#AAAAAA><small>[\u8df3\u8f6c]</small></font>").append(" ").append("goto").append(" ")
                .append("<font color=#008020><b>").append(linetext.split(" ")[1]).append("</b></font>")
                .append(" <font color=#8080ff>\u2192</font>");
            return sb.toString();
        case 16://network control
            sb.append("<font color=#AAAAAA><small>[\u7f51\u63a7]</small></font>").append(" ");
            remote = true;
            break;
        case 15://warn
            sb.append("<font color=#AAAAAA><small>[\u8b66\u62a5]</small></font>").append(" ");
            break;
        case 14://report
            sb.append("<font color=#AAAAAA><small>[\u62a5\u6570]</small></font>").append(" ");
            break;
        default:
            break;
        }

        // Matches standalone single lowercase letters, which are treated as variable names.
        // Letters inside longer words do not match.
        Pattern p = Pattern.compile("\\b[a-z]\\b");
        Matcher m = p.matcher(linetext);
        int sensorCount = 0;
        SensorListAdapter sensors = host.getSensorPage().getAdapter();
        while (m.find()) {
            sensorCount++;
            // the first variable of a network control line is the remote one
            if (remote && sensorCount == 1) {
                m.appendReplacement(sb, "<font color=#5803F5><small>\u8fdc\u7a0b\u53d8\u91cf</small>[" + m.group() + "]</font>");
                continue;
            }
            // Maps the letter to a sensor index, starting with 'a' at 0. For example, 'c' gives 2.
            // With five sensors, that shows sensor 2's suffix and display name. With only two
            // sensors, 'c' falls through to the generic variable badge. Index 0 with no sensors is
            // kept as plain text.
            int index = ((int)m.group().charAt(0)) - 97;
            if (index >= 0 && index < sensors.getCount()) {
                BaseBlock block = sensors.getItem(index);
                m.appendReplacement(sb, "<font color=#A98D00><small>" + block.getSuffix() + "</small>[" + block.getDisplayName() + "]</font>");
            } else if (index > 0){
                m.appendReplacement(sb, "<font color=blue><small>\u53d8\u91cf</small>[" + m.group() + "]</font>");
            } else {
                m.appendReplacement(sb, m.group());
            }
        }
        m.appendTail(sb);

        // Turns every CRLF, LF or CR break in the built HTML into br. The text is copied into a
        // fresh buffer, because Matcher cannot append into the buffer it is reading.
        p = Pattern.compile("\\r\\n|\\n|\\r");
        m = p.matcher(sb);
        sb = new StringBuffer(100);
        while (m.find()) {
            m.appendReplacement(sb, "<br>");
        }
        m.appendTail(sb);

        // Delay and delayed-control lines get a unit suffix. Warn lines get a word chosen by their
        // trailing ",1", ",-1" or ",0". Any other ending gets no suffix.
        switch (opcode) {
        case 10://delay
        case 13:
            sb.append(" ").append("<font color=#AAAAAA><small>\u00d7100\u6beb\u79d2</small></font>");
            break;
        case 15://warn
            String current = sb.toString();
            if (current.endsWith(",1"))
                sb.append(" &nbsp;").append("<font color=#AAAAAA><small>\u8fc7\u9ad8</small></font>").append(" ");
            else if (current.endsWith(",-1"))
                sb.append(" &nbsp;").append("<font color=#AAAAAA><small>\u8fc7\u4f4e</small></font>").append(" ");
            else if (current.endsWith(",0"))
                sb.append(" &nbsp;").append("<font color=#AAAAAA><small>\u590d\u4f4d</small></font>").append(" ");
            break;
        default:
            break;
        }

        switch (opcode) {
        case 16390://if
            // Opens bold after "if ". Each #&# placeholder and each pipe closes the bold, inserts
            // a small joining word, and reopens it. The < and > placeholders become HTML entities,
            // so comparison signs show as text.
            sb = new StringBuffer(sb.toString().replaceFirst("if ", "if &nbsp;<b>").replaceAll("#&#", "</b>&nbsp; <small>\u4e0e</small> &nbsp;<b>")
                    .replaceAll("\\|", "</b>&nbsp; <small>\u6216</small> &nbsp;<b>")
                    .replace("#<#", "&lt;").replace("#>#", "&gt;"));
            sb.append(" &nbsp;").append("<font color=#b366ff>\u2508\u2510</font>");
            break;
        case 16389://single-line if
            if (elseCode != null) {
                // The part after "then" may hold a second line starting with "else ". Each branch
                // is rendered by a recursive formatCode call and indented under a br. The
                // condition replacements then run over the whole result, branches included.
                String[] ss = elseCode.split("\n");
                sb.append("then").append("<br>").append("&nbsp;&nbsp;&nbsp;&nbsp;").append(formatCode(ss[0]));
                if (ss.length > 1) {
                    String[] ss1 = ss[1].split("else ");
                    if (ss1.length > 1) {
                        sb.append("<br>").append("else").append("<br>").append("&nbsp;&nbsp;&nbsp;&nbsp;").append(formatCode(ss1[1]));
                    }
                }
                sb = new StringBuffer(sb.toString().replaceFirst("if ", "if &nbsp;<b>").replaceAll("#&#", "</b>&nbsp; <small>\u4e0e</small> &nbsp;<b>")
                        .replaceAll("\\|", "</b>&nbsp; <small>\u6216</small> &nbsp;<b>")
                        .replaceAll(" then", "</b>&nbsp; then")
                        .replace("#<#", "&lt;").replace("#>#", "&gt;"));
            } else
                sb = new StringBuffer(sb.toString().replaceFirst("if ", "if &nbsp;<b>").replaceAll("#&#", "</b>&nbsp; <small>\u4e0e</small> &nbsp;<b>")
                        .replaceAll("\\|", "</b>&nbsp; <small>\u6216</small> &nbsp;<b>")
                        .replace("#<#", "&lt;").replace("#>#", "&gt;").replace("then ", "<br>then" + "<br>" + "&nbsp;&nbsp;&nbsp;&nbsp;")
                        .replace("else ", "else" + "<br>" + "&nbsp;&nbsp;&nbsp;&nbsp;"));
            break;
        // The trailing box characters for else, loop, end and continue draw the connectors of the
        // block brackets in the listing.
        case 32775://else
            sb.append(" &nbsp; &nbsp;").append("<font color=#b366ff>\u2508\u2524</font>");
            break;
        case 16395://loop
            sb.append(" &nbsp;").append("<font color=#8080ff>\u2508\u256e</font>");
            break;
        case 49160://end
            sb.append(" &nbsp;").append("<font color=#b366ff>\u2508\u2518</font>");
            break;
        case 49164://continue
            sb.append(" &nbsp;").append("<font color=#8080ff>\u2508\u256f</font>");
            break;
        }

        return sb.toString();
    }

    public String codeAt(int index) {
        return getItem(index).code;
    }

    /**
     * A null line is stored as an empty string. assignCode resets the selection and marks before
     * the row is inserted, so stale positions never point at shifted rows.
     */
    public void insertCode(int index, String code) {
        if (code == null)
            code = "";
        CodeItem codeItem = new CodeItem();
        assignCode(codeItem, code);
        insertAt(index, codeItem, false);
        notifyDataSetChanged();
    }

    /**
     * Every path that changes a line's text goes through here, which keeps code, opcode and html
     * in step.
     */
    protected void assignCode(CodeItem codeItem, String code) {
        setSelectedPosition(-1);
        updateMarks(-1);
        codeItem.code = code;
        codeItem.opcode = app.codeblock.CodeItem.opcodeOf(code);
        codeItem.html = formatComment(code);
    }

    /**
     * Rebuilds only the html of every row, for example after sensor names change. The cached
     * opcodes are left as they are.
     */
    public void refreshComments() {
        for (int i = 0; i < getCount(); i++) {
            CodeItem item = getItem(i);
            item.html = formatComment(item.code);
        }
        notifyDataSetChanged();
    }

    public CodeItem removeItem(int position) {
        setSelectedPosition(-1);
        updateMarks(-1);
        CodeItem item = removeAt(position, false);
        notifyDataSetChanged();
        return item;
    }

    /**
     * Walks from the end, so removing a row never shifts the indexes still to be visited. Each
     * removal also clears the selection and marks.
     */
    public void removeSelected() {
        for (int i = getCount()-1; i >= 0; i--)
            if (getItem(i).checked)
                removeItem(i);
    }

    public void replaceCode(int position, String code) {
        if (code == null)
            code = "";
        CodeItem item = getItem(position);
        assignCode(item, code);
        notifyDataSetChanged();
    }

    /**
     * Clears the marks, then collects the lines related to the given position and redraws. It
     * returns the position to scroll to, or -1 when nothing applies. A position of -1, or any
     * out-of-range value, just clears all marks.
     */
    public int updateMarks(int position) {
        int result = -1;
        markedLines.clear();

        if (position >= 0 && position < getCount()) {
            int opcode = getItem(position).opcode;
            switch (opcode) {
            case 16387:
            case 16386:
            case 1:
                String linetext = codeAt(position);
                // Lines that refer to a label take the text from "label" to the end. For example,
                // "goto label3" gives "label3", which markLabel searches for as "label3:". An
                // index of 0 is skipped, so a line that starts with "label" is not treated as a
                // reference.
                int index = linetext.indexOf("label");
                if (index > 0)
                    result = markLabel(linetext.substring(index));
                break;
            case 16384:
                linetext = codeAt(position);
                // A label line drops its last character, the colon, and markLabel then adds it
                // back.
                result = markLabel(linetext.substring(0, linetext.length()-1));
                break;
            case 49156:
                result = markReturn(position);
                break;
            case 16395:
            case 49164:
                result = markIfBlock(position);
                break;
            case 16390:
            case 32775:
            case 49160:
                result = markBlockRange(position);
                break;
            case 16389:
                // A single-line if may refer to a label on its then line, on its else line, or on
                // both. When both do, the marks from both calls remain, and the else result is the
                // one returned.
                String[] elseItems = codeAt(position).split("\n");
                index = elseItems[0].indexOf("label");
                if (index > 0)
                    result = markLabel(elseItems[0].substring(index));
                if (elseItems.length > 1) {
                    index = elseItems[1].indexOf("label");
                    if (index > 0)
                        result = markLabel(elseItems[1].substring(index));
                }
                break;
            default:
                break;
            }
        }

        if (!markedLines.equals(lastMarks)) {
            lastMarks = new HashSet<>(markedLines);
        }
        notifyDataSetChanged();
        return result;
    }

    /**
     * Pairs a loop line (16395) with its continue line (49164), scanning forward or backward and
     * counting nested loops. Returns met along the way are marked as errors. The pair is marked as
     * matched only when the character at index 4 of the opening line equals the character at index
     * 5 of the closing line. When either line is too short, the different defaults, -1 and -2,
     * force a mismatch.
     */
    private int markIfBlock(int ifIndex) {
        int result = -1;
        int opcode = getItem(ifIndex).opcode;
        if (opcode == 16395) {
            int nestCount = 0;
            for (int i = ifIndex+1; i < getCount(); i++) {
                CodeItem next = getItem(i);
                if (next.opcode == 49156) {
                    markForRemoval(i);
                } else if (next.opcode == 16395) {
                    nestCount++;
                } else if (next.opcode == 49164) {
                    if (nestCount == 0) {
                        result = i;

                        int ifvar = -1;
                        if (getItem(ifIndex).code.length() > 4 && getItem(result).code.length() > 5)
                            ifvar = getItem(ifIndex).code.charAt(4);
                        int endvar = -2;
                        if (getItem(ifIndex).code.length() > 4 && getItem(result).code.length() > 5)
                            endvar = getItem(result).code.charAt(5);

                        if (ifvar == endvar) {
                            markedLines.add(ifIndex);
                            markedLines.add(result);
                        } else {
                            markForRemoval(ifIndex);
                            markForRemoval(result);
                        }
                        return ifIndex;
                    } else
                        nestCount--;
                }
            }
            // A loop with no closing continue is marked as an error at the end of the method, and
            // its own position is returned.
            result = ifIndex;
        } else if (opcode == 49164) {
            int nestCount = 0;
            for (int i = ifIndex-1; i >= 0; i--) {
                CodeItem prev = getItem(i);
                if (prev.opcode == 49156) {
                    markForRemoval(i);
                } else if (prev.opcode == 49164) {
                    nestCount++;
                } else if (prev.opcode == 16395) {
                    if (nestCount == 0) {
                        result = i;

                        int ifvar = -2;
                        if (getItem(result).code.length() > 4 && getItem(ifIndex).code.length() > 5)
                            ifvar = getItem(result).code.charAt(4);
                        int endvar = -1;
                        if (getItem(result).code.length() > 4 && getItem(ifIndex).code.length() > 5)
                            endvar = getItem(ifIndex).code.charAt(5);

                        if (ifvar == endvar) {
                            markedLines.add(result);
                            markedLines.add(ifIndex);
                        } else {
                            markForRemoval(result);
                            markForRemoval(ifIndex);
                        }
                        return result;
                    } else
                        nestCount--;
                }
            }
        }
        // Reached when no partner was found. A continue without a loop returns -1.
        markForRemoval(ifIndex);
        return result;
    }

    private int markBlockRange(int blockIndex){
        int begin = -1;
        int end = -1;
        int goend = -1;

        int i;
        for (i = blockIndex; i >= 0; i--) {
            int opcode = getItem(i).opcode;
            if (opcode == 49156 || opcode == 16389) {
                markForRemoval(i);
            } else if (opcode == 16390) {
                begin = i;
                end = i;
                break;
            }
        }

        for (i = begin+1; i < getCount(); i++) {
            int opcode = getItem(i).opcode;
            if (opcode == 49156 || opcode == 16390 || opcode == 16389) {
                markForRemoval(i);
            } else if (opcode == 32775) {
                if (begin == -1)
                    begin = i;
                if (end == -1)
                    markForRemoval(i);
                goend = i;
            } else if (opcode == 49160) {
                if (begin == -1) {
                    begin = i;
                }

                if (end == -1) {
                    markForRemoval(i);
                    break;
                } else {
                    markedLines.add(i);
                    break;
                }
            }
        }

        // end is set only when an opening if was found. If the forward scan ran off the list, the
        // if and its last else are marked as errors. Otherwise they are marked as a matched group.
        if (end != -1) {
            // no closing line was found
            if (i >= getCount()) {
                markForRemoval(end);
                if (goend != -1)
                    markForRemoval(goend);
            } else {
                markedLines.add(end);
                if (goend != -1)
                    markedLines.add(goend);
            }
        }

        return begin;
    }

    /**
     * Marks the first line starting with label plus a colon, then scans forward to the next
     * return, marking it as the end of the function. Gotos found before that return are marked as
     * errors. If another label or the end of the list comes first, only the label stays marked. If
     * the label is missing, i is past the end, and -1 is returned.
     */
    private int markLabel(String label) {
        label += ":";
        int result = -1;
        int i;
        for (i = 0; i < getCount(); i++)
            if (codeAt(i).startsWith(label)) {
                result = i;
                markedLines.add(i);
                break;
            }

        Set<Integer> gotoLoop = new HashSet<>();
        for (i = i+1; i < getCount(); i++) {
            int opcode = getItem(i).opcode;
            if (opcode == 16384)
                return result;
            else if (opcode == 16386)
                gotoLoop.add(i);
            else if (opcode == 16389 && getItem(i).code.contains("goto "))
                gotoLoop.add(i);
            else if (opcode == 49156)
                break;
        }
        if (i >= getCount())
            return result;
        markedLines.add(i);
        // When the label itself was not found, the return position becomes the scroll target.
        if (result == -1)
            result = i;

        for (Integer item: gotoLoop)
            markForRemoval(item);

        return result;
    }

    /**
     * Scans back from a return to the nearest label and marks both. Gotos in between, including
     * single-line ifs containing "goto ", are marked as errors. If no label is found, the return
     * itself is marked as an error instead, and its own position is returned.
     */
    private int markReturn(int returnIndex) {
        int result = returnIndex;
        markedLines.add(returnIndex);
        Set<Integer> gotoLoop = new HashSet<>();
        int i;
        for (i = returnIndex; i >= 0; i--) {
            int opcode = getItem(i).opcode;
            if (opcode == 16386)
                gotoLoop.add(i);
            else if (opcode == 16389 && getItem(i).code.contains("goto "))
                gotoLoop.add(i);
            else if (opcode == 16384) {
                markedLines.add(i);
                result = i;
                break;
            }
        }
        if (i < 0) {
            markForRemoval(returnIndex);
        } else {
            for (Integer item: gotoLoop)
                markForRemoval(item);
        }
        return result;
    }

    /**
     * Label lines get number 0, which hides the number, and every other line gets the next count.
     * For example, "x=1", "label1:", "y=2" are numbered 1, 0, 2. The cached opcodes are refreshed
     * in the same pass.
     */
    private void renumberLines() {
        int lineNo = 1;
        for (int i = 0; i < getCount(); i++) {
            CodeItem item = getItem(i);
            if (item.code.startsWith("label")) {
                item.lineNumber = 0;
            } else {
                item.lineNumber = lineNo++;
            }
            item.opcode = app.codeblock.CodeItem.opcodeOf(item.code);
        }
    }

    /**
     * Mismatched positions share markedLines with matched ones, shifted by 32768, so one set holds
     * both kinds. This only works while the list is shorter than 32768 rows.
     */
    private void markForRemoval(int index) {
        markedLines.add(index + 32768);
    }

    private int errorIndex(int index) {
        return index + 32768;
    }

    public void jumpTo(int position) {
        jumpTag = position;
    }

    /**
     * Numbers are recomputed only when they are switched on, so they can be stale while hidden. A
     * call with the current value does nothing.
     */
    public void setLineNumbersVisible(boolean enabled) {
        if (lineNumberEnabled != enabled) {
            lineNumberEnabled = enabled;
            if (enabled) {
                renumberLines();
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Both entering and leaving selection mode clear every checkmark.
     */
    public void setSelectionMode(boolean enabled) {
        selnabled = enabled;
        for (int i = 0; i < getCount(); i++)
            getItem(i).checked = false;
        notifyDataSetChanged();
    }

    public void openEditor(String code, final CodeInstructionDialog.CodeListener listener) {
        dialog.open(code, listener);
    }

    public void addCode(String code) {
        insertCode(getCount(), code);
    }

    /**
     * Clears the selection and marks before the items are dropped, so no highlight points at a row
     * that is gone.
     */
    public void clearAll() {
        setSelectedPosition(-1);
        updateMarks(-1);
        super.clearItems(true);
    }
}
