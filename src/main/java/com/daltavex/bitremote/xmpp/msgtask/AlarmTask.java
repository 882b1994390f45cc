package com.daltavex.bitremote.xmpp.msgtask;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.daltavex.bitmaker.R;

import org.jivesoftware.smack.packet.Message;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.messaging.callback.MsgTaskHost;
import app.messaging.model.StanzaSender;

/**
 * "alarminfo" and "alarmconfig" messages from the remote gateway. Both are passed to the app's
 * alarm receiver as the broadcast BROADCAST_ALARM_MESSAGE with the extras cmd and cmdParam; an
 * alarminfo parameter is four lines: time, source, text ("$@$" between items) and notification id.
 */
public class AlarmTask extends MsgTask {
    public static final String ACTION_ALARM = "BROADCAST_ALARM_MESSAGE";

    public AlarmTask(String threadId, MsgTaskHost host) {
        super(threadId, host);
    }

    @Override
    public void process(Message message) {
        sendAlarmBroadcast(getContext(), StanzaSender.parseCommand(message), getParam(message));
        finish();
    }

    private static void sendAlarmBroadcast(Context context, String cmd, String param) {
        Intent intent = new Intent(ACTION_ALARM);
        intent.setPackage(context.getPackageName());
        intent.putExtra("cmd", cmd);
        intent.putExtra("cmdParam", param);
        context.sendBroadcast(intent);
    }

    /**
     * A local device's alarm: it goes through the same receiver as a remote one, so it is kept in
     * the alarm history and shown as a notification with this id.
     */
    public static void raiseAlarm(Context context, String title, String info, int id) {
        String time = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault()).format(new Date());
        sendAlarmBroadcast(context, "alarminfo", time + "\n" + title + "\n" + info + "\n" + id);
    }

    /**
     * Only shows a notification (not kept in the alarm history); the same id replaces it.
     */
    public static void showAlarmNotification(Context context, String title, String content, int id) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        Notification notification = new NotificationCompat.Builder(context, "com.daltavex.bitmake")
                .setSmallIcon(R.drawable.ic_bitblockly_white_24dp)
                .setTicker(content)
                .setContentTitle(title)
                .setContentText(content)
                .setDefaults(Notification.DEFAULT_ALL)
                .setAutoCancel(true)
                .build();
        manager.notify(id, notification);
    }
}
