/*
 * Edits one rule of the form "if <var><op><value> then let <var>=<value>", with an optional "else
 * let <var>=<value>" line, through a single dialog kept in static fields. show builds the dialog
 * once per activity, refills the sensor and variable pick lists, and opens it. onShow then clears
 * the fields for a new rule when the code is null, or tokenizes the existing code back into them.
 * Saving validates the fields, rebuilds the code string and hands it to the callback as a one-item
 * list. The last focused text field is tracked as the target of pick-list insertions and keyboard
 * hiding.
 */
package com.daltavex.bitsensorctrlcenter.bitbasic.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.daltavex.bitmaker.R;

import androidx.appcompat.app.AlertDialog;

import app.block.pin.BaseBlock;
import app.block.pin.Channel;
import app.block.pin.ConfigBlock;
import sensor.module.SensorModule;
import host.ProgramHost;
import program.SaveClickListener;
import app.util.AppUtils2;
import app.util.DialogHelper;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class SimpleCodeDialog {
    /**
     * Set by show and cleared only by onDismiss. While it is true, a repeat show for the same
     * activity returns without reopening.
     */
    private static boolean dialogShowing = false;

    /**
     * Receives the saved code; replaced on every show call.
     */
    private static CodeInstructionDialog.CodeListener callback;
    /**
     * Code being edited. Null means a new rule is being added, which onShow tests to choose
     * between clearing and parsing the fields.
     */
    private static String currentCode = "";

    /**
     * Last text field that gained focus: the target of pick-list insertions and keyboard hiding.
     * Reset on dismiss.
     */
    private static EditText focusedEdit;
    /**
     * Reused while its owner activity is the one passed to show.
     */
    private static AlertDialog dialog;
    private static ArrayAdapter<String> sensorAdapter;
    private static ArrayAdapter<String> varAdapter;

    private static void onFocusChanged(View v, boolean hasFocus) {
        // Losing focus keeps the old value, so a field stays the target until another field takes
        // focus.
        if (hasFocus) {
            focusedEdit = (EditText) v;
        }
    }

    private static void onSave(EditText editTextVar1, EditText editTextVar2, EditText editTextVar3, EditText editTextVal1, EditText editTextVal2, EditText editTextVal3, Activity activity, Spinner spinnerOps, DialogInterface dialog, int which) {
        // The flag is cleared first and set back only after the code has been built and passed on,
        // so every validation failure returns with it still cleared.
        AppUtils2.setDialogShowing(dialog, false);
        String var1 = editTextVar1.getText().toString().trim();
        String var2 = editTextVar2.getText().toString().trim();
        String var3 = editTextVar3.getText().toString().trim();
        String val1 = editTextVal1.getText().toString().trim();
        String val2 = editTextVal2.getText().toString().trim();
        String val3 = editTextVal3.getText().toString().trim();

        // The condition and the action must both be complete. The else part is checked only after
        // the then part is appended, and an early return there simply discards the builder.
        if (val1.length() == 0 || val2.length() == 0) {
            DialogHelper.showTextMessage(activity, "\"如果 则\"代码必须全填!");
            return;
        }
        if (var1.length() == 0 || var2.length() == 0) {
            DialogHelper.showTextMessage(activity, "\"如果 则\"代码必须全填!");
            return;
        }


        StringBuilder sb = new StringBuilder();
        sb.append("if ");
        sb.append(var1);
        // Operator and operands are joined without spaces so the condition is a single token,
        // which onShow relies on when splitting on spaces. Example: a, >, 10, b, 1, b, 0 builds
        // "if a>10 then let b=1\nelse let b=0".
        sb.append(spinnerOps.getSelectedItem());
        sb.append(val1);
        sb.append(" then ");
        sb.append("let ");

        sb.append(var2);
        sb.append("=");

        sb.append(val2);

        // The else part needs both fields filled or both empty; either half alone is rejected.
        if (var3.length() == 0 && val3.length() != 0 || var3.length() != 0 && val3.length() == 0) {
            DialogHelper.showTextMessage(activity, "\"否则\"代码不完整!");
            return;
        }

        if (var3.length() != 0 && val3.length() != 0) {
            sb.append("\n");

            sb.append("else ");
            sb.append("let ");
            sb.append(var3);
            sb.append("=");
            sb.append(val3);
        }
        // The callback receives a new one-element list holding the whole rule, including its else
        // line.
        if (callback != null) {
            ArrayList<String> codeList = new ArrayList<>();
            codeList.add(sb.toString());
            SimpleCodeDialog.callback.submit(codeList);
        }
        AppUtils2.setDialogShowing(dialog, true);
        if (focusedEdit != null) {
            AppUtils2.hideKeyboardForView(focusedEdit);
        }
    }

    /**
     * Cancel sets the same flag that a successful save sets, and hides the keyboard of the last
     * focused field.
     */
    private static void onCancel(DialogInterface dialog, int which) {
        AppUtils2.setDialogShowing(dialog, true);
        if (focusedEdit != null) {
            AppUtils2.hideKeyboardForView(focusedEdit);
        }
    }

    private static void onDismiss(DialogInterface d) {
        // Resetting here lets the next show call reopen the dialog, and drops the reference to a
        // field of the closed dialog.
        dialogShowing = false;
        focusedEdit = null;
    }

    private static void onShow(EditText editTextVar1, ArrayAdapter adapterOps, EditText editTextVal1, Spinner spinnerOps, EditText editTextVar2, EditText editTextVal2, EditText editTextVar3, EditText editTextVal3, DialogInterface d) {
        // The condition variable field takes focus first, so the pick lists have a target right
        // away.
        focusedEdit = editTextVar1;
        editTextVar1.requestFocus();
        Button btnOk = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        String btnTitle = "修改指令";//默认是修改指令标题
        // A null code marks add mode: all six fields are cleared and currentCode becomes empty.
        if (currentCode == null) {
            //添加时先清空原来的所有内容
            currentCode = "";
            editTextVal1.setText("");
            editTextVal2.setText("");
            editTextVal3.setText("");

            editTextVar1.setText("");
            editTextVar2.setText("");
            editTextVar3.setText("");

            btnTitle = "添加指令";
        } else {
            //分解当前代码到各个控件中
            editTextVar3.setText("");
            editTextVal3.setText("");
            StringTokenizer cmd = new StringTokenizer(currentCode, " \n");
            int state = 1;//初始为1，表示处于"if"语句
            //1 if
            //2 then
            //3 else
            while (cmd.hasMoreElements()) {
                // Passing the delimiters on each call restores them after the let branch has
                // switched the tokenizer to ' =' delimiters.
                String token = cmd.nextToken(" \n");
                switch (token) {
                    case "if":
                        if (cmd.hasMoreElements()) {
                            // The whole condition is one token. Each operator is searched for in
                            // spinner order, and the first one found after position 0 splits it:
                            // "a<1" gives variable a, value 1 and operator index 0. An operator at
                            // position 0 is skipped, leaving the fields unchanged.
                            String var = cmd.nextToken();//取"a<1"
                            for (int i = 0; i < adapterOps.getCount(); i++) {
                                String op = (String) adapterOps.getItem(i);
                                int pos = var.indexOf(op);
                                if (pos > 0) {
                                    editTextVar1.setText(var.substring(0, pos));
                                    editTextVal1.setText(var.substring(pos + op.length()));
                                    spinnerOps.setSelection(i);
                                    break;
                                }
                            }
                        }
                        break;
                    case "then":
                        state = 2;
                        break;
                    case "else":
                        state = 3;
                        break;
                    // The state decides whether the assignment goes to the then fields or the else
                    // fields. "let b=0" splits on space and '=' into "b" and "0". A let outside
                    // then or else is ignored.
                    case "let"://形如 let b=0（都有空格隔开）
                        if (cmd.hasMoreElements()) {
                            if (state == 2) {
                                //取传感器名
                                editTextVar2.setText(cmd.nextToken(" ="));
                                // Including '\n' ends the then value at the line break before
                                // else; otherwise "1\nelse" would come back as one token.
                                editTextVal2.setText(cmd.nextToken(" =\n"));
                            } else if (state == 3) {
                                //取传感器名
                                editTextVar3.setText(cmd.nextToken(" ="));
                                editTextVal3.setText(cmd.nextToken(" ="));
                            }
                        }
                        break;
                }
            }
            btnTitle = "修改指令";
        }
        btnOk.setText(btnTitle);
    }

    /**
     * The dialog and its views are built on the first call from an activity and reused by that
     * activity's later calls, which only rebuild the two pick lists.
     */
    public static void show(ProgramHost host, String code, CodeInstructionDialog.CodeListener codeLineListener) {
        // Callback and code go into the static fields that onShow and the save path read later.
        Activity activity = host.getActivity();
        callback = codeLineListener;
        SimpleCodeDialog.currentCode = code;
        // The dialog is rebuilt when none exists or it belongs to another activity, since its
        // views come from the activity they were inflated with.
        if (dialog == null || dialog.getOwnerActivity() != activity) {
            View dlgView = View.inflate(activity, R.layout.dialog_input_simple_code, null);

            final EditText editTextVar1 = dlgView.findViewById(R.id.editTextVar1);
            final EditText editTextVar2 = dlgView.findViewById(R.id.editTextVar2);
            final EditText editTextVar3 = dlgView.findViewById(R.id.editTextVar3);

            final EditText editTextVal1 = dlgView.findViewById(R.id.editTextVal1);
            final EditText editTextVal2 = dlgView.findViewById(R.id.editTextVal2);
            final EditText editTextVal3 = dlgView.findViewById(R.id.editTextVal3);
            // All six fields share one listener, so whichever gained focus last receives the
            // pick-list insertions.
            View.OnFocusChangeListener onFocusChangeListener = (v, hasFocus) -> onFocusChanged(v, hasFocus);
            editTextVal1.setOnFocusChangeListener(onFocusChangeListener);
            editTextVal2.setOnFocusChangeListener(onFocusChangeListener);
            editTextVal3.setOnFocusChangeListener(onFocusChangeListener);
            editTextVar1.setOnFocusChangeListener(onFocusChangeListener);
            editTextVar2.setOnFocusChangeListener(onFocusChangeListener);
            editTextVar3.setOnFocusChangeListener(onFocusChangeListener);

            final Spinner spinnerOps = (Spinner) dlgView.findViewById(R.id.spinnerOps);
            ArrayAdapter adapterOps = new ArrayAdapter<String>(activity,
                    android.R.layout.simple_spinner_item, new String[]{"<", "=", ">"});
            spinnerOps.setAdapter(adapterOps);
            // Index 2 makes '>' the default operator; onShow's parsing may change it.
            spinnerOps.setSelection(2);

            Spinner spinnerSensors = (Spinner) dlgView.findViewById(R.id.spinnerSensors);
            sensorAdapter = new ArrayAdapter<String>(activity,
                    android.R.layout.simple_spinner_item, new ArrayList());
            spinnerSensors.setAdapter(sensorAdapter);
            spinnerSensors.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
                    // Position 0 is the header item, so selecting it inserts nothing.
                    if (position == 0) {
                        return;
                    }
                    if (focusedEdit != null) {
                        final String sensorIndexName = sensorAdapter.getItem(position);
                        // Each sensor item starts with the sensor's suffix. Its first character
                        // replaces the focused field's text, and the spinner then returns to the
                        // header so the same item can be picked again.
                        String sensorIndex = sensorIndexName.substring(0, 1);
                        focusedEdit.setText(sensorIndex);
                    }
                    spinnerSensors.setSelection(0);
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });

            Spinner spinnerVars = (Spinner) dlgView.findViewById(R.id.spinnerVars);
            varAdapter = new ArrayAdapter<String>(activity,
                    android.R.layout.simple_spinner_item, new ArrayList());
            spinnerVars.setAdapter(varAdapter);
            spinnerVars.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
                    if (position == 0) {
                        return;
                    }
                    if (focusedEdit != null) {
                        final String sensorIndexName = varAdapter.getItem(position);
                        // Variable items start with their letter, so the first character is the
                        // variable name.
                        String sensorIndex = sensorIndexName.substring(0, 1);
                        focusedEdit.setText(sensorIndex);
                    }
                    spinnerVars.setSelection(0);
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });
            // Back presses and outside taps do not cancel the dialog. Saving goes through a
            // SaveClickListener built from the same six fields and the operator spinner.
            dialog = new AlertDialog.Builder(activity)
                    .setView(dlgView)
                    .setCancelable(false)
                    .setPositiveButton(activity.getString(R.string.save), new SaveClickListener(editTextVar1, editTextVar2, editTextVar3, editTextVal1, editTextVal2, editTextVal3, activity, spinnerOps))
                    .setNegativeButton(activity.getString(android.R.string.cancel), (dialogInterface, which) -> onCancel(dialogInterface, which))
                    .create();
            // The owner activity is what the reuse check in show compares against.
            dialog.setOwnerActivity(activity);
            dialog.setOnDismissListener(dialogInterface -> onDismiss(dialogInterface));
            // The show listener fills the fields each time the dialog opens, after currentCode has
            // been set.
            dialog.setOnShowListener(dialogInterface -> onShow(editTextVar1, adapterOps, editTextVal1, spinnerOps, editTextVar2, editTextVal2, editTextVar3, editTextVal3, dialogInterface));
        } else {
            // An already open dialog is left as it is; otherwise both pick lists are emptied
            // before they are refilled below.
            if (dialogShowing) return;
            //如果对话框已存在
            sensorAdapter.clear();
            varAdapter.clear();
        }
        dialogShowing = true;
        AppUtils2.setDialogShowing(dialog, false);

        SensorListAdapter sensorList = host.getSensorPage().getAdapter();
        sensorAdapter.add("传感器变量:");
        for (int i = 0; i < sensorList.getCount(); i++) {
            BaseBlock sensor = sensorList.getItem(i);
            StringBuilder portIds = new StringBuilder();
            // Port text per sensor: none for a ConfigBlock, "18,19" for a SensorModule, and
            // otherwise each channel id with the trailing comma trimmed. For example, ports 2 and
            // 3 give "<suffix> <name>: 2,3".
            if (sensor instanceof ConfigBlock) {
                //配置模块
            } else if (sensor instanceof SensorModule) {
                //扩展模块
                portIds.append("18,19");
            } else {
                //除配置模块、扩展模块外的所有模块
                for (Channel port : sensor.getPorts()) {
                    portIds.append(port.getChannelId()).append(",");
                }
                if (portIds.toString().endsWith(",")) {
                    portIds = new StringBuilder(portIds.substring(0, portIds.length() - 1));
                }
            }
            sensorAdapter.add(sensor.getSuffix() + " " + sensor.getDisplayName() + ": " + portIds);
        }
        varAdapter.add("普通变量:");
        // Letters from z down to the first letter after the sensors are offered as variables; with
        // 3 sensors that is z to d. Letters before u are labelled 共用 and u to z 普通. With 26 or
        // more sensors the list holds only the header.
        for (int i = 25; i >= sensorList.getCount(); i--) {
            if (i < 20) {
                varAdapter.add((char) ('a' + i) + " 共用");
            } else {
                varAdapter.add((char) ('a' + i) + " 普通");
            }
        }
        dialog.show();
    }

    /**
     * Public entry to the private save logic. It takes the same fields SaveClickListener is built
     * with, plus the dialog and the button index.
     */
    public static void confirmSave(EditText editTextVar1, EditText editTextVar2, EditText editTextVar3,
                                   EditText editTextVal1, EditText editTextVal2, EditText editTextVal3,
                                   Activity activity, Spinner spinnerOps, DialogInterface dialog, int which) {
        onSave(editTextVar1, editTextVar2, editTextVar3, editTextVal1, editTextVal2, editTextVal3, activity, spinnerOps, dialog, which);
    }
}
