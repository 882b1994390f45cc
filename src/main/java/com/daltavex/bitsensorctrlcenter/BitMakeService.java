/*
 * Runs the app's local service in the foreground on Android 8 and later, showing a low-importance
 * notification that opens the splash screen when tapped. initialize creates both notification
 * channels first, because the builder posts to the mute channel ID and a channel must exist before
 * it can be used.
 */
package com.daltavex.bitsensorctrlcenter;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.daltavex.bitcore.LocalService;
import com.daltavex.bitmaker.R;
import com.daltavex.bitsensorctrlcenter.start.SplashActivity;

public class BitMakeService extends LocalService {

    /**
     * The process ID serves as the foreground notification ID, so it stays the same for as long as
     * this process lives.
     */
    private final int notificationId = android.os.Process.myPid();

    @Override
    public void initialize() {
        // NotificationChannel exists only from API 26, so older versions skip this block and the
        // service is never moved to the foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannels(); //安卓8+需要定制消息通道
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "com.daltavex.bitmake.mute");
            mBuilder.setDefaults(8);
            mBuilder.setVibrate(new long[]{0l}).setSound(null);
            mBuilder.setSmallIcon(R.drawable.ic_bitblockly_white_24dp);
            mBuilder.setContentText("比特创造正在运行，点击查看");
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 1,
                    new Intent(this, SplashActivity.class),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(pendingIntent);
            startForeground(notificationId, mBuilder.build());
        }
    }

    public void createNotificationChannels() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            NotificationChannel channelMute = new NotificationChannel("com.daltavex.bitmake.mute", "静音通知", NotificationManager.IMPORTANCE_LOW);
            channelMute.enableLights(false);
            channelMute.enableVibration(false);
            channelMute.setVibrationPattern(new long[]{0});
            channelMute.setSound(null, null);
            channelMute.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            nm.createNotificationChannel(channelMute);

            // High-importance channel with lights and vibration; initialize posts nothing to it.
            NotificationChannel channelMsg = new NotificationChannel("com.daltavex.bitmake", "消息通知", NotificationManager.IMPORTANCE_HIGH);
            channelMsg.enableLights(true);
            channelMsg.enableVibration(true);
            nm.createNotificationChannel(channelMsg);
        }
    }
}
