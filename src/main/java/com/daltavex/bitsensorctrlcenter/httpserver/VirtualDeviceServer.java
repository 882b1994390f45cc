/*
 * Runs a TCP listener on port 9999 on all interfaces. A daemon thread accepts each connection,
 * wraps the socket in a VirtualDeviceClient, starts it, and keeps it in a set that is pruned of
 * finished clients whenever a new one arrives. startServer first stops any previous listener.
 * stopServer closes the socket, which makes the blocked accept throw and ends the loop, then
 * interrupts the thread and waits for it briefly. Whenever the loop ends, every tracked client is
 * stopped and the set is emptied.
 */
package com.daltavex.bitsensorctrlcenter.httpserver;

import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashSet;
import java.util.Iterator;

public class VirtualDeviceServer {
    private Thread serverThread = null;
    private ServerSocket serverSocket;
    private final HashSet<VirtualDeviceClient> clients = new HashSet<>();

    /**
     * Returns true only for a client with that IP that is still running, so finished entries still
     * in the set are ignored. ip must be non-null because equals is called on it.
     */
    public boolean isClientConnected(String ip) {
        for (VirtualDeviceClient client : clients) {
            if (client.isRunning() && ip.equals(client.getIP()))
                return true;
        }
        return false;
    }

    public void startServer() throws IOException {
        // Tearing down the old listener first frees port 9999 before the new bind.
        if (serverThread != null) {
            stopServer();
        }
        serverSocket = new ServerSocket();
        serverSocket.bind(new InetSocketAddress("0.0.0.0", 9999));
        serverThread = new Thread(() -> {
            while (true) {
                // The field is reread on each pass so that a cleared or interrupted thread ends
                // the loop, but a thread waiting inside accept only wakes when the socket is
                // closed.
                Thread thread = serverThread;
                if (thread == null || thread.isInterrupted())
                    break;
                VirtualDeviceClient client;
                try {
                    // Blocks until a peer connects; when stopServer closes the socket this throws
                    // IOException, and the catch turns that into the loop exit.
                    Socket socket = serverSocket.accept();
                    client = new VirtualDeviceClient(socket);
                    client.start();
                    // drop clients that have already finished
                    Iterator<VirtualDeviceClient> it = clients.iterator();
                    while (it.hasNext()) {
                        if (!it.next().isRunning()) {
                            it.remove();
                        }
                    }
                    // The new client is added after pruning, so it cannot be removed on the pass
                    // that accepted it.
                    clients.add(client);
                } catch (IOException e) {
                    e.printStackTrace();
                    break;
                }
            }
            // Runs after any exit from the loop, so an accept failure also stops all clients.
            for (VirtualDeviceClient client2 : clients) {
                client2.stop();
            }
            clients.clear();
            Log.d("VirtualDeviceServer", "Server is closed");
        });
        // A daemon thread does not keep the process alive on its own.
        serverThread.setDaemon(true);
        serverThread.start();
    }

    public void stopServer() {
        if (serverSocket != null) {
            try {
                // Closing comes before the interrupt because interrupt alone does not unblock
                // ServerSocket.accept.
                serverSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            serverSocket = null;
        }
        if (serverThread != null) {
            serverThread.interrupt();
            try {
                // Waits at most 500 ms, and the field is cleared even if the thread is still
                // finishing its cleanup.
                serverThread.join(500);
            } catch (InterruptedException e2) {
                e2.printStackTrace();
            }
            serverThread = null;
        }
    }
}
