/*
 * Manages a LAN connection to a device found through the Wi-Fi gateway or UDP discovery, and each
 * find is broadcast as a DEVICE_GATEWAY_FINDER_ACTION intent. Connecting runs LanConnectThread,
 * which retries a TCP connect until it can hand its streams to a session. Reaching state 2 then
 * triggers queryDeviceInfo, which sets the camera URL and broadcasts a new device view.
 * onNetworkChanged turns Wi-Fi events into a status line and states, and onAttach opens an action
 * menu whose items call the device's wificonf.sh and rmconf.sh endpoints over HTTP.
 */
package app.gateway;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.Html;
import android.util.Log;
import android.view.View;

import com.daltavex.bitcore.AppConfig;
import com.daltavex.bitcore.sensormessage.MessageQueueSender;
import com.daltavex.bitcore.sensormessage.SensorMessage;
import com.daltavex.bitmaker.R;
import com.daltavex.bitsensorctrlcenter.FileBrowserActivity;
import com.daltavex.bitsensorctrlcenter.httpserver.VirtualDeviceInfo;
import com.daltavex.utils.bitlan.DeviceFinder;
import com.daltavex.utils.bitlan.DeviceFinderUDP;
import com.daltavex.utils.bitlan.ServerDeviceInfo;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import app.dornevia.web.Downloader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.HashMap;

import app.wifi.NetworkUtil;
import app.wifi.WifiApUtil;
import app.wifi.WifiScanUtil;

import app.util.AppUtils;
import app.util.DialogHelper;

import app.device2.DeviceConnector;
import app.device2.DeviceDataProcessor;
import app.device2.DeviceInfo;
import app.device2.Dimensions;

import httpclient.HttpCallback;

public class WifiGatewayDevice extends DeviceConnector {

    /**
     * Shared instance returned by getInstance; it is replaced whenever a different data processor
     * is passed in.
     */
    private static WifiGatewayDevice sInstance;
    /**
     * Set while a device-info request is in flight so queryDeviceInfo never starts a second one;
     * every callback path clears it.
     */
    private boolean queryRunning = false;
    /**
     * Time in milliseconds of the last accepted menu open, used by onAttach to reject clicks less
     * than 1000 ms apart.
     */
    private long lastClickTime = 0;

    /**
     * Current Wi-Fi name. It is null when Wi-Fi is off, when the reported name starts with "<", or
     * after the device is cleared.
     */
    private String ssid = null;
    /**
     * BSSID of the last connected access point. The empty string means none, so the first
     * connection always counts as a change.
     */
    private String bssid = "";

    /**
     * UDP finder created once in the constructor; onReady starts it and onBeforeConnect stops it.
     */
    private final DeviceFinderUDP finder;
    /**
     * Turns finder events into DEVICE_GATEWAY_FINDER_ACTION broadcasts with a mode extra: 1 for a
     * found device, 2 when searching ends, 3 for a failure carrying its message.
     */
    private final DeviceFinder.DeviceFinderListener finderCallback = new DeviceFinder.DeviceFinderListener() {

        @Override
        public boolean shouldKeepSearching() {
            // Always broadcasts mode 2 and returns false.
            Intent intent = new Intent();
            intent.setAction("DEVICE_GATEWAY_FINDER_ACTION");
            intent.putExtra("mode", 2);// 结束
            getContext().sendBroadcast(intent);
            return false;
        }

        @Override
        public boolean onDeviceFound(String devIp, ServerDeviceInfo dev) {
            // 广播找到的新设备
            Intent intent = new Intent();
            intent.setAction("DEVICE_GATEWAY_FINDER_ACTION");
            intent.putExtra("mode", 1);//找到新设备
            intent.putExtra("name", dev.getServerNameDisplay());
            String a[] = devIp.split(":", 2);
            if (a.length == 2) {//这里地址是有端口号的
                intent.putExtra("port", Integer.parseInt(a[1]));
                devIp = a[0];
            }
            intent.putExtra("addr", devIp);
            Log.e("name============", dev.getServerNameDisplay());
            getContext().sendBroadcast(intent);
            return true;
        }

        @Override
        public void onFailure(String message) {
            // 失败
            Intent intent = new Intent();
            intent.setAction("DEVICE_GATEWAY_FINDER_ACTION");
            intent.putExtra("mode", 3);
            intent.putExtra("message", message);
            getContext().sendBroadcast(intent);
        }
    };

    /**
     * Builds a new connector on first use or when the processor differs from the current data
     * sink, so a caller with a new processor never gets a connector bound to the old one.
     */
    public static synchronized WifiGatewayDevice getInstance(Context context, final DeviceDataProcessor processor) {
        if (sInstance == null || sInstance.getDataSink() != processor) {
            sInstance = new WifiGatewayDevice(context, processor);
        }
        return sInstance;
    }

    public WifiGatewayDevice(Context context, DeviceDataProcessor processor) {
        super(context, processor ,false);
        setNetworkInfo("局域网模式");

        // The local address is read here for the finder's legacy parameters, with ports 9996 and
        // 9995, and read again in startDeviceDiscovery before each search.
        String localIp = WifiScanUtil.getNetworkAddress(WifiScanUtil.getWifiManager(getContext()));
        finder = new DeviceFinderUDP(context, finderCallback);
        finder.setOldDeviceParams(localIp, 9996, 9995);
    }

    /**
     * Menu item 1: fetches the device configuration and lets WifiConfigCallback drive router
     * selection, password entry and restart.
     */
    private void queryWifiConfig(final Activity activity, final String address) {
        Downloader.open("http://" + address + "/cgi-bin/wificonf.sh?action=get", new WifiConfigCallback(this, activity, address));
    }

    /**
     * Menu item 2: reads the configuration first so the user sees which router would be dropped
     * before sta_disable=1 is sent.
     */
    private void disconnectWifiRouter(final Activity activity, final String address) {
        Downloader.open("http://" + address + "/cgi-bin/wificonf.sh?action=get", new HttpCallback() {

            @Override
            public void onError(int code, String err) {
                DialogHelper.showTextMessage(activity, "获取配置信息失败，检查连接的是否为 BitWiFi");
            }

            @Override
            public void onSuccess(String response) {
                Gson gson = new Gson();
                try {// 强制转换为基本类型
                    HashMap<String, String> map = gson.fromJson(response, new TypeToken<HashMap<String, String>>() {
                    }.getType());

                    if (map != null) {// 成功获取到配置
                        String ssid = map.get("NETWORK_STA_SSID");
                        String disfalg = map.get("NETWORK_STA_DISABLE");
                        String apflag = map.get("NETWORK_AP_DISABLE");
                        // A station flag of "1" means the link is already off, so nothing is sent.
                        // An access-point flag of "1" refuses the request. Any other values,
                        // including missing keys, reach the confirmation dialog.
                        if ("1".equals(disfalg)) {
                            DialogHelper.showToastTextWithDuration("本Wi-Fi已关闭与路由器的连接", 1);
                        } else if ("1".equals(apflag)) {
                            DialogHelper.showToastTextWithDuration("无法关闭本Wi-Fi与路由器的连接", 3);
                        } else {
                            // The SSID comes from NETWORK_STA_SSID and shows as "null" in the text
                            // when that key is absent.
                            DialogHelper.showQueryDialog(activity, "当前连接的路由器为：" + ssid + "\n确定要取消与该路由器的连接吗？", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // 断开连接
                                    Downloader.open("http://" + address + "/cgi-bin/wificonf.sh?action=set&sta_disable=1", new HttpCallback() {

                                        @Override
                                        public void onError(int code, String err) {
                                            DialogHelper.showTextMessage(activity, "关闭失败，请重试");
                                        }

                                        @Override
                                        public void onSuccess(String response) {
                                            DialogHelper.showToastTextWithDuration("已取消与路由器的连接，下次重启生效", 1);
                                        }
                                    });
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    // Malformed JSON ends here with a toast and no dialog.
                    DialogHelper.showToastTextWithDuration("传回的数据有误", 3);
                }
            }
        });
    }

    /**
     * Opens the device's root page through Downloader; the upgrade prompt of menu item 0 uses it.
     */
    private static void openRouterWebPage(final Dimensions currentDevice, Activity activity, View view) {
        Downloader.openWebPage(activity, "http://" + currentDevice.getAddress());
    }

    /**
     * The which index follows the item order in showActionMenu: 0 blink test, 1 connect router, 2
     * disconnect router, 3 config page, 4 firmware flashing, 5 firmware list. Nothing runs when no
     * device is set.
     */
    private void onActionMenuClick(final Activity activity, final String devIp, DialogInterface dialog, int which) {

        Dimensions currentDevice = (Dimensions) getCurrentDevice();
        if (currentDevice == null) {
            return;
        }

        switch (which) {
            case 0: {// 状态灯快闪
                String ver = currentDevice.getName();
                // The version is read from a name ending in "(major.minor)". For "Gateway(1.2)"
                // the text between the last "(" and the final ")" is "1.2", giving major 1 and
                // minor 2.
                if (ver.endsWith(")")) {// 版本号
                    int beginner = ver.lastIndexOf("(");
                    if (beginner > 0) {
                        ver = ver.substring(beginner + 1, ver.length() - 1);
                        String v[] = ver.split("\\.");
                        if (v.length == 2) {
                            int majorVer;
                            int minorVer;
                            // Non-numeric parts set both numbers to Integer.MAX_VALUE, so the
                            // upgrade check below fails and the blink command is sent.
                            try {
                                majorVer = Integer.parseInt(v[0]);
                                minorVer = Integer.parseInt(v[1]);
                            } catch (NumberFormatException e) {
                                majorVer = Integer.MAX_VALUE;
                                minorVer = Integer.MAX_VALUE;
                            }
                            // With major at most 1 and minor at most 3, such as 1.2, the user is
                            // asked to upgrade through the config page and no command is sent.
                            if (majorVer <= 1 && minorVer <= 3) {
                                DialogHelper.showQueryDialog(activity, Html.fromHtml("本功能需要升级Wi-Fi模块软件系统到最新版本才能实现，需要升级吗？<br><br>" +
                                                "点击确认之后，<font color=yellow>在配置界面点击下方的升级提示栏</font>，如果没有提示升级则可能连接的不是有效的比特Wi-Fi。"),
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                openRouterWebPage(currentDevice, activity, v);
                                            }
                                        });
                            } else {
                                Downloader.open("http://" + currentDevice.getAddress() + "/cgi-bin/rmconf.sh?action=testwifi", new HttpCallback() {

                                    @Override
                                    public void onError(int code, String err) {
                                        DialogHelper.showToastTextWithDuration("只有比特Wi-Fi才有该功能", 2);
                                    }

                                    @Override
                                    public void onSuccess(String response) {
                                        DialogHelper.showToastText("观察比特Wi-Fi模块状态灯是否快闪2秒");
                                    }
                                });
                            }
                            // This break skips the fallback request below. Names without a ")"
                            // suffix, with "(" at index 0 or missing, or with a version that does
                            // not split into exactly two parts all fall through to it.
                            break;
                        }
                    }
                }

                // The fallback sends the same testwifi request, but its message refers to the
                // latest system version.
                Downloader.open("http://" + currentDevice.getAddress() + "/cgi-bin/rmconf.sh?action=testwifi", new HttpCallback() {

                    @Override
                    public void onError(int code, String err) {
                        DialogHelper.showToastTextWithDuration("只有比特Wi-Fi才有该功能", 2);
                    }

                    @Override
                    public void onSuccess(String response) {
                        DialogHelper.showToastText("观察最新版本的比特Wi-Fi系统状态灯是否快闪2秒");
                    }
                });
                break;
            }
            case 1: {// 快速连接路由器
                queryWifiConfig(activity, devIp);
                break;
            }
            case 2: {// 取消连接路由器
                disconnectWifiRouter(activity, devIp);
                break;
            }
            case 3: {// 打开配置页面
                Downloader.openWebPage(activity, "http://" + currentDevice.getAddress());
                break;
            }
            // Item 4 only explains flashing; the firmware picker opens after the user confirms.
            case 4: {// 固件更新
                DialogHelper.showQueryDialog(activity, Html.fromHtml("烧写固件相当于更新主控中的软件系统，用于增强主控的功能和修复软件系统中的错误。<br><br>" +
                                "注意：<br>" +
                                "1. 首先确保APP与主控保持连接。<br>" +
                                "2. <font color=yellow>创客系列主控只有最新版(等级7或以上)的支持烧写，如果烧写失败则说明该版本的主控不支持烧写。</font><br>" +
                                "3. 创客系列主控需要进入<font color=yellow>复位模式</font>才能烧写，进入复位模式的方法详见说明书。<br>" +
                                "4. 其他主控请根据说明书确定是否可以烧写固件。"),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                FileBrowserActivity.startFirmwarePick(activity);
                            }
                        });
                break;
            }
            case 5: {// 显示固件列表
                FileBrowserActivity.openFirmwares(activity);
                break;
            }
        }
    }

    /**
     * Runs on the CheckGateway thread started by onReady, so the blocking socket probe and the
     * sleep stay off the caller's thread.
     */
    private void startDeviceDiscovery() {

        String gwAddress = WifiScanUtil.getGatewayAddress(getContext());

        if (gwAddress != null) {

            try {
                // A plain TCP connect to the gateway on AppConfig.discoveryPort. If it succeeds,
                // the gateway is broadcast as a found device; any failure is ignored so the UDP
                // search still runs.
                Socket socket = new Socket(gwAddress, AppConfig.discoveryPort);
                socket.close();

                // 广播网关设备
                Intent intent = new Intent();
                intent.setAction("DEVICE_GATEWAY_FINDER_ACTION");
                intent.putExtra("mode", 1);//找到新设备
                intent.putExtra("name", "局域网默认");
                intent.putExtra("addr", gwAddress);
                getContext().sendBroadcast(intent);
            } catch (Exception ex) {
            }

        }
        // Waits 500 ms between the gateway probe and starting the UDP finder.
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // The broadcast target is taken from the local address read fresh here, and the finder
        // searches for the _bitmake._tcp. service.
        String localIp = WifiScanUtil.getNetworkAddress(WifiScanUtil.getWifiManager(getContext()));
        finder.setBroadcastIP(localIp);
        finder.start(true, "_bitmake._tcp.");
    }

    /**
     * The item order must match the which cases in onActionMenuClick; the cancel button has no
     * listener.
     */
    private void showActionMenu(final Activity activity, final String devIp) {
        DialogHelper.createSimpleChoiceDialog(activity
                , "Wi-Fi设备网关配置"
                , new String[]{
                        "发送状态灯快闪命令",
                        "快速连接 本Wi-Fi模块到路由器",
                        "取消连接 本Wi-Fi模块到路由器",
                        "打开详细配置页面",
                        "烧写固件",
                        activity.getString(R.string.show_firmwares)
                }, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onActionMenuClick(activity, devIp, dialog, which);
                    }
                }, activity.getString(android.R.string.cancel), null).show();
    }

    public void refreshSsid() {
        // Cleared first so ssid stays null on every early return below.
        ssid = null;
        WifiManager wifimanager = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifimanager == null) {
            return;
        }
        WifiInfo wifiinfo = wifimanager.getConnectionInfo();

        if (wifimanager.isWifiEnabled() && wifiinfo != null) {
            String ssid_current = wifiinfo.getSSID();
            // A name starting with "<" is treated as no network, since Android reports an unknown
            // SSID in angle brackets.
            if (ssid_current != null && !ssid_current.startsWith("<")) {
                ssid = ssid_current;
            }
        }
    }

    /**
     * True when Wi-Fi is on, the phone is a hotspot, or any network is connected.
     */
    @Override
    public boolean isSupported() {
        WifiManager wifiManager = WifiScanUtil.getWifiManager(getContext());
        return wifiManager.isWifiEnabled() || WifiApUtil.isApEnabled(wifiManager) || NetworkUtil.isNetworkConnected(getContext());
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void setDevice(DeviceInfo newDevice, Activity activity) {
        // Clearing the device also clears the cached SSID before the base class handles the
        // change.
        if (newDevice == null) {
            ssid = null;
        }
        super.setDevice(newDevice, activity);
    }

    /**
     * Enqueues one message holding the two bytes FF FF, with its shoot sound turned off.
     */
    @Override
    public void onSensorMessage(MessageQueueSender sender) {
        // FF FF
        sender.enqueue(
                new SensorMessage(0, new byte[]{
                        (byte) 0xFF,
                        (byte) 0xFF,
                }).setShootSound(false));

    }

    @Override
    public int getDeviceMode() {
        return 0;
    }

    /**
     * Event type 0 reads the active network and sends connection states. Type 1 only updates the
     * status text from the supplicant state and broadcasts it. Other types do nothing.
     */
    @Override
    public void onNetworkChanged(int eventType) {

        WifiManager wifimanager = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifimanager == null) {
            return;
        }
        WifiInfo wifiinfo = wifimanager.getConnectionInfo();

        if (eventType == 0) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) getContext().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (mConnectivityManager == null) {
                return;
            }
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            // No active network resets the BSSID, so the next connection counts as new, and
            // reports state 0.
            if (mNetworkInfo == null) {// 网络不可用
                bssid = "";
                setNetworkInfo("Wi-Fi " + getContext().getString(R.string.disconnected));
                sendState(0);
                return;
            }
            //如果是Wifi
            if (mNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {

                NetworkInfo.State wifiState = mNetworkInfo.getState();
                // Only the CONNECTED and DISCONNECTED Wi-Fi states are handled; others, such as
                // CONNECTING, change nothing.
                if (wifiState == NetworkInfo.State.CONNECTED || wifiState == NetworkInfo.State.DISCONNECTED) {// 已连接、断开连接

                    if (wifimanager.isWifiEnabled()) {

                        String bssid_current = wifiinfo.getBSSID();

                        if (bssid_current != null && wifiState == NetworkInfo.State.CONNECTED) {// wifi连上了

                            setNetworkInfo("Wi-Fi: " + wifiinfo.getSSID());
                            // A new BSSID is recorded and state 3 is sent. The BSSID is kept while
                            // Wi-Fi stays enabled, so a drop and reconnect to the same access
                            // point only updates the status text.
                            boolean networkChanged = bssid.compareTo(bssid_current) != 0;// wifi改变了
                            if (networkChanged) {
                                this.bssid = bssid_current;
                                sendState(3);
                            }
                            return;
                        }
                    } else {
                        // With Wi-Fi disabled the BSSID is forgotten, so the next connection sends
                        // state 3.
                        bssid = "";
                    }
                    // Reached for a DISCONNECTED state, a missing BSSID, or Wi-Fi turned off.
                    setNetworkInfo("Wi-Fi " + getContext().getString(R.string.disconnected));
                    sendState(0);
                }
            }
        } else if (eventType == 1) {
            // Each listed supplicant state maps to a status text; any other state returns early
            // without broadcasting.
            if (wifiinfo.getSupplicantState() == SupplicantState.COMPLETED) {
                setNetworkInfo("Wi-Fi: " + wifiinfo.getSSID());
            } else if (wifiinfo.getSupplicantState() == SupplicantState.AUTHENTICATING) {
                setNetworkInfo("Wi-Fi: " + wifiinfo.getSSID() + " 验证中");
            } else if (wifiinfo.getSupplicantState() == SupplicantState.ASSOCIATING
                    || wifiinfo.getSupplicantState() == SupplicantState.FOUR_WAY_HANDSHAKE
                    || wifiinfo.getSupplicantState() == SupplicantState.GROUP_HANDSHAKE) {
                setNetworkInfo("Wi-Fi: " + wifiinfo.getSSID() + " " + getContext().getString(R.string.connecting));
            } else if (wifiinfo.getSupplicantState() == SupplicantState.ASSOCIATED) {
                setNetworkInfo("Wi-Fi: " + wifiinfo.getSSID() + " 已关联");
            } else if (wifiinfo.getSupplicantState() == SupplicantState.DISCONNECTED) {
                setNetworkInfo("Wi-Fi " + getContext().getString(R.string.disconnected));
            } else {
                return;
            }

            // The BITSENSOR_CONN_STATE broadcast carries the updated status text to listeners.
            Intent intent = new Intent();
            intent.setAction("BITSENSOR_CONN_STATE");
            intent.putExtra("networkInfo", getNetworkInfo());
            getContext().sendBroadcast(intent);
        }
    }

    /**
     * Opening the menu needs a set and connected device, at most one accepted click per second,
     * and an address starting with 10.10. unless the build is debuggable.
     */
    @Override
    public void onAttach(final Activity activity) {
        final Dimensions currentDevice = (Dimensions) getCurrentDevice();
        if (currentDevice == null || !isConnected()) {// 未连接
            DialogHelper.showToastTextWithDuration("只有连上比特创造设备的\nWi-Fi 才能打操作菜单", 2);
            return;
        }
        long currentClickTime = System.currentTimeMillis();
        if (currentClickTime - lastClickTime < 1000) {// 很短时间内点击了多次
            DialogHelper.showToastWithDuration(R.string.click_one_per_second_quickest, 2);
            return;
        }
        // Updated only after the checks above pass, so rejected clicks do not restart the
        // one-second window.
        lastClickTime = currentClickTime;

        // 获取主机地址
        final String newDevAddr = currentDevice.getAddress();
        boolean localNet = newDevAddr != null && newDevAddr.startsWith("10.10.");
        if (AppUtils.debuggable || localNet) {
            showActionMenu(activity, newDevAddr);
            return;
        }
        DialogHelper.showToastTextWithDuration("只有连上比特创造设备的\nWi-Fi 才能打操作菜单", 2);
    }

    @Override
    public void onBeforeConnect() {
        // Stops the finder on a daemon thread so the caller does not wait for the shutdown before
        // connecting.
        Thread stopThread = new Thread(finder::stop);
        stopThread.setDaemon(true);
        stopThread.setName("stopFindAllDeviceGateways");
        stopThread.start();
    }

    @Override
    public void onReady() {
        // Discovery runs on a daemon thread, so it never keeps the process alive.
        Thread startDiscoveryThread = new Thread(this::startDeviceDiscovery);
        startDiscoveryThread.setDaemon(true);
        startDiscoveryThread.setName("CheckGateway");
        startDiscoveryThread.start();
    }

    @Override
    public boolean runCommand(String address) {
        if (address == null) {
            Dimensions dimensions = (Dimensions) getCurrentDevice();
            if (!isConnected() || dimensions == null) {
                return false;
            }
            address = "http://" + dimensions.getAddress() + ":" + dimensions.getHeight() + "/?action=snapshot";
        }
        return super.runCommand(address);
    }

    @Override
    public void sendState(int newStatus) {
        // The base class records the state first; state 2 then fetches the device info.
        super.sendState(newStatus);
        // 连接上设备后查询设备信息
        if (newStatus == 2) {
            queryDeviceInfo();
        }
    }

    /**
     * Returns null, so no thread starts, when no device is set or its address is null or empty.
     */
    @Override
    protected DeviceConnector.ConnectThread createConnectThread() {
        Dimensions dims = (Dimensions) getCurrentDevice();
        if (dims == null) {
            return null;
        }
        String address = dims.getAddress();
        if (address == null || address.length() <= 0) {
            return null;
        }
        return new LanConnectThread();
    }

    /**
     * Connects to the current device's address on the port given by its width and retries until
     * both streams exist, then hands them to a session and ends.
     */
    public class LanConnectThread extends DeviceConnector.ConnectThread {

        /**
         * Replaced on each attempt; cancel closes whichever socket is current.
         */
        private Socket mSocket = null;
        /**
         * Volatile so that a cancel from another thread stops the retry loop and is seen by the
         * checks after each blocking step.
         */
        private volatile boolean running = true;

        public LanConnectThread() {
            super();
            setName("LanConnectThread");
        }

        @Override
        public void cancel() {
            running = false;
            try {
                // Closing the socket breaks off a pending connect. Before the first attempt the
                // socket is null, and the resulting exception is ignored.
                mSocket.close();
            } catch (Exception ex) {

            }

            // State 0 is sent unless the connection has already reached state 2.
            if (getConnState() != 2) {
                sendState(0);
            }
        }

        @Override
        public void run() {
            while (running) {
                // The device is read on every pass, so clearing it ends the loop.
                Dimensions dimensions = (Dimensions) getCurrentDevice();
                if (dimensions == null) {
                    break;
                }
                // State 1 is sent before each attempt, and 500 ms pass before connecting.
                sendState(1);
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                try {
                    mSocket = new Socket();
                    SocketAddress socketAddress = new InetSocketAddress(dimensions.getAddress(), dimensions.getWidth());
                    // Times out after 10 seconds. Any failure closes the socket, waits 500 ms,
                    // sends state 4 and retries.
                    mSocket.connect(socketAddress, 10000);
                } catch (Exception ex) {
                    try {
                        mSocket.close();
                    } catch (Exception ex1) {

                    }
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    sendState(4);
                    continue;
                }

                // cancel may have run while connect blocked, so the loop stops without starting a
                // session.
                if (!running) {
                    break;
                }

                DataInputStream in = null;
                DataOutputStream out = null;

                try {
                    in = new DataInputStream(new BufferedInputStream(mSocket.getInputStream()));
                    out = new DataOutputStream(new BufferedOutputStream(mSocket.getOutputStream()));
                } catch (Exception ex) {
                    try {
                        mSocket.close();
                    } catch (Exception ex1) {

                    }
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    sendState(4);
                    continue;
                }

                if (!running) {
                    break;
                }

                // The liveness check sends urgent byte 0xFF on the socket. It returns false if the
                // send fails and otherwise true while time is at most 10.
                beginSession(new ConnectedThread(in, out, time -> {
                    try {
                        mSocket.sendUrgentData(0xFF);
                    } catch (Exception ex) {
                        return false;
                    }
                    return time <= 10;
                }));
                // The loop ends once the session has begun; this thread does not reconnect
                // afterwards.
                running = false;
            }
        }
    }

    /**
     * Fetches /info on port 10001 of the current device. Success sets the pending command to the
     * device's camera URL, and either path can broadcast a new device view of type 241.
     */
    public void queryDeviceInfo() {
        final Dimensions device = (Dimensions) getCurrentDevice();
        //先查询最新的设备信息
        if (!queryRunning && device != null) {
            queryRunning = true;
            // Cleared first, so a failed query leaves no camera URL pending.
            setPendingCommand(null);
            Downloader.open("http://" + device.getAddress() + ":10001/info", new HttpCallback() {
                // 设备端口可以连接时广播新设备
                private void notifyNewDevice(final Dimensions device) {
                    // The view is broadcast only if the height port accepts a connection within
                    // 5000 ms; queryRunning is cleared either way.
                    try {//尝试连接一下设备的端口
                        Socket socket = new Socket();
                        InetSocketAddress sa = new InetSocketAddress(device.getAddress(), device.getHeight());
                        socket.connect(sa, 5000);
                        socket.close();

                        // 广播新设备视图
                        Intent intent = new Intent();
                        intent.setAction("BITSENSOR_NEW_DEVICE_VIEW");
                        intent.putExtra("deviceIdString", "241,241");
                        //设备类型
                        intent.putExtra("deviceType", 241);
                        intent.putExtra("senderName", "com.daltavex.bitmaker");
                        getContext().sendBroadcast(intent);
                    } catch (Exception ex) {
                    }
                    queryRunning = false;
                }

                @Override
                public void onError(int code, String err) {
                    // The failure path probes a TCP port, which can block for 5 seconds, so it
                    // runs on a daemon thread instead of inside the callback.
                    Thread t = new Thread(() -> notifyNewDevice(device));
                    t.setDaemon(true);
                    t.start();
                }

                @Override
                public void onSuccess(String response) {
                    Gson gson = new Gson();
                    try {//解析JSON 字符串 //通过查询信息 添加摄像头设备的HTTP地址
                        VirtualDeviceInfo virtualDeviceInfo = gson.fromJson(response, VirtualDeviceInfo.class);
                        // The camera value is appended right after the address with no separator,
                        // so any port or slash has to come from the camera value itself.
                        String url = "http://" + device.getAddress() + virtualDeviceInfo.camera;
                        setPendingCommand(url);
                        // 广播新设备视图
                        Intent intent = new Intent();
                        intent.setAction("BITSENSOR_NEW_DEVICE_VIEW");
                        intent.putExtra("deviceIdString", "241,241");
                        //设备类型
                        intent.putExtra("deviceType", 241);
                        intent.putExtra("senderName", "com.daltavex.bitmaker");
                        getContext().sendBroadcast(intent);
                    } catch (Exception e) {
                        // A parse failure skips both the URL and the broadcast; queryRunning is
                        // still cleared below.
                        e.printStackTrace();
                    }
                    queryRunning = false;
                }
            });
        }
    }

    /**
     * Returns the name cached by refreshSsid, or null.
     */
    public String getSsid() {
        return ssid;
    }

}
