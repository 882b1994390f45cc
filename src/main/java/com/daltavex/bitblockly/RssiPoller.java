/*
 * Reports the received signal strength of the connected BLE device as a sensor value of type 1003.
 * start checks that the context is a BitBlocklyActivity whose local service has a connection in
 * device mode 2. It then runs pollRssi on a daemon thread that asks BleManager for the RSSI every
 * delay milliseconds, and the read callbacks store the result in value. value is -1000 until a
 * read succeeds and again after a failed read; stop interrupts the thread.
 */
package com.daltavex.bitblockly;

import android.content.Context;
import android.hardware.SensorEventListener;

import app.device2.DeviceConnector;
import app.gateway.BluetoothGateway;

import com.daltavex.bitblockly.ui.BitBlocklyActivity;
import com.daltavex.bitcore.LocalService;
import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleRssiCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

import sensors.TypedSensorHandler;

public class RssiPoller extends TypedSensorHandler {
    private Thread pollThread = null;

    public RssiPoller(Context context) {
        super(context, 1003);
        value = -1000.0f;
    }

    /**
     * 轮询读取RSSI值
     * @param pollInterval 轮询间隔，单位毫秒
     */
    private void pollRssi(int pollInterval) {
        // 1. 获取蓝牙连接
        LocalService service = ((BitBlocklyActivity) getContext()).getLocalService();
        // The same checks as in start run again on the poll thread; if any fails the thread ends
        // and value keeps -1000.
        if (service == null)
            return;

        DeviceConnector connection = service.getConnection();
        if (connection == null)
            return;

        int deviceMode = connection.getDeviceMode();
        // 2 表示蓝牙(BLE)连接
        if (deviceMode != 2)
            return;

        while (!Thread.interrupted()) {
            // The connected device is fetched on every pass, so a pass with no device skips the
            // read but keeps polling; the cast relies on mode 2 having been checked above.
            BleDevice bleDevice = ((BluetoothGateway) connection).getConnectedDevice();
            if (bleDevice != null) {
                BleManager.getInstance().readRssi(bleDevice, new BleRssiCallback() {
                    @Override
                    public void onRssiFailure(BleException exception) {
                        // RSSI读取失败
                        value = -1000.0f;
                    }

                    @Override
                    public void onRssiSuccess(int rssi) {
                        value = rssi;
                    }
                });
            }

            try {
                // An interrupt during sleep ends the loop; one arriving between sleeps is caught
                // by Thread.interrupted() at the top.
                Thread.sleep(pollInterval);
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    @Override
    public boolean start(int delay) {
        value = -1000.0f;

        // 中断之前的轮询
        if (pollThread != null) {
            // A previous poll thread is interrupted before any check, so a failed restart still
            // ends the old polling.
            pollThread.interrupt();
        }

        // 1. 获取蓝牙连接
        LocalService service;
        if (!(getContext() instanceof BitBlocklyActivity))
            return false;

        service = ((BitBlocklyActivity) getContext()).getLocalService();
        if (service == null) {
            return false;
        }

        DeviceConnector connection = service.getConnection();
        if (connection == null) {
            return false;
        }

        int deviceMode = connection.getDeviceMode();
        // 2 表示蓝牙(BLE)连接
        if (deviceMode != 2) {
            return false;
        }

        pollThread = new Thread(() -> pollRssi(delay));
        pollThread.setDaemon(true);
        pollThread.start();
        return  true;
    }

    @Override
    public void stop() {
        if (pollThread != null) {
            pollThread.interrupt();
            pollThread = null;
        }
    }

    @Override
    protected SensorEventListener createListener() {
        // No SensorEventListener is needed; value is filled only by the poll thread's callbacks.
        return null;
    }
}
