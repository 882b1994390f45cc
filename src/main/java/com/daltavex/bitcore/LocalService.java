/*
 * Background Android service that owns a single device connector and feeds it outgoing sensor
 * messages. The static ServiceFactory builds each connector, so it must be set before the service
 * is created; otherwise switchGateway leaves no connection. onCreate builds the data processor,
 * the message queue sender and the speaker object. It then restores the last device from the
 * "lastConnJson" preference, whose optional leading digit selects the gateway type, and registers
 * a receiver for gateway, disconnect and download broadcasts. Clients bind through LocalBinder and
 * call the public methods, such as the delayed 0xB7 name frames posted through a caller's Handler.
 */
package com.daltavex.bitcore;

import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import speech.BaiduSpeaker;

import com.daltavex.bitcore.sensormessage.MessageQueueSender;
import com.daltavex.bitcore.sensormessage.SensorMessage;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.List;

import app.util.FileIntents;
import app.util.DialogHelper;

import app.device2.DeviceConnector;
import app.device2.DeviceDataProcessor;
import app.device2.DeviceInfo;
import app.device2.LabeledItem;
import app.device2.Dimensions;

/*
 * 连接设备的后台服务
 */
public abstract class LocalService extends Service {
    /**
     * Returned by onBind for every bind; a client casts the IBinder it receives to reach the
     * running service instance.
     */
    public class LocalBinder extends Binder {
        public LocalService getService() {
            //返回本类实例，以便使用其中的公共方法
            return LocalService.this;
        }
    }

   /**
    * Builds the connector for a gateway mode; switchGateway is the only caller and passes this
    * service and its data processor.
    */
   public interface ServiceFactory
    {
        public DeviceConnector create(int mode, Context context, DeviceDataProcessor monitor);
    }

    /**
     * Static, so it outlives service instances; while it is null, switchGateway creates no
     * connector and returns false.
     */
    private static ServiceFactory serviceFactory = null;
    public static void setServiceFactory(ServiceFactory factory)
    {
        serviceFactory = factory;
    }

    private BaiduSpeaker backgroundTask;

    /**
     * Replaced on each successful switchGateway; stays null until a factory exists.
     */
    private DeviceConnector connection = null;//与设备的连接对象

    private final IBinder binder = new LocalBinder();//绑定Binder

    private DeviceDataProcessor monitor = null;

    private MessageQueueSender messageHandler = null;

    /**
     * Needs onCreate to have run, because messageHandler is null until then.
     */
    public void enqueueSensorMessage(SensorMessage msg)
    {
        messageHandler.enqueue(msg);
    }

    public BaiduSpeaker getBackgroundTask() {
        return backgroundTask;
    }

    public DeviceConnector getConnection() {
        return connection;
    }


    public DeviceDataProcessor getMonitor() {
        return monitor;
    }

    public MessageQueueSender getMessageHandler() {
        return messageHandler;
    }

    /**
     * Reports the connector's auto-reconnect flag; false when there is no connector yet.
     * Only the remote (server) gateway auto-reconnects, so callers read it as "on the remote link".
     */
    public boolean isConnected() {
        if (connection != null) {
            return connection.isAutoReconnect();
        }
        return false;
    }

    /**
     * Called at the start of onCreate, before monitor, messageHandler and the connector exist, and
     * again on every onStartCommand, so implementations run more than once.
     */
    public abstract void initialize();


    /**
     * Returns false without touching anything when the requested mode is already active; e.g.
     * current mode 2 and type 2 gives false, while type 0 resets the mode-2 connector, opens a new
     * one and returns true. With no factory the old connector is reset but the field still refers
     * to it.
     */
    public boolean switchGateway(int type)
    {
        if (connection != null)
        {
            if (type == connection.getDeviceMode()) return false;
            // The old connector is notified and reset before the new one is built, so two gateways
            // are never left open together.
            connection.onBeforeConnect();
            connection.reset();//连接不同的网关需要重置连接
        }

        if(serviceFactory != null)
        {
            // In onCreate, monitor is created before this is first reached, so the new connector
            // gets a non-null processor.
            connection = serviceFactory.create(type, this, monitor);  //创建连接对象
            connection.open();
            return true;
        }
        return false;
    }

    /*
     * 延迟发送带名称和数值的指令给设备，发送时播放声音
     */
    public void postSendName(final Handler handler, final int msgNo, final long value, final String name){
        postSendNameDelayed(handler, msgNo, value, name, true);
    }
    /*
     * 延迟1000毫秒发送带名称和数值的指令给设备
     * 数值为4294967295L时不发送数值
     */
    public void postSendNameDelayed(final Handler handler, final int msgNo, final long value, final String name, final boolean shootSound){
        Log.d("sendName", name +":"+value);
        // The task runs on the Handler's thread one second later and only builds and enqueues the
        // frame; sending happens through messageHandler.
        handler.postDelayed(new SendMessageTask(msgNo, value, name, shootSound), 1000);
    }

    /*
     * 把原始数据字列交给连接对象发送
     */
    public void sendRawData(final String rawData){
        if(connection != null){
            // Dropped silently when no connector exists yet.
            connection.setPendingCommand(rawData);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i("LocalService", "onBind service");

        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Runs before the fields below are set, so initialize cannot use monitor, messageHandler
        // or the connection here.
        initialize();//初始化操作

        monitor = new DeviceDataProcessor(this);
        messageHandler = new MessageQueueSender(this);
        messageHandler.start();

        backgroundTask = new BaiduSpeaker( this );

        // Host-app default; a successfully parsed saved connection below overrides it.
        int connectionType = AppConfig.getHostApp().getDeviceGatewayType();
        //取得最后一次连接的设备信息
        String jsonConn = AppConfig.getSensorPrefs().getString("lastConnJson", null);
        DeviceInfo lastConnDeivce = null;
        if(jsonConn != null)
        {
            lastConnDeivce = parseMessageJson(jsonConn);
            if(lastConnDeivce != null){
                // A saved string like "0{...}" has its brace at index 1, so the leading digit 0
                // becomes the type; a string starting with "{" gives type 2, and a prefix that is
                // not a digit also falls back to 2.
                if(jsonConn.indexOf("{") == 1){//网关代码
                    try{connectionType = Integer.parseInt( jsonConn.substring(0, 1));} catch (Exception e) {e.printStackTrace(); connectionType = 2;}
                }else{
                    connectionType = 2;
                }
            }
        }
        // Type 2 needs Bluetooth; without it the service drops to gateway type 0.
        if(connectionType == 2 && !AppConfig.isBluetoothAvailable())
        {
            connectionType = 0;//本机没有蓝牙，则使用直接连接网关
        }

        switchGateway(connectionType);
        // The saved device is applied after switchGateway has opened the connector, so it reaches
        // the connector that is actually in use.
        if(lastConnDeivce != null){
            DeviceConnector conn = getConnection();
            if(conn != null) {
                conn.setDevice(lastConnDeivce, null);
            }
        }

        IntentFilter intentFilter = new IntentFilter("BITSENSOR_GATEWAY_ACTION");
        intentFilter.addAction("GATEWAY_SEND_MSG");
        intentFilter.addAction("CLOSE_CONNECTION_ACTION_STRING");
        // On API 33 and later each receiver needs an export flag: the app's own actions stay
        // unexported, while download completion comes from the system DownloadManager and so is
        // registered as exported. Older versions use one filter.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(actionReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            IntentFilter downloadFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            registerReceiver(actionReceiver, downloadFilter, Context.RECEIVER_EXPORTED);
        } else {
            intentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            registerReceiver(actionReceiver, intentFilter);
        }

        Log.i("LocalService", "创建服务");

    }

    @Override
    public void onDestroy() {
        // Resets the connector, then stops the queue and the processor; monitor and messageHandler
        // must exist, which holds once onCreate has completed.
        if(connection != null) connection.reset();//退出意味着销毁连接
        messageHandler.stop();
        monitor.stop();

        // Any exception from unregistering, for example when the receiver is not registered, is
        // ignored so the teardown continues.
        try{unregisterReceiver(actionReceiver);}catch (Exception e){}

        if(backgroundTask != null) backgroundTask.release();
        Log.i("LocalService", "退出服务");

        super.onDestroy();
    }

    @Override
    public void onRebind(Intent intent) {
        Log.i("LocalService", "onRebind service");

        super.onRebind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("LocalService",
                "onStartCommand service");
        initialize();
        // If the system kills the service, it restarts it and delivers the last intent again,
        // which runs initialize once more.
        return START_REDELIVER_INTENT;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i("LocalService", "onUnbind service");
        // Returning true makes the system call onRebind instead of onBind when clients bind again.
        return true;
    }


    /*
     * 解析保存的连接信息
     * 开头可带一位数字表示网关类型，其后是json数据
     * 成功则返回对象
     * 失败则返回null
    */
    public static DeviceInfo parseMessageJson(final String jsonString){
        // The prefix digit picks the Gson target: 0 Dimensions (Wi-Fi gateway), 1 LabeledItem, anything else
        // DeviceInfo. A missing or unparsable prefix also gives DeviceInfo.
        Gson gson = new Gson();
        try{
            int intPort = 2;
            // Only a brace at index 0 or 1 is accepted, so the prefix is at most one character;
            // "12{...}" has its brace at index 2 and gives null. A null input or malformed JSON
            // throws, and the outer catch returns null.
            final int iIndex0 = jsonString.indexOf("{");
            if(iIndex0 == 0 || iIndex0 == 1)
            {
                String jsonStr = jsonString.substring(iIndex0);
                if(iIndex0 == 1)
                {
                    try{
                        intPort = Integer.parseInt( jsonString.substring(0, iIndex0));
                    } catch (Exception e) {e.printStackTrace();}
                }

                if(intPort == 0)
                {
                    return gson.fromJson(jsonStr, new TypeToken<Dimensions>() {}.getType() );
                }else if(intPort == 1)
                {
                    return gson.fromJson(jsonStr, new TypeToken<LabeledItem>() {}.getType());
                }

                return gson.fromJson(jsonStr, new TypeToken<DeviceInfo>() {}.getType());
            }
            return null;
        }catch (Exception e){
            return null;
        }
    }

    /**
     * Frame layout: 0xB7, then up to 45 name bytes, then, unless value equals 4294967295L, a zero
     * byte and the low 32 bits of value in big-endian order.
     */
    private class SendMessageTask implements Runnable {
        final private int msgNo;
        final private long value;
        final private String name;
        final boolean shootSound;

        SendMessageTask(final int msgNo, final long value, final String name, final boolean shootSound){
            this.msgNo = msgNo;
            this.value = value;
            this.name = name;
            this.shootSound = shootSound;
        }

        @Override
        public void run() {
            //0xB7 Name Value
            if(name.length() > 0){
                // The byte count comes from the platform default charset, so the 45-byte limit
                // applies to encoded bytes, not characters.
                byte[] bytes = name.getBytes();
                int nameLen = bytes.length;
                if(bytes.length > 45) nameLen = 45;//名称最多发送45个字节

                byte[] msgBuffer;
                // Example: name "ab" with value 300 gives nameLen 2 and an 8-byte buffer
                // {0xB7,'a','b',0,0,0,0x01,0x2C}; with value 4294967295L it gives just
                // {0xB7,'a','b'}. Bits of value above the lowest 32 are dropped by the shifts.
                if(value == 4294967295L){
                    msgBuffer = new byte[nameLen + 1];
                }else{
                    msgBuffer = new byte[nameLen + 6];
                    msgBuffer[nameLen + 1] = 0;
                    msgBuffer[nameLen + 2] = (byte)(value >> 24);
                    msgBuffer[nameLen + 3] = (byte)(value >> 16);
                    msgBuffer[nameLen + 4] = (byte)(value >> 8);
                    msgBuffer[nameLen + 5] = (byte)value;
                }

                msgBuffer[0] = (byte) 0xB7;
                System.arraycopy(bytes, 0, msgBuffer, 1, nameLen);

                SensorMessage msg = new SensorMessage(msgNo, msgBuffer);
                msg.setShootSound(shootSound);
                enqueueSensorMessage(msg );
            }
        }
    }


    /**
     * Download completion is handled even when no connector exists; every other action needs a
     * connection and is ignored without one.
     */
    private final BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if(action == null) return;

            if(action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)){
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if(id != -1){
                    openDownloadedFile(id);
                }
                return;

            }

            if(connection == null) return;
            switch (action) {
                case "GATEWAY_SEND_MSG":
                    // The message must arrive as a Serializable extra named "msg"; if it is
                    // missing, nothing is queued.
                    final SensorMessage msg=(SensorMessage)intent.getSerializableExtra("msg");
                    if(msg == null){
                        return;
                    }
                    enqueueSensorMessage(msg);
                    break;
                case "CLOSE_CONNECTION_ACTION_STRING":

                    //断开连接
                    connection.setDevice(null, null);
                    getMessageHandler().restart();

                    getMonitor().clearDevices();

                    AppConfig.getSensorPrefsEditor().remove("lastConnJson").apply();
                    break;
                case "BITSENSOR_GATEWAY_ACTION":
                    final String cmd = intent.getStringExtra("cmd");
                    if (cmd == null) return;
                    if (cmd.equals("restart")) {
                        Log.d("devGateway", "receive action restart");
                        // Asks the current connector to connect again.
                        connection.startConnect(null);
                    } else if (cmd.equals("chPasswd") && connection.getCurrentDevice() instanceof LabeledItem) {
                        //更新服务中的设备口令: the list entry for the connected address holds the new one
                        LabeledItem device = (LabeledItem) connection.getCurrentDevice();
                        // The gateway list is read from preferences as JSON maps. Each entry whose
                        // "addr" equals the device address supplies its "password" as the device
                        // detail. The saved connection is then rewritten as the mode digit
                        // followed by the device JSON, e.g. mode 1 gives "1{...}", the prefix form
                        // parseMessageJson reads back.
                        List<HashMap<String, Object>> gateways = new Gson().fromJson(AppConfig.getSensorPrefs().getString("XMPPDeviceGatewayList", "[]"),
                                new TypeToken<List<HashMap<String, Object>>>() {}.getType());
                        for (HashMap<String, Object> gateway : gateways) {
                            if (device.getAddress().equals(gateway.get("addr"))) {
                                device.setDetail((String) gateway.get("password"));
                                AppConfig.getSensorPrefsEditor().putString("lastConnJson", connection.getDeviceMode() + device.toJson()).apply();
                            }
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Looks up the finished download by id. Only when its status is successful and it has a file
     * Uri does it build an install intent, and if no app can handle that intent it shows a toast.
     */
    private void openDownloadedFile(long downloadId){
        DownloadManager.Query downloadQuery = new DownloadManager.Query();
        downloadQuery.setFilterById(downloadId);
        //set the query filter to our previously Enqueued download
        DownloadManager downloadManager = (DownloadManager) getApplicationContext().getSystemService(DOWNLOAD_SERVICE);

        //Query the download manager about downloads that have been requested.
        Cursor cursor = downloadManager.query(downloadQuery);
        if(cursor.moveToFirst()) {
            int statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
            if (statusIndex == -1) return;
            int status = cursor.getInt(statusIndex);
            if (DownloadManager.STATUS_SUCCESSFUL == status) {

                Uri fileUri = downloadManager.getUriForDownloadedFile(downloadId);
                if (fileUri == null) return;

                Intent intent = FileIntents.createInstallIntentFromUri(this, fileUri);
                if (intent != null) {
                    try {
                        // The toast is shown before startActivity, so it appears even if the
                        // launch then throws.
                        DialogHelper.showToastText("安装程序已启动，请等待...");
                        startActivity(intent);
                    } catch (Exception ex) {
                        DialogHelper.showToastTextWithDuration("没有APP可打开本文件", 3);
                    }
                }
            }
        }
        cursor.close();
    }

}
