package com.daltavex.bitremote.xmpp.msgtask;

import android.content.Context;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.stringencoder.Base64;

import java.nio.charset.StandardCharsets;

import app.messaging.callback.MsgTaskHost;
import app.messaging.model.ParamElement;
import app.messaging.model.StanzaSender;

/**
 * Handles the messages of one XMPP thread id. The task manager creates one per thread id, through
 * the (String, MsgTaskHost) constructor, and passes it every message of that thread.
 */
public abstract class MsgTask {
    private final String threadId;
    private final MsgTaskHost host;

    public MsgTask(String threadId, MsgTaskHost host) {
        this.threadId = threadId;
        this.host = host;
    }

    public abstract void process(Message message);

    public Context getContext() {
        return host.getContext();
    }

    /**
     * Ends this task, so the next message with its thread id gets a fresh one.
     */
    protected void finish() {
        host.removeTask(threadId);
    }

    /**
     * The parameter of a command message: the decoded content of its param element when it has
     * one, else the body after the command word ("" when there is none).
     */
    protected static String getParam(Message message) {
        ParamElement param = message.getExtension("param", "http://daltavex.com/command");
        if (param != null && param.getContent().length() > 0) {
            return new String(Base64.decode(param.getContent()), StandardCharsets.UTF_8);
        }
        return getBodyParam(message);
    }

    /**
     * Binary parameter: the param element's content, else the body after the command word, both
     * Base64 decoded. Empty when there is none.
     */
    protected static byte[] getParamData(Message message) {
        ParamElement param = message.getExtension("param", "http://daltavex.com/command");
        String text = param != null && param.getContent().length() > 0
                ? param.getContent() : getBodyParam(message);
        return text.length() > 0 ? Base64.decode(text) : new byte[0];
    }

    private static String getBodyParam(Message message) {
        String body = message.getBody();
        if (body == null) return "";
        body = body.trim();
        String cmd = StanzaSender.parseCommand(message);
        return body.length() > cmd.length() ? body.substring(cmd.length()).trim() : "";
    }
}
