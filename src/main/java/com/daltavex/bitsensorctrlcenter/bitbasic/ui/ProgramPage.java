/*
 * Edits the program listing as a list of code-line items held in `items`, shared with an adapter
 * and shown in a slide-and-drag list view whose click, long-click, drag, menu and scroll callbacks
 * land here. Buttons wired in onCreatePanel move, delete, clear and add lines, and each first
 * checks the host's edit mode, asking the host to enter it if it is off. New or edited text comes
 * back from the adapter's editor callback into insertLines or replaceLines, which mark the host's
 * code as modified. A second group of methods rewrites lone lowercase register letters across
 * every line when register positions are moved or inserted, and reports whether any line uses a
 * register. Another button turns the sensor page's list into fields plus init text and opens the
 * offline Blockly screen.
 */
package com.daltavex.bitsensorctrlcenter.bitbasic.ui;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.daltavex.bitblockly.BoardManager;
import com.daltavex.bitblockly.ui.OfflineBitBlocklyActivity;
import com.daltavex.bitmaker.R;
import com.daltavex.bitsensorctrlcenter.utils.ui.sdlv.DragListView;
import com.daltavex.bitsensorctrlcenter.utils.ui.sdlv.Menu;
import com.daltavex.bitsensorctrlcenter.utils.ui.sdlv.SlideAndDragListView;

import app.block.pin.BaseBlock;
import view.Field2;
import view.TextField;
import app.codeblock.CodeItem;
import app.util.AudioHelper;
import app.util.DialogHelper;
import app.util.SerializableSparseArray;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import host.ProgramHost;


/**
 * 页面：编程模式下的编程界面
 */
public class ProgramPage extends ClearablePanel implements SlideAndDragListView.OnItemDeleteListener,
        DragListView.OnDragListener, SlideAndDragListView.OnListItemLongClickListener,
        SlideAndDragListView.OnMenuItemClickListener, SlideAndDragListView.OnListItemClickListener,
        SlideAndDragListView.OnListScrollListener {
    private ViewGroup removeButtonsLayout;
    private TextView lineCountView;
    private SlideAndDragListView listView;
    private CheckBox removeModeCheckBox;
    /**
     * Backing list handed to the adapter and also to the drag listener in setDragEnabled, so the
     * list view, the adapter and drag handling all work on the same order of lines.
     */
    private final ArrayList<CodeListAdapter.CodeItem> items = new ArrayList<>();
    
    private final CodeListAdapter adapter;
    
    /**
     * Set by a long click outside edit mode and cleared by the next click, so the click that
     * follows the long press does nothing.
     */
    private boolean suppressClick = false;

    /* package */ ProgramPage(LayoutInflater inflater, ProgramHost host, int panelId) {
        super(inflater, R.layout.page_program, host);
        // Panels 0 and 2 get a RuleEditList, and every other id gets a plain CodeListAdapter. Both
        // share the items list.
        if (panelId == 0 || panelId == 2) {
        adapter = new RuleEditList(host, items);
        } else {
        adapter = new CodeListAdapter(host, items);
        }
        getView();
    }
    
    /**
     * 检查一行代码中是否使用了指定的寄存器
     * @param line 代码行
     * @param registerIndex 寄存器索引（a=0, b=1, ...）
     * @return 如果使用了该寄存器返回true
     */
    private boolean lineUsesRegister(String line, int registerIndex) {
        // 使用正则表达式查找所有单个小写字母变量
        Matcher m = Pattern.compile("\\b[a-z]\\b").matcher(line);
        // The pattern matches a lowercase letter standing alone between word boundaries: in "x = a
        // + 10" it finds x and a, while "ab" matches nothing. The letter minus 'a' is the register
        // index, so 'c' gives 2.
        while (m.find()) {
            String variable = m.group();
            int varIndex = variable.charAt(0) - 'a';
            if (varIndex == registerIndex) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * 取消勾选
     */
    private void cancelSelection(View view) {
        // Unchecking fires the checkbox listener, so onRemoveModeChanged turns selection mode off
        // and hides the remove buttons.
        removeModeCheckBox.setChecked(false);
    }
    
    /**
     * 上移选中的行
     */
    private void moveSelectedUp(View view) {
        if (!getHost().isEditMode()) {
            getHost().queryEnterEditable(view);
            return;
        }
        int length = adapter.getCount();
        int start = -1;
        int end = -1;
        
        int selectedCount = 0;
        // Finds the first and last checked rows and aborts with a toast if row 0 is checked or a
        // checked row follows an unchecked one, so only a contiguous block below the top can move.
        for (int i = 0; i < length; i++) {
            CodeListAdapter.CodeItem item = adapter.getItem(i);
            if (item.checked) {
                if (start == -1)
                    start = i;
                if (i == 0) {
                    DialogHelper.showToastText("已经移动到最顶！");
                    return;
                }
                if (selectedCount > 0) {
                    CodeListAdapter.CodeItem prev = adapter.getItem(i - 1);
                    if (!prev.checked) {
                        DialogHelper.showToastText("您选择的行不是连续的，无法上下移动！");
                        return;
                    }
                }
                selectedCount++;
                end = i;
            }
        }
        if (selectedCount > 0) {
            // The block moves by rotating the unchecked line above it to just below it. With rows
            // 3 to 5 checked, row 2 is removed so the block becomes 2 to 4, and inserting at 5
            // puts the old row 2 right under it.
            CodeListAdapter.CodeItem item1 = adapter.removeItem(start - 1);
            adapter.insertCode(end, item1.code);
            
            // 移动列表
            if (listView.canScrollVertically(-1)) {
                // Distance from the first visible row to the line the block now starts at; when
                // that is at or above the top, the list scrolls two further rows up so the block
                // stays in view.
                int offset = start - 1 - listView.getFirstVisiblePosition();
                if (offset <= 0)
                    listView.smoothScrollByOffset(offset - 2);
            }
            getHost().setCodeModified(true);
        }else{
            DialogHelper.showToastText("请选择要移动的行！");
        }
    }
    
    /**
     * 下移选中的行
     */
    private void moveSelectedDown(View view) {
        if (!getHost().isEditMode()) {
            getHost().queryEnterEditable(view);
            return;
        }
        int length = adapter.getCount();
        int start = -1;
        int end = -1;
        
        int selectedCount = 0;
        for (int i = 0; i < length; i++) {
            CodeListAdapter.CodeItem item = adapter.getItem(i);
            if (item.checked) {
                if (start == -1)
                    start = i;
                // Refuses when the last row is checked, since nothing lies below it to swap with;
                // the contiguity check matches moveSelectedUp.
                if (i == adapter.getCount() - 1) {
                    DialogHelper.showToastText("已经移动到最底！");
                    return;
                }
                if (selectedCount > 0) {
                    CodeListAdapter.CodeItem prev = adapter.getItem(i - 1);
                    if (!prev.checked) {
                        DialogHelper.showToastText("您选择的行不是连续的，无法上下移动！");
                        return;
                    }
                }
                selectedCount++;
                end = i;
            }
        }
        if (selectedCount > 0) {
            // Mirror of the upward move: with rows 3 to 5 checked, row 6 is removed and reinserted
            // at 3, so the block becomes 4 to 6.
            CodeListAdapter.CodeItem item1 = adapter.removeItem(end + 1);
            adapter.insertCode(start, item1.code);
            
            // 移动列表
            if (listView.canScrollVertically(1)) {
                // Distance past the last visible row; when the moved block reaches or passes the
                // bottom edge, the list scrolls two extra rows down.
                int offset = end + 1 - listView.getLastVisiblePosition();
                if (offset >= 0)
                    listView.smoothScrollByOffset(offset + 2);
            }
            getHost().setCodeModified(true);
        }else{
            DialogHelper.showToastText("请选择要移动的行！");
        }
    }
    
    /**
     * 删除选中的行
     */
    private void deleteSelected(View view) {
        // Runs only from the confirmation dialog, so the edit-mode check in confirmDeleteSelected
        // covers it.
        adapter.removeSelected();
        getHost().setCodeModified(true);
    }
    
    /**
     * 确认删除选中的行
     */
    private void confirmDeleteSelected(View view) {
        if (!getHost().isEditMode()) {
            getHost().queryEnterEditable(view);
            return;
        }
        int length = adapter.getCount();
        int selectedCount = 0;
        // The count of checked rows is shown in the confirmation text; with none checked only a
        // toast appears.
        for (int i = 0; i < length; i++) {
            CodeListAdapter.CodeItem item = adapter.getItem(i);
            if (item.checked) {
                selectedCount++;
            }
        }
        if (selectedCount > 0) {
            DialogHelper.showQueryDialog(getHost().getActivity(),
                    "确定要删除选定行吗？（已选定" + selectedCount + "行）",
                    view1 -> deleteSelected(view1));
        }else{
            DialogHelper.showToastText("请选择要删除的行！");
        }
    }
    
    /**
     * 选择/取消选择改变
     */
    private void onRemoveModeChanged(CompoundButton buttonView, boolean arg1) {
        // The boolean is the new checked state, which both switches the adapter's selection mode
        // and shows or hides the move and delete buttons.
        adapter.setSelectionMode(arg1);
        if (arg1) {
            removeButtonsLayout.setVisibility(View.VISIBLE);
        } else {
            removeButtonsLayout.setVisibility(View.GONE);
        }
    }
    
    /**
     * 清除所有代码
     */
    private void clearAllCode(View view) {
        // After clearing, a label line and a goto to that label are added, leaving the two-line
        // main loop the confirmation dialog promises.
        adapter.clearAll();
        adapter.addCode("label1:");
        adapter.addCode("goto label1");

        getHost().setCodeModified(true);
    }
    
    private void confirmClearAll(View view) {
        if (!getHost().isEditMode()) {
            getHost().queryEnterEditable(view);
            return;
        }
        // An empty listing shows no dialog and changes nothing.
        if (adapter.getCount() > 0) {
            DialogHelper.showQueryDialog(getHost().getActivity(),
                    "是否要清除所有代码?\n\n清除完代码后会自动添加一个主循环。",
                    view1 -> clearAllCode(view1));
        }
    }
    
    /**
     * 工具栏添加代码
     */
    private void onToolbarAdd(View view) {
        if (!getHost().isEditMode()) {
            getHost().queryEnterEditable(view);
            return;
        }
        // Position -1 makes insertLines append after the last line.
        insertNewLinesAt(-1);
    }
    
    /**
     * footer添加代码
     */
    private void onFooterAdd(View view) {
        if (!getHost().isEditMode()) {
            getHost().queryEnterEditable(view);
            return;
        }
        // Same path as the toolbar button: -1 appends at the end.
        insertNewLinesAt(-1);
    }
    
    /**
     * 自动滚动到添加的最后一行
     */
    private void scrollAfterInsert(int n, int pos) {
        // Only a multi-line insert also marks the last new line as selected; every insert scrolls
        // to it.
        if (n > 1) {
            selectPosition(pos);
        }
        listView.smoothScrollToPosition(pos);
    }
    
    private void insertLines(int pos, ArrayList<String> list) {
        if ((list == null) || (list.size() == 0)) {
            return;
        }
        // A negative position means the end of the list.
        if (pos < 0) {
            pos = adapter.getCount();
        }
        // Incrementing pos after each insert keeps the lines in their given order: at pos 4 three
        // lines land at 4, 5 and 6, and p becomes 6, the last of them.
        for (int i = 0; i < list.size(); i++) {
            adapter.insertCode(pos, list.get(i));
            pos++;
        }
        getHost().setCodeModified(true);

        final int p = pos - 1;
        final int n = list.size();
        // Scrolling is posted to the host's handler 400 ms later instead of running at once, with
        // n and p fixed at their final values.
        getHost().getHandler().postDelayed(() -> scrollAfterInsert(n, p), 400);
    }
    
    private void replaceLines(int pos, ArrayList<String> list) {
        if ((list == null) || (list.size() == 0)) {
            return;
        }
        try {
            // The first new line takes the removed line's place and any further lines follow it at
            // pos+1, pos+2 and so on. If pos is out of range the exception is printed and the code
            // is not marked modified.
            adapter.removeItem(pos);  // 移除旧行

            adapter.insertCode(pos, list.get(0));//如果要添加的代码超过1行，则剩下的行继续添加一行。
            for (int i = 1; i < list.size(); i++) {
                adapter.insertCode(pos + i, list.get(i));
            }

            getHost().setCodeModified(true);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }
    
    // 获取adapter
    public CodeListAdapter getAdapter() {
        return adapter;
    }
    
    /**
     * 替换代码，正则匹配并替换a-z寄存器号
     * @param s 原代码行
     * @param oldPos 原位置
     * @param newPos 新位置
     * @return 替换后的代码行
     */
    private String shiftRegistersForMove(String s, int oldPos, int newPos) {
        // 跳过特殊语句
        if (s.startsWith("on t=") || s.startsWith("label") || 
            s.startsWith("goto ") || s.startsWith("gosub ") ||
            s.startsWith("return")) {
            return s;
        }
        
        StringBuilder newS = new StringBuilder(s);
        Matcher matcher = Pattern.compile("\\b[a-z]\\b").matcher(s);
        int offset = newPos - oldPos;
        int regIndex = -1;
        // In an nc line the first lone letter is left as it is and only the ones after it are
        // renumbered.
        boolean isNc = s.startsWith("nc ");
        
        // 收集所有匹配项
        ArrayList<String> matches = new ArrayList<>();
        ArrayList<Integer> positions = new ArrayList<>();
        while (matcher.find()) {
            regIndex++;
            // 对于nc语句，跳过第一个寄存器
            if (isNc && regIndex == 0) {
                continue;
            }
            matches.add(matcher.group());
            // Each match is one character long, so its start index is all that is needed to
            // overwrite it in place.
            positions.add(matcher.start());
        }
        
        // 从后向前处理
        for (int i = matches.size() - 1; i >= 0; i--) {
            String match = matches.get(i);
            int pos = positions.get(i);
            int varRegIndex = match.charAt(0) - 'a';
            int newRegIndex = varRegIndex;
            
            // 源位置的寄存器
            if (varRegIndex == oldPos) {
                newRegIndex = newPos;
            // 向下移动：源位置 -> 目标位置，中间的寄存器-1
            } else if (offset > 0 && varRegIndex > oldPos && varRegIndex <= newPos) {
                newRegIndex = varRegIndex - 1;
            // 向上移动：目标位置 -> 源位置-1，中间的寄存器+1
            } else if (offset < 0 && varRegIndex >= newPos && varRegIndex < oldPos) {
                newRegIndex = varRegIndex + 1;
            }

            if (newRegIndex != varRegIndex) {
                newS.setCharAt(pos, (char)('a' + newRegIndex));
            }
        }
        
        return newS.toString();
    }
    
    /**
     * Renumbers register letters for an insert at insertPos, skipping the same special statements
     * and the first letter of nc lines as shiftRegistersForMove.
     */
    private String shiftRegistersForInsert(String s, int insertPos, boolean afterCurrent) {
        // 跳过特殊语句
        if (s.startsWith("on t=") || s.startsWith("label") || 
            s.startsWith("goto ") || s.startsWith("gosub ") ||
            s.startsWith("return")) {
            return s;
        }
        
        // 获取最大寄存器索引
        int maxReg = getHost().getSensorPage().getAdapter().getCount() - 1;
        // With afterCurrent the limit is that highest index, otherwise one more. With 4 sensors
        // the limit is 3 (d) or 4 (e).
        int maxRegAffected = afterCurrent ? maxReg : (maxReg + 1);
        
        StringBuilder newS = new StringBuilder(s);
        Matcher matcher = Pattern.compile("\\b[a-z]\\b").matcher(s);
        boolean isNc = s.startsWith("nc ");
        int regIndex = -1;
        
        // 收集所有匹配项
        ArrayList<String> matches = new ArrayList<>();
        ArrayList<Integer> positions = new ArrayList<>();
        while (matcher.find()) {
            regIndex++;
            if (isNc && regIndex == 0) {
                continue;
            }
            matches.add(matcher.group());
            positions.add(matcher.start());
        }
        
        // 从后向前处理
        for (int i = matches.size() - 1; i >= 0; i--) {
            String match = matches.get(i);
            int pos = positions.get(i);
            int varRegIndex = match.charAt(0) - 'a';
            if (varRegIndex > maxRegAffected) {
                continue;
            }
            int newRegIndex = varRegIndex;
            
            // Example with 4 sensors: afterCurrent and insertPos 2 turns c into d and d into e but
            // leaves e. Without afterCurrent, insertPos 1 turns c into b, d into c and e into d.
            if (afterCurrent) {
                // 寄存器 >= insertPos 的都要+1
                if (varRegIndex >= insertPos) {
                    newRegIndex = varRegIndex + 1;
                }
            } else {
                // 寄存器 > insertPos 的都要-1
                if (varRegIndex > insertPos) {
                    newRegIndex = varRegIndex - 1;
                }
            }
            
            if (newRegIndex != varRegIndex) {
                newS.setCharAt(pos, (char)('a' + newRegIndex));
            }
        }
        
        return newS.toString();
    }
    
    /**
     * 在现有行中添加代码
     * @param pos 插入位置
     */
    public void insertNewLinesAt(final int pos) {
        // The editor opens with no starting text, and its result list goes to insertLines at pos,
        // where -1 appends.
        adapter.openEditor(null, list -> insertLines(pos, list));
    }
    
    /**
     * 替换列表adapter中的代码
     * @param pos 替换位置
     */
    void editLine(final int pos) {
        // Out-of-range positions open no editor.
        if ((pos < 0) || (pos >= adapter.getCount())) {
            return;
        }

        final String oldS = adapter.codeAt(pos);
        // The editor starts from the current text, and its result replaces that line, which may
        // turn into several lines.
        adapter.openEditor(oldS, list -> replaceLines(pos, list));
    }
    
    public void showHint(int pos) {
        try {
            // Removes the line at pos and then warns based on the removed item's opcode; an
            // out-of-range pos is only printed.
            showDeleteHint(adapter.removeItem(pos));
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }
    
    public void scrollToLine(int pos) {
        // Scrolls only for a position inside the list.
        if (pos >= 0 && pos < adapter.getCount()) {
            listView.smoothScrollToPosition(pos);
        }
    }
    
    /**
     * adapter中选择当前行
     * @param pos 行号
     */
    private void selectPosition(int pos) {
        // The adapter turns the row into the position to jump to, and jumpTo then selects that row
        // in the list.
        int p = adapter.updateMarks(pos);
        adapter.jumpTo(p);//在列表中选择行
    }
    
    /**
     * 提示检查被删除行的相关代码
     * @param keyLine 被删除的行
     */
    private void showDeleteHint(CodeListAdapter.CodeItem keyLine) {
        if (keyLine == null)
            return;
        String msg = null;
        // Each listed opcode value picks a message naming the related lines the user may need to
        // delete by hand; any other opcode shows nothing.
        if (keyLine.opcode == 16390) {
            msg = "请检查是否要手动删除 if 的相关代码：\nelse 或 endif";
        } else if (keyLine.opcode == 49160) {
            msg = "请检查是否要手动删除 endif 的相关代码：\nif 或 else";
        } else if (keyLine.opcode == 16395) {
            msg = "请检查是否要手动删除 for 的相关代码：\nnext";
        } else if (keyLine.opcode == 49164) {
            msg = "请检查是否要手动删除 next 的相关代码：\nfor";
        } else if (keyLine.opcode == 49156) {
            msg = "请检查是否要手动删除 return 的相关代码：\nlabel";
        } else if (keyLine.opcode == 16384) {
            msg = "请检查是否要手动删除 label 的相关代码：\nreturn";
        }

        if (msg != null) {
            DialogHelper.showToastTextWithDuration(msg, 2);
        }
    }
    
    public void setDragEnabled(boolean enable) {
        // Does nothing before onCreatePanel has found the list view.
        if (listView == null) return;
        if (enable) {
            listView.setOnDragListener(this, items);
        } else {
            // Turning drag off also unchecks remove mode, which through its listener leaves
            // selection mode and hides the move and delete buttons.
            listView.setOnDragListener(null, items);
            removeModeCheckBox.setChecked(false);
        }
        adapter.notifyDataSetChanged();
    }
    
    void applyRegisterMove(int oldPos, int newPos) {
        // Equal positions mean no renumbering; otherwise every line is rewritten through
        // replaceCode, including lines whose text is unchanged.
        if (oldPos == newPos) return;
        for (int i = 0; i < adapter.getCount(); i++) {
            String s = adapter.codeAt(i);
            String newS = shiftRegistersForMove(s, oldPos, newPos);
            adapter.replaceCode(i, newS);
        }
    }
    
    @Override
    public void onItemDelete(View view, int position) {
        // Removes the row the list view reports as deleted, without asking for confirmation.
        adapter.removeItem(position);
    }

    @Override
    public int onMenuItemClick(View v, int itemPosition, int buttonPosition,
                               int direction) {
        // Negative item positions return 0; every other call returns 1.
        if (itemPosition < 0) {
            return 0;
        }

        switch (direction) {
            // Only the first button on the -1 side does anything: it finds the opcode from the
            // line's text and shows that instruction's example text.
            case -1:
                switch (buttonPosition) {
                    case 0://帮助
                        int code = CodeItem.opcodeOf(adapter.codeAt(itemPosition));
                        String desc = CodeInstructionDialog.getExample(code);
                        DialogHelper.showTextMessage(getHost().getActivity(), desc);
                        return 1;
                }
        }

        return 1;
    }
    
    @Override
    public void onDragViewDown(int position) {
        // Hands the drop position to the adapter, marks the code modified and redraws the rows.
        adapter.onDragDrop(position);
        getHost().setCodeModified(true);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onListItemClick(View view, int position) {
        // 长按后忽略紧随的点击事件
        if (suppressClick) {
            suppressClick = false;
            return;
        }

        // 点击后控制选择
        if (adapter.getSelectedPosition() == position) {
            adapter.setSelectedPosition(-1);
        } else {
            adapter.setSelectedPosition(position);
        }
        
        // 选择当前行
        selectPosition(position);
    }
    
    @Override
    public void onListItemLongClick(View view, int position) {
        // 长按时取消选择
        adapter.setSelectedPosition(-1);

        if (getHost().isEditMode()) {
            DialogHelper.showToastText("开始拖动");
        } else {
            // 设置标记，忽略随后的点击事件
            suppressClick = true;
            getHost().showEditModePopup(view, false);
        }
    }

    @Override
    public void onDragViewStart(int finalPos) {
        // Starts the adapter's drag state, passes -1 to updateMarks, gives a 50 ms vibration and
        // redraws the list.
        adapter.onDragStart(finalPos);
        adapter.updateMarks(-1);

        AudioHelper.vibrate(getHost().getActivity(), 50);
        adapter.notifyDataSetChanged();
    }
    
    @Override
    protected void onCreatePanel(View view) {
        removeButtonsLayout = view.findViewById(R.id.layoutRemoveButtons);
        removeButtonsLayout.setVisibility(View.GONE);
        // 右侧listView操作按钮
        view.findViewById(R.id.textViewCancel).setOnClickListener(view1 -> cancelSelection(view1));
        view.findViewById(R.id.textViewMoveUp).setOnClickListener(view12 -> moveSelectedUp(view12));
        view.findViewById(R.id.textViewMoveDn).setOnClickListener(view13 -> moveSelectedDown(view13));
        view.findViewById(R.id.textViewDelete).setOnClickListener(view14 -> confirmDeleteSelected(view14));

        //右侧listView的命令行
        listView = view.findViewById(R.id.listViewProgram);

        removeModeCheckBox = view.findViewById(R.id.checkBoxRemoveMode);
        removeModeCheckBox.setVisibility(View.VISIBLE);
        // The checked state drives selection mode through onRemoveModeChanged.
        removeModeCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> onRemoveModeChanged(buttonView, isChecked));
        
        // 右侧listView顶部：清除所有代码
        view.findViewById(R.id.textViewClear).setOnClickListener(view15 -> confirmClearAll(view15));
        // Listview的添加命令按钮
        view.findViewById(R.id.imageViewAdd).setOnClickListener(view16 -> onToolbarAdd(view16));
        
        View v = view.findViewById(R.id.buttonStartOfflineBitBlockly);
        v.setVisibility(View.VISIBLE);
        v.setOnClickListener(new View.OnClickListener() {
            // Time of the last successful launch; clicks within 2000 ms of it are ignored.
            private long lastClickTime = 0;

            @Override
            public void onClick(View v) {
                // Devices below level 4 get a toast and the launch is refused.
                if (getHost().getDeviceLevel() < 4) {
                    DialogHelper.showToastText("只有等级4或以上的设备才能使用图形化编程。");
                    return;
                }
                if ((System.currentTimeMillis() - lastClickTime) > 2000) {
                    // Any needed save happens before the sensor list is read and the file path is
                    // passed on.
                    getHost().getBitBasicActivity().saveIfNeeded();
    
                    SerializableSparseArray<Field2> fields = new SerializableSparseArray<>();
                    SensorListAdapter sList = getHost().getSensorPage().getAdapter();
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < sList.getCount(); i++) {
                        BaseBlock b = sList.getItem(i);
                        String s = b.getDescription();
                        // A sensor with no description stops the whole launch with an error naming
                        // it, so no partial sensor set reaches Blockly.
                        if (s == null) {
                            DialogHelper.showTextMessageWithTitle(getHost().getActivity(),
                                    "传感器配置不正确: " + b.getSuffix() + "." + b.getName(),
                                    "代码错误");
                            return;
                        } else {
                            // Descriptions are joined with newlines into the sensorInitStrings
                            // extra; each field is keyed by the block's index and carries its type
                            // id as the unit index.
                            sb.append(s).append("\n");
                            int sid = b.getTypeId();
                            int pos = b.getIndex();
                            String name = b.getDisplayName(), hex = "";
                            // The Blockly screen reads the sensor letter from the type, the
                            // module kind from the unit index and the name from the label.
                            Field2 f = new TextField(pos, name, hex);
                            f.setUnitIndex(sid);
                            fields.put(pos, f);
                        }
                    }
                    // The fields go through the static BoardManager call, and only the file path
                    // and init text travel in the intent.
                    BoardManager.setParamItems(fields);
                    Intent intent = new Intent(getHost().getActivity(), OfflineBitBlocklyActivity.class);
                    intent.putExtra("filePath", getHost().getFilePath());
                    intent.putExtra("sensorInitStrings", sb.toString());
                    // Request code 103 identifies this launch to the host activity's result
                    // handling. lastClickTime is set only after a launch, so refused clicks do not
                    // start the 2000 ms wait.
                    getHost().getActivity().startActivityForResult(intent, 103);
                    lastClickTime = System.currentTimeMillis();
                }
            }
        });

        // Footer
        View footerView = View.inflate(getHost().getActivity(), R.layout.item_bitbasic_footer, null);
        footerView.findViewById(R.id.imageViewCode).setVisibility(View.VISIBLE);
        ((TextView) footerView.findViewById(R.id.textViewFooterInfo)).setText(R.string.offline_online_alert_msg);
        // The footer's add button appends lines just like the toolbar button.
        footerView.findViewById(R.id.imageViewAdd).setOnClickListener(view17 -> onFooterAdd(view17));
        lineCountView = footerView.findViewById(R.id.textViewLineCount);
        // The footer sits after the last code line and holds the line count shown by
        // updateLineCount.
        listView.addFooterView(footerView);
        
        // 设置menu
        Menu menu = new Menu(true, false, 0);
        // 设置menu
        listView.setMenu(menu);

        // 设置adapter
        listView.setAdapter(adapter);
        // 设置listener
        listView.setOnItemDeleteListener(this);
        listView.setOnListItemLongClickListener(this);
        listView.setOnListItemClickListener(this);
        listView.setOnMenuItemClickListener(this);
        // The class itself receives every list callback: delete, long click, click, menu and
        // scroll.
        listView.setOnListScrollListener(this);
    }

    public void updateLineCount() {
        // Needs onCreatePanel to have set lineCountView; the adapter's count is the number of code
        // lines.
        lineCountView.setText(String.valueOf(adapter.getCount()));
    }
    
    @Override
    public void onDragViewMoving(int position) {
        adapter.onDragMoving(position);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Reports scrolling only while a finger drags the list, not during a fling or when idle.
        adapter.setScrolling(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
    }

    void applyRegisterInsert(int insertPos, boolean afterCurrent) {
        // Unlike applyRegisterMove, there is no early return; every line is passed through
        // shiftRegistersForInsert and written back.
        for (int i = 0; i < adapter.getCount(); i++) {
            String s = adapter.codeAt(i);
            String newS = shiftRegistersForInsert(s, insertPos, afterCurrent);
            adapter.replaceCode(i, newS);
        }
    }

    /**
     * 检查指定指令列表中是否使用了指定的寄存器
     * @param code 指令列表（可能包含多行）
     * @param registerIndex 寄存器索引（a=0, b=1, ...）
     * @return 如果使用了该寄存器返回true
     */
    private boolean codeUsesRegister(String code, int registerIndex) {
        // 跳过on，label，goto，gosub,return语句
        if (code.startsWith("on t=") || code.startsWith("label") || 
            code.startsWith("goto ") || code.startsWith("gosub ") ||
            code.startsWith("return")) {
            // These statements never count as using a register, even if they contain a lone
            // letter.
            return false;
        }
        
        // 检查nc语句
        if (code.contains("nc ")) {
            // Once the text contains "nc " anywhere, only the lines containing it are checked and
            // every other line is skipped.
            String[] lines = code.split("\n");
            for (String line : lines) {
                if (line.contains("nc ")) {
                    int firstComma = line.indexOf(',');
                    int lastComma = line.lastIndexOf(',');
                    
                    // 提取第一个逗号及其前面的代码
                    String partBeforeComma = line.substring(0, firstComma + 1);
                    // 提取最后一个逗号及其后面的代码
                    String partAfterComma = line.substring(lastComma);
                    // 只检查逗号前后的代码
                    String partsToCheck = partBeforeComma + partAfterComma;
                    
                    if (lineUsesRegister(partsToCheck, registerIndex)) {
                        return true;
                    }
                }
            }
            // nc语句的中间代码不检查
            return false;
        } else {
            // 检查整个line是否使用了该寄存器
            return lineUsesRegister(code, registerIndex);
        }
    }
    
    /**
     * 检查当前代码中是否使用了a-z中指定的寄存器
     * @param registerIndex 寄存器索引（a=0, b=1, ...）
     * @return 如果使用了该寄存器返回true
     */
    boolean hasRegisterUsage(int registerIndex) {
        // Returns true on the first line that uses the register, and false for an empty listing.
        for (int i = 0; i < adapter.getCount(); i++) {
            String code = adapter.codeAt(i);
            if (codeUsesRegister(code, registerIndex)) {
                return true;
            }
        }
        return false;
    }

}
