package com.daltavex.bitsensorctrlcenter.httpserver;

import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One LAN connection to the shared device, from a phone that connects to it as to any Wi-Fi
 * gateway. Both ways it speaks the device frames 55 56 L ~L P CS: each frame received is handed
 * on to the real device, and the shared sensor values are sent as sensor frames (the stored ones
 * first, when the phone connects).
 */
public class VirtualDeviceClient {
    private static VirtualDeviceBitMAKE dorneviaDevice;
    private static final Set<VirtualDeviceClient> running = new CopyOnWriteArraySet<>();
    /** Socket writes leave the caller's (often the main) thread. */
    private static final ExecutorService sender = Executors.newSingleThreadExecutor();

    private final Socket socket;
    private volatile boolean isRunning;

    public VirtualDeviceClient(Socket socket) {
        this.socket = socket;
    }

    public static void setDorneviaDevice(VirtualDeviceBitMAKE device) {
        dorneviaDevice = device;
    }

    /** Sends one frame to every connected client. */
    static void broadcast(byte[] frame) {
        if (running.isEmpty()) return;
        sender.execute(() -> {
            for (VirtualDeviceClient client : running) {
                client.send(frame);
            }
        });
    }

    public String getIP() {
        return socket.getInetAddress() == null ? null : socket.getInetAddress().getHostAddress();
    }

    public boolean isRunning() {
        return isRunning;
    }

    public void start() {
        isRunning = true;
        Thread thread = new Thread(this::readLoop, "VirtualDeviceClient");
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        isRunning = false;
        running.remove(this);
        try {
            socket.close();
        } catch (IOException e) {
            Log.w("VirtualDeviceClient", "close: " + e.getMessage());
        }
    }

    private void readLoop() {
        try {
            VirtualDeviceBitMAKE device = dorneviaDevice;
            if (device != null) {
                for (byte[] frame : device.getSensorFrames()) send(frame);
            }
            running.add(this);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            int b = 0;
            while (isRunning) {
                // sync 55 56, then L and ~L; a frame with a wrong ~L is skipped
                if (b != 0x55) b = in.readUnsignedByte();
                if (b != 0x55) continue;
                b = in.readUnsignedByte();
                if (b != 0x56) continue;
                int len = in.readUnsignedByte();
                b = in.readUnsignedByte();
                if (len == 0 || len != (~b & 0xFF)) continue;
                byte[] frame = new byte[len + 5];
                frame[0] = 0x55;
                frame[1] = 0x56;
                frame[2] = (byte) len;
                frame[3] = (byte) b;
                in.readFully(frame, 4, len + 1);
                b = 0;
                device = dorneviaDevice;
                if (device != null) device.sendFrame(frame);
            }
        } catch (IOException e) {
            Log.d("VirtualDeviceClient", "connection ended: " + e.getMessage());
        }
        stop();
    }

    private synchronized void send(byte[] frame) {
        try {
            OutputStream out = socket.getOutputStream();
            out.write(frame);
            out.flush();
        } catch (IOException e) {
            stop();
        }
    }
}
