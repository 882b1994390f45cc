package app.messaging;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.jivesoftware.smack.packet.Message;

import app.messaging.callback.MsgTaskHost;
import app.messaging.model.StanzaSender;

/**
 * Holds received chat messages and hands them, one at a time on a worker thread, to every
 * registered callback. The command, the first word of the body, is passed along as the cid.
 */
public class IncomingMessageQueue {
    private static final String TAG = "IncomingMessageQueue";

    private final LinkedBlockingQueue<Message> queue = new LinkedBlockingQueue<>();
    private final List<MsgTaskHost> callbacks = new CopyOnWriteArrayList<>();
    private volatile Thread worker = null;

    public void addCallback(MsgTaskHost callback) {
        if (callback != null) {
            callbacks.add(callback);
        }
    }

    public void enqueue(Message message) {
        if (message != null) {
            queue.offer(message);
        }
    }

    public boolean isRunning() {
        Thread t = worker;
        return t != null && t.isAlive();
    }

    public synchronized void start() {
        if (isRunning()) return;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                while (worker == Thread.currentThread()) {
                    Message message;
                    try {
                        message = queue.take();
                    } catch (InterruptedException e) {
                        break;
                    }
                    String cid = StanzaSender.parseCommand(message);
                    for (MsgTaskHost callback : callbacks) {
                        try {
                            callback.routeMessage(cid, message);
                        } catch (Exception e) {
                            Log.e(TAG, "routeMessage " + cid, e);
                        }
                    }
                }
            }
        }, TAG);
        t.setDaemon(true);
        worker = t;
        t.start();
    }

    /**
     * Stops the worker; messages not yet handled are dropped.
     */
    public synchronized void stop() {
        Thread t = worker;
        worker = null;
        if (t != null) {
            t.interrupt();
        }
        queue.clear();
    }
}
