/*
 * Runs a full-screen editor dialog that lets the user add or edit one line of the device's
 * BASIC-like program, then hands the resulting lines to a CodeListener. open() fills the sensor
 * and variable spinners from the host's sensor page, creates the dialog on first use and shows it;
 * onShow then either loads the existing instruction or clears the form for a new one. Picking an
 * instruction type builds a CodeItem whose view goes into the code container and becomes
 * currentInstruction. The text watcher, validate button and OK button all read currentInstruction
 * to build, preview and parse the statement. The keypad, operator, sensor, variable and
 * special-value helpers edit codeEdit at its cursor, and only while it has focus. On OK the
 * statement is parsed, an optional comment is appended after '#', and when inserting, the user may
 * be offered a closing line such as endif, return or next.
 */
package com.daltavex.bitsensorctrlcenter.bitbasic.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.daltavex.bitmaker.R;

import app.article.BlockLine;
import app.article.ProgramSerializer;

import app.block.pin.BaseBlock;
import app.block.pin.Channel;
import app.block.pin.ConfigBlock;

import app.codeblock.CodeItem;
import app.codeblock.CodeItemFactory;
import app.codeblock.ForItem;
import app.codeblock.IfElseItem;
import app.codeblock.IfItem;
import app.codeblock.LabelItem;

import app.ui.NumberInputDialog;

import app.util.AppUtils2;
import app.util.DialogHelper;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

import dialogs.AppDialog;

import host.ProgramHost;


import sensor.module.SensorModule;

import view.PressureField;

/**
 * The dialog and its views are built on the first open() and reused afterwards, so state for each
 * opening is reset in open(), onShow and onDismiss rather than in the constructor.
 */
public class CodeInstructionDialog {
    /**
     * Receives the finished program lines. These are either one statement, optionally followed by
     * a closing line added on request, or a generated multi-line block.
     */
    public interface CodeListener {
        void submit(ArrayList<String> newCode);
    }

    /**
     * Supplies the activity, the device language level, the UI handler and the sensor and program
     * pages used throughout the dialog.
     */
    private final ProgramHost host;

    /**
     * Entries of the code-block spinner. Index 0 is a header that does nothing when selected, and
     * indexes 1 to 5 match the cases in that spinner's listener.
     */
    private static final String[] blockNames = new String[]{
            "代码块:",
            "goto 循环块",
            "函数块 label..return",
            "条件块 if..endif",
            "条件块 if..else..endif",
            "循环块 for..next"
    };

    /**
     * Captions of the instruction picker. A picked index is turned into an opcode by typeOf, which
     * matches the Chinese keyword inside each caption, so the mapping depends on the caption text
     * rather than on the position in the array.
     */
    private final String[] helpTexts;
    private View dialogView;
    private AlertDialog dialog;
    /**
     * Filled by open() and cleared on later openings; each keeps a header item at index 0, so
     * spinner position p refers to list entry p-1.
     */
    private ArrayAdapter<String> sensorAdapter;
    private ArrayAdapter<String> varAdapter;



    private EditText codeEdit;
    private EditText commentEdit;


    private ScrollView scrollView;
    /**
     * Shows the getExample text for the current opcode; toggleHelp swaps it with previewView.
     */
    private TextView exampleView;
    /**
     * Shows the formatted statement built by updatePreview.
     */
    private TextView previewView;
    /**
     * Holds the editor view of the current CodeItem, or only a prompt text before an instruction
     * is picked in insert mode.
     */
    private ViewGroup codeContainer;
    private TextView langLevelView;

    /**
     * Set when open() fills the spinner lists and cleared on dismiss. While it is set, a further
     * open() stores its arguments and returns without showing the dialog again.
     */
    private boolean listBuilt = false;
    /**
     * Full line being edited, comment included. onConfirm treats null or empty as insert mode,
     * while onShow takes its edit branch for any non-null value.
     */
    private String originalInstruction = "";
    /**
     * Code part of the edited line, without its comment, as split off by BlockLine in onShow.
     */
    private String originalCode = "";

    /**
     * Replaced on every open(); when null, OK closes the dialog without submitting anything.
     */
    private CodeListener codeListener = null;

    /**
     * CodeItem whose editor is shown in codeContainer. It stays null until an instruction is
     * picked or loaded, and while it is null OK reports empty code and validation asks for an
     * instruction.
     */
    private CodeItem currentInstruction = null;

    /**
     * The device level is read only here, so helpTexts keeps the list chosen at construction.
     * Level 4 or above gets 17 entries, adding multi-line if/else/endif and the dc, pn, al and nc
     * statements; lower levels get 10 entries.
     */
    public CodeInstructionDialog(ProgramHost host) {
        this.host = host;

        int langLevel = host.getDeviceLevel();
        if (langLevel >= 4) {
            helpTexts = new String[]{
                    "<font color=green>多行判断</font><br><small><b>if",
                    "<font color=green>多行判断</font><br><small><b>else",
                    "<font color=green>多行判断</font><br><small><b>endif",
                    "<font color=green>单行判断</font><br><small><b>if then else",
                    "<font color=#00FFFF>循环头</font><br><small><b>for",
                    "<font color=#00FFFF>循环尾</font><br><small><b>next",
                    "<font color=#00FFFF>跳转</font><br><small><b>goto",
                    "<font color=#00FFFF>标签</font><br><small><b>label",
                    "<font color=#00FFFF>调用函数</font><br><small><b>gosub",
                    "<font color=#00FFFF>函数返回</font><br><small><b>return",
                    "<font color=#FFD700>赋值语句</font><br><small><b>let",
                    "<font color=#FFD700>延时百毫秒</font><br><small><b>dl",
                    "<font color=#FFD700>延时控制</font><br><small><b>dc",
                    "<font color=#FFD700>播报数字</font><br><small><b>pn",
                    "<font color=#FFD700>警报设置</font><br><small><b>al",
                    "<font color=#FFD700>网络控制</font><br><small><b>nc",
                    "<font color=#FF69B4>定时/1秒</font><br><small><b>on t=?"
            };
        } else {
            helpTexts = new String[]{
                    "<font color=green>单行判断</font><br><small><b>if then else",
                    "<font color=#00FFFF>循环头</font><br><small><b>for",
                    "<font color=#00FFFF>循环尾</font><br><small><b>next",
                    "<font color=#00FFFF>跳转</font><br><small><b>goto",
                    "<font color=#00FFFF>标签</font><br><small><b>label",
                    "<font color=#00FFFF>调用函数</font><br><small><b>gosub",
                    "<font color=#00FFFF>函数返回</font><br><small><b>return",
                    "<font color=#FFD700>赋值语句</font><br><small><b>let",
                    "<font color=#FFD700>延时百毫秒</font><br><small><b>dl",
                    "<font color=#FF69B4>定时/1秒</font><br><small><b>on t=?"
            };
        }

    }

    /**
     * Inflates the layout, keeps references to the views other methods use, wires every listener
     * and builds the AlertDialog. It is called only from open() when no dialog exists yet.
     */
    private void createDialog() {
        Activity activity = host.getActivity();


        dialogView = View.inflate(activity, R.layout.dialog_input_code, null);

        scrollView = dialogView.findViewById(R.id.scrollView3);

        codeEdit = dialogView.findViewById(R.id.editTextCode);

        commentEdit = dialogView.findViewById(R.id.editTextComment);

        exampleView = dialogView.findViewById(R.id.textViewExample);
        previewView = dialogView.findViewById(R.id.textViewCodePreview);



        langLevelView = dialogView.findViewById(R.id.textViewLangLevel);


        dialogView.findViewById(R.id.textViewValidate).setOnClickListener(v -> onValidate(activity, v));

        codeEdit.setOnClickListener(v -> onCodeClick(v));
        codeEdit.setOnFocusChangeListener((v, hasFocus) -> onCodeFocusChange(v, hasFocus));
        // Each edit of codeEdit is pushed into the current CodeItem and, if accepted, the rebuilt
        // statement refreshes the preview.
        codeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Without a current instruction, edits change only the field text.
                if (currentInstruction == null) {
                    return;
                }
                // When setSelectedText returns false the item did not take the text, so the
                // preview is left unchanged.
                if (!currentInstruction.setSelectedText(s.toString())) {
                    return;
                }
                String newCode = currentInstruction.buildStatement();
                updatePreview(newCode);
            }
        });

        dialogView.findViewById(R.id.imageViewHideKeyboard).setOnClickListener(v -> onShowKeyboardClick(v));

        ImageView imageViewClearComment = dialogView.findViewById(R.id.imageViewClearComment);
        imageViewClearComment.setOnClickListener(v -> onClearCommentClick(v));

        TextView textViewCodeHelp = dialogView.findViewById(R.id.textViewCodeHelp);
        // Swaps the preview and example panels; the help label's own text records which one is
        // showing.
        textViewCodeHelp.setOnClickListener(v -> toggleHelp(textViewCodeHelp, v));

        codeContainer = dialogView.findViewById(R.id.layoutCodeEditContainer);

        // 点选指令
        dialogView.findViewById(R.id.layoutSelectInstruction)
                .setOnClickListener(v -> showInstructionPicker(v));


        initKeypad(activity);

        Button buttonOK = dialogView.findViewById(R.id.buttonOK);

        buttonOK.setOnClickListener(v -> onConfirm(activity, v));

        ImageView imageViewBack = dialogView.findViewById(R.id.imageViewBack);
        imageViewBack.setOnClickListener(v -> onCancel(v));

        TextView textViewTitle = dialogView.findViewById(R.id.textViewTitle);
        // The FullScreen style, together with the MATCH_PARENT window layout set in onShow, makes
        // the dialog fill the screen.
        dialog = new AlertDialog.Builder(activity, R.style.FullScreen)
                .setView(dialogView)
                .setView(dialogView)
                .create();
        // Dismissal clears listBuilt, so the next open() rebuilds the spinner lists.
        dialog.setOnDismissListener(di -> onDismiss(di));

        // The title view is captured here because onShow switches it between the add and edit
        // captions each time the dialog appears.
        dialog.setOnShowListener(di -> onShow(textViewTitle, activity, di));
    }

    /**
     * Wires the numeric keypad, the special-value button and the four insert spinners for code
     * blocks, operators, sensors and variables.
     */
    private void initKeypad(Activity activity) {
        {
            // A single listener serves the arrows, delete, space and digits; onKeypadClick tells
            // them apart by view id.
            View.OnClickListener listener = v -> onKeypadClick(activity, v);

            dialogView.findViewById(R.id.buttonLeft).setOnClickListener(listener);
            dialogView.findViewById(R.id.buttonRight).setOnClickListener(listener);
            dialogView.findViewById(R.id.buttonDelete).setOnClickListener(listener);
            dialogView.findViewById(R.id.buttonSpace).setOnClickListener(listener);
            dialogView.findViewById(R.id.button0).setOnClickListener(listener);
            dialogView.findViewById(R.id.button1).setOnClickListener(listener);
            dialogView.findViewById(R.id.button2).setOnClickListener(listener);
            dialogView.findViewById(R.id.button3).setOnClickListener(listener);
            dialogView.findViewById(R.id.button4).setOnClickListener(listener);
            dialogView.findViewById(R.id.button5).setOnClickListener(listener);
            dialogView.findViewById(R.id.button6).setOnClickListener(listener);
            dialogView.findViewById(R.id.button7).setOnClickListener(listener);
            dialogView.findViewById(R.id.button8).setOnClickListener(listener);
            dialogView.findViewById(R.id.button9).setOnClickListener(listener);

            Button buttonInsertSpecial = dialogView.findViewById(R.id.buttonInsertSpecial);
            buttonInsertSpecial.setOnClickListener(v -> showInsertSpecial(activity, v));
        }

        {
            // The code-block spinner submits a whole multi-line skeleton straight to the listener
            // instead of filling the current instruction.
            Spinner spinnerCodeBlocks = dialogView.findViewById(R.id.spinnerCodeBlocks);
            ArrayAdapter<String> adapterBlocks = new ArrayAdapter<String>(activity,
                    R.layout.item_spinner_text,
                    blockNames);
            adapterBlocks.setDropDownViewResource(R.layout.sensor_spinner_dropdown_item);

            spinnerCodeBlocks.setAdapter(adapterBlocks);
            spinnerCodeBlocks.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                // Hands the generated lines to the listener and closes the editor. This skips the
                // parsing and comment handling done in onConfirm.
                private void commit(ArrayList<String> ls, View v) {
                    codeListener.submit(ls);

                    dialog.dismiss();
                }

                // For number 3 the lines are "label3:" and "goto label3".
                private void addGotoLabel(ArrayList<String> ls, int num) {
                    ls.add("label" + num + ":");
                    ls.add("goto label" + num);

                    confirmInsert(ls);
                }

                // For number 3 the lines are "label3:" and "return".
                private void addReturnLabel(ArrayList<String> ls, int num) {
                    ls.add("label" + num + ":");
                    ls.add("return");

                    confirmInsert(ls);
                }

                // Shows the lines, one per row, in a yes/no query, and only a yes reaches commit.
                // The spinner then returns to the header so the same block can be chosen again and
                // fire a new selection.
                private void confirmInsert(ArrayList<String> ls) {
                    StringBuilder stringBuilder = new StringBuilder();

                    for (String s : ls) {
                        stringBuilder.append(s).append("\n");
                    }

                    DialogHelper.showQueryDialog(activity,
                            "是否要插入如下代码:\n\n" + stringBuilder,
                            v -> commit(ls, v));

                    spinnerCodeBlocks.setSelection(0);
                }

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Position 0 is the header, and every reset to it comes back through here, so
                    // it must do nothing.
                    if (position == 0) {
                        return;
                    }

                    ArrayList<String> ls = new ArrayList<>();

                    switch (position) {
                        case 1: {
                            // The list ls is filled later, in the callback, once the number dialog
                            // returns a value. The spinner is reset right away, not after the
                            // number is entered.
                            NumberInputDialog numberInputDialog = new NumberInputDialog(activity,
                                    "输入goto标签号", 0, 255, 1, 1,
                                    num -> addGotoLabel(ls, num));

                            numberInputDialog.show(true, false, false);

                            spinnerCodeBlocks.setSelection(0);
                        }
                        break;

                        case 2: {
                            NumberInputDialog numberInputDialog = new NumberInputDialog(activity,
                                    "输入函数块标签号", 0, 255, 1, 1,
                                    num -> addReturnLabel(ls, num));

                            numberInputDialog.show(true, false, false);

                            spinnerCodeBlocks.setSelection(0);
                        }
                        break;

                        case 3: {
                            // The word 条件 after if is inserted as literal text, which the user
                            // replaces with a real condition in the program.
                            ls.add("if " + "条件");
                            ls.add("endif");

                            confirmInsert(ls);
                        }
                        break;

                        case 4: {
                            ls.add("if " + "条件");
                            ls.add("else");
                            ls.add("endif");

                            confirmInsert(ls);
                        }
                        break;

                        case 5: {
                            // The for skeleton always uses loop variable n from 1 to 9, with a
                            // matching "next n".
                            ls.add("for n=1 to 9");
                            ls.add("next n");

                            confirmInsert(ls);
                        }
                        break;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }

        {
            Spinner spinnerOps = dialogView.findViewById(R.id.spinnerOps);
            ArrayAdapter<String> adapterOps = new ArrayAdapter<String>(activity,
                    R.layout.item_spinner_text,
                    new String[]{"符号:", "+", "-", "*", "/", "%", "(", ")"});
            adapterOps.setDropDownViewResource(R.layout.sensor_spinner_dropdown_item);
            spinnerOps.setAdapter(adapterOps);
            spinnerOps.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Insertion needs a cursor in codeEdit, so without focus the choice is undone
                    // and a hint is shown. This check runs before the position check, so it also
                    // applies to the header.
                    if (!codeEdit.isFocused()) {
                        spinnerOps.setSelection(0);
                        DialogHelper.showToast(R.string.select_pos_to_insert);
                        return;
                    }

                    if (position == 0) {
                        return;
                    }

                    // A non-empty selection is first removed through a DEL key event, so the
                    // operator replaces it. point is the selection start, which is also where the
                    // cursor sits after the deletion.
                    int point = codeEdit.getSelectionStart();
                    if (codeEdit.getSelectionEnd() != point) {
                        sendKey(codeEdit, KeyEvent.KEYCODE_DEL);
                    }

                    String text = adapterOps.getItem(position);
                    CodeInstructionDialog.insertText(codeEdit, text);
                    // Moves the cursor past the inserted text; for example, "*" inserted at point
                    // 4 leaves the cursor at 5.
                    android.text.Selection.setSelection(codeEdit.getText(), point + text.length());

                    // Resetting to the header lets the same operator be picked again, because a
                    // spinner reports only changes of selection.
                    spinnerOps.setSelection(0);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }

        {
            // Sensor spinner. open() fills it with the header "传感器:" at index 0, so item i+1
            // describes sensor i of the sensor page.
            Spinner spinnerSensors = dialogView.findViewById(R.id.spinnerSensors);
            ArrayList<String> sensorList = new ArrayList<>();
            sensorAdapter = new ArrayAdapter<String>(activity,
                    R.layout.item_spinner_text,
                    sensorList);
            sensorAdapter.setDropDownViewResource(R.layout.sensor_spinner_dropdown_item);
            spinnerSensors.setAdapter(sensorAdapter);
            spinnerSensors.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (!codeEdit.isFocused()) {
                        spinnerSensors.setSelection(0);
                        DialogHelper.showToast(R.string.select_pos_to_insert);
                        return;
                    }

                    if (position == 0) {
                        return;
                    }

                    int point = codeEdit.getSelectionStart();
                    if (codeEdit.getSelectionEnd() != point) {
                        sendKey(codeEdit, KeyEvent.KEYCODE_DEL);
                    }

                    String text = sensorAdapter.getItem(position);

                    // Only the first character of the item is inserted. open() takes that
                    // character from the sensor's suffix, and the rest of the item is HTML display
                    // markup.
                    text = text.substring(0, 1);

                    CodeInstructionDialog.insertText(codeEdit, text);
                    android.text.Selection.setSelection(codeEdit.getText(), point + text.length());

                    spinnerSensors.setSelection(0);

                    {
                        // The position maps back to the sensor list with an offset of one for the
                        // header; for example, position 3 reads sensors.getItem(2). The bounds
                        // check keeps the index within the current count.
                        SensorListAdapter sensors = host.getSensorPage().getAdapter();

                        int index = position;
                        if (index > 0) {
                            if (index <= sensors.getCount()) {
                                BaseBlock rb = sensors.getItem(index - 1);

                                // These are the type ids that open() labels 特殊传感器. Their values
                                // need converting, so a toast points the user to the special-value
                                // insert.
                                if (rb.getTypeId() == 21
                                        || rb.getTypeId() == 18
                                        || rb.getTypeId() == 17
                                        || rb.getTypeId() == 22
                                        || rb.getTypeId() == 24
                                        || rb.getTypeId() == 25) {
                                    DialogHelper.showToastText("特殊传感器的运算需要插入特殊值");
                                }
                            }
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }

        {
            // Variable spinner, filled by open() with one letter per listed variable below the
            // header.
            Spinner spinnerVars = dialogView.findViewById(R.id.spinnerVars);
            ArrayList<String> varList = new ArrayList<>();
            varAdapter = new ArrayAdapter<String>(activity,
                    R.layout.item_spinner_text,
                    varList);
            varAdapter.setDropDownViewResource(R.layout.sensor_spinner_dropdown_item);
            spinnerVars.setAdapter(varAdapter);
            spinnerVars.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (!codeEdit.isFocused()) {
                        spinnerVars.setSelection(0);
                        DialogHelper.showToast(R.string.select_pos_to_insert);
                        return;
                    }

                    if (position == 0) {
                        return;
                    }

                    int point = codeEdit.getSelectionStart();
                    if (codeEdit.getSelectionEnd() != point) {
                        sendKey(codeEdit, KeyEvent.KEYCODE_DEL);
                    }

                    String text = varAdapter.getItem(position);

                    // Only the leading variable letter is inserted; the " &nbsp;" and font markup
                    // after it are for display only.
                    text = text.substring(0, 1);

                    CodeInstructionDialog.insertText(codeEdit, text);
                    android.text.Selection.setSelection(codeEdit.getText(), point + text.length());

                    spinnerVars.setSelection(0);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }

        // Clears only the code text; the selected instruction and the comment stay.
        Button buttonClear = dialogView.findViewById(R.id.buttonClear);
        buttonClear.setOnClickListener(v -> clearCode(v));

    }

    /**
     * Builds the CodeItem for an opcode. With showInstruction true, the item becomes the main
     * editor: its view replaces codeContainer's content, the given text is parsed into it, the
     * example and preview are refreshed, and it is stored as currentInstruction. With false, the
     * item is only created and returned; this is how the then and else parts of a single-line if
     * are made.
     */
    private CodeItem showInstruction(int type, final String instruction, boolean showInstruction) {
        CodeItem codeItem;

        // typeOf maps "单行判断" to 16389. That item is built here, rather than by the factory, so its
        // then and else selectors can be wired to this dialog's pickers.
        if (type == 16389) {
            IfElseItem ifElseItem = new IfElseItem(host, codeEdit);

            codeItem = ifElseItem;

            ifElseItem.getThenSelectLayout().setOnClickListener(v -> showInsertPicker(ifElseItem, v));
            ifElseItem.getElseSelectLayout().setOnClickListener(v -> showReplacePicker(ifElseItem, v));
        } else {
            // A null result from the factory leaves the view unchanged and is returned as is.
            codeItem = CodeItemFactory.create(host, codeEdit, type);
        }

        if (codeItem != null) {
            if (showInstruction) {
                codeContainer.removeAllViews();
                codeContainer.addView(codeItem.getRootView());

                // applyParsed runs even for empty text, but its error is shown only when there was
                // text to parse, so a freshly picked instruction opens without a message.
                String errorInfo = codeItem.applyParsed(instruction);
                if (instruction != null && instruction.length() > 0) {
                    if (errorInfo != null) {
                        DialogHelper.showTextMessage(host.getActivity(), errorInfo);
                    }
                }

                String code = codeItem.buildStatement();

                exampleView.setText(getExample(type));

                updatePreview(code);



                currentInstruction = codeItem;


                scrollView.scrollTo(0, 0);
            }
        }

        return codeItem;
    }

    /**
     * Maps a picker caption to an opcode by searching for the Chinese keyword it contains. The
     * three multi-line if captions share one keyword and are told apart by their ending: endif,
     * else, or plain if. Text with no known keyword yields 65535.
     */
    public static int typeOf(String sel) {
        int type;



        if (sel.contains("标签")) {
            type = 16384;
        } else if (sel.contains("定时/1秒")) {
            type = 1;
        } else if (sel.contains("跳转")) {
            type = 16386;
        } else if (sel.contains("调用函数")) {
            type = 16387;
        } else if (sel.contains("函数返回")) {
            type = 49156;
        } else if (sel.contains("单行判断")) {
            type = 16389;
        } else if (sel.contains("多行判断")) {
            if (sel.endsWith("endif")) {
                type = 49160;
            } else if (sel.endsWith("else")) {
                type = 32775;
            } else {
                type = 16390;
            }
        } else if (sel.contains("赋值语句")) {
            type = 9;
        } else if (sel.contains("延时百毫秒")) {
            type = 10;
        } else if (sel.contains("循环头")) {
            type = 16395;
        } else if (sel.contains("循环尾")) {
            type = 49164;
        } else if (sel.contains("延时控制")) {
            type = 13;
        } else if (sel.contains("播报数字")) {
            type = 14;
        } else if (sel.contains("警报设置")) {
            type = 15;
        } else if (sel.contains("网络控制")) {
            type = 16;
        } else {
            type = 65535;
        }

        return type;
    }

    /**
     * Checks the current statement without closing the dialog. resetSelection comes before
     * buildStatement, as in onConfirm, and parseStatement reports a problem under the key
     * "result", with no entry when the code is valid.
     */
    private void onValidate(Activity activity, View v) {
        if (currentInstruction != null) {
            currentInstruction.resetSelection();
            String text = currentInstruction.buildStatement();

            Map<String, String> map = currentInstruction.parseStatement(text);

            String errorInfo = map.get("result");

            if (errorInfo != null) {
                DialogHelper.showTextMessage(activity, map.get("result"));
            } else {
                DialogHelper.showToastTextWithDuration("代码格式正确", 1);
            }
        } else {
            DialogHelper.showToastText("请选择指令");
        }
    }

    /**
     * Tapping the code field hides the system keyboard and rebuilds the preview from the current
     * item.
     */
    private void onCodeClick(View v) {
        AppUtils2.hideKeyboardForView(codeEdit);

        if (currentInstruction != null) {
            String code = currentInstruction.buildStatement();

            updatePreview(code);
        }
    }

    /**
     * The yes action of the closing-line question: the tail line is appended after the statement,
     * and both are submitted.
     */
    private void addTailAndCommit(ArrayList<String> ls, String line, View v) {
        ls.add(line);

        codeListener.submit(ls);

        dialog.dismiss();
    }

    /**
     * The no action of the closing-line question: the statement is submitted alone.
     */
    private void commitAndClose(ArrayList<String> ls, View v) {
        codeListener.submit(ls);

        dialog.dismiss();
    }

    /**
     * Validates and submits the statement, and the order of steps matters. Empty code is rejected
     * first. Whitespace is normalized before parsing, so the parsed text equals the submitted one.
     * The comment is appended only after parsing, so within this method the '#' part never reaches
     * the parser.
     */
    private void onConfirm(Activity activity, View v) {
        String text = "";

        if (currentInstruction == null) {
            text = "";
        } else {
            currentInstruction.resetSelection();
            text = currentInstruction.buildStatement();
        }


        // An empty statement also covers the case where no instruction has been picked.
        if (text.length() == 0) {
            DialogHelper.showTextMessage(activity, "代码不可为空!");
            return;
        }

        text = ProgramSerializer.normalizeWhitespace(text);

        if (currentInstruction != null) {
            Map<String, String> map = currentInstruction.parseStatement(text);

            String errorInfo = map.get("result");
            if (errorInfo != null) {
                DialogHelper.showTextMessage(activity, map.get("result"));

                return;
            }
        }

        if (codeListener != null) {
            String comment = commentEdit.getText().toString().trim();

            if (comment.length() > 0) {
                // A line ending with ':' is a label, and labels cannot take a comment. The user is
                // asked to clear the comment and must press OK again.
                if (text.endsWith(":")) {
                    DialogHelper.showQueryDialog(activity,
                            "标签不可加注释, 是否要把把注释清空!",
                            v2 -> clearComment(v2));

                    return;
                }

                // For example, code "let a=1" with comment "x" becomes "let a=1#x".
                text += "#" + comment;
            }

            final ArrayList<String> ls = new ArrayList<>();
            ls.add(text);

            // Insert mode: an opening statement can have its closing line added in the same step.
            if (originalInstruction == null || originalInstruction.length() == 0) {
                // 插入模式
                String ask = null;
                String tail;

                if (currentInstruction instanceof IfItem) {
                    ask = "是否要自动添加判断结束代码：\nendif";
                    tail = "endif";
                } else if (currentInstruction instanceof LabelItem) {
                    ask = "是否要自动添加函数返回代码：\nreturn";
                    tail = "return";
                } else if (currentInstruction instanceof ForItem) {
                    ForItem forItem = (ForItem) currentInstruction;
                    String varName = forItem.getVarText();
                    // The next line reuses the for item's variable, so "for n=1 to 9" gets "next
                    // n".
                    ask = "是否要自动添加循环尾代码：\nnext " + varName;
                    tail = "next " + varName;
                } else {
                    ask = null;
                    tail = null;
                }

                if (ask != null) {
                    DialogHelper.showConfirmDialog(activity,
                            ask,
                            "添加代码块尾询问",
                            v2 -> addTailAndCommit(ls, tail, v2),
                            v2 -> commitAndClose(ls, v2));

                    // Returning here keeps the editor open, because both dialog actions submit and
                    // dismiss it themselves.
                    return;
                }
            }

            // In edit mode, or for a statement without a closing line, the statement is submitted
            // as a single line.
            codeListener.submit(ls);
        }

        // Without a listener the dialog just closes and nothing is submitted.
        dialog.dismiss();
    }

    private void onCancel(View v) {
        dialog.dismiss();
    }

    /**
     * Resets listBuilt so the next open() refills the spinners, and hides the keyboard.
     */
    private void onDismiss(DialogInterface di) {
        listBuilt = false;

        AppUtils2.hideKeyboardForView(codeEdit);

        commentEdit.requestFocus();
    }

    /**
     * Hides any soft keyboard raised by either text field.
     */
    private void hideKeyboards() {
        AppUtils2.hideKeyboardForView(commentEdit);
        AppUtils2.hideKeyboardForView(codeEdit);
    }

    /**
     * Runs each time the dialog appears and prepares it for edit or insert mode, based on
     * originalInstruction.
     */
    private void onShow(TextView textViewTitle, Activity activity, DialogInterface di) {

        Window dw = dialog.getWindow();
        if (dw != null) {
            dw.setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }

        int langLevel = host.getDeviceLevel();
        // The level label is capped at 5, so a level 7 device shows "5".
        langLevelView.setText(String.valueOf(Math.min(langLevel, 5)));

        // Any non-null originalInstruction, including an empty one, takes this edit branch.
        if (originalInstruction != null) {
            // 修改模式

            BlockLine originalBlockLine = new BlockLine(0, originalInstruction);

            // BlockLine separates the comment, shown in commentEdit, from the code, which is
            // loaded into codeEdit and then parsed into its matching CodeItem.
            commentEdit.setText(originalBlockLine.getComment());

            String statementWithoutComment = originalBlockLine.getCode();

            originalCode = statementWithoutComment;

            codeEdit.setText(statementWithoutComment);

            exampleView.setText(getExample(CodeItem.opcodeOf(originalInstruction)));

            textViewTitle.setText("修改指令");

            // The opcode comes from the code without its comment. For the two if opcodes the
            // editor is built before focus moves to the comment field; for all others it is built
            // after.
            int type = CodeItem.opcodeOf(originalCode);
            if (type == 16389
                    || type == 16390
            ) {
                showInstruction(type, originalCode, true);
                commentEdit.requestFocus();
            } else {
                commentEdit.requestFocus();
                showInstruction(type, originalCode, true);
            }

            scrollView.scrollTo(0, 0);
        } else {
            // 插入模式

            codeContainer.removeAllViews();
            // Until an instruction is picked, the container shows only a prompt.
            TextView textViewNothing = new TextView(activity);
            textViewNothing.setText("请选择指令...");
            textViewNothing.setPadding(10, 10, 10, 10);
            textViewNothing.setGravity(4);
            codeContainer.addView(textViewNothing);


            // Clearing currentInstruction makes the text watcher ignore the setText calls below
            // and makes OK report empty code until an instruction is chosen.
            currentInstruction = null;

            originalInstruction = "";

            originalCode = "";

            updatePreview("");

            exampleView.setText("");

            commentEdit.setText("");

            codeEdit.setText("");

            textViewTitle.setText("添加指令");

            commentEdit.requestFocus();
        }

        // Posting to the handler delays the keyboard hiding until the current show and focus
        // changes have run.
        host.getHandler().post(()->hideKeyboards());
    }

    private void showCodeKeyboard() {
        AppUtils2.hideKeyboardForView(codeEdit);
    }

    private void onCodeFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            host.getHandler().postDelayed(()->showCodeKeyboard(), 100);
        }
    }

    private void onShowKeyboardClick(View v) {
        AppUtils2.toggleKeyboard(codeEdit);
    }

    private void onClearCommentClick(View v) {
        commentEdit.setText("");
    }

    /**
     * The label's own text records the state. While it reads 指令帮助 the example is visible; a tap
     * shows the preview and relabels it 指令预览, and the next tap switches back.
     */
    private void toggleHelp(TextView textViewCodeHelp, View v) {
        if (textViewCodeHelp.getText().equals("指\n令\n帮\n助")) {
            textViewCodeHelp.setText("指\n令\n预\n览");

            previewView.setVisibility(View.VISIBLE);

            exampleView.setVisibility(View.GONE);
        } else {
            textViewCodeHelp.setText("指\n令\n帮\n助");

            previewView.setVisibility(View.GONE);

            exampleView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * which is an index into helpTexts, so the picker must be built from this same array.
     */
    private void onInstructionPicked(DialogInterface dialog, int which) {
        showInstruction(typeOf(helpTexts[which]), "", true);
    }

    /**
     * The chosen instruction replaces the editor content with an empty statement of that type.
     */
    private void showInstructionPicker(View v) {
        DialogHelper.createStringArrayChoiceDialog(host.getActivity(),
                "请选择指令",
                null,
                helpTexts,
                (dialog, which) -> onInstructionPicked(dialog, which),
                null,
                null,
                true,
                3,
                null,
                null).show();
    }

    private void clearComment(View v) {
        commentEdit.setText("");
    }

    /**
     * Turns a keypad button into a key event on codeEdit. Unknown ids return before the focus
     * check. Without focus only a hint is shown, with a separate hint for the delete button.
     */
    private void onKeypadClick(Activity activity, View v) {
        String tipText = activity.getString(R.string.select_pos_to_insert);

        int keyCode;

        int id = v.getId();

        if (id == R.id.buttonLeft) {
            keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
        } else if (id == R.id.buttonRight) {
            keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
        } else if (id == R.id.buttonDelete) {
            keyCode = KeyEvent.KEYCODE_DEL;
            tipText = activity.getString(R.string.select_pos_to_del);
        } else if (id == R.id.buttonSpace) {
            keyCode = KeyEvent.KEYCODE_SPACE;
        } else if (id == R.id.button0) {
            keyCode = KeyEvent.KEYCODE_0;
        } else if (id == R.id.button1) {
            keyCode = KeyEvent.KEYCODE_1;
        } else if (id == R.id.button2) {
            keyCode = KeyEvent.KEYCODE_2;
        } else if (id == R.id.button3) {
            keyCode = KeyEvent.KEYCODE_3;
        } else if (id == R.id.button4) {
            keyCode = KeyEvent.KEYCODE_4;
        } else if (id == R.id.button5) {
            keyCode = KeyEvent.KEYCODE_5;
        } else if (id == R.id.button6) {
            keyCode = KeyEvent.KEYCODE_6;
        } else if (id == R.id.button7) {
            keyCode = KeyEvent.KEYCODE_7;
        } else if (id == R.id.button8) {
            keyCode = KeyEvent.KEYCODE_8;
        } else if (id == R.id.button9) {
            keyCode = KeyEvent.KEYCODE_9;
        } else {
            return;
        }

        if (!codeEdit.isFocused()) {
            DialogHelper.showToastText(tipText);
            return;
        }

        sendKey(codeEdit, keyCode);
    }

    /**
     * Converts a raw value to the real value for the sensor selected in the spinner and shows it
     * with two decimals. O₂, infrared temperature, rainfall and PM2.5 divide by 10, wind speed
     * divides by 1000, formaldehyde is multiplied by 746 and divided by 1000000, and pressure uses
     * PressureField. For example, raw 205 for O₂ gives 20.50, and raw 5000 for formaldehyde gives
     * 3.73.
     */
    private static void convertRawToDisplay(EditText edInputRawValue,
                                            Spinner spinnerSpecialSensors,
                                            EditText edInputDisplayValue,
                                            View v) {
        String rawValue = edInputRawValue.getText().toString().trim();

        try {
            // Input that is not an integer, including a decimal such as 20.5, throws and ends in
            // the failure toast.
            int value = Integer.parseInt(rawValue);
            double result = 0.0;

            switch (spinnerSpecialSensors.getSelectedItemPosition()) {
                case 0: //"O₂浓度"
                    result = value / (double) 10;
                    break;

                case 1: //"大气压"
                    result = PressureField.rawToKpa(value);
                    break;

                case 2: //"甲醛浓度"
                    result = 746.0 * value / 1000000;
                    break;

                case 3: //"红外温度"
                    result = value / (double) 10;
                    break;

                case 4: //"风速"
                    result = value / (double) 1000;
                    break;

                case 5: //"降雨量"
                    result = value / (double) 10;
                    break;

                case 6: //"pm2.5"
                    result = value / (double) 10;
                    break;

            }

            // When no case matches, the result stays 0 and shows as 0.00. The default locale
            // decides the decimal separator.
            edInputDisplayValue.setText(String.format(Locale.getDefault(), "%1.2f", result));
        } catch (Exception exp) {
            DialogHelper.showToastTextWithDuration("转换失败!", 3);
        }
    }

    /**
     * Inverse of convertRawToDisplay. The int casts truncate toward zero, so 20.57 for O₂ gives
     * 205.7 and then raw 205, not 206.
     */
    private static void convertDisplayToRaw(EditText edInputDisplayValue,
                                            Spinner spinnerSpecialSensors,
                                            EditText edInputRawValue,
                                            View v) {
        String displayValue = edInputDisplayValue.getText().toString().trim();

        try {
            double value = Double.parseDouble(displayValue);
            int result = 0;
            switch (spinnerSpecialSensors.getSelectedItemPosition()) {
                case 0: //"O₂浓度"
                    result = (int) (value * 10);
                    break;

                case 1: //"大气压"
                    result = PressureField.kpaToRaw(value);
                    break;

                case 2: //"甲醛浓度"
                    result = (int) (value * 1000000 / 746);
                    break;

                case 3: //"红外温度"
                    result = (int) (value * 10);
                    break;

                case 4: //"风速"
                    result = (int) (value * 1000);
                    break;

                case 5: //"降雨量"
                    result = (int) (value * 10);
                    break;

                case 6: //"pm2.5"
                    result = (int) (value * 10);
                    break;

            }

            edInputRawValue.setText(String.valueOf(result));
        } catch (Exception exp) {
            DialogHelper.showToastTextWithDuration("转换失败!", 3);
        }
    }

    private static void dismissDialog(AppDialog dialog, View v) {
        dialog.dismiss();
    }

    /**
     * Inserts the raw value text at the cursor by rewriting the whole field, then places the
     * cursor after it; the display value is never inserted. Rewriting the text also fires the text
     * watcher, which updates the current item and the preview.
     */
    private void insertRawValue(EditText edInputRawValue, Activity activity,
                                AppDialog dialog, View v) {
        String rawValue = edInputRawValue.getText().toString().trim();

        // An empty raw field shows a message and leaves the dialog open.
        if (rawValue.length() == 0) {
            DialogHelper.showTextMessage(activity, "原始值不可为空!");
            return;
        }

        int point = codeEdit.getSelectionStart();

        StringBuffer buffer = new StringBuffer(codeEdit.getText().toString());

        buffer.insert(point, rawValue);

        codeEdit.setText(buffer.toString());

        // For example, inserting "205" at position 8 leaves the cursor at 11.
        Selection.setSelection(codeEdit.getText(), point + rawValue.length());

        dialog.dismiss();
    }

    /**
     * Opens a helper dialog that converts between raw and real values for the sensors needing
     * conversion, and inserts the raw value at codeEdit's cursor. codeEdit must have focus so
     * there is a cursor position to insert at.
     */
    private void showInsertSpecial(Activity activity, View v) {
        if (!codeEdit.isFocused()) {
            DialogHelper.showToast(R.string.select_pos_to_insert);
            return;
        }

        View viewSpecial =  View.inflate(activity, R.layout.dialog_insert_special, null);

        final EditText edInputRawValue = viewSpecial.findViewById(R.id.editTextRawValue);
        final EditText edInputDisplayValue = viewSpecial.findViewById(R.id.editTextDisplayValue);

        Button buttonConvertDisplayValue = viewSpecial.findViewById(R.id.buttonConvertDisplayValue);
        Button buttonConvertRawValue = viewSpecial.findViewById(R.id.buttonConvertRawValue);
        Spinner spinnerSpecialSensors = viewSpecial.findViewById(R.id.spinnerSpecialSensors);

        final TextView textViewDisplayRange = viewSpecial.findViewById(R.id.textViewDisplayRange);
        final TextView textViewRawRange = viewSpecial.findViewById(R.id.textViewRawRange);

        ArrayAdapter<String> adapterSpecialSensors = new ArrayAdapter<String>(activity,
                android.R.layout.simple_spinner_item);
        adapterSpecialSensors.setDropDownViewResource(R.layout.sensor_spinner_dropdown_item);
        adapterSpecialSensors.add("氧气");
        adapterSpecialSensors.add("大气压");
        adapterSpecialSensors.add("甲醛");
        adapterSpecialSensors.add("红外温度");
        adapterSpecialSensors.add("风速");
        adapterSpecialSensors.add("降雨量");

        int langLevel = host.getDeviceLevel();
        // The PM2.5 entry, index 6 in the conversion switches, is offered only when the level is
        // exactly 4.
        if (langLevel == 4) {
            adapterSpecialSensors.add("PM2.5");
        }

        spinnerSpecialSensors.setAdapter(adapterSpecialSensors);
        spinnerSpecialSensors.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Changing the sensor clears both fields, so a value typed for one sensor is not
                // converted with another sensor's rule, and shows that sensor's ranges.
                edInputDisplayValue.setText("");
                edInputRawValue.setText("");

                switch (position) {
                    case 0://"O₂浓度"
                        textViewRawRange.setText("范围: 0~250");
                        textViewDisplayRange.setText("范围: 0~25%");
                        break;

                    case 1:
                        textViewRawRange.setText("范围: 0~16383");
                        textViewDisplayRange.setText("范围: 30~120kPa");
                        break;

                    case 2: //"甲醛浓度"
                        textViewRawRange.setText("范围: 0~5000");
                        textViewDisplayRange.setText("范围: 0~3.73mg/m³");
                        break;

                    case 3: //"红外温度"
                        textViewRawRange.setText("范围: -400~1150");
                        textViewDisplayRange.setText("范围: -40~115℃");
                        break;

                    case 4: //"风速"
                        textViewRawRange.setText("范围: 0~50000");
                        textViewDisplayRange.setText("范围: 0~50m/s");
                        break;

                    case 5: //"降雨量"
                        textViewRawRange.setText("范围: 0~99990");
                        textViewDisplayRange.setText("范围: 0~9999mm");
                        break;

                    case 6: //"pm2.5"
                        textViewRawRange.setText("范围: 0~5000");
                        textViewDisplayRange.setText("范围: 0~500ug/m³");
                        break;

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Each button converts in one direction, using the sensor that is selected at the moment
        // of the click.
        buttonConvertRawValue.setOnClickListener((View v2) ->
                convertRawToDisplay(edInputRawValue,
                        spinnerSpecialSensors,
                        edInputDisplayValue,
                        v2)
        );

        buttonConvertDisplayValue.setOnClickListener((View v2) ->
                convertDisplayToRaw(edInputDisplayValue,
                        spinnerSpecialSensors,
                        edInputRawValue,
                        v2)
        );

        AppDialog selectDialog = DialogHelper.buildDialog(activity,
                viewSpecial,
                "插入特殊传感器值",
                null,
                null,
                false);

        selectDialog.setNegativeText(activity.getString(android.R.string.cancel))
                .setNegativeClick((View v2) -> dismissDialog(selectDialog, v2));
        // The dialog closes only through these two actions, and insertRawValue leaves it open when
        // the raw field is empty.
        selectDialog.setPositiveText("插入原始值")
                .setPositiveClick((View v2) -> insertRawValue(edInputRawValue, activity, selectDialog, v2));

        selectDialog.show();
    }

    private void clearCode(View v) {
        codeEdit.setText("");
    }

    /**
     * Sets the then part of a single-line if from a picked caption. It refuses the if forms, for,
     * next, return and the on t= timer, and dc needs level 6 or above. A valid pick gets a fresh
     * item that does not become the main editor; its view replaces the then container.
     */
    private void onInsertPicked(IfElseItem ifElseItem, DialogInterface dialog, int which) {
        String sel = helpTexts[which];

        int type = typeOf(sel);

        if (type == 16389
                || type == 32775
                || type == 49160
                || type == 16390
                || type == 16395
                || type == 49164
                || type == 49156
                || type == 1) {
            // 不允许的语句
            DialogHelper.showTextMessage(host.getActivity(), "不可添加该语句");

            return;
        }

        if (type == 13) {
            int langLevel = host.getDeviceLevel();

            if (langLevel < 6) {
                String reason = "等级5或者以下的设备不可在单行判断语句中使用 dc(延时控制) 语句。\n\n" +
                        "请在多行判断语句中使用 dc(延时控制) 语句。\n" +
                        "如：if a>10\n" +
                        "dc b,1,0,10\n" +
                        "endif";
                DialogHelper.showTextMessage(host.getActivity(), reason);

                return;
            }
        }
        ifElseItem.resetSelection();

        // Passing false leaves the main editor and currentInstruction untouched.
        CodeItem thenItem = showInstruction(type, "", false);

        ifElseItem.getThenEditContainer().removeAllViews();

        if (thenItem != null) {
            ifElseItem.getThenEditContainer().addView(thenItem.getRootView());
        }

        ifElseItem.setThenItem(thenItem);
    }

    /**
     * Picker for the then part, opened from the if item's then selector, with a cancel button. It
     * uses helpTexts, which is the array onInsertPicked indexes.
     */
    private void showInsertPicker(IfElseItem ifElseItem, View v) {
        DialogHelper.createStringArrayChoiceDialog(host.getActivity(),
                "请选择指令",
                null,
                helpTexts,
                (dialog, which) -> onInsertPicked(ifElseItem, dialog, which),
                host.getActivity().getString(android.R.string.cancel),
                null,
                true,
                3,
                null,
                null).show();
    }

    /**
     * Applies the same checks as onInsertPicked, but the picked item becomes the else part of the
     * single-line if.
     */
    private void onReplacePicked(IfElseItem ifElseItem, DialogInterface dialog, int which) {
        String sel = helpTexts[which];

        int type = typeOf(sel);

        if (type == 16389
                || type == 32775
                || type == 49160
                || type == 16390
                || type == 16395
                || type == 49164
                || type == 49156
                || type == 1) {
            // 不允许的语句
            DialogHelper.showTextMessage(host.getActivity(), "不可添加该语句");

            return;
        }

        if (type == 13) {
            int langLevel = host.getDeviceLevel();

            if (langLevel < 6) {
                String reason = "等级5或者以下的设备不可在单行判断语句中使用 dc(延时控制) 语句。\n\n" +
                        "请在多行判断语句中使用 dc(延时控制) 语句。\n" +
                        "如：if a>10\n" +
                        "dc b,1,0,10\n" +
                        "endif";
                DialogHelper.showTextMessage(host.getActivity(), reason);

                return;
            }
        }

        ifElseItem.resetSelection();

        CodeItem elseItem = showInstruction(type, "", false);

        ifElseItem.getElseEditContainer().removeAllViews();
        if (elseItem != null) {
            ifElseItem.getElseEditContainer().addView(elseItem.getRootView());
        }

        ifElseItem.setElseItem(elseItem);

    }

    /**
     * Picker for the else part, opened from the if item's else selector.
     */
    private void showReplacePicker(IfElseItem ifElseItem, View v) {
        DialogHelper.createStringArrayChoiceDialog(host.getActivity(),
                "请选择指令",
                null,
                helpTexts,
                (dialog, which) -> onReplacePicked(ifElseItem, dialog, which),
                host.getActivity().getString(android.R.string.cancel),
                null,
                true,
                3,
                null,
                null).show();
    }

    /**
     * Sends a down event and then an up event, so the EditText reacts as to a hardware key press;
     * for example, DEL removes the selection or the character before the cursor.
     */
    public static void sendKey(EditText edit, int keyCode) {
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    /**
     * Inserts at the selection start, or appends when there is no cursor (negative) or the cursor
     * is at the end. For an empty field, point 0 is not below length 0, so the text is appended.
     */
    public static void insertText(EditText edit, String newText) {
        int point = edit.getSelectionStart();

        Editable editable = edit.getEditableText();

        if (point < 0 || point >= editable.length()) {
            editable.append(newText);
        } else {
            editable.insert(point, newText);
        }
    }

    /**
     * Renders the statement as HTML through the program page's formatter. For each special sensor
     * name found in the formatted text, it adds a gray note on how that sensor's values are
     * scaled. An empty statement clears the preview.
     */
    private void updatePreview(String code) {
        if (code.length() == 0) {
            previewView.setText("");
        } else {
            String twChinese = host.getProgramPage().getAdapter().formatCode(code);

            String memo = "";
            if (twChinese.contains("氧气")) {
                memo += "<br>氧气变量值=真实值*10";
            }
            if (twChinese.contains("大气压")) {
                memo += "<br>大气压变量值，请点击\"插入特殊值\"按钮进行换算";
            }
            if (twChinese.contains("甲醛")) {
                memo += "<br>甲醛变量值，请点击\"插入特殊值\"按钮进行换算";
            }
            if (twChinese.contains("红外温度")) {
                memo += "<br>红外温度变量值=真实值*10";
            }
            if (twChinese.contains("风速")) {
                memo += "<br>风速变量值=真实值*1000";
            }
            if (twChinese.contains("降雨量")) {
                memo += "<br>降雨量变量值=真实值*10";
            }
            if (twChinese.contains("PM2.5")) {
                int level = host.getDeviceLevel();
                // The PM2.5 note is added only at level 4 or below.
                if (level <= 4) {
                    memo += "<br>PM2.5变量值=真实值*10";
                }
            }

            if (memo.length() > 0) {
                // The heading is added only when at least one note was collected.
                memo = "<br><br><small><font color=gray>注意，特殊传感器需要转换才能参与运算: " + memo;
            }

            previewView.setText(android.text.Html.fromHtml(twChinese + memo));
        }
    }

    /**
     * Stores the listener and the line to edit (null or empty to insert), builds the dialog on
     * first use, refills the sensor and variable lists and shows the dialog. While listBuilt is
     * still set from an earlier opening, it stores the arguments and returns without showing.
     */
    public void open(String _originalInstruction, CodeListener listener) {
        codeListener = listener;

        originalInstruction = _originalInstruction;

        if (dialog == null) {
            createDialog();
        } else if (listBuilt) {
            return;
        } else {
            // On later openings the lists are emptied first, so the current sensor page is read
            // again.
            sensorAdapter.clear();
            varAdapter.clear();
        }

        listBuilt = true;

        SensorListAdapter sensors = host.getSensorPage().getAdapter();

        // 添加传感器下拉列表表项
        {
            sensorAdapter.add("传感器:");
            for (int i = 0; i < sensors.getCount(); ++i) {
                BaseBlock item = sensors.getItem(i);

                StringBuilder channelIds = new StringBuilder();

                // Config blocks list no channels, sensor modules always list 18,19, and every
                // other block lists the channel ids of its ports.
                if (item instanceof ConfigBlock) {
                } else if (item instanceof SensorModule) {
                    channelIds.append("18,19");
                } else {
                    for (Channel port : item.getPorts()) {
                        channelIds.append(port.getChannelId()).append(",");
                    }

                    // Drops the trailing comma; for example, ports 3 and 4 give "3,4," and then
                    // "3,4".
                    if (channelIds.toString().endsWith(",")) {
                        int i0 = channelIds.length();
                        channelIds = new StringBuilder(channelIds.substring(0, i0 - 1));
                    }
                }

                StringBuilder textItem = new StringBuilder();

                // The text starts with the suffix because the sensor spinner inserts the item's
                // first character; everything after it is HTML for display.
                textItem.append(item.getSuffix())
                        .append(" &nbsp;")
                        .append("<font color=#999999>")
                        .append(item.getDisplayName())
                        .append("</font>")
                        .append(" : ")
                        .append("<font color=#666666>");

                // Type 0 shows 配置 and type 15 shows 虚拟 instead of the channel list.
                if (item.getTypeId() == 0) {
                    // 是配置
                    textItem.append("配置");
                } else if (item.getTypeId() == 15) {
                    // 是虚拟
                    textItem.append("虚拟");
                } else {
                    textItem.append(channelIds);
                }

                textItem.append("</font>");


                // These are the same type ids the sensor spinner checks before warning about
                // special sensors.
                if (item.getTypeId() == 21
                        || item.getTypeId() == 18
                        || item.getTypeId() == 17
                        || item.getTypeId() == 22
                        || item.getTypeId() == 24
                        || item.getTypeId() == 25) {

                    textItem.append(", <font color=red>特殊传感器</font>");
                }

                sensorAdapter.add(textItem.toString());
            }
        }

        // 添加变量下拉列表表项
        {
            varAdapter.add("变量:");

            // Lists letters from z down to the letter at index getCount(); with 3 sensors that is
            // z down to d. Letters from u (index 20) upward are marked 普通, and lower ones 共用.
            for (int i = 25; i >= sensors.getCount(); --i) {
                char var = (char) (i + 'a');

                String line;
                if (i >= 20) {
                    line = var + " &nbsp;" +
                            "<font color=#999999>" +
                            "普通"
                            + "</font>";
                } else {
                    line = var + " &nbsp;" +
                            "<font color=#999999>" +
                            "共用"
                            + "</font>";
                }

                varAdapter.add(line);
            }
        }

        dialog.show();
    }

    /**
     * Returns help text for an opcode as produced by typeOf or CodeItem.opcodeOf. The three
     * multi-line if opcodes share one text, and any other code, including 65535, gets 无示例.
     */
    public static String getExample(int type) {
        String result = "";

        if (type == 1) {
            result = "定时语句:\n" +
                    "on t=定时秒数 gosub labelx\n" +
                    "表示每隔t秒(1~255)执行一次labelx执行的函数块,函数块结尾必须是return语句\n\n" +
                    "on t=1 gosub label2";
        } else if (type == 16389) {
            result = "单行判断:\n" +
                    "一个条件只能执行一个语句.\n" +
                    "if 条件&条件 then 语句\n" +
                    "else 语句\n" +
                    "if a>b then let c=1\n" +
                    "else let c=0\n" +
                    "if a>12 & b=1 then let c=1\n" +
                    "else let c=0\n" +
                    "if a>b+12 | b=1 then let c=1\n" +
                    "注意: 多行判断语句和单行判断语句不可混用。";
        } else if (type == 16390
                || type == 49160
                || type == 32775) {
            result = "多行判断:\n" +
                    "一个结果可以执行多个语句\n" +
                    "if a>b\n" +
                    "let a=1\n" +
                    "let c=2\n" +
                    "endif\n" +
                    "if a>1 & b>1\n" +
                    "let a=1\n" +
                    "let c=2\n" +
                    "else\n" +
                    "let a=0\n" +
                    "let c=3\n" +
                    "endif\n" +
                    "注意:多行判断语句和单行判断语句不可混用, 且不支持嵌套使用";
        } else if (type == 9) {
            result = "赋值语句:\n" +
                    "let 变量=表达式\n" +
                    "let a=1\n" +
                    "let a=a+1";
        } else if (type == 10) {
            result = "延时百毫秒:延时时间=值*100毫秒\n" +
                    "dl 10\n" +
                    "表示延时1000毫秒";
        } else if (type == 16395) {
            result = "循环头:与循环尾next配套使用\n" +
                    "for 循环变量=起始值 to 结束值\n" +
                    "循环体\n" +
                    "next 循环变量\n\n" +
                    "for n=1 to 10\n" +
                    "let a=a+1\n" +
                    "next n";
        } else if (type == 49164) {
            result = "循环尾:与循环头for配套使用\n" +
                    "for 循环变量=起始值 to 结束值\n" +
                    "循环体\n" +
                    "next 循环变量\n\n" +
                    "for n=1 to 10\n" +
                    "let a=a+1\n" +
                    "next n";
        } else if (type == 13) {
            result = "延时控制:\n" +
                    "dc 受控变量,初始值,结束值,延时百毫秒数\n" +
                    "表示先设置受控变量为初始值,延时一段时间后把受控变量设为结束值\n\n" +
                    "dc a,1,0,10\n" +
                    "假设a为电平输出,以上语句表示设置电平输出为高电平,延时1秒之后设置电平输出为低电平";
        } else if (type == 14) {
            result = "播报数字:\n" +
                    "pn 受控变量,数值\n" +
                    "受控变量只能为多段语音播放模块\n" +
                    "数值可为表达式或者数字,取值范围-32768 ~ 32767,如\n" +
                    "pn a,100\n" +
                    "pn a,b+1";
        } else if (type == 15) {
            result = "警报设置:\n" +
                    "al 警报变量,数值\n" +
                    "警报变量必须为a~h这8个传感器\n" +
                    "数值取值范围:-1,0,1\n" +
                    "1表示立即触发值过高警报,0表示停止警报,-1表示立即触发值过低警报.\n" +
                    "只有数值变化,手机才能接收到警报,警报条件不符合的情况下请把数值设为0,以便下次能够触发.";
        } else if (type == 16) {
            result = "网络控制:\n" +
                    "nc 设备地址,远程受控变量,数值或表达式\n" +
                    "用于通过网络控制另一个BitMake设备中的传感器.\n" +
                    "避免频繁执行该指令,否则会导致网络数据量增大,进而通信不畅.\n" +
                    "多个BitMake设备连在同一个网络中需要修改设备地址, 以确保每个设备的地址都不一样.\n" +
                    "nc 240,a,1\n" +
                    "nc 240,a,b+1";
        } else if (type == 16384) {
            result = "标签:用于指示代码或函数的位置,\n" +
                    "可供goto,gosub和定时语句使用\n\n" +
                    "label2:";
        } else if (type == 16387) {
            result = "调用函数:\n" +
                    "gosub 标签\n" +
                    "gosub label2\n" +
                    "label2:\n" +
                    "let a=1\n" +
                    "return\n\n" +
                    "每个函数是由标签和return组成, 函数要放在主循环的后面, 只有gosub才能调用到的地方。";
        }  else if (type == 16386) {
            result = "跳转语句:\n" +
                    "goto 标签\n" +
                    "goto label2";
        }  else if (type == 49156) {
            result = "函数返回:\n" +
                    "gosub 标签\n" +
                    "gosub label2\n" +
                    "label2:\n" +
                    "let a=1\n" +
                    "return\n\n" +
                    "每个函数是由标签和return组成, 函数要放在主循环的后面, 只有gosub才能调用到的地方。";
        } else {
            result = "无示例";
        }

        return result;
    }

}
