package com.daltavex.bitsensorctrlcenter.httpserver;

import android.util.SparseIntArray;

import com.daltavex.bitcore.LocalService;

import app.device2.BitFrameDecoder;
import app.device2.DeviceConnector;
import app.device2.DeviceDataProcessor;

/**
 * The device this app shares on the LAN: its info, the shared program and UI text, the latest
 * sensor values, and the local service that reaches the real device behind it. To a phone that
 * connects on port 9999 it is that device: its sensor values go out as the device's sensor
 * frames, and the frames the phone sends are handed on to the real device.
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

    /** Stores a value and sends it to the connected LAN clients as a sensor frame. */
    public void setSensorValue(int index, int value) {
        byte[] frame;
        synchronized (this) {
            sensorValues.put(index, value);
            frame = sensorFrame(index, value);
        }
        VirtualDeviceClient.broadcast(frame);
    }

    /** The frames of every value stored so far, for a client that has just connected. */
    synchronized byte[][] getSensorFrames() {
        byte[][] frames = new byte[sensorValues.size()][];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = sensorFrame(sensorValues.keyAt(i), sensorValues.valueAt(i));
        }
        return frames;
    }

    public synchronized void setLocalService(LocalService service, int deviceAddr) {
        this.localService = service;
        this.deviceAddr = deviceAddr;
    }

    /** Hands a frame from a LAN client on to the real device; false when none is connected. */
    public boolean sendFrame(byte[] frame) {
        LocalService service;
        synchronized (this) {
            service = localService;
        }
        DeviceConnector conn = service == null ? null : service.getConnection();
        return conn != null && conn.isConnected() && conn.sendData(frame);
    }

    /**
     * A sensor frame as the real device sends it: 55 56 L ~L, payload 00 00 addr type FF
     * (0x40|index) hi lo, then the checksum of the payload.
     */
    private byte[] sensorFrame(int index, int value) {
        byte[] p = {0, 0, (byte) deviceAddr, (byte) deviceType(), (byte) 0xFF,
                (byte) (0x40 | (index & 0x3F)), (byte) (value >> 8), (byte) value};
        byte[] f = new byte[p.length + 5];
        f[0] = 0x55;
        f[1] = 0x56;
        f[2] = (byte) p.length;
        f[3] = (byte) ~p.length;
        System.arraycopy(p, 0, f, 4, p.length);
        f[f.length - 1] = (byte) BitFrameDecoder.checksum(p, 0, p.length);
        return f;
    }

    /** The type the real device at deviceAddr reports (its first decoder), else the address. */
    private int deviceType() {
        DeviceDataProcessor monitor = localService == null ? null : localService.getMonitor();
        if (monitor != null) {
            synchronized (monitor) {
                for (BitFrameDecoder decoder : monitor.getDevices().values()) {
                    if (decoder.getFrame().getKind() == deviceAddr) return decoder.getFrame().getIndex();
                }
            }
        }
        return deviceAddr;
    }
}
