/*
 * Runs a repeating wake-up alarm and passes each firing to an AlarmListener. restart is the public
 * way in: it first undoes any earlier alarm and receiver through stopAlarm, then startAlarm
 * schedules a broadcast with AlarmManager and registers a receiver for the same action on the
 * stored context. The pendingIntent and receiver fields hold the live registration so that
 * stopAlarm can undo it, and stopAlarm leaves both null.
 */
package app.device2;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import app.util.AppUtils;

/**
 * 基于 AlarmManger 的计划任务调用器
 */
public class BitAlarmManager {

    private final AlarmListener listener;
    private final Context context;

    private int periodMinutes = 1;

    /**
     * 计划任务广播
     */
    private PendingIntent pendingIntent = null;
    private BroadcastReceiver receiver = null;

    //构造函数
    public BitAlarmManager(Context context, AlarmListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Schedules the broadcast and registers its receiver. Callers go through restart, so the old
     * receiver is removed first; otherwise the listener would be called twice per alarm.
     */
    @SuppressLint("UnspecifiedImmutableFlag")
    private void startAlarm(int period_minutes) {
        periodMinutes = period_minutes;

        //启动下 Android 计划任务
        Intent intent = new Intent();
        intent.setAction("ALARM_RTC_BROADCAST");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Request code 0 with FLAG_UPDATE_CURRENT makes every start reuse the same
            // PendingIntent for this action, which is also what cancel has to match.
            // FLAG_IMMUTABLE is added from API 23 onward.
            pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        //获取AlarmManger系统服务
        Context ag = context.getApplicationContext();
        // The first firing comes 30 seconds after now on the boot-relative clock, then once every
        // period; for example, period_minutes 5 gives an interval of 300000 ms.
        long TRIGGER_AT_TIME = SystemClock.elapsedRealtime() + 30000;
        int INTERVAL = 1000 * 60 * period_minutes;//任务周期
        AlarmManager alarmMgr = (AlarmManager) ag.getSystemService(Context.ALARM_SERVICE);
        if (alarmMgr != null) {
            alarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, TRIGGER_AT_TIME, INTERVAL, pendingIntent);
        }

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (listener != null) {
                    listener.onAlarm();
                }
                if (AppUtils.debuggable) {
                    Log.i("BitAlarmManager", "alarm ping");
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("ALARM_RTC_BROADCAST");
        // Registered on the given context, so unregister must use that same context. This happens
        // even when no AlarmManager was found.
        // From API 33 a receiver for app broadcasts must say it is not exported (required when
        // targeting 34).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
        Log.i("BitAlarmManager", "运行 Android Alarm");
    }

    /**
     * 停止计划任务
     */
    public void stopAlarm() {
        // Cancelling needs the same PendingIntent that startAlarm created; clearing the field
        // keeps a later stop from cancelling again.
        if (pendingIntent != null) {
            AlarmManager alarmMgr = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            if (alarmMgr != null) {
                alarmMgr.cancel(pendingIntent);
            }
            pendingIntent = null;
        }

        // unregisterReceiver throws for a receiver that is not registered, so the field is nulled
        // to let stopAlarm run again without repeating the call.
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
        Log.i("BitAlarmManager", "停止 Android Alarm");
    }

    public int getPeriodMinutes() {
        return periodMinutes;
    }

    /**
     * Changes the period of a running alarm. On the first call nothing is registered, so the
     * cancel and unregister steps are skipped.
     */
    public void restart(int period_minutes) {
        stopAlarm();
        startAlarm(period_minutes);
    }

    public interface AlarmListener {
        void onAlarm();
    }
}
