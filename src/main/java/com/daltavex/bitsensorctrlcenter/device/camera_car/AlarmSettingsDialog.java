/*
 * A modal dialog that loads the remote alarm configuration and lets the user edit it. show()
 * disables saving, shows the progress panel, registers an AlarmReceiver subclass for the alarm
 * broadcast and asks the controller for the config. Reply lines such as "video duration 5" fill
 * the fields, then the panel hides and saving is enabled again. Save and cancel go through the
 * listener the controller sets. dismissDialog unregisters the receiver, so every close path must
 * go through it.
 */
package com.daltavex.bitsensorctrlcenter.device.camera_car;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.daltavex.bitmaker.R;

import java.util.ArrayList;

import app.util.DialogHelper;
import app.util.AppUtils2;

import dialogs.AppDialog;

public class AlarmSettingsDialog {
    private final Activity activity;
    private final AlarmSettingsController controller;
    private final CheckBox alarmSwitch;
    private final ViewGroup progressLayout;
    private final TextView progressText;
    private final EditText mailUserName;
    private final EditText mailPassword;
    private final EditText videoDuration;
    private final Button saveButton;
    private final AppDialog dialog;
    private final Spinner mailServerSpinner;
    private final ArrayList<String> mailServerNames = new ArrayList<>();
    /**
     * This runs on the main thread through AlarmReceiver. Each reply line is split on single
     * spaces, so a value with a space keeps only its first word.
     */
    private final BroadcastReceiver resultReceiver = new AlarmReceiver() {
        @Override
        public void onAlarmConfig(String info) {
            String[] allLines = info.split("\n");

            for (String lines : allLines) {
                String[] infoArray = lines.split(" ");

                // A line that is exactly "ERROR" closes the dialog at once. Lines after it are not
                // read, and saving stays disabled.
                if (infoArray.length == 1) {
                    if (infoArray[0].equals("ERROR")) {
                        DialogHelper.showTextMessage(activity, "");
                        if (listener != null) listener.onDismissed();
                        dismissDialog();
                        return;
                    }
                } else if (infoArray.length >= 2) {
                    if (infoArray[0].equals("video")) {
                        switch (infoArray[1]) {
                            case "enable":
                                // The checkbox is ticked only when the third word is exactly
                                // "true". Any other word unticks it.
                                if (infoArray.length >= 3) {
                                    alarmSwitch.setChecked(infoArray[2].equals("true"));
                                }
                                break;
                            case "mailaccount":
                                if (infoArray.length >= 3) {
                                    setMailUserName(infoArray[2]);
                                } else {
                                    // "mailaccount" with no value clears the user name, and
                                    // "mailpassword" with no value clears the password.
                                    setMailUserName("");
                                }
                                break;
                            case "mailpassword":
                                if (infoArray.length >= 3) {
                                    setMailPassword(infoArray[2]);
                                } else {
                                    setMailPassword("");
                                }
                                break;
                            case "duration":
                                if (infoArray.length >= 3) {
                                    setVideoDuration(infoArray[2]);
                                }
                                break;
                            default:
                                break;
                        }

                    }
                }
            }
            // This runs after every line is read, even when no line matched, so the panel hides on
            // any non-ERROR reply.
            showProgress(false, true);
            saveButton.setEnabled(true);
        }
    };
    private AlarmSettingsListener listener = null;


    @SuppressLint("InflateParams")
    public AlarmSettingsDialog(Activity activity, AlarmSettingsController controller) {
        this.controller = controller;
        this.activity = activity;

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_alarm_settings, null);

        // Not cancelable, so the dialog closes only through the buttons or an ERROR reply. Both
        // paths unregister the receiver.
        dialog = DialogHelper.buildDialog(activity, view, "", null, null, false)
                .withCancelable(false);

        //初始化子控件
        progressLayout = view.findViewById(R.id.layoutProgress);
        progressText = view.findViewById(R.id.textViewProgressText);
        saveButton = view.findViewById(R.id.buttonSaveToServer);
        alarmSwitch = view.findViewById(R.id.checkBoxAlarmSwitch);

        //设置控件的相应操作
        alarmSwitch.setOnClickListener(v -> AlarmSettingsDialog.this.onAlarmSwitchClick(v));

        mailPassword = view.findViewById(R.id.editTextMailPassword);
        mailUserName = view.findViewById(R.id.editTextMailUserName);
        mailServerSpinner = view.findViewById(R.id.spinnerMailServerType);
        videoDuration = view.findViewById(R.id.editTextAlarmVideoDuration);

        // The spinner position indexes into this list, both when a reply is applied and when the
        // address is built.
        mailServerNames.add("");
        mailServerNames.add("");
        mailServerNames.add("");
        mailServerNames.add("");

        Button buttonCancel = view.findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(v -> AlarmSettingsDialog.this.onCancelClick(v));

        Button buttonCancelProgress = view.findViewById(R.id.buttonCancelProgress);
        // This only hides the panel. It does not re-enable the save button.
        buttonCancelProgress.setOnClickListener(v -> AlarmSettingsDialog.this.onCancelProgressClick(v));

        saveButton.setOnClickListener(v -> AlarmSettingsDialog.this.onSaveClick(v));
    }

    //隐藏各输入框的软键盘
    private void clearErrors() {
        AppUtils2.hideKeyboardForView(mailPassword);
        AppUtils2.hideKeyboardForView(mailUserName);
        AppUtils2.hideKeyboardForView(videoDuration);
    }


    private void onAlarmSwitchClick(View view) {
        controller.setVideoAlarmEnabled(alarmSwitch.isChecked());
        if (alarmSwitch.isChecked()) {
            DialogHelper.showToastTextWithDuration("已发送开启远程警报功能", 1);
        } else {
            DialogHelper.showToastTextWithDuration("已发送关闭远程警报功能", 1);
        }
    }

    private void onCancelClick(View view) {
        clearErrors();
        if (listener != null) listener.onDismissed();
        dismissDialog();
    }

    private void onCancelProgressClick(View view) {
        showProgress(false, true);
    }

    private void onSaveClick(View view) {
        clearErrors();
        if (listener != null) {
            // The dialog closes only when the listener accepts the save. Without a listener, Save
            // just closes.
            if (listener.onSaveRequested()) {
                dismissDialog();
            }
        } else {
            dismissDialog();
        }
    }

    private void setMailUserName(String address) {
        // The address needs an "@" after at least one character. For example, "@host" or a string
        // with no "@" clears the field.
        if (address == null || address.indexOf("@") <= 0) {
            mailUserName.setText("");
            return;
        }

        String[] pair = address.split("@");
        // For example, "abc@def" sets "abc" and selects the spinner entry equal to "def" if there
        // is one. A string with two "@" signs leaves the field unchanged.
        if (pair.length == 2) {
            mailUserName.setText(pair[0]);
            int index = mailServerNames.indexOf(pair[1]);
            if (index >= 0) {
                mailServerSpinner.setSelection(index);
            }
        }
    }

    private void setMailPassword(String password) {
        if (password == null) password = "";
        mailPassword.setText(password);
    }

    /**
     * A value that does not parse shows as "0".
     */
    private void setVideoDuration(String duration) {
        int d = 0;
        try {
            d = Integer.parseInt(duration);
        } catch (Exception e) {
            //ignore
        }
        videoDuration.setText(String.valueOf(d));
    }

    /**
     * The trimmed user name is joined to the selected server entry with "@". An out-of-range
     * position puts nothing after the "@".
     */
    public String getMailAddress() {
        String s = mailUserName.getText().toString().trim();
        String type = "";
        int index = mailServerSpinner.getSelectedItemPosition();
        if (index >= 0 && index < mailServerNames.size()) {
            type = mailServerNames.get(index);
        }

        return s + "@" + type;
    }

    public String getMailPassword() {
        return mailPassword.getText().toString();
    }

    /**
     * Empty or non-numeric text returns 0.
     */
    public int getVideoDuration() {
        int d = 0;
        try {
            d = Integer.parseInt(videoDuration.getText().toString());
        } catch (Exception e) {
            //ignore
        }
        return d;
    }

    /**
     * This must be called only after show() has registered the receiver, because unregistering a
     * receiver that is not registered throws.
     */
    public void dismissDialog() {
        activity.unregisterReceiver(resultReceiver);
        dialog.dismiss();
    }

    public void setListener(AlarmSettingsListener listener) {
        this.listener = listener;
    }

    /**
     * Registration comes before requestConfig so that a quick reply is not missed. From Android 13
     * on, the receiver is registered as not exported.
     */
    public void show() {
        saveButton.setEnabled(false);
        //显示进度界面
        showProgress(true, false);
        IntentFilter filter = new IntentFilter("BROADCAST_ALARM_MESSAGE");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(resultReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(resultReceiver, filter);
        }
        controller.requestConfig();
        dialog.show();
    }

    /**
     * 显示进度界面
     *
     * @param show         是否显示进度界面
     * @param checkingData 正在检查数据
     */
    public void showProgress(boolean show, boolean checkingData) {
        // When checkingData is true, the text reads as checking the config. Otherwise it reads as
        // fetching the config.
        if (show) {
            if (checkingData) {
                progressText.setText("正在检查配置有效性");
            } else {
                progressText.setText("正在获取配置");
            }
            progressLayout.setVisibility(View.VISIBLE);
        } else {
            progressLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 告警设置监听
     */
    public interface AlarmSettingsListener {
        /***
         * 对话框被关闭
         */
        void onDismissed();

        /**
         * 已经点击保存
         *
         * @return 如果返回true, 则对话框关闭, 否则不关闭对话框
         */
        boolean onSaveRequested();
    }


}
