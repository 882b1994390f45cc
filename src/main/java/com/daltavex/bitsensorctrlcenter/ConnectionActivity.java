/*
 * Binds to the app's local service and shows which device is connected, along with the discovered
 * and saved gateways for the chosen gateway type. When the service binds, onServiceConnected fills
 * localService, restores the status line, reloads the saved gateways and simulates a refresh tap;
 * many handlers return early while localService or its connector is null. One broadcast receiver,
 * registered in onResume and unregistered in onPause, turns these broadcasts into list updates,
 * status text and delayed follow-up steps on mainHandler: connection state, progress, Bluetooth
 * discovery, bonding, pairing and gateway-finder messages. Changing the gateway type drops the old
 * connection and applies the switch 200 ms later behind a progress dialog. In Bluetooth mode, a
 * repeating BLE scan and a background RSSI poll thread both feed updateGatewayEntry.
 */
package com.daltavex.bitsensorctrlcenter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.daltavex.bitcore.AppConfig;
import com.daltavex.bitcore.LocalService;
import com.daltavex.bitcore.sensormessage.SensorMessage;
import com.daltavex.bitmaker.R;
import com.daltavex.bitsensorctrlcenter.device.DeviceView;
import com.daltavex.bitsensorctrlcenter.utils.ui.RippleView;
import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.data.BleScanState;
import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;

import app.scan.BleScanDialog;
import app.scan.ServiceBoundActivity;
import app.scan.ListSelectDialog;

import app.dornevia.web.UserSession;

import java.util.ArrayList;
import java.util.List;

import app.wifi.WifiApUtil;
import app.wifi.WifiScanUtil;

import app.util.AppUtils2;
import app.util.AudioHelper;
import app.util.DialogHelper;
import app.util.SnackbarHelper;

import app.gateway.BluetoothGateway;
import app.gateway.BluetoothPairingHelper;
import app.gateway.GatewayListAdapter;
import app.gateway.GatewayListController;
import app.gateway.IotGatewayMode;
import app.gateway.WifiGatewayDevice;

import app.device2.BitFrameDecoder;
import app.device2.DeviceConnector;
import app.device2.DeviceInfo;
import app.device2.LabeledItem;

import menu.PopupMenuItem;
import me.kareluo.ui.PopupMenuView;

/**
 * Lets the user pick the gateway type (0 Wi-Fi, 1 remote, 2 Bluetooth, 3 USB) and lists the
 * gateways for it. localService is null until the service binds and again after onDestroy.
 */
public class ConnectionActivity extends ServiceBoundActivity implements ConnectionHost {

    /**
     * onGatewayTypeSelected indexes this array with the popup position minus one, so popup row 1
     * gives 0 and row 3 gives 2. The type popup has only three selectable rows, so the last code
     * is never chosen from it.
     */
    public static final int[] GATEWAY_TYPE_CODES = new int[]{0, 1, 2, 3};

    private ViewGroup clearConnectionState;
    private TextView accountText;
    /**
     * Null until onCreate finds the view; translate returns its input unchanged while this or
     * accountText is null.
     */
    private TextView serverStateText = null;

    private TextView smartConnectButton;
    private TextView connectionConfigButton;
    private TextView deviceGatewayTitle;
    private TextView customGatewayTitle;
    private ImageView gatewayTypeImage = null;
    private TextView bluetoothAudioButton;

    private ProgressBar progressBar;

    /**
     * Every delayed UI step and the BLE scan loop are posted here, and RssiCallback posts its
     * failure updates here too; onDestroy clears all its callbacks before nulling localService.
     */
    final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Package-private so that RssiPollTask can read it from its own thread. It is null before the
     * bind and again after onDestroy.
     */
    LocalService localService = null;
    /**
     * onResume recreates it unless it is still showing. The ACTION_PROGRESS_DIALOG broadcast and
     * the firmware-file result (request code 21) both drive it.
     */
    private ProgressDialog progressDialog;
    /**
     * Built in onCreate and handed to BleManager.scan by both setBusy and scanRunnable, so both
     * scan paths report into the same list logic.
     */
    private BleScanCallback bleScanCallback;
    private boolean bleScanSeen;
    private GatewayListController gatewayListManager;
    private TextView refreshButton;
    private TextView addGatewayButton;
    /**
     * Holds the gateways found by scanning or discovery; setBusy(true) and remote-mode disconnects
     * clear it.
     */
    private GatewayListAdapter deviceListAdapter;

    /**
     * Set when a successful connection schedules an automatic close; the toolbar home button is
     * ignored for 3 s afterwards, so it cannot stack a second back press on the pending one.
     */
    long lastBackTime = 0L;

    /**
     * onDestroy nulls this after unbinding, so it is usable only once per activity instance.
     */
    private ServiceConnection bindConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast holds only for the binder returned by the app's own LocalService.
            LocalService.LocalBinder localBinder = (LocalService.LocalBinder) service;
            localService = localBinder.getService();
            // In customize mode the gateway type is forced to Bluetooth as soon as the service
            // binds; changeGatewayType does nothing if the connector is already in mode 2.
            if (customizeMode) {
                changeGatewayType(2);
            }
            // Runs as a later message on the main looper, after the gateway switch above has
            // started.
            mainHandler.post(() -> {
                DeviceConnector connector = localService.getConnection();
                if (connector != null) {
                    DeviceInfo info = connector.getCurrentDevice();
                    if (info != null) {
                        if (connector.isConnected()) {
                            translate(info.getName());
                        } else {
                            // Connection state 1 is read as "connecting" here and in translate,
                            // which then shows the connecting prefix with the device name.
                            if (connector.getConnState() == 1) {
                                translate(getString(R.string.connecting) + ": " + info.getName());
                            } else {
                                translate(getString(R.string.device_not_connected));
                            }
                        }

                    }
                }
                // Passing false makes the delayed refresh-all messages go out silently.
                updateConnectionUi(false);
                // The type used for the UI comes from the host app's config, not from the
                // connector's current mode.
                int gatewayType = AppConfig.getHostApp().getDeviceGatewayType();
                gatewayListManager.reloadGateways();
                updateGatewayTypeUi(gatewayType);

                // A simulated tap sends the refresh through the button's 3-second throttle and its
                // Bluetooth-enabled check.
                if (refreshButton != null) {
                    refreshButton.callOnClick();
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            localService = null;
        }
    };

    /**
     * Request code 2; when the settings screen returns, onActivityResult calls setBusy(true) and
     * rescans.
     */
    public void openBluetoothSettings() {
        AudioHelper.vibrate(ConnectionActivity.this, 50L);
        startActivityForResult(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS), 2);
    }

    /**
     * onResume registers this receiver and onPause unregisters it. Its fields keep their values
     * across those cycles because the receiver object is created once per activity.
     */
    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {

        // Makes the first state-2 broadcast after start, or after a state 3, clear the message
        // handler and the monitored devices.
        private boolean firstConnect = true;

        // Starts at -1 so the first non-negative state always counts as a change.
        private int lastState = -1;

        // The helpers below exist only as method-reference targets for mainHandler.postDelayed;
        // each forwards to an activity method.
        private void refreshDelayed() {
            setBusy(true);
        }

        private void closeAfterConnect() {
            // ConnectionActivity.super calls the superclass's onBackPressed directly, bypassing
            // any onBackPressed defined in this class.
            ConnectionActivity.super.onBackPressed();
        }

        private void closeAfterDelay() {
            ConnectionActivity.super.onBackPressed();
        }

        private void autoConnectDelayed() {
            autoConnectRemote(false);
        }

        private void refreshDevicesDelayed() {
            refreshDeviceLists();
        }

        private void refreshAfterBleBond() {
            setBusy(true);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive before the bind, or while no connector exists, are dropped.
            if (localService == null) return;
            DeviceConnector connector = localService.getConnection();
            if (connector == null) return;
            String action = intent.getAction();
            if (action == null) return;
            switch (action) {
                // A showProgress of 1 shows the dialog and 0 dismisses it and stops. Any other
                // value, including the missing-extra default of -1, only updates the dialog that
                // is already there.
                case "ACTION_PROGRESS_DIALOG": {
                    // 显示或取消进度对话框
                    if (progressDialog == null) return;
                    int showProgress = intent.getIntExtra("showProgress", -1);
                    if (showProgress == 1) {
                        progressDialog.setCancelable(true);
                        progressDialog.show();
                    } else if (showProgress == 0) {
                        progressDialog.dismiss();
                        return;
                    }
                    String message = intent.getStringExtra("message");

                    int progress = intent.getIntExtra("progress", 0);
                    // The progress value selects one of three states. Below 0 resets the bar to 0.
                    // Above 100 marks the dialog as finished and cancelable. Anything from 0 to
                    // 100 sets the bar and makes the dialog non-cancelable; for example, 45 sets
                    // the bar to 45 and blocks cancelling.
                    if (progress < 0) {
                        progressDialog.setProgress(0);
                        if (message == null) {
                            message = "正在准备...";
                        }
                    } else if (progress > 100) {
                        if (message == null) {
                            message = "已完成！";
                        }
                        progressDialog.setCancelable(true);
                    } else {
                        progressDialog.setCancelable(false);
                        progressDialog.setProgress(progress);
                        if (message == null) {
                            message = "进行中...";
                        }
                    }
                    progressDialog.setTitle(message);

                    // During a firmware burn, autoClose is turned off so the connection broadcast
                    // that follows does not close the screen.
                    boolean isBurnFirmware = intent.getBooleanExtra("isBurnFirmware", false);

                    if (isBurnFirmware) autoClose = false;

                    break;
                }

                case "android.intent.action.ConnectionStatus_BROADCAST": {
                    // Only remote-gateway connectors (IotGatewayMode) react to this broadcast.
                    if (!(connector instanceof IotGatewayMode)) return;
                    int progress = intent.getIntExtra("progress", -1);
                    // Progress -2 shows a login toast and puts the current device name on the
                    // status line, or "not connected" if there is no device.
                    if (progress == -2) {
                        DeviceInfo info = connector.getCurrentDevice();
                        if (info != null) {
                            DialogHelper.showToastTextWithDuration("远程账号登录成功", 1);
                            translate(info.getName());
                        } else {
                            translate(getString(R.string.device_not_connected));
                        }

                        break;
                    }

                    // While the connector reports itself supported, every other progress value is
                    // ignored. Otherwise only -1 resets the status line.
                    if (connector.isSupported()) return;

                    if (progress == -1) {
                        translate(getString(R.string.device_not_connected));
                    }

                    break;
                }
                case "CLOSE_CONNECTION_ACTION_STRING": {
                    // Starts the same disconnect as the disconnect button, without the follow-up
                    // rescan.
                    onReady();
                    break;
                }
                case "BITSENSOR_CONN_STATE": {
                    String serverInfo = intent.getStringExtra("serverInfo");
                    if (serverInfo != null) {
                        translate(serverInfo);
                    }
                    int serverConnState = intent.getIntExtra("serverConnState", -1);
                    if (serverConnState < 0) return;
                    // Repeated states are filtered out. A state passes if it differs from
                    // lastState, is 3, or is 2 in remote mode (1). For example, two state-2
                    // broadcasts in Wi-Fi mode run only once, while in remote mode both run.
                    if ((connector.getDeviceMode() == 1 && serverConnState == 2)
                            || lastState != serverConnState // 状态变化
                            || serverConnState == 3) {
                        lastState = serverConnState;
                    } else {
                        return;
                    }
                    // States 0, 1 and 4 only redraw the lists; state 2 means connected and 3 means
                    // disconnected.
                    switch (serverConnState) {
                        case 0:
                        case 1:
                        case 4:
                            refreshDeviceLists();
                            break;
                        case 2:
                            if (firstConnect) {
                                firstConnect = false;

                                // Besides the first connect, later connects clear device state
                                // only when the saved user name matches "sampleuser", ignoring
                                // case.
                                clearDeviceState();
                            } else if ("sampleuser".compareToIgnoreCase(UserSession.load(ConnectionActivity.this).getUserName()) == 0) {
                                clearDeviceState();
                            }

                            // Passing true makes the second refresh-all message play its sound.
                            updateConnectionUi(true);

                            DeviceInfo info = connector.getCurrentDevice();
                            if (info != null) {
                                // Stores the mode number followed directly by the device JSON. For
                                // example, mode 2 gives "2{...}", so any reader must strip the
                                // leading mode digits.
                                AppConfig.getSensorPrefsEditor().putString("lastConnJson", connector.getDeviceMode() + info.toJson()).apply();
                            }

                            // In remote mode with no server selected, only the account is logged
                            // in. The device tab is shown and a rescan runs after 400 ms instead
                            // of closing.
                            if (connector.getDeviceMode() == 1) {
                                IotGatewayMode gw = (IotGatewayMode) connector;
                                if (gw.getCurrentServer() == null) {
                                    DialogHelper.showToastText("服务器已登录");
                                    setEnabledState(true);
                                    mainHandler.postDelayed(this::refreshDelayed, 400);
                                } else {
                                    DialogHelper.showToast(R.string.connected);
                                    // With autoClose, the screen closes 1 s later; returning here
                                    // skips the RSSI thread and the list refresh.
                                    if (autoClose) {
                                        lastBackTime = System.currentTimeMillis();
                                        mainHandler.postDelayed(this::closeAfterConnect, 1000);
                                        return;
                                    }
                                }
                            } else {
                                DialogHelper.showToast(R.string.connected);
                                if (autoClose) {
                                    lastBackTime = System.currentTimeMillis();
                                    mainHandler.postDelayed(this::closeAfterDelay, 1000);
                                    return;
                                }
                                // In Bluetooth mode, autoConnectRemote(false) is tried after 2 s;
                                // it returns early unless a ready, named or matching monitored
                                // device exists.
                                if (connector.getDeviceMode() == 2) {
                                    mainHandler.postDelayed(this::autoConnectDelayed, 2000);
                                }
                            }
                            // startRssiThread interrupts any previous poll thread before starting
                            // a new one.
                            startRssiThread();
                            refreshDeviceLists();
                            break;
                        case 3:
                            // Resetting firstConnect makes the next connect clear device state
                            // again.
                            firstConnect = true;

                            // Remote mode skips the delayed list refresh on disconnect.
                            if (connector.getDeviceMode() != 1) {
                                mainHandler.postDelayed(this::refreshDevicesDelayed, 1000);
                            }
                            break;
                        default:
                            return;
                    }
                    break;
                }
                // Classic Bluetooth discovery results are re-sent as finder mode 4, so they go
                // through the same handling as other finders. Unbonded devices carry their name
                // and bonded ones only their address.
                case BluetoothDevice.ACTION_FOUND: {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (device == null) return;
                    Intent newIntent = new Intent();
                    newIntent.setAction("DEVICE_GATEWAY_FINDER_ACTION");
                    newIntent.putExtra("mode", 4);
                    if (device.getBondState() == BluetoothDevice.BOND_NONE) {
                        newIntent.putExtra("name", device.getName());
                        newIntent.putExtra("bond", false);
                    } else {
                        newIntent.putExtra("bond", true);
                    }
                    newIntent.putExtra("addr", device.getAddress());
                    sendBroadcast(newIntent);
                    break;
                }
                case BluetoothDevice.ACTION_BOND_STATE_CHANGED: {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (device == null) return;
                    // The BONDING step is skipped; a rescan runs 200 ms after bonding finishes or
                    // is removed.
                    if (device.getBondState() == BluetoothDevice.BOND_BONDED
                            || device.getBondState() == BluetoothDevice.BOND_NONE) {
                        mainHandler.postDelayed(this::refreshAfterBleBond, 200);
                    }
                    break;
                }

                case BluetoothDevice.ACTION_PAIRING_REQUEST: {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (device == null) return;
                    String name = device.getName();

                    // Only names that BluetoothGateway accepts as targets are auto-paired; all
                    // others get the normal system pairing flow.
                    if (BluetoothGateway.isTargetDevice(name)) {
                        boolean success = false;
                        try {
                            // Below Lollipop, the pairing is also confirmed through the helper
                            // before the PIN is set.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                BluetoothPairingHelper.setPairingConfirmation(device.getClass(), device, true);
                            }
                            Log.i("order...", "isOrderedBroadcast:" + isOrderedBroadcast() + ","
                                    + "isInitialStickyBroadcast:" + isInitialStickyBroadcast());
                            // abortBroadcast stops an ordered broadcast from reaching later
                            // receivers. Any exception from here or from setPin leaves success
                            // false.
                            abortBroadcast();
                            success = BluetoothPairingHelper.setPin(device.getClass(), device, "1234");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // A successful PIN is re-sent as finder mode 1, so the device shows up in
                        // the list by name.
                        if (success) {
                            Intent newIntent = new Intent();
                            newIntent.setAction("DEVICE_GATEWAY_FINDER_ACTION");
                            newIntent.putExtra("mode", 1);
                            newIntent.putExtra("name", name);
                            newIntent.putExtra("addr", device.getAddress());
                            sendBroadcast(newIntent);
                            DialogHelper.showToastText("自动配对成功");
                        } else {
                            DialogHelper.showToastText("自动配对失败，请到系统蓝牙设置中配对");
                        }
                    }
                    break;
                }

                // Finder modes: 0 start, 1 found with a name, 2 end, 3 failure with an optional
                // message, 4 newly discovered with a bond flag.
                case "DEVICE_GATEWAY_FINDER_ACTION": {

                    int mode = intent.getIntExtra("mode", -1);
                    String addr = intent.getStringExtra("addr");
                    // Found devices (modes 1 and 4) need an address; the start, end and failure
                    // messages carry none.
                    if ((mode == 1 || mode == 4) && (addr == null || addr.length() == 0)) return;
                    switch (mode) {
                        case 1: { //找到设备，mode=1 macAddr macName
                            String name = intent.getStringExtra("name");
                            if (name == null || name.length() == 0) return;
                            // -1000 is the level used for an entry with no measured signal;
                            // RssiCallback uses the same value when a read fails.
                            updateGatewayEntry(name, addr, -1000);
                            DeviceInfo info = connector.getCurrentDevice();
                            if (info != null) {
                                // The found device is highlighted in both lists only when it
                                // matches the connector's current device address.
                                if (addr.equals(info.getAddress())) {
                                    selectDevice(addr);
                                }
                            }
                            break;
                        }
                        case 0: {
                            DialogHelper.showToastText("开始查找设备网关");
                            break;
                        }
                        case 2: {
                            DialogHelper.showToastText("查找设备网关结束");
                            break;
                        }
                        case 3: {
                            //获取返回信息
                            String message = intent.getStringExtra("message");
                            if (message == null) {
                                message = "查找设备网关失败";
                            }
                            DialogHelper.showToastText(message);
                            // 开启蓝牙
                            if (message.compareTo(getString(R.string.bluetooth_not_enable)) == 0) {
                                Intent inte = new Intent(
                                        BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                startActivityForResult(inte, 4);
                            }
                            break;
                        }
                        case 4: {
                            // 新发现1台设备
                            if (intent.getBooleanExtra("bond", false)) {
                                DeviceInfo info = connector.getCurrentDevice();
                                if (info != null) {
                                    String devAddr = info.getAddress();
                                    if (addr.equals(devAddr)) return;
                                }
                                selectDevice(addr);
                            } else {
                                String name = intent.getStringExtra("name");
                                if (name == null) {
                                    if (addr.startsWith("00:BA") //
                                            || addr.startsWith("98:") || addr.startsWith("C2:")) {
                                        name = "疑似比特蓝牙，请尝试";
                                    } else {
                                        name = "未知蓝牙设备，需尝试";
                                    }
                                } else if (!BluetoothGateway.isTargetDevice(name)) {
                                    return;
                                }
                                deviceListAdapter.addOrUpdateItem(name, addr);
                            }
                            break;
                        }

                    }

                    break;
                }
            }

        }
    };
    private DynamicListView customGatewayList;
    private DynamicListView deviceGatewayList;
    private TextView disconnectButton;

    /**
     * Read from the "autoClose" intent extra in onCreate; the firmware paths turn it off.
     */
    private boolean autoClose;

    /**
     * True for every brand other than "BitMake". It locks the gateway type to Bluetooth, disables
     * the type icon and the devices menu, and hides the custom tab.
     */
    public boolean customizeMode = false;

    /**
     * Shared by the smart-connect and connection-config buttons and throttled to one click per
     * second.
     */
    private final View.OnClickListener menuClickListener = new View.OnClickListener() {
        private long lastClickTime = 0;

        // Popup rows: 0 Wi-Fi smart connect, 1 system Wi-Fi settings, 2 remote access screen. It
        // returns true for every position.
        private boolean handlePopupItem(int position, PopupMenuItem item) {
            switch (position) {
                case 0:
                    connectWifiSmart();
                    break;
                case 1:
                    // 打开系统Wi-Fi设置
                    DialogHelper.showToast(R.string.popup_item_open_sys_wifi_config);
                    openWifiSettings();
                    break;
                case 2:
                    startActivity(new Intent(ConnectionActivity.this, RemoteAccessAppActivity.class));
                    break;
            }
            return true;
        }

        @Override
        public void onClick(View v) {
            // lastClickTime is updated before the service checks, so a tap while unbound still
            // starts the one-second lockout.
            if (System.currentTimeMillis() - lastClickTime < 1000) {
                DialogHelper.showToastWithDuration(R.string.click_one_per_second_quickest, 2);
                return;
            }
            lastClickTime = System.currentTimeMillis();

            if (localService == null) return;
            DeviceConnector connector = localService.getConnection();
            if (connector == null) return;
            int mode = connector.getDeviceMode();
            boolean isSmart = v.getId() == R.id.textViewSmartConnect;

            // In Bluetooth mode (2), both buttons start the BLE smart scan. In other modes, the
            // config button opens the popup and the smart button goes straight to Wi-Fi smart
            // connect.
            if (mode != 2) {
                if (!isSmart) {
                    PopupMenuView menu = new PopupMenuView(ConnectionActivity.this);
                    menu.setOrientation(1);

                    ArrayList<PopupMenuItem> list = new ArrayList<>();

                    PopupMenuItem item = new PopupMenuItem(R.string.popup_item_smart_connect_bitwifi);
                    item.setIcon(AppUtils2.getDrawableSafe(ConnectionActivity.this, R.drawable.ic_baseline_wifi_24));
                    list.add(item);

                    item = new PopupMenuItem(R.string.popup_item_open_sys_wifi_config);
                    item.setIcon(AppUtils2.getDrawableSafe(ConnectionActivity.this, R.drawable.ic_settings_white_24dp));
                    list.add(item);

                    item = new PopupMenuItem(R.string.popup_item_open_remote_access_app);
                    item.setIcon(AppUtils2.getDrawableSafe(ConnectionActivity.this, R.drawable.ic_webview_white_24dp));
                    list.add(item);

                    menu.setMenuItems(list);

                    menu.setOnMenuClickListener(this::handlePopupItem);
                    menu.show(v);
                } else {
                    connectWifiSmart();
                }
            } else {
                startBleSmartScan();
            }
        }
    };

    /**
     * Animations are turned off for both lists during the redraw and turned back on 10 s later by
     * endRefreshDelay; each call schedules its own re-enable.
     */
    public void refreshDeviceLists() {
        deviceListAdapter.setAnimationsEnabled(false);
        gatewayListManager.setAnimationsEnabled(false);
        deviceListAdapter.notifyDataSetChanged();
        mainHandler.postDelayed(this::endRefreshDelay, 1000 * 10);
        gatewayListManager.getAdapter().notifyDataSetChanged();
    }

    private void endRefreshDelay() {
        deviceListAdapter.setAnimationsEnabled(true);
        gatewayListManager.setAnimationsEnabled(true);
    }

    /**
     * Returns true if either the GPS or the network provider is on, and false when there is no
     * LocationManager.
     */
    public static boolean isLocationEnabled(Context context) {
        LocationManager lm = (LocationManager)
                context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) return false;
        boolean isGPSEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetWorkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        return isGPSEnabled || isNetWorkEnabled;
    }

    /**
     * If no activity handles the location settings intent, a message dialog is shown instead of
     * crashing.
     */
    public static void openLocationSettings(Activity context, int requestCode) {
        try {
            context.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), requestCode);
        } catch (ActivityNotFoundException e) {
            DialogHelper.showTextMessage(context,
                    "打开位置信息服务失败，请到系统设置中手动设置。\n\n如果蓝牙可以正常使用，也可以不设置。");
        }
    }

    /**
     * Holds the latest RSSI poll thread. Older threads are interrupted but not joined, so two
     * threads can overlap briefly.
     */
    private Thread rssiThread = null;

    private void startRssiThread() {
        if (rssiThread != null) {
            rssiThread.interrupt();
        }
        // As a daemon, the thread does not keep the JVM alive; it ends on interrupt or when the
        // mode is not Bluetooth.
        rssiThread = new Thread(new RssiPollTask(this));
        rssiThread.setDaemon(true);
        rssiThread.start();
    }

    /**
     * 在两个网关列表中突出显示该地址的设备
     *
     * @param addr 设备地址
     */
    private void selectDevice(String addr) {
        // Moves the entry up in the discovered list and marks the matching saved gateway as
        // online.
        deviceListAdapter.promoteItem(addr);
        gatewayListManager.markOnline(addr);
    }

    /**
     * A null default adapter means the device has no Bluetooth. In that case a toast is shown and
     * nothing else happens.
     */
    private void startBleSmartScan() {
        @SuppressWarnings("deprecation")
        BluetoothAdapter ad = BluetoothAdapter.getDefaultAdapter();
        if (ad == null) {
            DialogHelper.showToastWithDuration(R.string.message_bt_not_exist, 3);
            return;
        }

        // 开始搜索
        refresh();

        BleScanDialog dialog = new BleScanDialog(this);
        dialog.show(new BleScanDialog.BleConnectCallback() {
            @Override
            public void onCancelled() {
                // Cancelling restarts scanning without clearing the lists, because false skips the
                // clearing step in setBusy.
                setBusy(false);
            }

            @Override
            public void onDeviceSelected(BleDevice device) {
                DeviceInfo info = new DeviceInfo(device.getName(), device.getMac());
                info.resolveAlias();
                // Choosing a device hands it to the saved-gateway controller's connect timer; the
                // connection result arrives later as a BITSENSOR_CONN_STATE broadcast.
                gatewayListManager.startConnectTimer(info);

                DialogHelper.showToastTextWithDuration(getString(R.string.smart_connect_bt), 1);
            }
        });
    }

    /**
     * 打开系统Wi-Fi设置
     */
    public void openWifiSettings() {
        // Request code 3; when the settings screen returns, onActivityResult calls setBusy(true).
        AudioHelper.vibrate(ConnectionActivity.this, 50L);
        startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), 3);
    }

    /**
     * Callback for the "turn on Wi-Fi first" confirmation. It opens the same selection dialog as
     * the path taken when Wi-Fi is already on.
     */
    private void startSmartConnect(View v) {
        ListSelectDialog dialog = new ListSelectDialog(ConnectionActivity.this, null);
        dialog.show();
    }

    private void connectWifiSmart() {
        WifiManager wm = WifiScanUtil.getWifiManager(ConnectionActivity.this);
        // An active hotspot blocks smart connect. If Wi-Fi is off, the user is asked to confirm
        // first; otherwise the selection dialog opens directly.
        if (WifiApUtil.isApEnabled(wm)) {
            DialogHelper.showTextMessage(this, "本机已开启热点。\n\n请关闭热点，开启Wi-Fi，然后重试！");
        } else {
            if (!wm.isWifiEnabled()) {
                DialogHelper.showQueryDialog(this, "确定要先开启Wi-Fi，再打开智能连接吗？", this::startSmartConnect);
            } else {
                ListSelectDialog dialog = new ListSelectDialog(ConnectionActivity.this, null);
                dialog.show();
            }
        }
    }

    /**
     * 更新或新增设备网关列表中的一项
     *
     * @param name      设备名称
     * @param addr      设备地址
     * @param rssiLevel 信号强度
     */
    final void updateGatewayEntry(String name, String addr, int rssiLevel) {
        // Package-private and final so that RssiCallback can call it. A null name or address, or a
        // missing service or connector, makes it do nothing.
        if (localService == null || name == null || addr == null) return;
        DeviceConnector connector = localService.getConnection();
        if (connector == null) return;

        // In Bluetooth mode, names that are neither supported nor targets never reach the list.
        if (connector.getDeviceMode() == 2 &&
                !BluetoothGateway.isSupportedName(name) &&
                !BluetoothGateway.isTargetDevice(name)) {
            return;
        }

        // 第1步:看能不能找到地址,找到则刷新
        DeviceInfo device = deviceListAdapter.findItem(addr);
        if (device != null) {
            // Updating an existing row is a redraw, not an insert, so animations are turned off
            // for it.
            deviceListAdapter.setAnimationsEnabled(false);

            device.setLevel(rssiLevel);
            // The name is replaced only if it is non-empty, is not the LAN default label, and has
            // changed. RSSI polling passes the same BLE name each second, so usually only the
            // level changes.
            if (name.length() > 0 && !name.equals("局域网默认") && !name.equals(device.getName())) {
                device.setName(name);
                device.resolveAlias();
                String devMac = device.getAddress();
                DeviceInfo info = connector.getCurrentDevice();
                if (info != null) {
                    String modeMac = info.getAddress();
                    // If the renamed entry is the connected device, the connector's record is
                    // renamed too, so the status line matches the list.
                    if (modeMac != null && modeMac.equals(devMac)) {
                        info.setName(name);
                        info.resolveAlias();
                    }
                }
            }

            deviceListAdapter.notifyDataSetChanged();

        } else {
            // 第2步:找不到地址,新增
            deviceListAdapter.setAnimationsEnabled(true);
            // The new row is added with the connector's current mode and the given level.
            deviceListAdapter.addDevice(name, addr, connector.getDeviceMode(), rssiLevel);
            if (connector.getDeviceMode() == 2) {

                // In Bluetooth mode, a newly listed device that is already connected is shown on
                // the status line under the new name.
                if (connector.isConnected()) {
                    DeviceInfo info = connector.getCurrentDevice();
                    if (info != null) {
                        // 显示连接信息
                        if (addr.equals(info.getAddress())) {
                            info.resolveAlias();
                            translate(name);
                        }
                    }
                }
            }
        }

    }

    /**
     * Continues only when the monitored device "242,242" is ready and either has a name, has
     * device id 4294967295, or pair is true, and only for the "sampleuser" account. It then runs
     * X1, then X2 after 1 s, then registration after another 1 s.
     */
    private void autoConnectRemote(boolean pair) {
        BitFrameDecoder beatFrame = localService.getMonitor().getDevice("242,242");
        if (beatFrame == null || !beatFrame.isReady()) return;
        long count = beatFrame.getFrame().getDeviceId();
        // Example: with pair false, no name and id 17, it returns here; with pair true, the same
        // device goes on to the account check.
        if (!beatFrame.hasName() && count != 4294967295L && pair == false) return;
        if ("sampleuser".compareToIgnoreCase(UserSession.load(ConnectionActivity.this).getUserName()) != 0)
            return;
        sendX1Message(242);

    }

    private void sendX1Message(int code) {
        // Queued with sound; X2 is scheduled 1 s later with the same code.
        localService.enqueueSensorMessage(SensorMessage.getX1Message(code).setShootSound(true));

        mainHandler.postDelayed(() -> sendX2Message(code), 1000);
    }

    private void sendX2Message(int version) {
        BitFrameDecoder beatFrame = localService.getMonitor().getDevice("242,242");
        if (beatFrame != null && !beatFrame.isIdle()) {
            // Each byte of the array from getRaw is passed through AppConfig.e and written back
            // into that same array before it is sent.
            byte[] raw = beatFrame.getRaw();
            for (int i = 0; i < raw.length; i++) {
                raw[i] = AppConfig.e(raw[i]);
            }
            localService.enqueueSensorMessage(SensorMessage.getX2Message(version, raw).setShootSound(true));
        }

        // Registration is scheduled whether or not an X2 message was sent.
        mainHandler.postDelayed(() -> registerDevice(version), 1000);
    }

    private void registerDevice(int version) {
        // Once a device id is assigned, updateConnectionUi(false) runs 500 ms later and re-queries
        // the connected gateway.
        DeviceView.doRegisterDevice(localService, mainHandler, this, version, "默认设备名",
                new DeviceView.RegisterCallback() {
                    @Override
                    public void onDeviceIdAssigned(long deviceId) {
                        mainHandler.postDelayed(this::resetBusy, 500);

                    }

                    @Override
                    public void onFinish() {

                    }

                    private void resetBusy() {
                        updateConnectionUi(false);
                    }
                });
    }

    /**
     * 底下这些方法是用来更新连接界面UI的
     */

    @Override
    public String translate(String info) {
        // The spinner is hidden first and shown again only for the "connecting" style below.
        progressBar.setVisibility(View.GONE);

        if (serverStateText == null || accountText == null) return info;

        if (info == null) {
            // 根据当前模式提供默认显示文本
            info = getString(R.string.device_not_connected);
            if (localService != null) {
                DeviceConnector connector = localService.getConnection();

                if (connector != null) {
                    DeviceInfo it = connector.getCurrentDevice();
                    if (it != null) {
                        it.resolveAlias();
                        if (connector.isConnected()) {
                            info = it.getName();

                        } else {
                            if (connector.getConnState() == 1) {
                                info = getString(R.string.connecting) + ": " + it.getName();
                            }
                        }
                    }
                }
            }
        }

        accountText.setVisibility(View.GONE);
        // There are three styles. "Not connected" is grey with no disconnect button. Text with the
        // "connecting: " prefix is blue with a spinner and the disconnect button. Anything else
        // uses the accent color with the disconnect button.
        if (info.equals(getString(R.string.device_not_connected))) {
            serverStateText.setTextColor(0xFF898989);
            disconnectButton.setVisibility(View.GONE);
        } else {
            if (info.startsWith(getString(R.string.connecting) + ": ")) {
                serverStateText.setTextColor(0xFF03A9F5);
                disconnectButton.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
            } else {
                serverStateText.setTextColor(AppUtils2.getColorSafe(this, R.color.colorAccent));
                disconnectButton.setVisibility(View.VISIBLE);

                if (localService != null) {
                    DeviceConnector connector = localService.getConnection();

                    // In remote mode, if the current device's prefix is empty, a "select a
                    // gateway" line is added before the text; the cast assumes a remote current
                    // device is a LabeledItem.
                    if (connector != null && connector.getDeviceMode() == 1) {
                        LabeledItem labeledItem = (LabeledItem) connector.getCurrentDevice();
                        if (labeledItem != null) {
                            String prefix = labeledItem.getPrefix();
                            if (prefix == null || prefix.length() == 0) {
                                info = "(请选择网关)\n" + info;
                            }
                        }
                    }
                }
            }
        }

        // The text is split at its first newline: the part before it goes to the state line and
        // the rest to the account line. A newline at index 0 gives pos 0, so the whole text stays
        // on the state line.
        int pos = info.indexOf('\n');

        if (pos > 0) {
            String[] parts = info.split("\n", 2);
            if (parts.length == 2) {
                serverStateText.setText(parts[0]);
                accountText.setText(parts[1]);
                accountText.setVisibility(View.VISIBLE);
            }
        } else {
            serverStateText.setText(info);
        }
        return info;
    }

    /**
     * Row 0 is a header and rows 1 to 3 are Wi-Fi, internet and Bluetooth; USB is not offered
     * here.
     */
    public void showGatewayTypePopup() {
        PopupMenuView popupMenu = new PopupMenuView(ConnectionActivity.this);
        popupMenu.setOrientation(1);
        ArrayList<PopupMenuItem> menuItems = new ArrayList<>();

        PopupMenuItem item = new PopupMenuItem(">> " + getString(R.string.popup_item_select_device_gateway_type) + " <<");
        menuItems.add(item);

        item = new PopupMenuItem(R.string.device_gateway_type_wifi);
        item.setTopIcon(AppUtils2.getDrawableSafe(ConnectionActivity.this, R.drawable.ic_baseline_wifi_24));
        menuItems.add(item);
        item = new PopupMenuItem(R.string.device_gateway_type_internet);
        item.setTopIcon(AppUtils2.getDrawableSafe(ConnectionActivity.this, R.drawable.ic_baseline_xmpp_24));
        menuItems.add(item);
        item = new PopupMenuItem(R.string.device_gateway_type_bluetooth);
        item.setTopIcon(AppUtils2.getDrawableSafe(ConnectionActivity.this, R.drawable.ic_baseline_bluetooth_24));
        menuItems.add(item);
        popupMenu.setMenuItems(menuItems);
        popupMenu.setOnMenuClickListener(this::onGatewayTypeSelected);
        popupMenu.setSites(2, 3, 0);
        popupMenu.show(gatewayTypeImage);
    }

    private boolean onGatewayTypeSelected(int position, PopupMenuItem item) {
        // Tapping the header returns false and changes nothing.
        if (position == 0) return false;
        changeGatewayType(GATEWAY_TYPE_CODES[position - 1]);
        return true;
    }

    /**
     * 按网关类型更新图标、标题和按钮
     *
     * @param gatewayType 网关类型
     */
    public void updateGatewayTypeUi(int gatewayType) {
        // The custom-gateway tab is hidden in customize mode and for USB (type 3).
        if (customizeMode || gatewayType == 3) {
            customGatewayTitle.setVisibility(View.GONE);
        } else {
            customGatewayTitle.setVisibility(View.VISIBLE);
        }

        switch (gatewayType) {
            case 0: // Wi-Fi
                gatewayTypeImage.setImageResource(R.drawable.ic_baseline_wifi_24);

                customGatewayTitle.setText(R.string.customize);
                deviceGatewayTitle.setText(R.string.online_device_gateway);

                addGatewayButton.setText(R.string.add);
                connectionConfigButton.setVisibility(View.VISIBLE);
                connectionConfigButton.setText(R.string.textViewConnectionConfig);
                smartConnectButton.setVisibility(View.VISIBLE);

                bluetoothAudioButton.setVisibility(View.GONE);
                setEnabledState(true);
                break;

            case 1: // 远程
                gatewayTypeImage.setImageResource(R.drawable.ic_baseline_xmpp_24);

                customGatewayTitle.setText(R.string.title_bitrm_account);
                deviceGatewayTitle.setText(R.string.online_device_gateway);

                addGatewayButton.setText(R.string.add);
                connectionConfigButton.setVisibility(View.VISIBLE);
                connectionConfigButton.setText(R.string.textViewConnectionConfig);
                smartConnectButton.setVisibility(View.VISIBLE);

                bluetoothAudioButton.setVisibility(View.GONE);
                // For the remote type, the device tab opens only if the remote connector reports
                // itself supported; the cast assumes the connection is an IotGatewayMode whenever
                // type 1 is shown.
                setEnabledState(localService != null && localService.getConnection() != null
                        && ((IotGatewayMode) localService.getConnection()).isSupported());
                break;

            case 2: // 蓝牙
                gatewayTypeImage.setImageResource(R.drawable.ic_baseline_bluetooth_24);

                customGatewayTitle.setText(R.string.locked_bluetooth);
                deviceGatewayTitle.setText(R.string.bluetooth_list);

                addGatewayButton.setText(R.string.refresh);
                connectionConfigButton.setVisibility(View.GONE);
                smartConnectButton.setVisibility(View.VISIBLE);

                bluetoothAudioButton.setVisibility(View.VISIBLE);
                setEnabledState(true);
                break;

            case 3: // USB
                gatewayTypeImage.setImageResource(R.drawable.ic_baseline_usb_24);

                deviceGatewayTitle.setText("USB设备列表");

                addGatewayButton.setText(R.string.refresh);
                connectionConfigButton.setVisibility(View.GONE);
                smartConnectButton.setVisibility(View.GONE);
                bluetoothAudioButton.setVisibility(View.GONE);
                setEnabledState(true);
                break;
        }
    }

    /**
     * Restarts the BLE scan every 6 s while each scan's timeout is set to 10 s, so each scan is
     * cancelled and replaced before it times out. refresh, setBusy and onDestroy remove it.
     */
    private final Runnable scanRunnable = new Runnable() {
        @Override
        public void run() {
            BleManager bm = BleManager.getInstance();
            if (bm.getScanSate() == BleScanState.STATE_SCANNING) {
                bm.cancelScan();
            }
            BleScanDialog.setScanTimeout(10000);
            bm.scan(bleScanCallback);

            mainHandler.postDelayed(this, 6000L);
        }
    };

    /**
     * While true, setBusy skips starting BLE scans; refresh resets it to false.
     */
    private boolean scanPaused = false;

    /**
     * Stops the RSSI thread and the scan loop, calls onBeforeConnect on the connector, and in
     * Bluetooth mode cancels any BLE scan, ignoring errors. onPause, changeGatewayType and
     * startBleSmartScan call it.
     */
    @Override
    public void refresh() {
        // 先关了
        if (rssiThread != null) {
            rssiThread.interrupt();
            rssiThread = null;
        }
        mainHandler.removeCallbacks(scanRunnable);
        scanPaused = false;

        DeviceConnector connector = localService == null ? null : localService.getConnection();
        if (connector == null) {
            return;
        }
        connector.onBeforeConnect();
        if (connector.getDeviceMode() == 2) {
            try {
                BleManager.getInstance().cancelScan();
            } catch (Exception ignored) {
            }
        }

    }

    public boolean isConnectedState() {
        if (localService == null) return false;
        DeviceConnector connector = localService.getConnection();
        if (connector == null) return false;
        return connector.isConnected();
    }

    private void sendRefreshAll(boolean shootSound) {
        sendMessage(SensorMessage.getRefreshAllMessage().setShootSound(shootSound));
    }

    /**
     * The first refresh-all goes out silently. A second one follows 600 ms later with the
     * requested sound flag.
     */
    private void sendRefreshAllDelayed(boolean shootSound) {
        sendMessage(SensorMessage.getRefreshAllMessage().setShootSound(false));
        mainHandler.postDelayed(() -> sendRefreshAll(shootSound), 600);
    }

    /**
     * The delay argument is really the sound flag for the second refresh-all. It does nothing
     * unless a device is connected.
     */
    void updateConnectionUi(boolean delay) {
        if (localService == null) return;

        if (isConnectedState()) {
            mainHandler.postDelayed(() -> sendRefreshAllDelayed(delay), 100);

            DeviceConnector connector = localService.getConnection();

            if (connector != null) {
                // A Wi-Fi gateway is asked for its device info; a remote gateway lists its devices
                // only if the selected server is online.
                if (connector instanceof WifiGatewayDevice) {
                    WifiGatewayDevice dev = (WifiGatewayDevice) connector;
                    dev.queryDeviceInfo();
                } else if (connector instanceof IotGatewayMode) {
                    IotGatewayMode dev = (IotGatewayMode) connector;
                    if (dev.isCurrentServerOnline()) {
                        dev.queryRemoteDevices();
                    } else {
                        if (dev.getCurrentServer() == null) {
                            DialogHelper.showToastText("请选择远程设备网关");
                        } else {
                            // When the selected remote server is offline, the device's prefix and
                            // the current server are both cleared, so the next call sees no server
                            // and asks the user to pick one.
                            DialogHelper.showToastText("选择的远程设备网关不在线");
                            LabeledItem device = (LabeledItem) dev.getCurrentDevice();
                            if (device != null) {
                                device.setPrefix("");
                            }
                            dev.setCurrentServer(null);
                        }
                    }
                }
            }
        }
    }

    /**
     * Dereferences localService without a check, so it must be called only while bound.
     */
    @Override
    public void clearDeviceState() {
        localService.getMessageHandler().clear();
        localService.getMonitor().clearDevices();
    }

    /**
     * After the mode-change dialog closes, immersive mode is restored in landscape.
     */
    private void onDialogDismissed(DialogInterface dialog) {
        if (isLandscape()) {
            hideSystemUi();
        }
    }

    private void applyGatewayType(ProgressDialog progressDialog, int gatewayType) {
        if (localService == null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            return;
        }

        // The type is saved, the lists reloaded and a rescan started only if the service accepts
        // the switch. On failure the UI keeps the old type, but the dialog is still dismissed.
        if (localService.switchGateway(gatewayType)) {
            localService.getMessageHandler().clear();

            SharedPreferences.Editor editor = AppConfig.getSensorPrefsEditor();

            editor.putInt("gatewayType", gatewayType);
            editor.apply();

            // 刷新设备列表
            gatewayListManager.reloadGateways();

            // 更新标题
            updateGatewayTypeUi(gatewayType);
            setBusy(true);
        }

        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Hides the status bar and navigation bar while the mode-change dialog is showing.
     */
    private static void applyFullscreen(ProgressDialog dialog, DialogInterface dialog2) {
        Window window = dialog.getWindow();
        if (window != null) {
            // Hide the status bar.
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

            // Hide the navigation bar in sticky immersive mode.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    /**
     * Dereferences localService, so it needs a bound service. Asking for the current mode does
     * nothing.
     */
    public void changeGatewayType(final int gatewayType) {
        DeviceConnector connection = localService.getConnection();
        if (connection == null) return;

        final int fromGatewayType = connection.getDeviceMode();
        if (fromGatewayType == gatewayType) return;
        refresh(); // 原来模式连接取消

        // Any current device is dropped, and its state and saved lastConnJson are cleared before
        // the switch.
        if (connection.getCurrentDevice() != null) {
            connection.setDevice(null, getActivity());
            // Because setDevice does not change the mode, this still checks the old mode; leaving
            // remote mode empties the discovered list.
            if (connection.getDeviceMode() == 1) { // 远程模式，清空设备列表
                deviceListAdapter.clear();
            }

            clearDeviceState();
            AppConfig.getSensorPrefsEditor().remove("lastConnJson").apply();
        }

        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.message_changing_mode));
        progressDialog.setCancelable(false);
        progressDialog.setOnDismissListener(this::onDialogDismissed);

        // fullscreen ui while the dialog is shown
        progressDialog.setOnShowListener(dialog2 -> applyFullscreen(progressDialog, dialog2));
        progressDialog.show();
        // The 200 ms delay lets the dialog appear before the switch runs on the main thread.
        mainHandler.postDelayed(() -> applyGatewayType(progressDialog, gatewayType), 200);
    }

    /**
     * Disconnects and then, 1 s later, rescans without clearing the lists.
     */
    private void disconnectGateway(View view) {
        onReady();
        mainHandler.postDelayed(this::refreshOnce, 1000);
    }

    private void refreshOnce() {
        setBusy(false);
    }

    /**
     * Runs 100 ms after onReady; it drops the device, empties the list in remote mode and clears
     * the monitored state.
     */
    private void onDisconnectDone() {
        if (localService == null) return;
        DeviceConnector connector = localService.getConnection();
        if (connector != null) {
            connector.setDevice(null, getActivity());

            if (connector.getDeviceMode() == 1) {
                deviceListAdapter.clear();
            }
        }
        clearDeviceState();
    }

    /**
     * Despite its name, this starts a disconnect. It renames the current device to "disconnect",
     * schedules onDisconnectDone and forgets the saved connection. It dereferences localService
     * without a check.
     */
    @Override
    public void onReady() {
        DeviceConnector connection = localService.getConnection();
        if (connection == null) return;

        DeviceInfo info = connection.getCurrentDevice();
        if (info != null) {
            info.setName("断开连接");
            DialogHelper.showToastText("正在断开连接");
            mainHandler.postDelayed(this::onDisconnectDone, 100);

            AppConfig.getSensorPrefsEditor().remove("lastConnJson").apply();
        } else {
            DialogHelper.showToastTextWithDuration("已断开,不可重复操作", 3);
        }
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onResume() {
        super.onResume();

        // Keeps the orientation the activity last had, and hides the system bars again in
        // landscape.
        if (getWasLandscape()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

            hideSystemUi();
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED); // 蓝牙状态
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);

        filter.addAction("BITSENSOR_CONN_STATE"); // 传感器连接状态
        filter.addAction("BITSENSOR_GATEWAY_ACTION");
        filter.addAction("android.intent.action.ConnectionStatus_BROADCAST");
        filter.addAction("ACTION_PROGRESS_DIALOG");
        // 为传感器网关通讯
        filter.addAction("DEVICE_GATEWAY_FINDER_ACTION");
        filter.addAction("CLOSE_CONNECTION_ACTION_STRING");

        // On API 33 and later, the receiver is registered as not exported, a choice that level
        // requires for runtime receivers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(statusReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(statusReceiver, filter);

        // A new progress dialog is created on each resume for progress broadcasts, unless one is
        // still showing.
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle(R.string.please_wait);
            progressDialog.setCanceledOnTouchOutside(true);
            progressDialog.setCancelable(true);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        }
        // If the status still reads "not connected", it is recomputed from the connector, which
        // may have connected while the screen was paused.
        if (getString(R.string.device_not_connected).equals(serverStateText.getText().toString())) {
            translate(null);
        }

        // Before the first bind, the refresh is left to onServiceConnected.
        if (localService != null) {
            refreshButton.callOnClick();
        }
    }

    @Override
    protected void onDestroy() {
        // Delayed tasks are removed first so none runs after localService is set to null.
        mainHandler.removeCallbacksAndMessages(null);

        // Stops an active BLE scan so its callback does not keep reporting into this activity.
        BleManager bm = BleManager.getInstance();
        if (bm.getScanSate() == BleScanState.STATE_SCANNING) {
            bm.cancelScan();
        }

        // unbindService throws if the service was never bound; that exception is ignored.
        try {
            unbindService(bindConnection);
        } catch (Exception ignored) {
        }
        this.localService = null;
        bindConnection = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Stops the RSSI thread and the scan loop before the receiver is removed; unregistering
        // matches the registration in onResume.
        refresh();
        unregisterReceiver(statusReceiver);

        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.connection, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // Taps on home within 3 s of an automatic close are swallowed, so they do not stack
            // with the pending back press.
            if (System.currentTimeMillis() - lastBackTime > 3000L) {
                onBackPressed();
            }
            return true;
        }

        if (id != R.id.devices) {
            return super.onOptionsItemSelected(item);
        }

        // In customize mode the devices menu does nothing but still reports the item as handled.
        if (customizeMode) {
            return true;
        }

        PopupMenuView menu = new PopupMenuView(this);

        menu.setOrientation(1);
        ArrayList<PopupMenuItem> list = new ArrayList<>();

        PopupMenuItem menuItem = new PopupMenuItem(R.string.old_device_manage_ui);

        list.add(menuItem);

        // The extra second entry appears only for the "sampleuser" account; onOptionsMenuItem
        // handles it as index 1.
        if ("sampleuser".compareToIgnoreCase(UserSession.load(this).getUserName()) == 0) {
            menuItem = new PopupMenuItem("RRRRRR");
            list.add(menuItem);
        }

        menu.setMenuItems(list);

        menu.setOnMenuClickListener(this::onOptionsMenuItem);

        ViewGroup group = (Toolbar) findViewById(R.id.toolbar);
        menu.n(group, new Point(0, 0), group.getMeasuredWidth(), 0);

        return true;
    }

    /**
     * Index 0 opens the main screen. Index 1 sends a refresh-all with sound, then 1 s later runs
     * autoConnectRemote(true), which skips the name and id check.
     */
    private boolean onOptionsMenuItem(int index, PopupMenuItem item) {

        switch (index) {
            case 0:
                startActivity(new Intent(ConnectionActivity.this, MainActivity.class));
                break;
            case 1:
                sendMessage(SensorMessage.getRefreshAllMessage().setShootSound(true));
                mainHandler.postDelayed(this::autoConnectRemoteNow, 1000);
                break;
        }
        return true;

    }

    private void autoConnectRemoteNow() {
        autoConnectRemote(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isLandscape()) {
            hideSystemUi();
        }

        setContentView(R.layout.activity_connection);
        setupToolbar(true, 0);
        setTitle(R.string.config_connection);
        // Callers pass "autoClose" as true to close this screen automatically once a connection
        // succeeds.
        autoClose = getIntent().getBooleanExtra("autoClose", false);

        // Must be set before the views below, because several of them read it.
        customizeMode = !"BitMake".equals(AppConfig.brandIdName);

        clearConnectionState = (ViewGroup) findViewById(R.id.layoutRoot);
        progressBar = (ProgressBar) findViewById(R.id.progressBarConnecting);
        serverStateText = (TextView) findViewById(R.id.textViewServerConnState);
        accountText = (TextView) findViewById(R.id.textViewCurrentAccount);
        gatewayTypeImage = (ImageView) findViewById(R.id.imageViewChangeConnectType);
        if (customizeMode) {
            gatewayTypeImage.setEnabled(false);
        }
        deviceGatewayList = (DynamicListView) findViewById(R.id.listViewDeviceGateways);
        deviceGatewayList.setEmptyView(findViewById(R.id.textViewNoDeviceGateways));
        findViewById(R.id.textViewCurGatewayConfig).setOnClickListener(this::openGatewayConfig);// 设置当前网络或蓝牙配置
        smartConnectButton = (TextView) findViewById(R.id.textViewSmartConnect);
        smartConnectButton.setOnClickListener(menuClickListener);
        connectionConfigButton = (TextView) findViewById(R.id.textViewConnectionConfig);
        connectionConfigButton.setOnClickListener(menuClickListener);
        customGatewayList = (DynamicListView) findViewById(R.id.listViewCustomGateways);

        addGatewayButton = (TextView) findViewById(R.id.textViewAddGateway);
        deviceGatewayTitle = (TextView) findViewById(R.id.textViewDeviceGatewayTitle);
        customGatewayTitle = (TextView) findViewById(R.id.textViewCustomDeviceGatewayTitle);
        deviceGatewayTitle.setOnClickListener(this::onDeviceGatewaysTabClick);
        customGatewayTitle.setOnClickListener(this::onCustomGatewaysTabClick);
        refreshButton = (TextView) findViewById(R.id.textViewRefreshGateway);
        // Refreshes are throttled to one per 3 s. lastRefreshTime is updated before the connector
        // check, so a failed refresh also starts the lockout.
        refreshButton.setOnClickListener(new View.OnClickListener() {

            long lastRefreshTime = 0;

            @Override
            public void onClick(View v) {
                if (localService == null) return;
                if (System.currentTimeMillis() - lastRefreshTime < 3000) {
                    DialogHelper.showToastText("两次刷新间隔需要大于3秒");
                    return;
                }
                lastRefreshTime = System.currentTimeMillis();
                DeviceConnector connector = localService.getConnection();
                if (connector == null) {
                    DialogHelper.showToastWithDuration(R.string.refresh_failed, 3);
                    return;
                }
                if (connector.getDeviceMode() == 2) {
                    @SuppressWarnings("deprecation")
                    BluetoothAdapter ad = BluetoothAdapter.getDefaultAdapter();
                    if (ad == null) {
                        DialogHelper.showToastWithDuration(R.string.message_bt_not_exist, 3);
                    } else {
                        if (ad.isEnabled()) {
                            // 刷新从头开始
                            setBusy(true);
                        } else {
                            // With Bluetooth off, the enable request uses code 4; its result
                            // rescans and sends the restart broadcast.
                            Intent inte = new Intent(
                                    BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            startActivityForResult(inte, 4);
                        }
                    }
                } else {
                    // 刷新从头开始
                    setBusy(true);
                }
            }
        });

        disconnectButton = (TextView) findViewById(R.id.textViewDisconnectGateway);
        disconnectButton.setOnClickListener(this::disconnectGateway);

        // Both list controllers are created before bindService, so the posted task in
        // onServiceConnected finds them.
        gatewayListManager = new GatewayListController(this, customGatewayList, addGatewayButton);

        deviceListAdapter = new GatewayListAdapter(this, deviceGatewayList);

        Intent gattServiceIntent = new Intent(this, BitMakeService.class);
        bindService(gattServiceIntent, bindConnection, BIND_AUTO_CREATE);

        RippleView scanRipple = (RippleView) findViewById(R.id.rippleViewScan);

        bleScanCallback = new BleScanCallback() {
            @Override
            public void onLeScan(BleDevice bleDevice) {
                bleScanSeen = true;

                if (bleDevice == null) return;
                // Only advertised names that BluetoothGateway supports are listed.
                if (!BluetoothGateway.isSupportedName(bleDevice.getName())) return;

                // 优先显示为该地址保存的名称
                String name = AppConfig.getSensorPrefs().getString(bleDevice.getMac(), "");
                // A name saved under the MAC takes priority and shows the advertised name in
                // parentheses. For example, a saved "Lab" with advertised "BitX" becomes "Lab
                // (BitX)".
                if (name == null || name.length() <= 0) {
                    name = bleDevice.getName();
                } else {
                    name += " (" + bleDevice.getName() + ")";
                }

                updateGatewayEntry(name, bleDevice.getMac(), bleDevice.getRssi());
                selectDevice(bleDevice.getMac());
            }

            @Override
            public void onScanStarted(boolean success) {
                scanRipple.setVisibility(View.VISIBLE);
                scanRipple.startRipple();
            }

            @Override
            public void onScanning(BleDevice result) {
            }

            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {
                scanRipple.stopRipple();
                scanRipple.setVisibility(View.GONE);
            }
        };

        bluetoothAudioButton = (TextView) findViewById(R.id.textViewBTAudioConfig);
        // This view is null-checked, unlike the other views.
        if (bluetoothAudioButton != null) {
            bluetoothAudioButton.setText(R.string.bluetooth_audio);
            bluetoothAudioButton.setOnClickListener(this::showBluetoothAudioInfo);
        }

        gatewayTypeImage.setOnClickListener(this::onGatewayTypeClick);
    }

    private void onGatewayTypeClick(View view) {
        // Posted so the popup opens after the click has been handled.
        mainHandler.post(this::showGatewayTypePopup);
    }

    private void showBluetoothAudioInfo(View v) {
        DialogHelper.showTwoButtonDialog(this, getString(R.string.connect_bt_audio_info),
                getString(R.string.connect_bluetooth_audio), getString(R.string.system_bluetooth_setting),
                this::onBluetoothEnableClick, getString(R.string.cancel), null);
    }

    private void onBluetoothEnableClick(View view) {
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // Request code 1; if Bluetooth is on afterwards, onActivityResult opens the system
        // Bluetooth settings.
        startActivityForResult(enableBtIntent, 1);
    }

    /**
     * 打开当前网关的配置
     *
     * @param view 被点击的视图
     */
    private void openGatewayConfig(View view) {
        // Passes this activity to the current connector's onAttach, which opens that connector's
        // own configuration.
        if (localService != null) {
            DeviceConnector censorGateway = localService.getConnection();
            if (censorGateway != null) {
                censorGateway.onAttach(this);
            }
        }
    }

    public void toggleConfigView(View v) {
        // In customize mode the config panel cannot be toggled.
        if (customizeMode) return;
        View view = findViewById(R.id.layoutConfig);
        if (view != null) {
            view.setVisibility(view.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        }
    }

    private void onDeviceGatewaysTabClick(View view) {
        setEnabledState(true);
    }

    private void onCustomGatewaysTabClick(View view) {
        setEnabledState(false);
    }

    @Override
    public void setEnabledState(boolean enabled) {
        // True shows the discovered-device tab with the refresh button. False shows the
        // saved-gateway tab with the add button. Exactly one list and one of the two buttons is
        // visible at a time.
        if (enabled) {
            findViewById(R.id.layoutDeviceGateways).setVisibility(View.VISIBLE);
            customGatewayList.setVisibility(View.GONE);

            refreshButton.setVisibility(View.VISIBLE);
            addGatewayButton.setVisibility(View.GONE);

            deviceGatewayTitle.setBackgroundResource(R.drawable.selected_tab_style);
            customGatewayTitle.setBackgroundResource(0);
        } else {
            customGatewayList.setVisibility(View.VISIBLE);
            findViewById(R.id.layoutDeviceGateways).setVisibility(View.GONE);

            addGatewayButton.setVisibility(View.VISIBLE);
            refreshButton.setVisibility(View.GONE);

            deviceGatewayTitle.setBackgroundResource(0);
            customGatewayTitle.setBackgroundResource(R.drawable.selected_tab_style);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // In landscape, every touch-down hides the system bars again.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (isLandscape()) {
                hideSystemUi();
            }
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 1: // Bluetooth
                // Code 1 follows the enable request from the Bluetooth audio dialog; codes 2 and 3
                // follow the settings screens; code 4 follows the enable requests from the refresh
                // and finder paths.
                if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                    DialogHelper.showToastWithDuration(R.string.bluetooth_is_on, 1);
                    openBluetoothSettings();
                }
                break;
            case 2: // Bluetooth setting
            case 3: // Wi-Fi setting
                setBusy(true);
                break;

            case 4: // Bluetooth enable request
                setBusy(true);
                if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                    DialogHelper.showToastWithDuration(R.string.bluetooth_is_on, 1);
                    DeviceConnector.broadcastRestart(this);
                }
                break;

            // For code 21, a firmware file path arrives. It requires a connected device, turns off
            // autoClose, primes the progress dialog, and passes the path as the connector's
            // command before starting the connect; progress broadcasts then drive the dialog.
            case 21: // firmware file
                if (resultCode == RESULT_OK) {
                    DeviceConnector connector = localService.getConnection();
                    if (connector == null || !connector.isConnected()) {
                        DialogHelper.showTextMessage(this, "设备未连接，无法烧写固件！");
                        break;
                    }
                    autoClose = false;
                    progressDialog.setProgress(0);
                    progressDialog.setTitle("正在准备...");
                    progressDialog.show();

                    connector.setCommand(data.getStringExtra("filePath"));
                    connector.startConnect(this);
                }
                break;
        }
    }

    /**
     * True also clears the online marks and the discovered list before rescanning; false rescans
     * but keeps the entries. It dereferences localService without a check.
     */
    @Override
    public void setBusy(boolean b) {
        if (b) {
            gatewayListManager.clearOnlineMarks();
            deviceListAdapter.clear();
        }

        DeviceConnector connector = localService.getConnection();
        if (connector == null) {
            DialogHelper.showToastWithDuration(R.string.refresh_failed, 3);
            return;
        }

        // A supported connector restarts the RSSI thread and, in Bluetooth mode, the scan loop.
        // Otherwise a toast explains what is missing for the current mode.
        if (connector.isSupported()) {
            startRssiThread();
            if (connector.getDeviceMode() == 2) {
                // A snackbar suggests turning on location when it is off, because some phones need
                // location to find BLE devices; its button opens location settings with request
                // code 2.
                if (!isLocationEnabled(this)) {
                    SnackbarHelper.makeShort(clearConnectionState, "部分手机要打开位置服务才能搜索蓝牙4.0|5.0").setInfoStyle()
                            .setAction(getString(R.string.open), this::onLocationSettingsClick)
                            .show();
                }
                // Same scan start as scanRunnable: cancel any running scan, scan with a 10 s
                // timeout, then repeat every 6 s.
                if (!scanPaused) {
                    mainHandler.removeCallbacks(scanRunnable);
                    BleManager bm = BleManager.getInstance();
                    if (bm.getScanSate() == BleScanState.STATE_SCANNING) {
                        bm.cancelScan();
                    }

                    BleScanDialog.setScanTimeout(10000);
                    bm.scan(bleScanCallback);

                    mainHandler.postDelayed(scanRunnable, 6000L);
                }
            }
        } else {
            int deviceMode = connector.getDeviceMode();

            if (deviceMode == 0) {
                DialogHelper.showToastTextWithDuration("Wi-Fi未开启", 3);
            } else if (deviceMode == 2) {
                DialogHelper.showToastTextWithDuration("蓝牙未开启", 3);
            } else if (deviceMode == 1) {
                DialogHelper.showToastTextWithDuration("未登录远程账号", 3);
            } else {
                DialogHelper.showToastTextWithDuration("设备网关不在线", 3);
            }
        }
    }

    private void onLocationSettingsClick(View v) {
        openLocationSettings(this, 2);
    }

    /**
     * Messages sent while unbound are dropped silently.
     */
    public void sendMessage(SensorMessage msg) {
        if (localService != null) {
            localService.enqueueSensorMessage(msg);
        }
    }

    @Override
    public LocalService getService3() {
        return localService;
    }

    @Override
    public GatewayListController getState() {
        return gatewayListManager;
    }

    @Override
    public ConnectionActivity getActivity() {
        return this;
    }

    @Override
    public void showMessage(CharSequence text) {
        DialogHelper.showToastText(text);
    }
}
