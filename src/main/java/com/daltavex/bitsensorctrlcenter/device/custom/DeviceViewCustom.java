/*
 * Device view for DEVICE_TYPE devices. onInitView binds the sensor list and a control that
 * broadcasts ACTION_TOGGLE_CTRL_PANEL. recreateSensorView rebuilds the sensor rows from a
 * configuration byte array and installs this view's voice commands. recreateSensorView needs
 * onInitView to have run first, because it returns false while layoutSensors is null.
 */
package com.daltavex.bitsensorctrlcenter.device.custom;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daltavex.bitmaker.R;
import com.daltavex.bitsensorctrlcenter.device.DeviceView;

import speech2.AsrResultDispatcher;
import speech2.VoiceController.AsrCommand;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DeviceViewCustom extends DeviceView {
    public DeviceViewCustom(String deviceAddr) {
        super(deviceAddr);
    }

    @Override
    protected int getViewResourceId() {
        return R.layout.device_custom;
    }

    @Override
    public int getDeviceType() {
        return BitSensorMessageCustom.DEVICE_TYPE;
    }

    @Override
    protected String getDefaultDeviceName() {
        return BitSensorMessageCustom.DEFAULT_DEVICE_NAME;
    }

    @Override
    public boolean wantDeviceLevel() {
        return true;
    }

    private ViewGroup layoutSensors;
    private TextView textViewNoSensor;

    @Override
    public boolean isVoiceCtrlEnabled() {
        return true;
    }

    @Override
    protected void onInitView(View view) {
        layoutSensors = (ViewGroup) view.findViewById(R.id.layoutSensors);
        textViewNoSensor = (TextView) view.findViewById(R.id.textViewNoSensor);

        View textViewToggleCtrlPanel = view.findViewById(R.id.textViewToggleCtrlPanel);
        // Sends a plain broadcast with this action string; no receiver is registered in this
        // class.
        textViewToggleCtrlPanel.setOnClickListener((v)-> v.getContext().sendBroadcast(new Intent("ACTION_TOGGLE_CTRL_PANEL")));
    }

    /**
     * Returns false without changing anything for null or odd-length input, or before onInitView.
     * Otherwise it first clears all previous voice commands, sensor items, views and the chart
     * count, so repeated calls do not stack entries.
     */
    public boolean recreateSensorView(byte[] sensorConfig) {
        if (sensorConfig == null ||
                sensorConfig.length % 2 != 0 ||
                layoutSensors == null) {
            return false;
        }

        getAsrCmds().clear();
        sensorItems.clear();
        sensorViews.clear();
        layoutSensors.removeAllViews();
        sensorChartCount = 0;

        if (sensorConfig.length > 0) {
            int type;
            int port;

            textViewNoSensor.setVisibility(View.GONE);

            // 每个传感器占两个字节：低5位为端口，高3位为类型，第二字节为附加参数
            for (int i = 0; i < sensorConfig.length; i+=2) {
                // Masking with 0xff avoids sign extension: 0x43 gives port 3 and type 2, and 0xC1
                // gives port 1 and type 6 instead of a negative type.
                type = sensorConfig[i] & 0xff;
                port = type & 0x1f;
                type >>= 5;

                int extra = sensorConfig[i + 1] & 0xff;

                // Null results from createSensorView are skipped, so the list can hold fewer rows
                // than there are entries.
                View view = createSensorView(port, type, extra);
                if (view != null) {
                    layoutSensors.addView(view);
                }
            }
        } else {
            // An empty array is valid input: it shows the no-sensor text and still returns true.
            textViewNoSensor.setVisibility(View.VISIBLE);
        }

        // 添加新的语音命令
        AsrCommand asrCmd = new AsrCommand(new AsrResultDispatcher(null, null, (iatResults, asrResults, tag) -> {
            // Runs when the command is recognized and speaks the current Date as formatted by this
            // SimpleDateFormat.
            SimpleDateFormat formatter = new SimpleDateFormat("");

            uiOperation.getService().getBackgroundTask().speak("" + formatter.format(new Date()));
        }), "");
        asrCmd.addPinyin("");
        asrCmd.addPinyin("现在几点钟了");
        asrCmd.addPinyin("");
        getAsrCmds().add(asrCmd);

        // The voice commands are added after the clear for both empty and non-empty
        // configurations; this one answers its phrase with a fixed spoken reply.
        asrCmd = new AsrCommand(new AsrResultDispatcher(null, null, (iatResults, asrResults, tag) -> {
            uiOperation.getService().getBackgroundTask().speak("我是人工智能比特小博士！");
        }), "你叫什么名字");
        asrCmd.addPinyin("");
        getAsrCmds().add(asrCmd);

        return true;
    }
}
