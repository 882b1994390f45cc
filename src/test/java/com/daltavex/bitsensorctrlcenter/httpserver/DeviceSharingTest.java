package com.daltavex.bitsensorctrlcenter.httpserver;

import static com.daltavex.bitsensorctrlcenter.httpserver.LocalServerTest.await;
import static com.daltavex.bitsensorctrlcenter.httpserver.LocalServerTest.body;
import static com.daltavex.bitsensorctrlcenter.httpserver.LocalServerTest.form;
import static com.daltavex.bitsensorctrlcenter.httpserver.LocalServerTest.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.daltavex.bitcore.AppConfig;
import com.daltavex.bitsensorctrlcenter.BitMakeService;
import com.daltavex.bitsensorctrlcenter.UiKit;

import java.net.ConnectException;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.device2.BitFrameDecoder;
import app.device2.DeviceDataProcessor;
import app.device2.Dimensions;
import app.gateway.WifiGatewayDevice;
import devicesim.BitDeviceSimulator;

/**
 * Sharing the device, as the program's share block turns it on (MessageHandler 17): /info tells
 * the shared program, and the virtual device server listens on 127.0.0.1:9999 only meanwhile.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceSharingTest {

    @After
    public void tearDown() {
        UiKit.tearDown();
    }

    @Test
    public void sharingOpensTheDevicePortAndInfo() throws Exception {
        HttpServerService server = UiKit.bindService(HttpServerService.class);
        server.startServer();
        assertTrue(await(server::isServerStarted));
        assertEquals("No Device", body(request("/info", null)));

        VirtualDeviceInfo info = server.getInfoHandler().getVirtualDeviceInfo();
        info.name = "Lab";
        server.getInfoHandler().getVirtualDeviceBitMAKE().setBitmakeCode("A=1");
        server.setShareEnabled(true);
        UiKit.idle(100);
        try (Socket device = new Socket("127.0.0.1", 9999)) {
            assertTrue(device.isConnected());
        }
        assertTrue(body(request("/info", null)).contains("\"name\":\"Lab\""));
        assertEquals("A=1", body(form("/info", null, "c=sensor")));

        server.setShareEnabled(false);
        try (Socket device = new Socket("127.0.0.1", 9999)) {
            fail("the device port closes with sharing");
        } catch (ConnectException expected) {
            // closed
        }
        assertEquals("No Device", body(request("/info", null)));
    }

    /**
     * A second phone connects to the shared device as to any Wi-Fi gateway: the sensor values
     * ControlPanel hands to the shared device reach it as device frames, and its control frame goes
     * on to the real device behind the sharing phone.
     */
    @Test
    public void aConnectingPhoneGetsSensorFramesAndItsControlReachesTheDevice() throws Exception {
        try (BitDeviceSimulator device = new BitDeviceSimulator("Arm", 7, 2, 0xFFFFFFFFL).setValue(4, 10)) {
            int port = device.startTcp(0);
            AppConfig.getSensorPrefsEditor().putInt("gatewayType", 0).commit();
            BitMakeService local = UiKit.bindService(BitMakeService.class);
            local.getConnection().setDevice(new Dimensions("Arm", "127.0.0.1", port, 9994), null);
            assertTrue(await(() -> local.getMonitor().getDevice("7,2") != null && value(local.getMonitor(), 4) != null));
            HttpServerService server = UiKit.bindService(HttpServerService.class);
            server.startServer();
            VirtualDeviceBitMAKE shared = server.getInfoHandler().getVirtualDeviceBitMAKE();
            shared.setLocalService(local, 2);
            shared.setSensorValue(4, value(local.getMonitor(), 4));
            server.getInfoHandler().getVirtualDeviceInfo().name = "Lab";
            server.setShareEnabled(true);

            DeviceDataProcessor remoteData = new DeviceDataProcessor(RuntimeEnvironment.getApplication());
            WifiGatewayDevice remote = new WifiGatewayDevice(RuntimeEnvironment.getApplication(), remoteData);
            try {
                remote.setDevice(new Dimensions("Lab", "127.0.0.1", 9999, 9994), null);
                assertTrue(await(() -> Integer.valueOf(10).equals(value(remoteData, 4))));
                // 00 addr 00 00, control 03: port 4 to -300
                assertTrue(remote.sendData(BitDeviceSimulator.frame(new byte[]{0, 2, 0, 0, 3, 4, (byte) 0xFE, (byte) 0xD4})));
                assertTrue(await(() -> Integer.valueOf(-300).equals(value(local.getMonitor(), 4))));
                assertEquals(-300, (int) device.getValue(4));
                shared.setSensorValue(4, value(local.getMonitor(), 4));
                assertTrue(await(() -> Integer.valueOf(-300).equals(value(remoteData, 4))));
            } finally {
                remote.setDevice(null, null);
                remoteData.stop();
            }
        }
    }

    private static Integer value(DeviceDataProcessor data, int port) {
        BitFrameDecoder decoder = data.getDevice("7,2");
        return decoder == null ? null : decoder.getIntValue(port);
    }
}
