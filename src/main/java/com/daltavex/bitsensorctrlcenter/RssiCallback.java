/*
 * Passes each BLE signal-strength read from RssiPollTask back into the activity's gateway list,
 * using the device the task holds when the result arrives. A failure posts level -1000 to the main
 * thread.
 */
package com.daltavex.bitsensorctrlcenter;

import com.clj.fastble.callback.BleRssiCallback;
import com.clj.fastble.exception.BleException;

class RssiCallback extends BleRssiCallback {
    final RssiPollTask task;

    RssiCallback(RssiPollTask task) {
        this.task = task;
    }

    @Override
    public void onRssiFailure(BleException exception) {
        task.activity.mainHandler.post(this::reportFailure);
    }

    private void reportFailure() {
        if (task.device == null) return;
        task.activity.updateGatewayEntry(task.device.getName(), task.device.getMac(),
                -1000);
    }

    @Override
    public void onRssiSuccess(int rssi) {
        // Unlike the failure path, a success calls updateGatewayEntry directly without posting to
        // mainHandler.
        if (task.device == null) return;
        task.activity.updateGatewayEntry(task.device.getName(), task.device.getMac(),
                rssi);

    }
}
