/*
 * Receives gateway broadcasts that carry a command name and a parameter string. It passes alarm
 * configuration text, and alarm info split into lines, to two hook methods that subclasses
 * override. Both hooks run on the main thread. An alarm whose first two lines match the previous
 * one is dropped.
 */
package com.daltavex.bitsensorctrlcenter.device.camera_car;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class AlarmReceiver extends BroadcastReceiver {
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private String lastFirstLine = "";
    private String lastSecondLine = "";

    public void onAlarmInfo(String[] info) {

    }

    public void onAlarmConfig(String info) {

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String cmd = intent.getStringExtra("cmd");
        String param = intent.getStringExtra("cmdParam");


        // Both extras are required. A broadcast missing either one is ignored.
        if (cmd == null || param == null) return;
        if (cmd.equals("alarmconfig")) {
            //处理告警配置
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    AlarmReceiver.this.onAlarmConfig(param);
                }
            });
        } else if (cmd.equals("alarminfo")) {
            // The limit of 4 keeps any further newlines inside the fourth part. Text with fewer
            // than four lines is dropped.
            String[] lines = param.split("\n", 4);
            if (lines.length != 4) return;
            //前两行与上次相同时忽略重复的告警
            if (lastFirstLine.equals(lines[0]) && lastSecondLine.equals(lines[1])) {
                return;
            }
            lastFirstLine = lines[0];
            lastSecondLine = lines[1];
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    AlarmReceiver.this.onAlarmInfo(lines);
                }
            });
        }
    }


}
