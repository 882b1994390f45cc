package com.daltavex.bitsensorctrlcenter;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.filterchain.IoFilterAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.apache.vysper.mina.XmppIoHandlerAdapter;
import org.apache.vysper.mina.codec.XMPPProtocolCodecFactory;
import org.apache.vysper.storage.inmemory.MemoryStorageProviderRegistry;
import org.apache.vysper.xml.fragment.XMLElement;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.authorization.AccountManagement;
import org.apache.vysper.xmpp.modules.extension.xep0077_inbandreg.InBandRegistrationModule;
import org.apache.vysper.xmpp.server.DefaultServerRuntimeContext;
import org.apache.vysper.xmpp.server.Endpoint;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.server.XMPPServer;
import org.apache.vysper.xmpp.state.resourcebinding.ResourceRegistry;
import org.apache.vysper.xmpp.uuid.UUIDGenerator;
import org.jivesoftware.smack.ConnectionConfiguration.DnssecMode;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.filter.MessageWithBodiesFilter;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smack.util.DNSUtil;
import org.jivesoftware.smack.util.dns.DNSResolver;
import org.jivesoftware.smack.util.dns.HostAddress;
import org.jivesoftware.smack.util.dns.SRVRecord;
import org.minidns.dnsname.DnsName;

import app.gateway.IotGatewayMode;
import app.messaging.BitMessageAddress;
import app.messaging.XmppConnManager;

/**
 * A real XMPP server (Apache Vysper) for the code's remote domain on 127.0.0.1:5222, its accounts
 * in memory, TLS with the stand-in site's certificate; and a remote gateway logged in to it.
 */
final class LoopbackXmpp implements AutoCloseable {
    static final String DOMAIN = "rm.remotehub.example";
    private static final AtomicReference<String> REQUESTED = new AtomicReference<>();
    private final XMPPServer server = new XMPPServer(DOMAIN);
    private final AccountManagement accounts;
    private final EntityImpl account;
    private XMPPTCPConnection gateway;
    /** Chat messages the remote gateway received. */
    private final LinkedBlockingQueue<Message> inbox = new LinkedBlockingQueue<>();

    LoopbackXmpp(String user, String password) throws Exception {
        // Host names go through the JVM's hosts file (loopback), never to a DNS server.
        SmackConfiguration.getVersion();
        DNSUtil.setDNSResolver(new DNSResolver(false) {
            @Override
            protected List<SRVRecord> lookupSRVRecords0(DnsName name, List<HostAddress> failed, DnssecMode mode) {
                return Collections.emptyList();
            }
        });
        MemoryStorageProviderRegistry storage = new MemoryStorageProviderRegistry();
        accounts = (AccountManagement) storage.retrieve(AccountManagement.class);
        account = EntityImpl.parse(user + "@" + DOMAIN);
        accounts.addUser(account, password);
        server.setStorageProviderRegistry(storage);
        server.setTLSCertificateInfo(new File(System.getProperty("bitmaker.site.dir"), "site.p12"), "standin");
        server.addEndpoint(new Endpoint() {
            private final NioSocketAcceptor acceptor = new NioSocketAcceptor();
            private final XmppIoHandlerAdapter handler = new XmppIoHandlerAdapter() {
                @Override
                public void messageReceived(IoSession session, Object message) throws Exception {
                    if (message instanceof XMLElement) {
                        for (XMLElement bind : ((XMLElement) message).getInnerElementsNamed("bind")) {
                            for (XMLElement r : bind.getInnerElementsNamed("resource")) REQUESTED.set(r.getInnerText().getText());
                        }
                    }
                    super.messageReceived(session, message);
                }
            };

            public void setServerRuntimeContext(ServerRuntimeContext context) {
                handler.setServerRuntimeContext(context);
            }

            public void start() throws java.io.IOException {
                // Vysper 0.7 ignores a client's closing stream tag; answered here as XMPP does, so a
                // client's disconnect does not wait out its 5 s reply timeout (behind TLS, before the codec)
                acceptor.getFilterChain().addLast("streamEnd", new IoFilterAdapter() {
                    @Override
                    public void messageReceived(NextFilter next, IoSession session, Object message) throws Exception {
                        byte[] got = new byte[message instanceof IoBuffer ? ((IoBuffer) message).remaining() : 0];
                        if (got.length > 0) ((IoBuffer) message).duplicate().get(got);
                        next.messageReceived(session, message);
                        if (new String(got, StandardCharsets.UTF_8).contains("</stream:stream>")) {
                            session.write(IoBuffer.wrap("</stream:stream>".getBytes(StandardCharsets.UTF_8)));
                            session.close(false);
                        }
                    }
                });
                acceptor.getFilterChain().addLast("xmppCodec", new ProtocolCodecFilter(new XMPPProtocolCodecFactory()));
                acceptor.setHandler(handler);
                acceptor.setReuseAddress(true);
                acceptor.bind(new InetSocketAddress("127.0.0.1", 5222));
            }

            public void stop() {
                acceptor.unbind();
                acceptor.dispose();
            }
        });
        server.start();
        server.addModule(new InBandRegistrationModule()); // lets a logged-in account change its password
        // Vysper 0.7 names every bound resource itself; the code's addresses live in the resource
        // the client asks for, so that one is kept.
        Field ids = ResourceRegistry.class.getDeclaredField("resourceIdGenerator");
        ids.setAccessible(true);
        ids.set(server.getServerRuntimeContext().getResourceRegistry(), (UUIDGenerator) () -> {
            String asked = REQUESTED.getAndSet(null);
            return asked != null ? asked : UUID.randomUUID().toString();
        });
        // Vysper's network layer (MINA 2.0.2) loops on TLS 1.3: its sessions speak TLS 1.2
        SSLContext tls = server.getServerRuntimeContext().getSslContext();
        ((DefaultServerRuntimeContext) server.getServerRuntimeContext()).setTlsContextFactory(() -> new SSLContext(new SSLContextSpi() {
            protected void engineInit(KeyManager[] k, TrustManager[] t, SecureRandom r) {
            }

            protected SSLSocketFactory engineGetSocketFactory() {
                return tls.getSocketFactory();
            }

            protected SSLServerSocketFactory engineGetServerSocketFactory() {
                return tls.getServerSocketFactory();
            }

            protected SSLEngine engineCreateSSLEngine() {
                return engineCreateSSLEngine(null, -1);
            }

            protected SSLEngine engineCreateSSLEngine(String host, int port) {
                SSLEngine engine = tls.createSSLEngine(host, port);
                engine.setEnabledProtocols(new String[]{"TLSv1.2"});
                return engine;
            }

            protected SSLSessionContext engineGetServerSessionContext() {
                return tls.getServerSessionContext();
            }

            protected SSLSessionContext engineGetClientSessionContext() {
                return tls.getClientSessionContext();
            }
        }, tls.getProvider(), tls.getProtocol()) {
        });
    }

    /** The remote gateway: the same account under a server resource; its status names it. */
    XMPPTCPConnection gateway(String user, String password, String id, String status) throws Exception {
        accounts.addUser(EntityImpl.parse(user + "@" + DOMAIN), password); // an earlier test may have changed it
        gateway = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setUsernameAndPassword(user, password).setXmppDomain(DOMAIN).setHost(DOMAIN).setPort(5222)
                .setResource(BitMessageAddress.buildAddress(id, BitMessageAddress.EndpointType.SERVER)).build());
        Presence online = new Presence(Presence.Type.available);
        online.setStatus(status);
        gateway.addAsyncStanzaListener(s -> inbox.add((Message) s), MessageWithBodiesFilter.INSTANCE);
        // a client coming online hears of the gateway
        gateway.addAsyncStanzaListener(s -> {
            if (!s.getFrom().equals(gateway.getUser()) && ((Presence) s).isAvailable()) gateway.sendStanza(online);
        }, new StanzaTypeFilter(Presence.class));
        gateway.connect().login();
        gateway.sendStanza(online);
        return gateway;
    }

    /** The next message the gateway got whose body starts so (others, such as refresh frames, pass). */
    Message next(String start) throws InterruptedException {
        for (Message m; (m = inbox.poll(20, TimeUnit.SECONDS)) != null; ) {
            if (m.getBody().startsWith(start)) return m;
        }
        throw new AssertionError("no message " + start);
    }

    /** The app's client connection, read without making one. */
    static XMPPTCPConnection appConnection() throws Exception {
        Field f = XmppConnManager.class.getDeclaredField("connection");
        f.setAccessible(true);
        return (XMPPTCPConnection) f.get(null);
    }

    /** The client and the connector are one per process; the next test builds its own (no reset in the code). */
    static void resetApp() throws Exception {
        for (Field f : new Field[]{XmppConnManager.class.getDeclaredField("instance"),
                XmppConnManager.class.getDeclaredField("connection"), IotGatewayMode.class.getDeclaredField("instance")}) {
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /** Whether a thread not in before still runs the link, its XMPP client or a Smack reader/writer. */
    static boolean linkThreadsRunning(Set<Thread> before) {
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            if (before.contains(t.getKey())) continue;
            for (StackTraceElement e : t.getValue()) {
                String c = e.getClassName();
                if (c.startsWith("app.device2.") || c.startsWith("app.gateway.") || c.startsWith("app.messaging.")
                        || c.startsWith("org.jivesoftware.smack.tcp.XMPPTCPConnection$Packet")) return true;
            }
        }
        return false;
    }

    /** The gateway logs out, so the next test's one binds its resource anew. */
    void closeGateway() {
        if (gateway != null) {
            ReconnectionManager.getInstanceFor(gateway).disableAutomaticReconnection();
            gateway.disconnect();
            gateway = null;
        }
        inbox.clear();
    }

    /** Whether the server still holds a client's session (it ends a moment after the client's close). */
    boolean hasSessions() {
        return !server.getServerRuntimeContext().getResourceRegistry().getBoundResources(account, true).isEmpty();
    }

    @Override
    public void close() {
        closeGateway();
        server.stop();
    }
}
