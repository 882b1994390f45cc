/*
 * Runs on the thread from startRssiThread. It calls the connector's onBeforeConnect, waits 1 s and
 * calls onReady. Then, only in Bluetooth mode (2), it asks BleManager for the connected device's
 * RSSI once a second until the thread is interrupted, with a new RssiCallback for each read.
 */
package com.daltavex.bitsensorctrlcenter;

import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleDevice;

import app.gateway.BluetoothGateway;

import app.device2.DeviceConnector;

class RssiPollTask implements Runnable {
    /**
     * Overwritten on each loop pass; callbacks read it when a result arrives, so it may already
     * hold a later pass's device.
     */
    BleDevice device;
    final ConnectionActivity activity;

    RssiPollTask(ConnectionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        DeviceConnector connector = activity.localService.getConnection();
        if (connector == null) return;
        connector.onBeforeConnect();
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            // An interrupt during the first wait ends the task before onReady is called.
            e.printStackTrace();
            return;
        }
        connector.onReady();
        // 蓝牙模式下每秒读取一次信号强度
        if (connector.getDeviceMode() == 2) {
            // Thread.interrupted clears the flag. An interrupt that arrives during the sleep ends
            // the loop through the catch instead.
            while (!Thread.interrupted()) {
                // The connector of mode 2 is cast to BluetoothGateway.
                device = ((BluetoothGateway) connector).getConnectedDevice();
                if (device != null) {
                    BleManager.getInstance().readRssi(device, new RssiCallback(this));
                }

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    }
}
