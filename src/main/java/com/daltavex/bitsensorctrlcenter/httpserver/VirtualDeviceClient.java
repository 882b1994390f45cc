package com.daltavex.bitsensorctrlcenter.httpserver;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One LAN connection to the shared device (a plain stand-in for the device link): each text line
 * received is a command passed on to the real device, and each sensor value is sent back as a
 * line "index,value".
 */
public class VirtualDeviceClient {
    private static VirtualDeviceBitMAKE dorneviaDevice;
    private static final Set<VirtualDeviceClient> running = new CopyOnWriteArraySet<>();
    /** Socket writes leave the caller's (often the main) thread. */
    private static final ExecutorService sender = Executors.newSingleThreadExecutor();

    private final Socket socket;
    private Thread thread;
    private volatile boolean isRunning;

    public VirtualDeviceClient(Socket socket) {
        this.socket = socket;
    }

    public static void setDorneviaDevice(VirtualDeviceBitMAKE device) {
        dorneviaDevice = device;
    }

    /** Sends one line to every connected client. */
    static void broadcast(String line) {
        if (running.isEmpty()) return;
        sender.execute(() -> {
            for (VirtualDeviceClient client : running) {
                client.send(line);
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
        running.add(this);
        thread = new Thread(this::readLoop, "VirtualDeviceClient");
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
        try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while (isRunning && (line = in.readLine()) != null) {
                VirtualDeviceBitMAKE device = dorneviaDevice;
                if (device != null && line.length() > 0) {
                    device.sendCommand(line);
                }
            }
        } catch (IOException e) {
            Log.d("VirtualDeviceClient", "connection ended: " + e.getMessage());
        }
        stop();
    }

    private synchronized void send(String line) {
        try {
            OutputStream out = socket.getOutputStream();
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException e) {
            stop();
        }
    }
}
