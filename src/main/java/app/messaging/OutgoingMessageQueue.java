package app.messaging;

import android.util.Log;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;

import app.messaging.model.StanzaSender;

/**
 * Sends stanzas on a worker thread, in priority order and, within one priority, in the order
 * they were queued. Chat messages go through StanzaSender.send, which skips peers that are
 * offline; other stanzas (presence, ping, pong) are written to the connection directly.
 */
public class OutgoingMessageQueue {
    private static final String TAG = "OutgoingMessageQueue";

    private final XmppConnManager host;
    private final PriorityBlockingQueue<Entry> queue = new PriorityBlockingQueue<>();
    private final AtomicLong sequence = new AtomicLong();
    private volatile Thread worker = null;

    private static class Entry extends StanzaSender {
        private final long seq;

        Entry(Stanza stanza, long seq) {
            super(stanza);
            this.seq = seq;
        }

        boolean deliver(XmppConnManager acm) {
            if (stanza instanceof Message) {
                return send(acm);
            }
            try {
                if (acm.isLoggedIn()) {
                    XMPPConnection conn = acm.getConnection();
                    if (conn != null) {
                        conn.sendStanza(stanza);
                    }
                }
                return true;
            } catch (Exception e) {
                Log.e(TAG, "send", e);
                return false;
            }
        }

        @Override
        public int compareTo(StanzaSender another) {
            int c = super.compareTo(another);
            if (c == 0 && another instanceof Entry) {
                return Long.compare(seq, ((Entry) another).seq);
            }
            return c;
        }
    }

    public OutgoingMessageQueue(XmppConnManager host) {
        this.host = host;
    }

    public void send(Stanza stanza) {
        if (stanza != null) {
            queue.offer(new Entry(stanza, sequence.incrementAndGet()));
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
                    Entry entry;
                    try {
                        entry = queue.take();
                    } catch (InterruptedException e) {
                        break;
                    }
                    if (!entry.deliver(host)) {
                        Log.w(TAG, "stanza not sent");
                    }
                }
            }
        }, TAG);
        t.setDaemon(true);
        worker = t;
        t.start();
    }

    /**
     * Stops the worker; stanzas still queued are dropped.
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
