/*
 * A Bluetooth DeviceConnector that lists Bit boards and links the current device by either a
 * classic RFCOMM socket or BLE. Both link types hand their streams to the same session code
 * through beginSession. createConnectThread picks the link type from the device name. Bit4_ and
 * Bit5_ names go to BleConnectThread, whose GATT callbacks wait for services and then start a
 * BleBridgeThread that joins BLE notifications and writes to two pipes. Other names go to
 * ClassicConnectThread, which retries its socket until it connects. onStart registers an
 * adapter-state receiver and a 5-second timer that, with server export on, asks the server for a
 * control command and then uploads the frame with index 242; reset stops both, so it expects a
 * prior onStart.
 */
package app.gateway;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;

import androidx.appcompat.widget.SwitchCompat;

import com.daltavex.bitcore.AppConfig;
import com.daltavex.bitcore.sensormessage.SensorMessage;
import com.daltavex.bitcore.sensormessage.MessageQueueSender;
import com.daltavex.bitmaker.R;
import com.daltavex.bitsensorctrlcenter.FileBrowserActivity;
import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.data.BleScanState;
import com.clj.fastble.exception.BleException;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import app.dornevia.web.Downloader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import app.util.DialogHelper;
import app.util.AppUtils2;

import app.device2.DeviceConnector;
import app.device2.DeviceDataProcessor;
import app.device2.BitFrameDecoder;
import app.device2.DeviceInfo;
import app.device2.DeviceRecord;

import dialogs.AppDialog;
import httpclient.HttpCallback;

public class BluetoothGateway extends DeviceConnector {

    /**
     * UUID passed to createSocket on every classic socket attempt in ClassicConnectThread.run.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Replaced by getInstance whenever a different data sink is asked for; the old object gets no
     * call when it is dropped.
     */
    private static BluetoothGateway instance;
    /**
     * Null on hardware without Bluetooth, so callers check it for null before use.
     */
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Created in onStart, and cancelled, purged and cleared in reset; it is a daemon timer, so it
     * never keeps the process alive.
     */
    private Timer scanTimer = null;
    /**
     * Gate for the server exchange in the timer task; loaded from the needToExportToServer
     * preference here and kept in step with it by setExportToServer.
     */
    private boolean exportToServer;
    /**
     * Acts only on the final ON and OFF states; the turning-on and turning-off states are ignored.
     * broadcastRestart runs only when getMode() gives 2, the value getDeviceMode returns, and a
     * device is selected.
     */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                if (state == BluetoothAdapter.STATE_OFF || state == BluetoothAdapter.STATE_ON) {
                    if (getMode() == 2 && getCurrentDevice() != null) {
                        broadcastRestart(getContext());
                    }
                }
            }
        }
    };
    /**
     * Main-looper handler shared by the whole gateway. Delayed state uploads, QR display, BLE
     * retries and service polling all post here, and BleConnectThread.cancel clears every pending
     * post on it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set when the config dialog opens and cleared only by onQrDialogDismissed, so further opens
     * are ignored until the first dialog is dismissed.
     */
    private boolean configDialogShowing = false;
    /**
     * Written on the QR worker thread in generateQrCode, shown through mainHandler, and recycled
     * and cleared on dismiss.
     */
    private Bitmap qrBitmap = null;
    /**
     * Time of the last accepted onAttach call, used for the one-second debounce.
     */
    private long lastConfigClickTime = 0;

    private BluetoothGateway(Context context, DeviceDataProcessor dataSink) {
        super(context, dataSink, false);
        // The export flag is read once here; later changes go through setExportToServer.
        setNetworkInfo(context.getString(R.string.bluetooth_mode));
        this.exportToServer = AppConfig.getSensorPrefs().getBoolean("needToExportToServer", false);
    }

    /**
     * Process-wide instance. A call with another dataSink builds a new one from its context and
     * dataSink; with the same dataSink the context is ignored.
     */
    public static synchronized BluetoothGateway getInstance(Context context, DeviceDataProcessor dataSink) {
        // The sink is compared by reference, so an equal but distinct sink still builds a new
        // instance.
        if (instance == null || instance.getDataSink() != dataSink) {
            instance = new BluetoothGateway(context, dataSink);
        }
        return instance;
    }

    @Override
    public int getDeviceMode() {
        // The adapter-state receiver compares getMode() with this same value.
        return 2;
    }

    @Override
    public void onBeforeConnect() {
    }

    @Override
    public boolean isSupported() {
        // False both without Bluetooth hardware and with the adapter switched off; the timer task
        // and onAttach use it as their gate.
        return adapter != null && adapter.isEnabled();
    }

    @Override
    synchronized public boolean isConnected() {
        // With the adapter off, this reports disconnected even if the superclass still holds a
        // session.
        if (adapter == null || !adapter.isEnabled()) {
            return false;
        }
        return super.isConnected();
    }

    @Override
    public void reset() {
        // After super.reset, this stops any running discovery, the server exchange timer and the
        // adapter-state receiver.
        super.reset();
        if (adapter != null) {
            if (adapter.isDiscovering()) {
                adapter.cancelDiscovery();
            }
        }
        if (scanTimer != null) {
            scanTimer.cancel();
            scanTimer.purge();
            scanTimer = null;
        }
        // unregisterReceiver throws for a receiver that was never registered, so reset must follow
        // onStart.
        getContext().unregisterReceiver(stateReceiver);
    }

    @Override
    public void onStart() {
        super.onStart();

        // 监听蓝牙开关变化的广播
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Paired with unregisterReceiver in reset.
        getContext().registerReceiver(stateReceiver, filter);

        // 启动固定的交互周期
        scanTimer = new Timer("timerRemote", true);
        // The first run comes after 100 ms, then one every 5000 ms. Each run makes at most one
        // request. It finds the first decoder whose frame index is 242, asks the server for a
        // control command for the current address, and returns. The state upload then follows from
        // the response callback.
        scanTimer.schedule(new TimerTask() {
            public void run() {
                // 蓝牙未开启的时候, 或未启用服务器交互, 或当前未连接小车, 等待直到条件满足
                if (!(exportToServer && isSupported() && currentDevice != null)) {
                    // Checked on every tick, so turning export on or connecting a device starts
                    // the exchange within 5 s without restarting the timer.
                    return;
                }
                String carAddr = currentDevice.getAddress();
                if (carAddr == null) {
                    return;
                }
                // Frames with other indexes are skipped; with no frame at index 242, the tick does
                // nothing.
                for (BitFrameDecoder decoder242 : getDataSink().getDevices().values()) {
                    final DeviceRecord decoder242Frame = decoder242.getFrame();
                    if (decoder242Frame.getIndex() != 242) {
                        continue;
                    }

                    // The callback chains two steps: the control response picks a delay, then
                    // delayFetchControl posts sendDeviceData on the main thread after it.
                    Downloader.fetchDeviceControl(getContext(), carAddr, new HttpCallback() {
                        // 发送当前小车的状态数据
                        private void sendDeviceData(final DeviceRecord decoder242Frame, final BitFrameDecoder decoder, final String deviceAddr) {
                            try {
                                // The payload is read as (cmd, param) byte pairs and must have an
                                // even length. Each pair becomes "cmd,param", or "cmd,param,value"
                                // when the decoder has an int value for cmd. Example: payload
                                // {0x05, 0x10} with getIntValue(5) giving 42 adds "5,16,42".
                                byte[] data242 = decoder242Frame.getPayload();
                                if (data242 == null) {
                                    return;
                                }
                                HashMap<String, Object> deviceData242 = new HashMap<>();
                                deviceData242.put("deviceName", decoder.getFrame().getLabel());
                                // The deviceAddr key is filled from getKind(); the Bluetooth
                                // address is passed separately to uploadDeviceData.
                                deviceData242.put("deviceAddr", decoder.getFrame().getKind());

                                ArrayList<String> device242Data = new ArrayList<>();
                                int cmd;
                                int param;
                                Integer value;
                                for (int i = 0; i < data242.length; i += 2) {
                                    // Masking with 0xFF maps signed bytes to 0..255, so the byte
                                    // 0xF2 reads as 242 and not -14.
                                    cmd = data242[i] & 0xFF;
                                    param = data242[i + 1] & 0xFF;
                                    value = decoder.getIntValue(cmd);
                                    if (value == null) {
                                        device242Data.add(cmd + "," + param);
                                    } else {
                                        device242Data.add(cmd + "," + param + "," + value);
                                    }
                                }

                                deviceData242.put("data", device242Data);

                                Gson gson = new Gson();
                                String jsonData = gson.toJson(deviceData242);
                                // The upload response is ignored; a failed upload is neither
                                // retried nor reported, and the next tick sends fresh data.
                                Downloader.uploadDeviceData(getContext(), deviceAddr, jsonData, new HttpCallback() {
                                    @Override
                                    public void onSuccess(String response) {
                                    }
                                });
                            } catch (Exception e) {
                                // Any exception here ends only this upload; the timer keeps
                                // running.
                                e.printStackTrace();
                            }

                        }

                        // 延迟一段时间后发送当前状态数据
                        private void delayFetchControl(int delay) {
                            // Uses the frame, decoder and address captured on this tick, even if
                            // the device changes before the delay ends.
                            mainHandler.postDelayed(() -> sendDeviceData(decoder242Frame, decoder242, carAddr), delay);
                        }

                        @Override
                        public void onError(int code, String errMsg) {
                            super.onError(code, errMsg);
                        }

                        @Override
                        public void onSuccess(String response) {
                            try {
                                Gson gson = new Gson();
                                // The response must be a JSON object. result must be a JSON
                                // boolean, because any other type makes the cast throw into the
                                // outer catch, and that tick then uploads nothing. A missing or
                                // false result still schedules a quick upload.
                                HashMap<String, Object> obj = gson.fromJson(response, new TypeToken<HashMap<String, Object>>() {
                                }.getType());
                                if (obj == null) {
                                    return;
                                }
                                Object result = obj.get("result");
                                boolean success = result != null ? (boolean) result : false;
                                if (success) {
                                    // ctrldata must be a string. It is URL-encoded and holds a
                                    // JSON object, the word get, or some other text.
                                    String ctrlData = (String) obj.get("ctrldata");
                                    if (ctrlData != null && ctrlData.length() > 0) {
                                        try {
                                            // After URL decoding, &quot; becomes a single quote.
                                            // Gson's fromJson parses leniently, so single-quoted
                                            // JSON still reads.
                                            ctrlData = URLDecoder.decode(ctrlData, "UTF-8").replaceAll("&quot;", "'");

                                            int delay;
                                            // Only text that starts with a brace is treated as a
                                            // command object.
                                            if (ctrlData.startsWith("{")) {
                                                HashMap<String, Object> ctrlObj = gson.fromJson(ctrlData, new TypeToken<HashMap<String, Object>>() {
                                                }.getType());
                                                if (ctrlObj != null) {
                                                    // no, val and addr must arrive as JSON strings that
                                                    // hold decimal integers. A missing key or a JSON
                                                    // number throws, which skips both the command and
                                                    // this upload. Example:
                                                    // {"no":"3","val":"1","addr":"7"} broadcasts
                                                    // getControlMessage(7, 3, 1).
                                                    int no = Integer.parseInt(Objects.requireNonNull((String) ctrlObj.get("no")));
                                                    int val = Integer.parseInt(Objects.requireNonNull((String) ctrlObj.get("val")));
                                                    int addr = Integer.parseInt(Objects.requireNonNull((String) ctrlObj.get("addr")));
                                                    // The command is not written to the device here; it
                                                    // is broadcast as GATEWAY_SEND_MSG for a receiver to
                                                    // pick up.
                                                    Intent intent = new Intent("GATEWAY_SEND_MSG");
                                                    intent.putExtra("msg", SensorMessage.getControlMessage(addr, no, val));
                                                    getContext().sendBroadcast(intent);
                                                }
                                                // After a command, the state upload waits 1500 ms. A
                                                // get request is answered after 100 ms, and any
                                                // other text also waits 1500 ms.
                                                delay = 1500;
                                            } else if (ctrlData.equals("get")) {
                                                delay = 100;
                                            } else {
                                                delay = 1500;
                                            }

                                            delayFetchControl(delay);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                    } else {
                                        // 没有指令的时候, 快速发送当前状态数据
                                        delayFetchControl(100);
                                    }
                                } else {
                                    // 失败的时候, 快速发送当前状态数据
                                    delayFetchControl(100);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    });
                    // Stops after the first frame at index 242, so several such decoders still
                    // produce one request per tick.
                    return;
                }
            }
        }, 100, 5000);
    }

    private boolean isExportToServer() {
        return exportToServer;
    }

    @Override
    public void onSensorMessage(MessageQueueSender destMgr) {
        // Each call queues one message built with first argument 0 and the bytes FF FF, with the
        // shoot sound turned off.
        SensorMessage message = new SensorMessage(0, new byte[]{(byte) 0xFF, (byte) 0xFF}).setShootSound(false);
        destMgr.enqueue(message);
    }

    /**
     * Returns quietly when the name or the address is null. A name without a closing parenthesis
     * gets the alias saved under its address put in front. For example, Bit4_01 with the stored
     * alias Desk becomes "Desk (Bit4_01)". A name that already ends in ")" is left alone, so an
     * entry is never wrapped twice.
     */
    private void broadcastDeviceEntry(String deviceName, String deviceAddress, final SharedPreferences prefs) {
        if (deviceName == null || deviceAddress == null) {
            return;
        }
        if (!deviceName.endsWith(")")) {
            String oldName = prefs.getString(deviceAddress, "");
            if (oldName.length() > 0) {
                deviceName = oldName + " (" + deviceName + ")";
            }
        }
        Intent intent = new Intent();
        intent.setAction("DEVICE_GATEWAY_FINDER_ACTION");
        // Mode 1 marks a device entry; onReady uses mode 3 for an error message on the same
        // action.
        intent.putExtra("mode", 1);
        // 设备名称
        intent.putExtra("name", deviceName);
        // 设备地址
        intent.putExtra("addr", deviceAddress);

        getContext().sendBroadcast(intent);
    }

    public static boolean isBitBtName(String name) {
        if (name == null) {
            return false;
        }
        // A substring test rather than a prefix test, so "MyBitBT_1" also matches.
        return name.contains("BitBT_");
    }

    /**
     * Bit devices of either kind, the ones paired and listed automatically.
     */
    public static boolean isTargetDevice(String name) {
        // Matches any name that either family test accepts; null gives false.
        return isBitBtName(name) || isBit45Name(name);
    }

    /**
     * Names the BLE scan accepts.
     */
    public static boolean isSupportedName(String name) {
        return isBit45Name(name);
    }

    /**
     * Devices that carry no access code: every name except the classic BitBT_ ones.
     */
    public static boolean isOpenDeviceName(String name) {
        // Examples: "Bit4_x" and "Phone" give true, while "BitBT_1" and null give false.
        return name != null && !isBitBtName(name);
    }

    /**
     * A substring test. A name can match both this and isBitBtName, and createConnectThread then
     * treats the device as BLE.
     */
    public static boolean isBit45Name(String name) {
        if (name == null) {
            return false;
        }
        return (name.contains("Bit4_") ||
                name.contains("Bit5_"));
    }

    @Override
    public void onReady() {
        // Without an adapter, or with it switched off, only a mode 3 message is broadcast and no
        // device is listed.
        if (adapter == null) {
            Intent intent = new Intent();
            intent.setAction("DEVICE_GATEWAY_FINDER_ACTION");
            intent.putExtra("mode", 3);
            // 消息文字
            intent.putExtra("message", getContext().getString(R.string.message_bt_not_exist));
            getContext().sendBroadcast(intent);
            return;
        } else if (!adapter.isEnabled()) {
            Intent intent = new Intent();
            intent.setAction("DEVICE_GATEWAY_FINDER_ACTION");
            intent.putExtra("mode", 3);
            // 消息文字
            intent.putExtra("message", getContext().getString(R.string.bluetooth_not_enable));
            getContext().sendBroadcast(intent);
            return;
        }


        // Holds the aliases that broadcastDeviceEntry puts in front of device names.
        final SharedPreferences prefs = AppConfig.getSensorPrefs();

        // 搜到已保存的蓝牙设备
        Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
        // Only bonded devices are listed; no discovery is started. Names outside the Bit4_, Bit5_
        // and BitBT_ families are skipped.
        if (pairedDevices.size() > 0) {
            // 如果有已配对设备, 则逐个显示在进度栏
            for (BluetoothDevice device : pairedDevices) {
                if (device == null) {
                    continue;
                }
                // 只观察创客BT设备和4/5号板
                String deviceName = device.getName();
                if (!isBit45Name(deviceName) && !isBitBtName(deviceName)) {
                    continue;
                }
                broadcastDeviceEntry(deviceName, device.getAddress(), prefs);
            }
        }

        // The current device is broadcast as well, so it can appear twice when it is also bonded.
        // resolveAlias is called before its name is read.
        if (currentDevice != null) {
            // 如果已经有当前连接的设备, 则显示到搜索进度栏上
            currentDevice.resolveAlias();
            broadcastDeviceEntry(currentDevice.getName(), currentDevice.getAddress(), prefs);
        }
    }

    @Override
    protected ConnectThread createConnectThread() {
        // Returns null with no current device, with the adapter off, or when checkBluetoothAddress
        // rejects the address, for example one in lower-case hex or of the wrong length.
        DeviceInfo info = getCurrentDevice();
        if (info == null) {
            return null;
        }
        String address = info.getAddress();
        if (adapter == null || !adapter.isEnabled() || !BluetoothAdapter.checkBluetoothAddress(address)) {
            return null;
        }
        BluetoothDevice device = adapter.getRemoteDevice(address);

        String deviceName = info.getDisplayName();

        // The previous link is interrupted and cancelled before a new one is built, so this field
        // keeps one connect thread at a time.
        if (connectThread2 != null) {
            if (connectThread2.isAlive()) {
                connectThread2.interrupt();
            }
            connectThread2.cancel();
        }

        // Because isBit45Name tests substrings, a display name like "Desk (Bit4_01)" still selects
        // BLE.
        if (isBit45Name(deviceName)) {
            connectThread2 = new BleConnectThread(BleManager.getInstance().convertBleDevice(device));
        } else {
            connectThread2 = new ClassicConnectThread(device);
        }

        return connectThread2;
    }

    /**
     * Last thread built by createConnectThread; getConnectedDevice reads it.
     */
    private ConnectThread connectThread2 = null;

    /**
     * Null when the current link is classic or there is none; also null once the BLE thread's
     * release has cleared its device.
     */
    public BleDevice getConnectedDevice() {
        if (connectThread2 instanceof BluetoothGateway.BleConnectThread) {
            return ((BluetoothGateway.BleConnectThread) connectThread2).device;
        } else {
            return null;
        }
    }

    /**
     * Switch listener; it updates the flag and persists it at once.
     */
    private void onExportToggled(CompoundButton buttonView, boolean isChecked) {
        setExportToServer(isChecked);
    }

    /**
     * Opens the same URL that generateQrCode encodes.
     */
    private void onQrCodeClicked(Activity context, View v) {
        String url = Downloader.buildDeviceDataUrl(context, currentDevice.getAddress(), "index");

        Downloader.openWebPage(context, url);
    }

    /**
     * Clears the open flag so that showConfigDialog works again, and frees the QR bitmap.
     */
    private void onQrDialogDismissed(DialogInterface dialog) {
        configDialogShowing = false;
        if (null != qrBitmap) {
            qrBitmap.recycle();
            qrBitmap = null;
        }
    }

    /**
     * Runs on the main thread, so the dialog appears only once the QR image exists.
     */
    private void showQrCode(ImageView imageView, AppDialog dialog) {
        imageView.setImageBitmap(qrBitmap);
        dialog.show();
    }

    /**
     * Runs on the background thread started in showConfigDialog. It builds a 400 x 400 bitmap for
     * the device URL, with a caption at text size 24.
     */
    private void generateQrCode(Activity context, ImageView imageView, AppDialog dialog) {
        String url = Downloader.buildDeviceDataUrl(context, currentDevice.getAddress(), "index");
        qrBitmap = AppUtils2.createQrCodeWithText(url, 400, 400, "用浏览器扫描二维码访问", 24);
        mainHandler.post(() -> showQrCode(imageView, dialog));
    }

    /**
     * Broadcasts a progress dialog request with progress -1, stores *CleanEEPROM through
     * setCommand, and then calls startConnect, in that order.
     */
    private void resetDeviceProgram(Activity activity, View v) {
        Intent intent = new Intent("ACTION_PROGRESS_DIALOG");
        intent.putExtra("showProgress", 1);
        intent.putExtra("progress", -1);
        activity.sendBroadcast(intent);
        setCommand("*CleanEEPROM");
        startConnect(activity);
    }

    private static void openFileBrowser(Activity activity, View dialogView) {
        FileBrowserActivity.startFirmwarePick(activity);
    }

    /**
     * which follows the item order built in onAttach: 0 remote config, 1 clear program, 2 flash
     * firmware, 3 list firmwares. Options 1 and 2 act only after the user confirms the query
     * dialog.
     */
    private void onConfigOptionSelected(Activity activity, DialogInterface dialog, int which) {
        switch (which) {
            case 0:
                showConfigDialog(activity);
                break;
            case 1:
                // 复位设备程序
                DialogHelper.showQueryDialog(activity, "确定要清空设备中的用户程序吗？\n\n（当无法显示设备界面的时候可以采用该方法复位）", view -> resetDeviceProgram(activity, view));
                break;
            case 2:
                DialogHelper.showQueryDialog(activity, Html.fromHtml("烧写固件相当于更新主控中的软件系统，用于增强主控的功能和修复软件系统中的错误。<br><br>注意：<br>1. 首先确保APP与主控保持连接。<br>2. <font color=yellow>创客系列主控只有最新版(等级7或以上)的支持烧写，如果烧写失败则说明该版本的主控不支持烧写。</font><br>3. 创客系列主控需要进入<font color=yellow>复位模式</font>才能烧写，进入复位模式的方法详见说明书。<br>4. 其他主控请根据说明书确定是否可以烧写固件。"), view -> openFileBrowser(activity, view));
                break;
            case 3:
                FileBrowserActivity.openFirmwares(activity);
                break;
        }
    }

    /**
     * No-op click handler passed to buildDialog.
     */
    private static void ignoreDialogClick(DialogInterface dialog, int which) {
    }

    /**
     * The field is set before the preference, so the next timer tick sees the change; apply writes
     * the preference asynchronously.
     */
    private void setExportToServer(boolean state) {
        this.exportToServer = state;
        SharedPreferences.Editor editor = AppConfig.getSensorPrefs().edit();
        editor.putBoolean("needToExportToServer", state);
        editor.apply();
    }

    /**
     * Opening sets the busy flag, builds the view and starts QR generation. The dialog itself is
     * shown later, by the post from generateQrCode.
     */
    private void showConfigDialog(Activity activity) {
        // 如果已经是打开状态, 返回
        if (configDialogShowing) {
            return;
        }
        configDialogShowing = true;

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.dialog_bluetooth_config, null);

        SwitchCompat switchExport = v.findViewById(R.id.switchExportToServer);
        switchExport.setChecked(isExportToServer());
        // Toggling the switch takes effect on the next timer tick, with no restart.
        switchExport.setOnCheckedChangeListener((buttonView, isChecked) -> BluetoothGateway.this.onExportToggled(buttonView, isChecked));

        ImageView imageView = v.findViewById(R.id.imageViewQRCode);
        imageView.setOnClickListener(view -> BluetoothGateway.this.onQrCodeClicked(activity, view));

        AppDialog dialog = DialogHelper.buildDialog(activity, v, "蓝牙远程控制配置", null, BluetoothGateway::ignoreDialogClick, true);
        dialog.setNegativeText("关闭窗口");
        // Dismissal is the only path that clears configDialogShowing and frees the bitmap.
        dialog.setOnDismissListener(BluetoothGateway.this::onQrDialogDismissed);
        // create a new thread to generate qr code
        Thread qrThread = new Thread(() -> BluetoothGateway.this.generateQrCode(activity, imageView, dialog));
        qrThread.setDaemon(true);
        qrThread.start();
    }

    @Override
    public void onAttach(Activity activity) {
        // Needs the adapter on and a device selected; otherwise only a toast is shown.
        if (!isSupported() || currentDevice == null) {
            DialogHelper.showToastTextWithDuration("星火蓝牙设备未连接, 无法打开相应的配置菜单", 2);
            return;
        }
        // Debounce example: a tap at 10000 ms after one accepted at 9500 ms is refused. Refused
        // taps do not move lastConfigClickTime, so the window counts from the last accepted tap.
        if (System.currentTimeMillis() - lastConfigClickTime < 1000L) {
            DialogHelper.showToastWithDuration(R.string.click_one_per_second_quickest, 2);
            return;
        }
        lastConfigClickTime = System.currentTimeMillis();

        // The item order here is what onConfigOptionSelected switches on.
        DialogHelper.createSimpleChoiceDialog(activity
                , "蓝牙设备网关配置", new String[]{
                        "打开蓝牙远程控制配置",
                        "清空设备中的用户程序",
                        "烧写固件",
                        activity.getString(R.string.show_firmwares)
                }
                , (dlg, which) -> onConfigOptionSelected(activity, dlg, which), activity.getString(android.R.string.cancel), null).show();
    }

    /**
     * Also returns true when the adapter is missing or off, because nothing is attempted then; it
     * returns false only when the bond removal call throws.
     */
    boolean removePairing(String address) {
        if (adapter != null && adapter.isEnabled()) {
            BluetoothDevice device = adapter.getRemoteDevice(address);
            try {
                // Delegates to BluetoothPairingHelper with the device's runtime class.
                BluetoothPairingHelper.removeBond(device.getClass(), device);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    void pairDevice(String address) {
        if (adapter != null && adapter.isEnabled()) {
            BluetoothDevice device = adapter.getRemoteDevice(address);
            try {
                // Bonding starts only for devices with no bond; devices that are bonding or bonded
                // are left alone, and failures are only logged.
                if (device.getBondState() == BluetoothDevice.BOND_NONE) {
                    BluetoothPairingHelper.createBond(device.getClass(), device);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Session thread for BLE. Reads come from notifyPipe, which the notify callback fills, and
     * writes go into writePipe, which a separate thread drains to the characteristic in chunks of
     * up to 13 bytes. The constructor picks the service and characteristic, subscribes, and starts
     * that thread. With no known pair, it returns early and neither runs.
     */
    @TargetApi(18)
    /**
     * 该类为BLE和数据管道的桥连接器
     */
    public class BleBridgeThread extends ConnectedThread {
        private final BleDevice device;
        private final BleManager bleManager;
        /**
         * Both stay null when no known service and characteristic pair is found; close then skips
         * stopNotify.
         */
        private String serviceUuid = null;
        private String characteristicUuid = null;
        /**
         * Set by markFlag; consumeFlag reads and clears it.
         */
        private volatile boolean writeReady = false;
        /**
         * Loop flag of the write thread, cleared by close or by an interrupted write.
         */
        protected volatile boolean running3 = true;
        private Thread writeThread = null;

        /**
         * 构造函数, 初始化一个和BLE的数据流
         *
         * @param device 来自BLE的协议信息, 包括服务和特征等
         */
        BleBridgeThread(final BleDevice device,
                        final Pair<PipedInputStream, PipedOutputStream> notifyPipe,
                        final Pair<PipedInputStream, PipedOutputStream> writePipe
        ) {
            // 从BLE的数据管道连接起来
            super(notifyPipe.first, writePipe.second, null);
            // 设置设备信息
            this.device = device;
            // 获取BLE操作对象
            this.bleManager = BleManager.getInstance();

            // 依次获取服务和特征的UUID值, 遇到合适的缺省配置则不再遍历, 直接赋予设备
            List<BluetoothGattService> serviceList = bleManager.getBluetoothGattServices(device);
            // Service list order decides. An ffe0 service ends the search at once, whether or not
            // it has a matching characteristic. An fff0 service ends only its own inner loop, so a
            // later ffe0 service still replaces its choice. Within either service, the first ffe1
            // or fff1 characteristic wins.
            serviceLoop:
            for (BluetoothGattService service : serviceList) {
                String uuidStr = service.getUuid().toString();
                if ("0000ffe0-0000-1000-8000-00805f9b34fb".equals(uuidStr)) {
                    serviceUuid = "0000ffe0-0000-1000-8000-00805f9b34fb";
                    List<BluetoothGattCharacteristic> characteristicList = bleManager.getBluetoothGattCharacteristics(service);
                    for (BluetoothGattCharacteristic characteristic : characteristicList) {
                        String charUuidStr = characteristic.getUuid().toString();
                        if ("0000ffe1-0000-1000-8000-00805f9b34fb".equals(charUuidStr)) {
                            characteristicUuid = "0000ffe1-0000-1000-8000-00805f9b34fb";
                            Log.d("bluetooth", "uuid e1");
                            // 遇到第一个缺省配置直接跳出
                            break serviceLoop;
                        } else if ("0000fff1-0000-1000-8000-00805f9b34fb".equals(charUuidStr)) {
                            characteristicUuid = "0000fff1-0000-1000-8000-00805f9b34fb";
                            Log.d("bluetooth", "uuid f1");
                            break serviceLoop;
                        }
                    }
                    // 该服务下没有合适的特征时也不再遍历其他服务
                    break serviceLoop;
                } else if ("0000fff0-0000-1000-8000-00805f9b34fb".equals(uuidStr)) {
                    serviceUuid = "0000fff0-0000-1000-8000-00805f9b34fb";
                    List<BluetoothGattCharacteristic> characteristicList = bleManager.getBluetoothGattCharacteristics(service);
                    for (BluetoothGattCharacteristic characteristic : characteristicList) {
                        String charUuidStr = characteristic.getUuid().toString();
                        if ("0000ffe1-0000-1000-8000-00805f9b34fb".equals(charUuidStr)) {
                            characteristicUuid = "0000ffe1-0000-1000-8000-00805f9b34fb";
                            Log.d("bluetooth", "uuid e1-2");
                            break;
                        } else if ("0000fff1-0000-1000-8000-00805f9b34fb".equals(charUuidStr)) {
                            characteristicUuid = "0000fff1-0000-1000-8000-00805f9b34fb";
                            Log.d("bluetooth", "uuid f1-2");
                            break;
                        }
                    }
                }
            }

            // 如果未设置服务和特征UUID的时候, 直接返回
            if (serviceUuid == null || characteristicUuid == null) {
                Log.d("bluetooth", "uuid none");
                return;
            }

            // Every notification is copied into the notify pipe, whose reading end was given to
            // super as the session input.
            bleManager.notify(device, serviceUuid, characteristicUuid, new BleNotifyCallback() {
                @Override
                public void onNotifySuccess() {
                }

                @Override
                public void onNotifyFailure(BleException exception) {
                    Log.e("bleNotify", "onNotifyFailure: " + exception.getDescription());
                }

                @Override
                public void onCharacteristicChanged(byte[] data) {
                    try {
                        notifyPipe.second.write(data);
                        notifyPipe.second.flush();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });

            // Runs beside the session and moves bytes from the write pipe to the characteristic,
            // one chunk at a time; it never starts a new write before the last one's callback or a
            // state change.
            writeThread = new Thread(new Runnable() {
                // Reused for every read; 13 bytes is the largest chunk sent in one write.
                final byte[] buffer = new byte[13];
                // Set by either callback, success or failure, so a failed chunk is not sent again.
                volatile boolean writeDone = false;
                final BleWriteCallback writeCallback = new BleWriteCallback() {

                    @Override
                    public void onWriteSuccess(final int current, final int total, byte[] justWrite) {
                        writeDone = true;
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        writeDone = true;
                    }
                };

                /**
                 * 和服务端存在一定的交互, 需要使用异步回调
                 */
                private void writeChunk(byte[] buf, int len) {
                    // A short read is copied into an exact-length array because the write call
                    // receives the whole array; a full 13-byte read sends the buffer itself.
                    // Example: 30 pending bytes go out as 13, 13 and 4 over three loop passes.
                    if (len < 13) {
                        byte[] dat = new byte[len];
                        System.arraycopy(buf, 0, dat, 0, len);
                        buf = dat;
                    }

                    writeDone = false;
                    bleManager.write(device, serviceUuid, characteristicUuid, buf, writeCallback);

                    // Polls every 1 ms and stops waiting when a callback sets writeDone or
                    // getConnState() returns anything but 0. An interrupt ends the write loop and
                    // reports state 0.
                    while (true) {
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            running3 = false;
                            sendState(0);
                            break;
                        }
                        int state = getConnState();
                        if (state != 0 || writeDone) {
                            break;
                        }
                    }
                }

                @Override
                public void run() {
                    int len;
                    try {
                        // Waits 500 ms after subscribing before the first write.
                        Thread.sleep(500);
                        while (running3) {
                            // available() does not block, so the loop checks running3 every 1 ms
                            // even when nothing is queued.
                            len = writePipe.first.available();
                            if (len > 0) {
                                if (len > 13) {
                                    len = 13;
                                }
                                len = writePipe.first.read(buffer, 0, len);
                                writeChunk(buffer, len);
                            }
                            Thread.sleep(1);
                        }
                    } catch (IOException | InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            });
            writeThread.setName("bleWriteThread");
            writeThread.setDaemon(true);
            writeThread.start();
        }

        @Override
        public void close() {
            // Clearing running3 and then interrupting the writer stops its loop, whether it is
            // sleeping or waiting for a write callback.
            running3 = false;
            // Subscribed only when the constructor found both UUIDs.
            if (serviceUuid != null && characteristicUuid != null) {
                // 停止监听特征的通知
                bleManager.stopNotify(device, serviceUuid, characteristicUuid);
            }
            try {
                if (writeThread != null) {
                    writeThread.interrupt();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            super.close();
        }

        @Override
        public synchronized boolean consumeFlag() {
            // Read and cleared under the object lock, so a markFlag call cannot fall between the
            // read and the clear and be lost.
            final boolean ok = writeReady;
            writeReady = false;
            return ok;
        }

        @Override
        protected synchronized void markFlag() {
            writeReady = true;
        }
    }

    /**
     * 在新的线程中, 直接通过蓝牙打开设备, 所有数据通过数据流管道进行传递
     */
    public class ClassicConnectThread extends ConnectThread {
        private final BluetoothDevice device;
        /**
         * Replaced on each attempt in run; cancel closes the current one and may find it still
         * null.
         */
        private BluetoothSocket socket;
        /**
         * Cleared by cancel; run checks it between attempts and again before starting the session.
         */
        private volatile boolean running = true;

        ClassicConnectThread(BluetoothDevice device) {
            setName("BluetoothConnectThread");

            // 保存连接的设备
            this.device = device;

            // 关闭扫描
            if (adapter != null) {
                adapter.cancelDiscovery();
            }

            // 标记正在连接的状态
            sendState(1);
        }

        /**
         * 创建一个套接字. 根据Android的版本需要使用不同的方法来获得
         *
         * @return 如果成功创建一个套接字, 则返回该套接字
         */
        private BluetoothSocket createSocket(UUID uuid) {
            // 尝试使用高版本的方法
            try {
                // The insecure RFCOMM call needs API 10 or newer; older versions use the secure
                // one.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
                    return device.createInsecureRfcommSocketToServiceRecord(uuid);
                } else {
                    return device.createRfcommSocketToServiceRecord(uuid);
                }
            } catch (IOException e) {
                // 忽略这一次的异常, 下面提供一个通用的低版本的方法
            }

            // 再次尝试使用一个备用方法获取低版本
            try {
                // The fallback looks up createRfcommSocket by reflection and opens channel 1; any
                // failure returns null.
                return (BluetoothSocket) device.getClass().getMethod("createRfcommSocket", int.class).invoke(device, 1);
            } catch (Exception e) {
                // 忽略备用方法的异常
            }
            // 都无法获取, 返回空
            return null;
        }

        @Override
        public void cancel() {
            // The broad catch also covers a socket that is still null. State 0 is reported unless
            // the state is already 2.
            running = false;
            try {
                socket.close();
            } catch (Exception e) {
                // 关闭连接出错
            }
            if (getConnState() != 2) {
                sendState(0);
            }
        }

        public void run() {
            boolean connected = false;
            // Retries until connected, cancelled or interrupted. Each pass waits 1000 ms after
            // making the socket, and a failed connect adds 2000 ms, so attempts come about every 3
            // s. A null socket skips straight to the next pass.
            while (running) {
                // 显示正在连接的状态
                sendState(1);

                try {
                    // 重新创建套接字
                    socket = createSocket(SPP_UUID);
                    Thread.sleep(1000);
                    // 尝试建立连接到SPP设备
                    if (socket == null) {
                        continue;
                    }
                    // connect blocks until it succeeds or throws; closing the socket from cancel
                    // makes it throw.
                    socket.connect();
                    connected = true;
                    break;
                } catch (InterruptedException e) {
                    // 线程被中断, 放弃连接
                    break;
                } catch (IOException e1) {
                    // 如果建立连接过程中出现异常, 关闭当前套接字
                    try {
                        socket.close();
                    } catch (Exception e2) {
                        // 套接字关闭过程中出现了异常
                    }
                    // 连接失败, 稍后重试
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }

            // 检查连接的最终状态
            if (!connected) {
                // 如果连接失败, 显示连接状态
                sendState(4);
                // Pauses 250 ms after reporting state 4 before the thread ends.
                try {
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                }
                return;
            }

            // 检查是否中断标志
            if (!running) {
                // cancel may have cleared running while connect returned; then no session starts.
                return;
            }

            // 获得数据传输的输入输出流
            DataInputStream inputStream;
            DataOutputStream outputStream;
            try {
                // 创建输入流
                inputStream = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                // 创建输出流
                outputStream = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            } catch (Exception e) {
                // 获取数据传输的输入输出流时出现了异常
                try {
                    // A stream failure closes the socket and reports state 4, the same as a failed
                    // connect.
                    socket.close();
                } catch (Exception e2) {
                    // 套接字关闭过程中出现了异常
                }
                sendState(4);
                try {
                    Thread.sleep(250);
                } catch (InterruptedException e2) {
                }
                return;
            }

            // 检查是否中断标志
            if (!running) {
                // Last check before the streams are handed over; a cancel after this point is left
                // to the session.
                return;
            }
            // 启动对已连接的远程设备的数据输入输出线程
            beginSession(new ConnectedThread(inputStream, outputStream, null));
        }
    }

    /**
     * 一个链接到BLE设备的线程, 该对象将异步地连接BLE服务和特征
     */
    @TargetApi(18)
    public class BleConnectThread extends ConnectThread {
        /**
         * 设备对象
         */
        private BleDevice device = null;

        /**
         * BLE管理对象
         */
        private final BleManager bleManager;

        /**
         * 线程运行标志
         */
        private volatile boolean running = true;

        /**
         * 数据对接的管道, 来自BLE的输入数据读管道
         */
        private Pair<PipedInputStream, PipedOutputStream> readPipe;
        /**
         * 数据对接的管道, 发往BLE的输出数据写管道
         */
        private Pair<PipedInputStream, PipedOutputStream> writePipe;

        /**
         * 构造函数, 仅建立连接, 不做其他事
         *
         * @param device 需要连接的BLE
         */
        BleConnectThread(BleDevice device) {
            // All connecting work happens here and in the callbacks; run is empty. gattCallback
            // and retryRunnable are field initializers, so they already exist when this
            // constructor calls connect. Any earlier link to the device is dropped first. Two pipe
            // pairs are then built: readPipe brings notifications in and writePipe carries
            // outgoing bytes.
            setName("Bluetooth4ConnectThread");

            // 获取BLE管理对象
            this.bleManager = BleManager.getInstance();

            // 保存设备对象
            this.device = device;

            try {
                // 取消扫描
                bleManager.cancelScan();
                // 强制断开BLE设备链接
                bleManager.disconnect(device);
            } catch (Exception e) {
                // 忽略无效的断开连接操作
            }

            // 显示连接的状态
            sendState(1);

            try {
                PipedInputStream inputPipe = new PipedInputStream();
                PipedOutputStream outputPipe = new PipedOutputStream(inputPipe);
                readPipe = new Pair<>(inputPipe, outputPipe);

                inputPipe = new PipedInputStream();
                outputPipe = new PipedOutputStream(inputPipe);
                writePipe = new Pair<>(inputPipe, outputPipe);
            } catch (IOException e) {
                e.printStackTrace();
                // 创建数据管道出错, 不做其他的事
                running = false;
                // If a pipe cannot be built, the thread marks itself stopped, reports state 4, and
                // never connects.
                sendState(4);
                release();
                return;
            }

            // 连接对应的BLE设备
            bleManager.connect(device.getMac(), gattCallback);
        }

        /**
         * 释放资源, 注销并断开, 关闭管道流
         */
        private void release() {
            // Disconnects the device and destroys the manager. It then closes the notify pipe's
            // writing end and the write pipe's reading end, which are the two ends the bridge side
            // uses.
            try {
                if (device != null) {
                    bleManager.disconnect(device);
                }
                // destroy acts on the object from BleManager.getInstance(), which every BLE user
                // here shares.
                bleManager.destroy();
            } catch (Exception e) {
                // 忽略关闭错误
            }
            try {
                readPipe.second.close();
            } catch (IOException e) {
                e.printStackTrace();
                // 忽略关闭错误
            }
            try {
                writePipe.first.close();
            } catch (IOException e) {
                e.printStackTrace();
                // 忽略关闭错误
            }
            // Clearing the device makes getConnectedDevice return null from now on.
            device = null;
        }

        public void run() {
            // 连接过程由BLE回调完成
        }

        /**
         * Retries do not reconnect directly. They broadcast a restart command after a delay, and
         * the next callback removes any that is still pending.
         */
        private final Runnable retryRunnable = this::sendRestartBroadcast;

        /**
         * 发出控制台重新开始的广播
         */
        private void sendRestartBroadcast() {
            Intent intent = new Intent();
            intent.setAction("BITSENSOR_GATEWAY_ACTION");
            intent.putExtra("cmd", "restart");
            getContext().sendBroadcast(intent);
        }

        // 以下是BLE的回调, 作用是监听BLE的行为
        private final BleGattCallback gattCallback = new BleGattCallback() {

            private void onConnectReady(final BleDevice device) {
                checkServices(device);
            }

            private void retryServiceCheck(final BleDevice device) {
                checkServices(device);
            }

            // Polls every 100 ms until GATT services are known, then starts the bridge on the two
            // pipes; polling stops once running is false.
            private void checkServices(final BleDevice device) {
                if (!running) {
                    return;
                }
                List<BluetoothGattService> serviceList = bleManager.getBluetoothGattServices(device);
                if (serviceList == null || serviceList.size() == 0) {
                    mainHandler.postDelayed(() -> retryServiceCheck(device), 100);
                } else {
                    beginSession(new BleBridgeThread(device, readPipe, writePipe));
                }
            }

            @Override
            public void onStartConnect() {
                // Each callback drops any pending restart first, so at most one retry waits at a
                // time.
                mainHandler.removeCallbacks(retryRunnable);
                sendState(1);
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                mainHandler.removeCallbacks(retryRunnable);
                if (!running) {
                    return;
                }
                // 连接失败, 迟一些时候, 再重试连接
                sendState(1);
                // While running, a failed connect schedules a restart broadcast after 500 ms and
                // reports state 1 until then.
                mainHandler.postDelayed(retryRunnable, 500);
            }

            @Override
            public void onConnectSuccess(final BleDevice device, BluetoothGatt gatt, int status) {
                mainHandler.removeCallbacks(retryRunnable);
                if (!running) {
                    // A connect that completes after cancel is torn down again.
                    BleConnectThread.this.cancel();
                    return;
                }
                // The first service check waits 100 ms after the connection succeeds.
                mainHandler.postDelayed(() -> onConnectReady(device), 100);
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
                mainHandler.removeCallbacks(retryRunnable);
                if (!running) {
                    return;
                }
                // 如果非手动断开, 迟一些时候, 再重试连接
                if (!isActiveDisConnected) {
                    // A disconnect the app asked for is not retried; any other disconnect
                    // schedules a restart after 500 ms.
                    sendState(1);
                    mainHandler.postDelayed(retryRunnable, 500);
                }
            }
        };

        @Override
        public void cancel() {
            // Clears every pending post on the gateway's shared handler. That includes service
            // polling and restarts, and also delayed state uploads and a pending QR display.
            mainHandler.removeCallbacksAndMessages(null);
            // 中断当前线程
            try {
                this.interrupt();
            } catch (Exception e) {
                // 忽略中断线程的错误
            }
            // A scan still running is stopped; errors from the library are ignored.
            try {
                if (bleManager.getScanSate() == BleScanState.STATE_SCANNING) {
                    bleManager.cancelScan();
                }
            } catch (Exception e) {
                // 忽略无效的扫描取消操作
            }
            // 标记退出标志, 并释放资源
            running = false;
            // Release disconnects and closes the pipes; readers of the notify pipe see end of
            // stream once it drains.
            release();
            // State 0 is reported unless the state is already 2.
            if (getConnState() != 2) {
                sendState(0);
            }
        }
    }
}
