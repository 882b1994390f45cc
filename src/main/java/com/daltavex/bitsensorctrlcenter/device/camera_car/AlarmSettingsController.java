/*
 * Turns alarm-settings actions into text commands sent through an IotGatewayMode. It opens at most
 * one AlarmSettingsDialog at a time. When the user saves, it checks the values from the dialog and
 * sends them as three commands. The dialog calls back through its listener, and both callbacks
 * clear the showing flag so the dialog can be opened again.
 */
package com.daltavex.bitsensorctrlcenter.device.camera_car;

import android.app.Activity;

import com.daltavex.bitcore.AppConfig;

import app.util.DialogHelper;

import app.gateway.IotGatewayMode;

public class AlarmSettingsController {
    private AlarmSettingsDialog dialog;
    private Activity activity = null;
    /**
     * Set before a dialog is created. Cleared only by a successful save or by onDismissed.
     */
    private boolean dialogShowing = false;
    private IotGatewayMode commandSender;

    public AlarmSettingsController(IotGatewayMode commandSender) {
        this.commandSender = commandSender;
    }

    /**
     * 打开和关闭视频告警功能.
     *
     * @param open true为打开, false为关闭
     */
    public void setVideoAlarmEnabled(boolean open) {
        AppConfig.getHostApp().shootSound();
        if (open)
            commandSender.sendCommand("alarmconfig video enable true 1");
        else
            commandSender.sendCommand("alarmconfig video enable false");
    }

    /**
     * 向远程设备网关发送消息, 请求配置
     */
    public void requestConfig() {
        AppConfig.getHostApp().shootSound();
        commandSender.sendCommand("alarmconfig getconfig");
    }

    public void requestSystemInfo() {
        AppConfig.getHostApp().shootSound();
        commandSender.sendCommand("alarmconfig getsysinfo");
    }


    /**
     * 显示设置对话框
     *
     * @param activity 要显示对话框的Activity
     */
    public void showSettings(Activity activity) {
        this.activity = activity;
        // The activity is stored even when a dialog is already open, so later messages go to the
        // newest activity.
        if (dialogShowing) return;
        dialogShowing = true;
        dialog = new AlarmSettingsDialog(activity, this);

        dialog.setListener(new AlarmSettingsDialog.AlarmSettingsListener() {
            @Override
            public boolean onSaveRequested() {
                //检查参数
                int duration = dialog.getVideoDuration();
                // This only rejects 0 or less. A non-numeric entry reads as 0 and so is rejected
                // too.
                if (duration <= 0) {
                    DialogHelper.showTextMessage(AlarmSettingsController.this.activity, "视频时间必须为1~10之间！");
                    return false;
                }
                //获取邮箱地址, 获取密码
                String address = dialog.getMailAddress();
                String password = dialog.getMailPassword();
                commandSender.sendCommand("alarmconfig video duration " + duration);
                commandSender.sendCommand("alarmconfig video mailaccount " + address);
                commandSender.sendCommand("alarmconfig video mailpassword " + password);
                AppConfig.getHostApp().shootSound();
                DialogHelper.showTextMessage(AlarmSettingsController.this.activity, "设置已发送到远程设备网关！");
                // The flag is cleared here because returning true makes the dialog close itself
                // without calling onDismissed.
                dialogShowing = false;
                return true;
            }

            @Override
            public void onDismissed() {
                dialogShowing = false;
            }
        });
        dialog.show();
    }

    /**
     * Only the stored activity and the request are handled here. Nothing in this class processes
     * the reply.
     */
    public void showSystemInfo(Activity activity) {
        this.activity = activity;
        requestSystemInfo();
    }


}
