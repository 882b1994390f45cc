package com.daltavex.utils.bitlan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.daltavex.bitmaker.R;

/** Wi-Fi discovery: the "get device" query goes out and a device's reply on loopback is listed. */
@RunWith(RobolectricTestRunner.class)
public class DeviceFinderUDPTest {

    @Test
    public void findsDeviceThatAnswersTheQuery() throws Exception {
        DatagramSocket device = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        Thread answer = new Thread(() -> {
            try {
                DatagramPacket query = new DatagramPacket(new byte[64], 64);
                device.receive(query);
                if (new String(query.getData(), 0, query.getLength()).equals("get device\n")) {
                    byte[] reply = "BIT-0042\n2.1.7\nLab board\n".getBytes();
                    device.send(new DatagramPacket(reply, reply.length, query.getSocketAddress()));
                }
            } catch (Exception ignored) {
            }
        });
        answer.start();

        CountDownLatch found = new CountDownLatch(1);
        ServerDeviceInfo[] seen = new ServerDeviceInfo[1];
        DeviceFinderUDP finder = new DeviceFinderUDP(RuntimeEnvironment.getApplication(),
                new DeviceFinder.DeviceFinderListener() {
                    public boolean shouldKeepSearching() { return found.getCount() > 0; }
                    public boolean onDeviceFound(String host, ServerDeviceInfo info) {
                        seen[0] = info;
                        found.countDown();
                        return false;
                    }
                    public void onFailure(String errMsg) { }
                });
        int clientPort;
        try (DatagramSocket free = new DatagramSocket(0)) { clientPort = free.getLocalPort(); }
        finder.setOldDeviceParams("127.0.0.1", device.getLocalPort(), clientPort);
        assertTrue(finder.start(true, DeviceFinderUDP.SERVICE_TYPE_BITMAKE));
        try {
            assertTrue(found.await(10, TimeUnit.SECONDS));
        } finally {
            finder.stop();
            device.close();
        }
        assertEquals("BIT-0042", seen[0].getServerNameID());
        assertEquals("Lab board(2.1)", seen[0].getServerNameDisplay());
        assertEquals(7, seen[0].getServerVersionCode());
        assertEquals("BitMaker", RuntimeEnvironment.getApplication().getString(R.string.app_name));
    }
}
