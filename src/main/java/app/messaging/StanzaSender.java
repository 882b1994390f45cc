package app.messaging;

import android.content.Context;

import org.jivesoftware.smack.packet.Stanza;

/**
 * What message tasks need from the XMPP client: whether it may send, a way to send a stanza, and
 * its context.
 */
public interface StanzaSender {

    boolean isReady();

    void sendStanza(Stanza stanza);

    Context getContext();
}
