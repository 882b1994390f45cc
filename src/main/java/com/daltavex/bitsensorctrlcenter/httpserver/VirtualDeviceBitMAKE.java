package com.daltavex.bitsensorctrlcenter.httpserver;

import android.util.SparseIntArray;

import com.daltavex.bitcore.LocalService;

/**
 * The device this app shares on the LAN: its info, the shared program and UI text, the latest
 * sensor values, and the local service that reaches the real device behind it.
 */
public class VirtualDeviceBitMAKE {
    private VirtualDeviceInfo virtualDeviceInfo;
    private String bitmakeCode = "";
    private String bitmakeUIString = "";
    private final SparseIntArray sensorValues = new SparseIntArray();
    private LocalService localService;
    private int deviceAddr;

    public synchronized void setVirtualDeviceInfo(VirtualDeviceInfo info) {
        virtualDeviceInfo = info;
    }

    public synchronized VirtualDeviceInfo getVirtualDeviceInfo() {
        return virtualDeviceInfo;
    }

    public synchronized String getBitmakeCode() {
        return bitmakeCode;
    }

    public synchronized void setBitmakeCode(String code) {
        bitmakeCode = code == null ? "" : code;
    }

    public synchronized String getBitmakeUIString() {
        return bitmakeUIString;
    }

    public synchronized void setBitmakeUIString(String ui) {
        bitmakeUIString = ui == null ? "" : ui;
    }

    /** Stores a value and hands it to the connected LAN clients. */
    public void setSensorValue(int index, int value) {
        synchronized (this) {
            sensorValues.put(index, value);
        }
        VirtualDeviceClient.broadcast(index + "," + value);
    }

    public synchronized int getSensorValue(int index) {
        return sensorValues.get(index);
    }

    public synchronized void setLocalService(LocalService service, int deviceAddr) {
        this.localService = service;
        this.deviceAddr = deviceAddr;
    }

    public synchronized int getDeviceAddr() {
        return deviceAddr;
    }

    /** Passes a command from a LAN client on to the real device; false when none is connected. */
    public boolean sendCommand(String command) {
        LocalService service;
        synchronized (this) {
            service = localService;
        }
        if (service == null || !service.isConnected()) return false;
        service.sendRawData(command);
        return true;
    }
}
