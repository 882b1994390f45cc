/*
 * Wraps an outgoing Stanza for sending through an XmppConnManager and orders wrappers by an
 * integer priority. If the recipient is offline, send skips delivery and instead broadcasts a
 * result intent carrying the recipient address. It sends only while logged in and turns every
 * exception into false. parseCommand is a separate helper that takes the first word of a message
 * body.
 */
package app.messaging.model;

import android.content.Intent;

import app.messaging.XmppConnManager;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;

public class StanzaSender implements Comparable<StanzaSender> {

    protected Stanza stanza;

    public StanzaSender(Stanza stanza) {
        this.stanza = stanza;
    }

    /**
     * For example, the body "  reboot now " gives "reboot". A null message gives null, and a null
     * body gives an empty string.
     */
    public static String parseCommand(Message msg) {

        if (msg == null)
            return null;

        String s = msg.getBody();
        if (s != null) {
            s = s.trim();
            try {
                s = s.split(" ", 2)[0].trim();
            } catch (Exception e) {
                return "";
            }
        } else
            s = "";

        return s;
    }

    private int priority = 100;

    /**
     * Sorting in ascending order puts lower priority values first; equal priorities compare as 0.
     */
    @Override
    public int compareTo(StanzaSender another) {
        if (priority > another.priority)
            return 1;
        if (priority < another.priority)
            return -1;
        return 0;
    }

    public boolean send(XmppConnManager acm) {
        if (stanza == null) {
            return false;
        }

        try {
            // A stanza without a recipient throws here, and the catch turns that into false.
            String sTo = stanza.getTo().toString();
            if (sTo != null) {

                // 如果那个用户已经离线，那么则不用发送命令
                if (!acm.isContactOnline(sTo)) {
                    Intent intent = new Intent(
                            "android.intent.action.SendMessageResult_BROADCAST");
                    intent.putExtra("tofulljid", sTo);
                    acm.getContext().sendBroadcast(intent);

                    // Returns true though nothing was sent: the offline case counts as handled
                    // once the broadcast is out.
                    return true;
                }

            }

            XMPPConnection conn = acm.getConnection();
            // When not logged in, nothing is sent and false is returned.
            if (acm.isLoggedIn()) {
                conn.sendStanza(stanza);
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }

        return true;
    }
}
