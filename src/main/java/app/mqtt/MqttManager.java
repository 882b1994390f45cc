/*
 * Wraps a Paho MqttAndroidClient for the signed-in account. Topics live under a base path derived
 * from the stored session's credentials, and every subscribe, publish and unsubscribe puts the
 * current topicPrefix in front of the topic. A ConcurrentHashMap maps each subscribed topic,
 * without the prefix, to the text of its last payload; it is also the subscription list, so
 * connectComplete and failed subscriptions resubscribe every key in it. Incoming messages have the
 * prefix cut off, update the map unless the topic starts with "_BIT_", and are then passed to the
 * optional user callback. connect closes any live connection first, which unsubscribes all cached
 * topics and empties the map before disconnecting.
 */
package app.mqtt;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import app.dornevia.web.UserSession;
import app.dornevia.web.Downloader;

import java.security.SecureRandom;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * 应用内部 MQTT 管理器封装。
 * <p>
 * 封装 Paho MQTT 客户端，提供连接、订阅、发布、缓存等高级功能。
 */
public class MqttManager {

    /**
     * This main-thread handler carries the two-second resubscribe retries, and disconnect removes
     * everything pending on it, which cancels those retries.
     */
    private final Handler handler;
    // 当前主题的消息缓存
    private final ConcurrentHashMap<String, String> cache = new ConcurrentHashMap<>();
    // Paho MQTT 客户端实例
    private final MqttAndroidClient client;
    private final String username;
    private final String password;
    // 基础主题（基于会话生成的 MD5 哈希）
    private final String baseTopic;
    // 当前主题前缀
    private String topicPrefix;
    // 用户回调接口
    private MqttCallbackExtended userCallback;

    /**
     * 构造函数，初始化 MQTT 客户端。
     *
     * @param context 应用上下文
     */
    public MqttManager(Context context) {
        topicPrefix = "";
        userCallback = null;
        handler = new Handler(Looper.getMainLooper());

        UserSession session = UserSession.load(context);
        // Any change to this token or to its Base64 flags changes the hex digest below, and with
        // it every topic path this account uses.
        String token = session.getUserName() + "::" + session.getPassword();
        String tokenEncoded = Base64.encodeToString(token.getBytes(), Base64.URL_SAFE);

        baseTopic = Downloader.md5Hex(tokenEncoded) + "/";

        // The millisecond suffix gives each instance its own client ID under the same base topic.
        String clientId = baseTopic + System.currentTimeMillis();

        String encrypted = "dGNwOi8vcm0ubXliaXRsYWIubmV0OjE5ODgzfGJpdG1ha2UzMDkxfHZXSzMyMyEjX2Zlcjl4";
        // The decoded text is split on "|" into three fields, used in order as the server URI, the
        // user name and the password.
        String url = new String(Base64.decode(encrypted.getBytes(), Base64.NO_WRAP));
        String[] array = url.split("\\|");
        url = array[0];
        url = url.replace("83", "84");
        // Paho reads the "ssl" scheme as a TLS connection, which fits the socket factory that
        // connect sets.
        url = url.replace("tcp", "ssl");

        client = new MqttAndroidClient(context, url, clientId);
        client.setTraceEnabled(false);
        username = array[1];

        client.setCallback(new MqttCallbackExtended() {

            @Override
            public void messageArrived(String topic, MqttMessage message) throws Exception {

                // Only the length is checked: the first topicPrefix.length() characters are cut
                // off, so with prefix "abc/" the topic "abc/led" becomes "led".
                if (topic.length() <= topicPrefix.length()) return;
                topic = topic.substring(topicPrefix.length());

                // 更新内部缓存
                if (!topic.startsWith("_BIT_")) {
                    // The payload bytes are decoded with the platform's default charset.
                    String value = new String(message.getPayload());
                    cache.put(topic, value);
                }

                // 派发给用户回调
                if (userCallback != null) userCallback.messageArrived(topic, message);
            }

            @Override
            public void connectionLost(Throwable cause) {
                if (userCallback != null) userCallback.connectionLost(cause);
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
                if (userCallback != null) userCallback.deliveryComplete(token);
            }

            @Override
            public void connectComplete(boolean reconnect, String serverURI) {

                // With buffering enabled and persisted, Paho holds messages published while
                // offline and sends them after reconnecting; these options are set only on the
                // first connect.
                if (!reconnect) {
                    // 首次连接时设置断线缓冲选项
                    DisconnectedBufferOptions opt = new DisconnectedBufferOptions();
                    opt.setBufferEnabled(true);
                    opt.setPersistBuffer(true);
                    client.setBufferOpts(opt);
                }

                // Resubscribing on every connect is needed because clean sessions leave no
                // subscriptions on the server after a reconnect.
                resubscribeAll();

                if (userCallback != null) {
                    userCallback.connectComplete(reconnect, serverURI);
                }
            }

        });

        password = array[2];
    }

    /**
     * 订阅主题的内部方法，带自动重试机制。
     * 如果订阅失败，会在 2 秒后重新订阅全部主题。
     *
     * @param topic 要订阅的主题
     */
    private void subscribeTopic(String topic) {
        try {
            // Subscribes with QoS 0, under the current topicPrefix.
            client.subscribe(topicPrefix + topic, 0, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken token) {

                }

                @Override
                public void onFailure(IMqttToken token, Throwable exception) {
                    // The retry resubscribes the whole map, not just this topic, and only if the
                    // client is still connected two seconds later.
                    handler.postDelayed(() -> retryIfConnected(), 2000);
                }

                private void retryIfConnected() {
                    if (client.isConnected()) {
                        resubscribeAll();
                    }
                }

            });

        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * 创建自定义 SSL 套接字工厂，用于 MQTT over TLS 连接。
     * 使用系统默认的信任管理器验证服务器证书。
     *
     * @return 配置好的 SSL 套接字工厂
     * @throws Exception 如果创建过程中出错
     */
    public static SSLSocketFactory createSocketFactory() throws Exception {

        SSLContext ctx = SSLContext.getInstance("TLSv1.2");
        // Passing null managers makes the context use the platform's default key and trust
        // managers.
        ctx.init(null, null, new SecureRandom());
        return ctx.getSocketFactory();
    }

    /**
     * 添加主题到缓存中。
     * 如果主题不存在，则添加空字符串值。
     *
     * @param topic 要添加的主题
     */
    public void addTopic(String topic) {
        // An existing cached value is kept; only a new topic gets "".
        if (!cache.containsKey(topic)) cache.put(topic, "");
    }

    /**
     * 异步连接到MQTT服务器。
     * 使用指定的回调通知连接结果。
     *
     * @param rspListener 连接结果的回调接口
     * @return 如果连接尝试成功启动返回true，否则返回false
     */
    public boolean connect(IMqttActionListener rspListener) {
        // 首先断开任何现有连接
        boolean wasConnected = isConnected();

        // 连接选项
        MqttConnectOptions mOpts = new MqttConnectOptions();
        mOpts.setUserName(username);
        mOpts.setPassword(password.toCharArray());
        try {
            // If the factory cannot be made, the error is only logged and the options keep their
            // default socket factory.
            mOpts.setSocketFactory(createSocketFactory());
        } catch (Exception exc) {
            exc.printStackTrace();
        }
        // Automatic reconnect, a clean session, a 20-second keep-alive and up to 8000 in-flight
        // messages.
        mOpts.setAutomaticReconnect(true);
        mOpts.setCleanSession(true);
        mOpts.setKeepAliveInterval(20);
        mOpts.setMaxInflight(8000);

        // When already connected this returns true before the new connect is even tried, so the
        // return value does not report the outcome of connectWith.
        if (wasConnected) {
            // The new connection is started only once the old one has been closed.
            disconnect(() -> connectWith(mOpts, rspListener));
            return true;
        }
        // Not connected: this still clears pending handler work, such as retries, before
        // connecting.
        disconnect();
        return connectWith(mOpts, rspListener);
    }

    private boolean connectWith(MqttConnectOptions mOpts, IMqttActionListener rspListener) {
        try {
            // 尝试异步连接到服务器
            client.connect(mOpts, null, rspListener);
            return true;
        } catch (Exception e) {
            Log.e("mqttConnect", "连接异常");
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 断开与MQTT服务器的连接并清理资源。
     * 首先取消所有挂起的异步操作，如果已连接则取消所有订阅后断开。
     */
    public void disconnect() {
        disconnect(null);
    }

    /**
     * Same as disconnect(); then, if not null, runs once the client has disconnected, or at once
     * when it was not connected.
     */
    private void disconnect(Runnable then) {

        // 取消所有挂起的异步动作
        handler.removeCallbacksAndMessages(null);

        // 检查是否已连接
        boolean isConnected = false;
        // Any exception from isConnected is treated as not connected.
        try {
            isConnected = client.isConnected();
        } catch (Exception ignore) {
        }
        if (!isConnected) {
            if (then != null) then.run();
            return;
        }

        // then runs whether the disconnect succeeds or fails, so a reconnect from connect goes
        // ahead either way.
        final IMqttActionListener done = new IMqttActionListener() {
            @Override
            public void onSuccess(IMqttToken t) {
                if (then != null) then.run();
            }

            @Override
            public void onFailure(IMqttToken t, Throwable ex) {
                if (then != null) then.run();
            }
        };

        // 取消所有订阅，完成后断开连接
        unsubscribeAll(new IMqttActionListener() {
            @Override
            public void onSuccess(IMqttToken token) {
                try {
                    // A quiesce timeout of 0 disconnects without waiting for in-flight work to
                    // finish.
                    client.disconnect(0, null, done);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (then != null) then.run();
                }
            }

            @Override
            public void onFailure(IMqttToken token, Throwable match) {
                try {
                    client.disconnect(0, null, done);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (then != null) then.run();
                }
            }
        });
    }

    /**
     * 从缓存中获取主题的值。
     *
     * @param topic 主题
     * @return 缓存的值，如果不存在则返回空字符串
     */
    public String getCachedValue(String topic) {
        String result = cache.get(topic);
        // Unknown topics and topics with no message yet both return "", so callers cannot tell
        // those two cases apart.
        return result == null ? "" : result;
    }

    /**
     * 获取子路径的完整主题路径。
     * 在基础主题后面添加子路径和 "/"。
     *
     * @param sub 子路径
     * @return 完整主题路径
     */
    public String getTopicPath(String sub) {
        // With base topic "<hash>/", the sub path "lamp" gives "<hash>/lamp/".
        return baseTopic + sub + "/";
    }

    /**
     * ID of a project for remote control: the topic path of the project in this account's topic
     * space. A controlling phone uses it as its topic prefix.
     *
     * @param projectName 项目名称
     * @return 项目ID
     */
    public String buildRmid(String projectName) {
        // Identical to getTopicPath, so a phone that uses this as its prefix reaches this
        // project's topics.
        return getTopicPath(projectName);
    }

    /**
     * 检查 MQTT 客户端是否已连接。
     *
     * @return 如果已连接则返回 true，否则返回 false
     */
    public boolean isConnected() {
        try {
            // Only IllegalArgumentException is caught and turned into false; other exceptions
            // reach the caller.
            return client.isConnected();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 发布消息到默认 QoS（0）的主题。
     *
     * @param topic   主题
     * @param message 消息内容的字节数组
     */
    public void publish(String topic, byte[] message) {
        publishWithQos(topic, message, 0);
    }

    /**
     * 发布消息到主题。
     * 如果未连接会先尝试重新连接。
     *
     * @param topic   主题
     * @param message 消息内容的字节数组
     * @param qos     服务质量（当前未使用，消息始终以 QoS 0 发送）
     */
    public void publishWithQos(String topic, byte[] message, int qos) {
        // A null payload is ignored without any log.
        if (message == null) return;

        try {
            // 未连接时先尝试重连
            if (!client.isConnected()) {
                // The connect is asynchronous and the publish below goes ahead without waiting; if
                // the client rejects it, the catch below only logs the exception.
                connect(null);
            }

            MqttMessage mqttMessage = new MqttMessage();
            mqttMessage.setPayload(message);
            mqttMessage.setQos(0);

            client.publish(
                    topicPrefix + topic, mqttMessage,
                    null,
                    new IMqttActionListener() {
                        @Override
                        public void onSuccess(IMqttToken token) {
                        }

                        @Override
                        public void onFailure(IMqttToken token, Throwable exception) {
                        }
                    });


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 发布文本消息到默认 QoS（0）的主题。
     *
     * @param topic 主题
     * @param text  文本消息
     */
    public void publishText(String topic, String text) {
        // The text is encoded with the platform's default charset, which matches how
        // messageArrived decodes payloads.
        publishWithQos(topic, text.getBytes(), 0);
    }

    /**
     * 发布文本消息到主题。
     *
     * @param topic 主题
     * @param text  文本消息
     * @param qos   服务质量，传给 publishWithQos
     */
    public void publishTextWithQos(String topic, String text, int qos) {
        publishWithQos(topic, text.getBytes(), qos);
    }

    /**
     * 设置用户回调接口。
     * 内部回调会派发给用户回调。
     *
     * @param callback 用户回调
     */
    public void setCallback(MqttCallbackExtended callback) {
        this.userCallback = callback;
    }

    /**
     * 设置主题前缀，用于构建完整的主题路径。
     *
     * @param prefix 主题前缀
     */
    public void setTopicPrefix(String prefix) {
        topicPrefix = prefix;
    }

    /**
     * 重新订阅缓存中的所有主题。
     * 用于连接恢复后恢复订阅。
     * 带自动重试机制，当订阅失败时延迟2秒后重试。
     */
    public void resubscribeAll() {
        // An empty map means there is nothing to subscribe, so no request is sent.
        if (cache.size() == 0) return;

        int size = cache.size();
        String[] topics = new String[size];
        // The new int array is all zeros, so every topic is subscribed at QoS 0.
        int[] qos = new int[size];

        int i = 0;
        for (String topic : cache.keySet()) {
            // The array is sized from an earlier size() read and filled from a walk over the keys.
            topics[i++] = topicPrefix + topic;
        }

        try {
            client.subscribe(topics, qos, null, new IMqttActionListener() {
                private void retryIfConnected() {
                    if (client.isConnected()) resubscribeAll();
                }

                @Override
                public void onSuccess(IMqttToken token) {
                }

                @Override
                public void onFailure(IMqttToken token, Throwable exception) {
                    // Retries every two seconds while failures continue and the client stays
                    // connected; disconnect cancels any retry still pending.
                    handler.postDelayed(() -> retryIfConnected(), 2000);
                }


            });

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 订阅主题并将其添加到缓存中。
     * 如果主题不存在则添加到缓存，如果已连接则订阅。
     *
     * @param topic 要订阅的主题
     */
    public void subscribeAndCache(String topic) {
        addTopic(topic);
        // When offline the topic is only stored, and connectComplete subscribes it through
        // resubscribeAll.
        if (!client.isConnected()) return;

        subscribeTopic(topic);
    }

    /**
     * 取消订阅所有主题。
     * 清空缓存并取消订阅了所有已缓存的主题。
     *
     * @param rspListener 取消订阅结果的回调接口
     */
    public void unsubscribeAll(IMqttActionListener rspListener) {
        // When offline this returns without clearing the map or calling rspListener.
        if (!client.isConnected()) return;

        try {
            String[] topics = new String[cache.size()];
            int i = 0;
            for (String topic : cache.keySet()) {
                topics[i++] = topicPrefix + topic;
            }
            // The map is cleared before the unsubscribe request, so cached values are lost
            // whatever the result.
            cache.clear();

            client.unsubscribe(topics, null, rspListener);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
