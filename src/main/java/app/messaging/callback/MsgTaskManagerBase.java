/*
 * Routes incoming XMPP messages to per-conversation task objects keyed by thread ID. The first
 * message on a thread creates a task from the class registered for its command; later messages on
 * that thread reuse the cached task. Task classes are instantiated reflectively through a (String,
 * MsgTaskHost) constructor, with DefaultMsgTask as the fallback for empty or unregistered
 * commands. Types must be registered before routing, and tasks leave the cache only through
 * removeTask.
 */
package app.messaging.callback;

import android.content.Context;
import android.util.Log;

import com.daltavex.bitremote.xmpp.msgtask.DefaultMsgTask;
import com.daltavex.bitremote.xmpp.msgtask.MsgTask;

import app.messaging.StanzaSender;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.packet.Message;

/**
 * 处理XMPP消息
 */
public abstract class MsgTaskManagerBase implements MsgTaskHost {
	// 变量
    private final Map<String, MsgTask> taskCache;
    /**
     * Maps a command to a MsgTask subclass. Each class needs a declared (String, MsgTaskHost)
     * constructor, or creating its task fails at routing time.
     */
    private final Map<String, Class<?>> taskClasses;
    private StanzaSender host;

    @Override
    public boolean routeMessage(String cid, Message msg) {
    	// 可能是对话的ID，也可能出问题时没有ID
        String threadId = msg.getThread();
        // A message without a thread gets a time-based synthetic ID, so it lands in a task of its
        // own. The ID is written back into the message so that the task sees the same ID.
        if (threadId == null) {
        	threadId = "bug" + System.currentTimeMillis();
        	msg.setThread(threadId);
        }
        
        // 获得对应的任务对象
        MsgTask theThread = taskCache.get(threadId);
        if (theThread == null) {
            try {
            	if (cid.length() == 0) {
            		theThread = new DefaultMsgTask(threadId, this);
            	} else {
	                Class<?> taskClass = taskClasses.get(cid);
	                if (taskClass != null) {
	                    // Any failure here, such as a missing constructor or an exception thrown
	                    // inside it, is logged. routeMessage then returns false and caches no
	                    // task.
	                    Constructor<?> ctor = taskClass.getDeclaredConstructor(new Class[]{String.class, MsgTaskHost.class});
	                    theThread = (MsgTask) ctor.newInstance(threadId, this);
	                } else {
	                    theThread = new DefaultMsgTask(threadId, this);
	                }
            	}
            } catch (Exception e) {
            	Log.e("MsgTaskManagerBase", "processMessage", e);
            	return false;
            }
            synchronized (taskCache) {
            	taskCache.put(threadId, theThread);
            }
        }
        
        // 处理回复的数据
        theThread.process(msg);
        return true;
    }

	@Override
	public StanzaSender getHost() {
		return host;
	}

	@Override
    public void removeTask(String threadId) {
    	if(threadId != null) {
            synchronized (taskCache) {
            	taskCache.remove(threadId);
            }
    	}
    }

	public Map<String, MsgTask> getTaskCache() {
		return taskCache;
	}

    public MsgTaskManagerBase(StanzaSender host) {
    	this.host = host;
    	taskCache = new HashMap<String, MsgTask>();
    	taskClasses = new HashMap<String, Class<?>>();
    }

    /**
     * 注册命令对应的消息任务类型，类型必须是MsgTask的子类
     */
    public boolean registerTaskType(String command, Class<?> taskClass) {
        // Rejects a null or empty command and any class that is not a MsgTask subtype. Registering
        // the same command again replaces the earlier class.
        if (command == null || command.length() == 0 || !MsgTask.class.isAssignableFrom(taskClass))
            return false;

        synchronized (taskClasses) {
            taskClasses.put(command, taskClass);
        }

        return true;
    }

	@Override
	public Context getContext() {
		return host.getContext();
	}
}
