// Stand-in for FastBle's BleManager: scans, connects, enables notifications, writes and reads RSSI
// through the platform's android.bluetooth API, one GATT connection per device address, and
// reports every result through the library's callbacks on the main thread.
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleRssiCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.data.BleScanState;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@SuppressWarnings({"deprecation", "MissingPermission"})
public class BleManager {
    private static final String TAG = "FastBle";
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int PACKET_SIZE = 20;
    private static final BleManager INSTANCE = new BleManager();

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, Link> links = new HashMap<>();
    private Context context;
    private BluetoothAdapter adapter;
    private boolean log = true;
    private BleScanRuleConfig scanRule = new BleScanRuleConfig.Builder().build();

    private volatile BleScanState scanState = BleScanState.STATE_IDLE;
    private BleScanCallback scanCallback;
    private BluetoothAdapter.LeScanCallback leScanCallback;
    private final List<BleDevice> scanResults = new ArrayList<>();
    private final Runnable scanTimeout = this::cancelScan;

    public static BleManager getInstance() {
        return INSTANCE;
    }

    public void init(Application app) {
        context = app;
        BluetoothManager bm = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = bm != null ? bm.getAdapter() : BluetoothAdapter.getDefaultAdapter();
    }

    public BleManager enableLog(boolean enable) {
        log = enable;
        return this;
    }

    public void initScanRule(BleScanRuleConfig config) {
        scanRule = config;
    }

    public boolean isSupportBle() {
        return context != null && adapter != null
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public boolean isBlueEnable() {
        return adapter != null && adapter.isEnabled();
    }

    public BleScanState getScanSate() {
        return scanState;
    }

    public BleDevice convertBleDevice(BluetoothDevice device) {
        return new BleDevice(device);
    }

    // ---- scan ----

    public void scan(BleScanCallback callback) {
        if (scanState == BleScanState.STATE_SCANNING || adapter == null || !adapter.isEnabled()) {
            main.post(() -> callback.onScanStarted(false));
            return;
        }
        scanResults.clear();
        scanCallback = callback;
        leScanCallback = (device, rssi, scanRecord) -> main.post(() -> onFound(callback, new BleDevice(device, rssi, scanRecord)));
        boolean started;
        try {
            started = adapter.startLeScan(leScanCallback);
        } catch (SecurityException e) {
            started = false;
        }
        if (started) {
            scanState = BleScanState.STATE_SCANNING;
            if (scanRule.getScanTimeOut() > 0) main.postDelayed(scanTimeout, scanRule.getScanTimeOut());
        } else {
            scanCallback = null;
            leScanCallback = null;
        }
        final boolean success = started;
        main.post(() -> callback.onScanStarted(success));
    }

    private void onFound(BleScanCallback callback, BleDevice device) {
        if (callback != scanCallback || !scanRule.accepts(device.getName())) return;
        callback.onLeScan(device);
        for (BleDevice seen : scanResults) {
            if (seen.getMac().equals(device.getMac())) return;
        }
        scanResults.add(device);
        if (log) Log.d(TAG, "found " + device.getName() + " " + device.getMac() + " " + device.getRssi());
        callback.onScanning(device);
    }

    /** Stops a running scan and reports the devices it found. */
    public void cancelScan() {
        main.removeCallbacks(scanTimeout);
        BleScanCallback callback = scanCallback;
        if (callback == null) return;
        try {
            adapter.stopLeScan(leScanCallback);
        } catch (SecurityException e) {
            Log.w(TAG, "stopLeScan", e);
        }
        scanCallback = null;
        leScanCallback = null;
        scanState = BleScanState.STATE_IDLE;
        List<BleDevice> found = new ArrayList<>(scanResults);
        main.post(() -> callback.onScanFinished(found));
    }

    // ---- connection ----

    public BluetoothGatt connect(String mac, BleGattCallback callback) {
        return connect(new BleDevice(adapter.getRemoteDevice(mac)), callback);
    }

    public synchronized BluetoothGatt connect(BleDevice device, BleGattCallback callback) {
        Link link = new Link(device, callback);
        links.put(device.getMac(), link);
        main.post(callback::onStartConnect);
        link.gatt = device.getDevice().connectGatt(context, false, link, BluetoothDevice.TRANSPORT_LE);
        if (link.gatt == null) {
            links.remove(device.getMac());
            main.post(() -> callback.onConnectFail(device, new BleException(BleException.ERROR_CODE_OTHER, "connectGatt failed")));
        }
        return link.gatt;
    }

    public synchronized void disconnect(BleDevice device) {
        Link link = device != null ? links.get(device.getMac()) : null;
        if (link != null && link.gatt != null) {
            link.activeDisconnect = true;
            link.gatt.disconnect();
        }
    }

    /** Disconnects every device and stops any scan. */
    public synchronized void destroy() {
        cancelScan();
        for (Link link : links.values()) {
            if (link.gatt != null) {
                link.activeDisconnect = true;
                link.gatt.disconnect();
                link.gatt.close();
            }
        }
        links.clear();
    }

    private synchronized Link link(BleDevice device) {
        return device != null ? links.get(device.getMac()) : null;
    }

    public List<BluetoothGattService> getBluetoothGattServices(BleDevice device) {
        Link link = link(device);
        return link != null && link.gatt != null ? link.gatt.getServices() : new ArrayList<>();
    }

    public List<BluetoothGattCharacteristic> getBluetoothGattCharacteristics(BluetoothGattService service) {
        return service.getCharacteristics();
    }

    private BluetoothGattCharacteristic find(Link link, String serviceUuid, String characteristicUuid) {
        if (link == null || link.gatt == null) return null;
        BluetoothGattService service = link.gatt.getService(UUID.fromString(serviceUuid));
        return service != null ? service.getCharacteristic(UUID.fromString(characteristicUuid)) : null;
    }

    // ---- notify / write / rssi ----

    public void notify(BleDevice device, String serviceUuid, String characteristicUuid, BleNotifyCallback callback) {
        Link link = link(device);
        BluetoothGattCharacteristic ch = find(link, serviceUuid, characteristicUuid);
        if (ch == null || !link.gatt.setCharacteristicNotification(ch, true)) {
            main.post(() -> callback.onNotifyFailure(new BleException(BleException.ERROR_CODE_OTHER, "characteristic not available for notify")));
            return;
        }
        link.notifyCallbacks.put(ch.getUuid(), callback);
        BluetoothGattDescriptor cccd = ch.getDescriptor(CCCD);
        if (cccd == null) {
            main.post(callback::onNotifySuccess);
            return;
        }
        cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        if (!link.gatt.writeDescriptor(cccd)) {
            link.notifyCallbacks.remove(ch.getUuid());
            main.post(() -> callback.onNotifyFailure(new BleException(BleException.ERROR_CODE_GATT, "descriptor write refused")));
        }
    }

    public boolean stopNotify(BleDevice device, String serviceUuid, String characteristicUuid) {
        Link link = link(device);
        BluetoothGattCharacteristic ch = find(link, serviceUuid, characteristicUuid);
        if (ch == null) return false;
        link.notifyCallbacks.remove(ch.getUuid());
        boolean ok = link.gatt.setCharacteristicNotification(ch, false);
        BluetoothGattDescriptor cccd = ch.getDescriptor(CCCD);
        if (ok && cccd != null) {
            cccd.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            ok = link.gatt.writeDescriptor(cccd);
        }
        return ok;
    }

    /** Writes data in packets of 20 bytes, each after the previous one is acknowledged. */
    public void write(BleDevice device, String serviceUuid, String characteristicUuid, byte[] data, BleWriteCallback callback) {
        Link link = link(device);
        BluetoothGattCharacteristic ch = find(link, serviceUuid, characteristicUuid);
        if (ch == null || data == null) {
            main.post(() -> callback.onWriteFailure(new BleException(BleException.ERROR_CODE_OTHER, "characteristic not available for write")));
            return;
        }
        List<byte[]> packets = new ArrayList<>();
        for (int i = 0; i < data.length; i += PACKET_SIZE) {
            byte[] p = new byte[Math.min(PACKET_SIZE, data.length - i)];
            System.arraycopy(data, i, p, 0, p.length);
            packets.add(p);
        }
        link.write = new PendingWrite(ch, packets, callback);
        link.writeNext();
    }

    public void readRssi(BleDevice device, BleRssiCallback callback) {
        Link link = link(device);
        if (link == null || link.gatt == null) {
            main.post(() -> callback.onRssiFailure(new BleException(BleException.ERROR_CODE_OTHER, "device not connected")));
            return;
        }
        link.rssiCallback = callback;
        if (!link.gatt.readRemoteRssi()) {
            link.rssiCallback = null;
            main.post(() -> callback.onRssiFailure(new BleException(BleException.ERROR_CODE_GATT, "rssi read refused")));
        }
    }

    private static final class PendingWrite {
        final BluetoothGattCharacteristic ch;
        final List<byte[]> packets;
        final BleWriteCallback callback;
        int next = 0;

        PendingWrite(BluetoothGattCharacteristic ch, List<byte[]> packets, BleWriteCallback callback) {
            this.ch = ch;
            this.packets = packets;
            this.callback = callback;
        }
    }

    /** One device's GATT connection and the callbacks waiting on it. */
    private final class Link extends BluetoothGattCallback {
        final BleDevice device;
        final BleGattCallback callback;
        final Map<UUID, BleNotifyCallback> notifyCallbacks = new HashMap<>();
        volatile BluetoothGatt gatt;
        volatile boolean connected;
        volatile boolean activeDisconnect;
        volatile PendingWrite write;
        volatile BleRssiCallback rssiCallback;

        Link(BleDevice device, BleGattCallback callback) {
            this.device = device;
            this.callback = callback;
        }

        void writeNext() {
            PendingWrite w = write;
            if (w == null) return;
            w.ch.setValue(w.packets.get(w.next));
            if (!gatt.writeCharacteristic(w.ch)) {
                write = null;
                main.post(() -> w.callback.onWriteFailure(new BleException(BleException.ERROR_CODE_GATT, "characteristic write refused")));
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                g.discoverServices();
                return;
            }
            if (newState != BluetoothProfile.STATE_DISCONNECTED) return;
            synchronized (BleManager.this) {
                if (links.get(device.getMac()) == this) links.remove(device.getMac());
            }
            g.close();
            if (connected) {
                connected = false;
                main.post(() -> callback.onDisConnected(activeDisconnect, device, g, status));
            } else if (!activeDisconnect) {
                main.post(() -> callback.onConnectFail(device, new BleException(BleException.ERROR_CODE_GATT, "connection failed, gatt status " + status)));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                connected = true;
                main.post(() -> callback.onConnectSuccess(device, g, status));
            } else {
                g.disconnect();
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            if (!CCCD.equals(descriptor.getUuid())) return;
            BleNotifyCallback cb = notifyCallbacks.get(descriptor.getCharacteristic().getUuid());
            if (cb == null) return;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                main.post(cb::onNotifySuccess);
            } else {
                main.post(() -> cb.onNotifyFailure(new BleException(BleException.ERROR_CODE_GATT, "descriptor write failed, gatt status " + status)));
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch, byte[] value) {
            BleNotifyCallback cb = notifyCallbacks.get(ch.getUuid());
            if (cb != null) main.post(() -> cb.onCharacteristicChanged(value));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch) {
            // Before Android 13 only this form is called; the value is read from the characteristic.
            onCharacteristicChanged(g, ch, ch.getValue());
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            PendingWrite w = write;
            if (w == null || !w.ch.getUuid().equals(ch.getUuid())) return;
            if (status != BluetoothGatt.GATT_SUCCESS) {
                write = null;
                main.post(() -> w.callback.onWriteFailure(new BleException(BleException.ERROR_CODE_GATT, "write failed, gatt status " + status)));
                return;
            }
            byte[] sent = w.packets.get(w.next);
            int current = ++w.next;
            main.post(() -> w.callback.onWriteSuccess(current, w.packets.size(), sent));
            if (current < w.packets.size()) {
                writeNext();
            } else {
                write = null;
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            BleRssiCallback cb = rssiCallback;
            rssiCallback = null;
            if (cb == null) return;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                main.post(() -> cb.onRssiSuccess(rssi));
            } else {
                main.post(() -> cb.onRssiFailure(new BleException(BleException.ERROR_CODE_GATT, "rssi read failed, gatt status " + status)));
            }
        }
    }
}
