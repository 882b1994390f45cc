package com.daltavex.bitremote.xmpp.msgtask;

import android.util.Log;

import org.jivesoftware.smack.packet.Message;

import app.gateway.IotGatewayMode;
import app.messaging.callback.MsgTaskHost;

/**
 * "senctrl <Base64>" carries sensor packets from the remote gateway, in the same length-prefixed
 * form IotGatewayMode.sendEncodedPacket sends. They are handed to the IoT gateway's reader through
 * sendBytes.
 */
public class SenCtrlTask extends MsgTask {
    private static final String TAG = "SenCtrlTask";

    public SenCtrlTask(String threadId, MsgTaskHost host) {
        super(threadId, host);
    }

    @Override
    public void process(Message message) {
        try {
            byte[] data = getParamData(message);
            if (data.length > 0) {
                // The gateway registered this task's manager when it was created, so the instance
                // exists here and the null data sink is not used.
                if (!IotGatewayMode.getInstance(getContext(), null).sendBytes(data)) {
                    Log.w(TAG, "gateway not reading, packet dropped");
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "bad senctrl data", e);
        }
        finish();
    }
}
