package app.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.ReconnectionListener;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.chat2.Chat;
import org.jivesoftware.smack.chat2.ChatManager;
import org.jivesoftware.smack.chat2.IncomingChatMessageListener;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterListener;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.iqregister.AccountManager;
import org.jivesoftware.smackx.ping.packet.Ping;

import app.messaging.model.ImageDataElement;
import app.messaging.model.ParamElement;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;
import org.jxmpp.stringprep.XmppStringprepException;
import app.util.AppUtils;
import app.wifi.NetworkUtil;

/**
 * Manages the XMPP connection to the server: connecting, logging in,
 * presence, the contact list and sending chat messages.
 * <p/>
 * Connection status changes are broadcast with the extra "progress".
 */

public class XmppConnManager implements StanzaSender {
    private static final String TAG = "XmppConnManager";
    private static XmppConnManager instance = null;
    private static AbstractXMPPConnection connection = null;

    private ConnectionListener connectionListener = null;
    private IncomingChatMessageListener chatListener = null;
    private RosterListener rosterListener = null;

    private OutgoingMessageQueue pingRouter;
    private IncomingMessageQueue messageStore;

    private String statusText = "";
    private boolean enabled;
    private Context context;

    private volatile boolean connecting = false;

    static {
        // Initializes the ReconnectionManager class ahead of the first connection.
        try {
            Class.forName("org.jivesoftware.smack.ReconnectionManager");
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "ReconnectionManager", e);
        }
    }

    private XmppConnManager(Context context, boolean enabled) {
        this.context = context;
        this.enabled = enabled;
        initPrefs();

        pingRouter = new OutgoingMessageQueue(this);
        messageStore = new IncomingMessageQueue();

        createListeners();
        registerProviders();
    }

    private synchronized void registerListeners() {
        connection.addConnectionListener(connectionListener);
        Roster roster = Roster.getInstanceFor(connection);
        if (roster != null) {
            roster.addRosterListener(rosterListener);
        }
        ChatManager chatManager = ChatManager.getInstanceFor(connection);
        if (chatManager != null) {
            chatManager.addIncomingListener(chatListener);
        }
        if (!messageStore.isRunning()) {
            messageStore.start();
        }
        if (!pingRouter.isRunning()) {
            pingRouter.start();
        }
    }

    /**
     * Returns the single instance, creating it on first use.
     */

    public static synchronized XmppConnManager getInstance(Context ctx, boolean enabled) {
        if (instance == null) {
            instance = new XmppConnManager(ctx, enabled);
        }
        return instance;
    }

    private void registerProviders() {
        ProviderManager.addExtensionProvider("param", "http://daltavex.com/command", new ParamElement.ParamProvider<>());
        ProviderManager.addExtensionProvider("data", "http://daltavex.com/image", new ImageDataElement.ImageDataProvider<>());
    }

    private void createListeners() {
        if (chatListener == null) {
            chatListener = new IncomingChatMessageListener() {
                @Override
                public void newIncomingMessage(EntityBareJid participant, Message message, Chat chat) {
                    String usn = getPref("UserName");
                    String from = message.getFrom().toString();
                    if (!from.startsWith(usn)) return;

                    BitMessageAddress addr = new BitMessageAddress(from);
                    if (addr.getId().length() > 0) {
                        Log.i(TAG, message.toXML("").toString());
                        messageStore.enqueue(message);
                    } else {
                        Log.e(TAG, "unkonwn: " + message.toXML(""));
                    }
                }
            };
        }

        if (rosterListener == null) {
            rosterListener = new RosterListener() {
                @Override
                public void entriesAdded(Collection<Jid> addresses) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("联系人已添加:\n");
                    for (Jid t : addresses) {
                        sb.append(t.toString()).append("\n");
                    }
                    Log.i(TAG, sb.toString());
                }

                @Override
                public void entriesUpdated(Collection<Jid> addresses) {
                    Log.i(TAG, "联系人已更新");
                }

                @Override
                public void entriesDeleted(Collection<Jid> addresses) {
                    Log.i(TAG, "联系人已删除");
                }

                @Override
                public void presenceChanged(Presence presence) {
                    Log.i(TAG, "在线状态改变: " + presence.getFrom() + ":" + presence.getStatus()
                            + ":" + presence.getType() + ":" + presence.getMode());
                }
            };
        }

        if (connectionListener == null) {
            connectionListener = new ConnectionListener() {


                /**
                 * Called when the connection has been authenticated.
                 */
                @Override
                public void authenticated(XMPPConnection connection, boolean b) {
                    Log.d(TAG, "authenticated");
                }

                /**
                 * Called when the connection to the server has been established.
                 *
                 * @param connection the established connection.
                 */
                @Override
                public void connected(XMPPConnection connection) {
                    registerListeners();
                    broadcastStatus(-2);
                    Log.e(TAG, "connected");
                }

                /**
                 * Called when the connection has been closed normally.
                 */

                @Override
                public void connectionClosed() {
                    Log.d(TAG, "来自连接监听,conn正常关闭");
                }

                /**
                 * Called when the connection has been lost due to an exception such as a socket error
                 */
                @Override
                public void connectionClosedOnError(Exception e) {
                    Log.d(TAG, "Connection timed out");
                }
            };
        }
    }

    private void broadcastStatus(int seconds) {
        final String action = "android.intent.action.ConnectionStatus_BROADCAST";
        Intent i = new Intent(action);
        i.putExtra("progress", seconds);
        getContext().sendBroadcast(i);
    }

    /**
     * Can be called each time to update the preference value.
     */
    public void saveSetting(String key, String value) {
        if (key == null) {
            return;
        }
        if (value == null) {
            value = "";
        }
        SharedPreferences settings = context.getSharedPreferences(
                XmppConnManager.class.getSimpleName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        editor.apply();
    }


    @Override
    public boolean isReady() {
        return enabled;
    }

    @Override
    public void sendStanza(final Stanza stanza) {
        pingRouter.send(stanza);
    }

    @Override
    public Context getContext() {
        return context;
    }


    /**
     * Change password
     */
    public boolean changePassword(String password) {
        try {
            AbstractXMPPConnection xmpp = connection;
            if (xmpp != null) {
                AccountManager manager = AccountManager.getInstance(xmpp);
                if (manager != null) {
                    manager.changePassword(password);
                    return true;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "changePassword", e);
        }
        return false;
    }

    public void closeConnection() {
        if (connection != null) {
            Log.e(TAG, "执行closeConnection操作===================");

            ReconnectionManager reconnectionManager = ReconnectionManager.getInstanceFor(connection);
            if (reconnectionManager != null) {
                reconnectionManager.disableAutomaticReconnection();
            }

            messageStore.stop();
            try {
                connection.removeConnectionListener(connectionListener);
                Roster roster = Roster.getInstanceFor(connection);
                if (roster != null) {
                    roster.removeRosterListener(rosterListener);
                }
                ChatManager chatManager = ChatManager.getInstanceFor(connection);
                if (chatManager != null) {
                    chatManager.removeIncomingListener(chatListener);
                }
            } catch (Exception e) {
                Log.e(TAG, "closeConnection", e);
            }
            pingRouter.stop();
            // Cleared before the disconnect (which waits for the server): a login meanwhile makes a
            // new connection instead of reconnecting this closing one under its reader.
            AbstractXMPPConnection closing = connection;
            connection = null;
            try {
                closing.disconnect();
            } catch (Exception e) {
                Log.e(TAG, "closeConnection", e);
            }
        }
        saveSetting("UserName", "");
    }

    /**
     * Connects to server in background.
     */
    public void connectInBackground() {
        if (connecting) return;
        connecting = true;

        Thread t = new Thread(new Runnable() {
            public void run() {
                if (getConnection() != null) {
                    try {
                        connection.connect();
                    } catch (Exception e) {
                        Log.e(TAG, "doConnect", e);
                    }
                }
                connecting = false;
            }
        }, "doConnect");
        t.setDaemon(true);
        t.start();
    }

    public IncomingMessageQueue getMessageStore() {
        return messageStore;
    }

    /**
     * 获取连接，未建立时创建并尝试连接；用户名无效、参数错误或主机不可达时返回null。
     */
    public synchronized XMPPConnection getConnection() {
        if (connection == null) {
            XMPPTCPConnectionConfiguration.Builder config = XMPPTCPConnectionConfiguration.builder();
            String usn, svr, hostName;
            int port;
            try {
                usn = getPref("UserName");
                // 兼容gmail的xmpp地址设置
                if (usn.endsWith("@gmail.com")) {
                    svr = "gmail.com";
                    hostName = "talk.google.com";
                } else {
                    if (!usn.contains("@")) {
                        Log.e(TAG, "无效的用户名！");
                        return null;
                    }
                    String[] parts = usn.split("@");
                    svr = parts[1];
                    hostName = parts[1];
                }

                port = Integer.parseInt(getPref("ServerPort"));

                if (!NetworkUtil.isReachable(hostName, port, 3000)) {
                    Log.e(TAG, "Wrong host: " + hostName);
                    return null;
                }

                String password = getPref("Password");
                String resource = getPref("Resource");

                config.setUsernameAndPassword(usn, password);
                config.setResource(resource);
                config.setXmppDomain(svr);
                config.setHost(hostName);
                config.setPort(port);
            } catch (Exception e) {
                Log.e(TAG, "连接参数错误！" + e.getLocalizedMessage());
                return null;
            }

            config.setCompressionEnabled(true);
            if (AppUtils.debuggable) {
                config.enableDefaultDebugger();
            }
            config.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
            connection = new XMPPTCPConnection(config.build());

            connection.addAsyncStanzaListener(new StanzaListener() {
                @Override
                public void processStanza(Stanza packet) {
                    Log.d("processPacket", "processPacket ping");
                    sendStanza(((Ping) packet).getPong());
                }
            }, new StanzaFilter() {
                @Override
                public boolean accept(Stanza stanza) {
                    return stanza instanceof Ping;
                }
            });

            ReconnectionManager reconnectionManager = ReconnectionManager.getInstanceFor(connection);
            if (reconnectionManager != null) {
                reconnectionManager.addReconnectionListener(new ReconnectionListener() {

                    @Override
                    public void reconnectingIn(int seconds) {
                        if (seconds == 0) return;
                        Log.e(TAG, "来自连接监听,conn重连中..." + seconds);
                        broadcastStatus(seconds);
                    }

                    @Override
                    public void reconnectionFailed(Exception e) {
                        Log.e(TAG, "来自连接监听,conn失败：" + e.getMessage());
                        broadcastStatus(-1);
                    }
                });
                reconnectionManager.enableAutomaticReconnection();
            }
        }
        if (!connection.isConnected()) {
            try {
                connection.connect();
                registerListeners();
            } catch (Exception e) {
                Log.e(TAG, "连接失败！");
            }
        }
        return connection;
    }

    /**
     * Returns the endpoints of the own account that have a presence status,
     * optionally only those of the given type; null when not logged in.
     */
    public ArrayList<BitMessageAddress> getOnlineContacts(BitMessageAddress.EndpointType type) {
        String usn = getPref("UserName");
        if (usn.length() > 0 && isLoggedIn()) {
            HashMap<String, BitMessageAddress> map = new HashMap<>();
            Roster roster = Roster.getInstanceFor(connection);
            if (roster != null) {
                try {
                    Collection<Presence> presences = roster.getPresences(JidCreate.bareFrom(usn));
                    for (Presence p : presences) {
                        String from = p.getFrom().toString();
                        BitMessageAddress baddr = new BitMessageAddress(from);
                        baddr.setLabel(p.getStatus());
                        if (type != null && baddr.getType() != type) {// 过滤endpoint
                            continue;
                        }
                        String dId = baddr.getId();
                        if (p.getStatus() != null)
                            map.put(dId, baddr);
                    }
                } catch (XmppStringprepException e) {
                    e.printStackTrace();
                }
            }
            return new ArrayList<BitMessageAddress>(map.values());
        }
        return null;
    }

    public String getPref(String key) {
        if (key == null) {
            return "";
        }
        SharedPreferences sp = context.getSharedPreferences(XmppConnManager.class.getSimpleName(), Context.MODE_PRIVATE);
        return sp.getString(key, "");
    }

    public boolean isContactOnline(String from) {
        if (from == null) {
            return false;
        }
        if (isLoggedIn()) {
            BitMessageAddress doubleEndpoint = new BitMessageAddress(from);
            Roster roster = Roster.getInstanceFor(connection);
            if (roster != null) {
                try {
                    Collection<Presence> presences = roster.getPresences(JidCreate.bareFrom(doubleEndpoint.getNode()));
                    for (Presence p : presences) {
                        if (from.contentEquals(p.getFrom())) {
                            return p.isAvailable();
                        }
                    }
                } catch (XmppStringprepException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    public boolean isLoggedIn() {
        AbstractXMPPConnection current = connection;
        return current != null && current.isAuthenticated();
    }

    /**
     * 会自动连接或创建connection
     *
     * @return -1:代表连接错误； 0:代表登录错误，即未登录； 1:代表登录成功；
     */
    public synchronized int login() {
        // 连接未建立错误-1
        if (getConnection() == null) {
            return -1;
        }
        if (connection.isConnected()) {
            // 此时验证用户名、密码
            if (connection.isAuthenticated()) {
                return 1;
            }
            try {
                String usnAndDomain = getPref("UserName");
                if (!usnAndDomain.contains("@")) {
                    return 0;
                }
                String usn = usnAndDomain.split("@")[0];
                String password = getPref("Password");
                String res = getPref("Resource");
                connection.login(usn, password, Resourcepart.from(res));
                if (connection.isAuthenticated()) {
                    statusText = getPref("StatusText");
                    AppUtils.AppVersion ver = AppUtils.AppVersion.getAppVersion(context);
                    statusText += "(" + ver.format() + ")";
                    setPresence(Presence.Type.available, statusText);
                    Log.d(TAG, "Log in OK: " + res);
                    return 1;
                }
            } catch (Exception e) {
                Log.e(TAG, "发生异常，登录失败！", e);
            }
            return 0;
        } else {
            return -1;
        }
    }

    public void initPrefs() {
        SharedPreferences settings = context.getSharedPreferences(XmppConnManager.class.getSimpleName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        String s = settings.getString("Resource", "");
        if (s.length() == 0) {
            s = String.format(Locale.getDefault(), "CBit%s#", new SimpleDateFormat("ssSSS", Locale.getDefault()).format(new Date()));
            editor.putString("Resource", s);
        }

        if (!settings.contains("ServerPort"))
            editor.putString("ServerPort", "5222");

        if (!settings.contains("UserName"))
            editor.putString("UserName", "");

        if (!settings.contains("Password"))
            editor.putString("Password", "");
        editor.apply();
    }

    /**
     * 可由外部调用，发送消息给指定联系人
     *
     * @param type          目标终端的地址类型
     * @param dstDeviceId   消息发送目的地址，即对方的deviceId
     * @param messageToSend 消息内容
     * @return 消息的thread，发送失败时为null
     */
    public String sendChatMessage(BitMessageAddress.EndpointType type, String dstDeviceId,
                                  String messageToSend) {
        if (isLoggedIn() && dstDeviceId != null && messageToSend != null) {
            ChatManager manager = ChatManager.getInstanceFor(connection);
            if (manager != null) {
                ArrayList<BitMessageAddress> contacts = getOnlineContacts(type); // 得到此类型的在线终端
                if (contacts != null) {
                    for (BitMessageAddress doubleEndpoint : contacts) {
                        if (doubleEndpoint.getType() == type) {
                            if (dstDeviceId.compareTo(doubleEndpoint.getId()) == 0) {
                                try {
                                    Message msg = new Message(JidCreate.from(doubleEndpoint.getRaw()), Message.Type.chat);
                                    msg.setBody(messageToSend);
                                    String tid = ""+System.currentTimeMillis();
                                    msg.setThread(tid);
                                    sendStanza(msg);
                                    Log.i(TAG, "sendMessage: "+ msg.toXML(""));
                                    return tid;
                                } catch (Exception e) {
                                    Log.e(TAG, "sendMessage Exception: ", e);
                                }
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * 发送心跳包
     */
    public void sendKeepAlive() {
        if (getConnection() != null && connection.isAuthenticated()) {
            Ping ping = new Ping(connection.getXMPPServiceDomain());
            sendStanza(ping);
            setPresence(Presence.Type.available, statusText);
        }
    }

    public boolean setPresence(Presence.Type type, String statusText) {
        if (isLoggedIn()) {
            Presence presence = new Presence(type);
            presence.setStatus(statusText);
            try {
                sendStanza(presence);
                return true;
            } catch (Exception e) {
                Log.e(TAG, "setPresence error!");
            }
        }
        return false;
    }
}
