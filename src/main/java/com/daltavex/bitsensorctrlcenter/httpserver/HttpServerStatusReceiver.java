/*
 * Carries HTTP server status from HttpServerService to an activity through broadcasts. The static
 * methods send an intent with one fixed action and an integer command. An instance registered by
 * an activity maps that command to the matching HttpStatusListener callback.
 */
package com.daltavex.bitsensorctrlcenter.httpserver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

public class HttpServerStatusReceiver extends BroadcastReceiver {

    private static final String ACTION = "com.daltavex.bitsensorCtrlcenter.httpserver.receiver";
    private static final String CMD_KEY = "CMD_KEY";
    private static final int CMD_VALUE_START = 1;
    private static final int CMD_VALUE_STARTED = 2;
    private static final int CMD_VALUE_STOP = 3;

    public interface HttpStatusListener {
        void onHttpServerStart();
        void onHttpServerHasStarted();
        void onHttpServerStop();
    }

    private HttpStatusListener httpStatusListener = null;

    public HttpServerStatusReceiver(HttpStatusListener httpStatusListener) {
        this.httpStatusListener = httpStatusListener;
    }

    private static void sendBroadcast(Context context, int cmd) {
        Intent intent = new Intent(ACTION);
        intent.putExtra(CMD_KEY, cmd);
        context.sendBroadcast(intent);
    }

    /**
     * Sent when startServer finds the server already running; serverStart is the one sent by the
     * server's onStarted callback.
     */
    public static void serverHasStarted(Context context) {
        sendBroadcast(context, CMD_VALUE_STARTED);
    }

    public static void serverStart(Context context) {
        sendBroadcast(context, CMD_VALUE_START);
    }

    public static void serverStop(Context context) {
        sendBroadcast(context, CMD_VALUE_STOP);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) return;
        if (ACTION.equals(action)) {
            // A missing extra yields 0, which matches no case and is ignored, as are unknown
            // commands.
            int cmd = intent.getIntExtra(CMD_KEY, 0);
            if (httpStatusListener == null) return;
            switch (cmd) {
                case CMD_VALUE_START: {
                    httpStatusListener.onHttpServerStart();
                    break;
                }
                case CMD_VALUE_STARTED: {
                    httpStatusListener.onHttpServerHasStarted();
                    break;
                }
                case CMD_VALUE_STOP: {
                    httpStatusListener.onHttpServerStop();
                    break;
                }
            }
        }
    }

    public void register(Activity activity) {
        // From API 33 a runtime receiver must declare whether it is exported; registering it as
        // not exported keeps other apps from delivering to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            activity.registerReceiver(this, new IntentFilter(ACTION), Context.RECEIVER_NOT_EXPORTED);
        else
            activity.registerReceiver(this, new IntentFilter(ACTION));
    }

    /**
     * Must be paired with register on the same activity; Android throws IllegalArgumentException
     * when unregistering a receiver that is not registered.
     */
    public void unRegister(Activity activity) {
        activity.unregisterReceiver(this);
    }
}
