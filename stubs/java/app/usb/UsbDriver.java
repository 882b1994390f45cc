// Stand-in for the chip maker's CH9326 USB-to-UART driver library, which no registry serves: a small
// driver written on android.hardware.usb from what UsbGateway calls.
package app.usb;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Build;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeoutException;

/**
 * Minimal driver for a USB HID-to-UART bridge (WCH CH9326) over android.hardware.usb. Data goes
 * in interrupt reports whose first byte is the count of data bytes that follow; the serial
 * settings go to the chip as a feature report.
 */
public class UsbDriver {
    private static final int VENDOR_ID = 0x1A86;
    private static final int PRODUCT_ID = 0xE010;
    private static final int TIMEOUT = 100;

    private final UsbManager manager;
    private final Context context;
    private final String permissionAction;

    private UsbDevice device = null;
    private UsbDeviceConnection connection = null;
    private UsbInterface usbInterface = null;
    private UsbEndpoint endpointIn = null;
    private UsbEndpoint endpointOut = null;
    private boolean permissionRequested = false;
    private volatile UsbRequest request = null;
    private ByteBuffer report = null;
    private boolean queued = false;

    public UsbDriver(UsbManager manager, Context context, String permissionAction) {
        this.manager = manager;
        this.context = context;
        this.permissionAction = permissionAction;
    }

    /**
     * True when the phone has USB host support.
     */
    public boolean isReady() {
        return manager != null;
    }

    /**
     * The attached bridge, or null when none is plugged in.
     */
    public synchronized UsbDevice getDevice() {
        if (manager == null) {
            return null;
        }
        device = null;
        for (UsbDevice d : manager.getDeviceList().values()) {
            if (d.getVendorId() == VENDOR_ID && d.getProductId() == PRODUCT_ID) {
                device = d;
                break;
            }
        }
        return device;
    }

    /**
     * Asks the user once for access when it is missing; the answer comes as a broadcast with the
     * permission action.
     */
    public synchronized boolean hasPermission() {
        if (device == null) {
            return false;
        }
        if (manager.hasPermission(device)) {
            return true;
        }
        if (!permissionRequested) {
            permissionRequested = true;
            Intent intent = new Intent(permissionAction).setPackage(context.getPackageName());
            PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE);
            manager.requestPermission(device, pi);
        }
        return false;
    }

    /**
     * Opens the device and sets the serial parameters. Returns false when it cannot be opened.
     */
    public synchronized boolean configure(int baudRate, int dataBits, int stopBits, int parity) {
        if (!open()) {
            return false;
        }
        byte[] report = new byte[]{0, (byte) baudRate, (byte) dataBits, (byte) stopBits, (byte) parity};
        // HID SET_REPORT, feature report 0
        int n = connection.controlTransfer(0x21, 0x09, 0x0300, usbInterface.getId(), report, report.length, TIMEOUT * 10);
        return n >= 0;
    }

    private boolean open() {
        if (connection != null) {
            return true;
        }
        if (device == null || !manager.hasPermission(device)) {
            return false;
        }
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface intf = device.getInterface(i);
            UsbEndpoint in = null;
            UsbEndpoint out = null;
            for (int k = 0; k < intf.getEndpointCount(); k++) {
                UsbEndpoint ep = intf.getEndpoint(k);
                if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_INT) {
                    continue;
                }
                if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                    in = ep;
                } else {
                    out = ep;
                }
            }
            if (in != null && out != null) {
                UsbDeviceConnection c = manager.openDevice(device);
                if (c == null) {
                    return false;
                }
                UsbRequest r = new UsbRequest();
                if (!c.claimInterface(intf, true) || !r.initialize(c, in)) {
                    c.close();
                    return false;
                }
                request = r;
                report = ByteBuffer.allocate(in.getMaxPacketSize());
                connection = c;
                usbInterface = intf;
                endpointIn = in;
                endpointOut = out;
                return true;
            }
        }
        return false;
    }

    /**
     * Reads one report through the queued interrupt request. Returns the number of data bytes
     * copied into buffer, 0 when none came within the timeout, and -1 when the device is not open.
     */
    public int readData(byte[] buffer, int length) {
        UsbDeviceConnection c = connection;
        UsbRequest r = request;
        if (c == null || r == null) {
            try {
                Thread.sleep(TIMEOUT);
            } catch (InterruptedException ignored) {
            }
            return -1;
        }
        // A request that timed out stays queued, and the next call waits for it again.
        if (!queued) {
            report.clear();
            queued = r.queue(report);
        }
        if (request != r) {
            return -1;
        }
        UsbRequest done;
        try {
            done = Build.VERSION.SDK_INT >= 26 ? c.requestWait(TIMEOUT) : c.requestWait();
        } catch (TimeoutException e) {
            return 0;
        }
        if (done != r) {
            return 0;
        }
        queued = false;
        int n = report.position();
        if (n <= 1) {
            return 0;
        }
        byte[] data = report.array();
        int count = Math.min(Math.min(data[0] & 0xFF, n - 1), length);
        System.arraycopy(data, 1, buffer, 0, count);
        return count;
    }

    /**
     * Sends length bytes, as many reports as needed. Returns the bytes sent, or -1 on failure.
     */
    public int writeData(byte[] buffer, int length) {
        UsbDeviceConnection c = connection;
        UsbEndpoint ep = endpointOut;
        if (c == null || ep == null) {
            return -1;
        }
        byte[] report = new byte[ep.getMaxPacketSize()];
        int sent = 0;
        while (sent < length) {
            int n = Math.min(length - sent, report.length - 1);
            java.util.Arrays.fill(report, (byte) 0);
            report[0] = (byte) n;
            System.arraycopy(buffer, sent, report, 1, n);
            if (c.bulkTransfer(ep, report, report.length, TIMEOUT * 10) < 0) {
                return -1;
            }
            sent += n;
        }
        return sent;
    }

    public synchronized void close() {
        // Cleared before the close, so a reader woken by it sees the request is gone.
        UsbRequest r = request;
        request = null;
        queued = false;
        if (r != null) {
            r.close();
        }
        if (connection != null) {
            if (usbInterface != null) {
                connection.releaseInterface(usbInterface);
            }
            connection.close();
        }
        connection = null;
        usbInterface = null;
        endpointIn = null;
        endpointOut = null;
        permissionRequested = false;
    }
}
