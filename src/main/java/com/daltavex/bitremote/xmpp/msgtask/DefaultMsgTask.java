package com.daltavex.bitremote.xmpp.msgtask;

import android.util.Log;

import org.jivesoftware.smack.packet.Message;

import app.messaging.callback.MsgTaskHost;

/**
 * Takes messages whose command has no task of its own: they are logged and the task ends.
 */
public class DefaultMsgTask extends MsgTask {
    private static final String TAG = "DefaultMsgTask";

    public DefaultMsgTask(String threadId, MsgTaskHost host) {
        super(threadId, host);
    }

    @Override
    public void process(Message message) {
        Log.w(TAG, "unhandled message from " + message.getFrom() + ": " + message.getBody());
        finish();
    }
}
