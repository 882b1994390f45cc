/*
 * Contract between the task manager and its message tasks: route a message by command, expose the
 * stanza sender and Android context, and remove a task by thread ID.
 */
package app.messaging.callback;

import android.content.Context;

import app.messaging.StanzaSender;

import org.jivesoftware.smack.packet.Message;

public interface MsgTaskHost {

    //消息分发
    boolean routeMessage(String cid, Message message);

    // 接口操作
    StanzaSender getHost();
    Context getContext();
    void removeTask(String threadId);
}
