/*
 * Concrete task manager that fills the command-to-task-class table and sends every "photo" message
 * to one shared PhotoTask, leaving all other commands to the base-class routing by thread ID.
 */
package app.messaging.callback;

import com.daltavex.bitremote.xmpp.msgtask.AlarmTask;
import com.daltavex.bitremote.xmpp.msgtask.DefaultMsgTask;
import com.daltavex.bitremote.xmpp.msgtask.MsgTask;
import com.daltavex.bitremote.xmpp.msgtask.PhotoTask;
import com.daltavex.bitremote.xmpp.msgtask.SenCtrlTask;

import app.messaging.StanzaSender;

import java.util.Map;

import org.jivesoftware.smack.packet.Message;

/**
 * 处理XMPP消息
 */
public class MsgTaskManager extends MsgTaskManagerBase {
	
	 public MsgTaskManager(StanzaSender host) {
		super(host);
		
        // Both alarm commands map to the same AlarmTask class. An empty command never reaches this
        // table, because the base class creates a DefaultMsgTask for it directly.
        registerTaskType("default", DefaultMsgTask.class);
        registerTaskType("senctrl", SenCtrlTask.class);
        registerTaskType("photo", PhotoTask.class);
        registerTaskType("alarminfo", AlarmTask.class);
        registerTaskType("alarmconfig", AlarmTask.class);
	}

	// 所有照片消息共用同一个固定的线程ID
	private boolean handlePhotoMessage(Message message) {
		Map<String, MsgTask> taskCache = getTaskCache();
		// The fixed key makes all photo messages share one task, whatever thread they arrived
		// with. The message's own thread is overwritten so that the task sees the shared ID.
		String thread = "bitlabphotocmd123";
		MsgTask theThread = taskCache.get(thread);
		if(theThread == null) {
			theThread = new PhotoTask(thread, this);
			taskCache.put(thread, theThread);
		}
		message.setThread(thread);
		theThread.process(message);
		return true;
	}

	@Override
	public boolean routeMessage(String cid, Message message) {
		// cid must not be null, because equals is called on it.
		if(cid.equals("photo"))
			return handlePhotoMessage(message);
		else
			return super.routeMessage(cid, message);
	}

}
