package com.daltavex.bitsensorctrlcenter;

import static com.daltavex.bitsensorctrlcenter.LinkScreen.await;
import static com.daltavex.bitsensorctrlcenter.LinkScreen.rowOf;
import static com.daltavex.bitsensorctrlcenter.LinkScreen.shownState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.daltavex.bitcore.AppConfig;
import com.daltavex.bitmaker.R;

import app.device2.BitFrameDecoder;
import app.device2.DeviceConnector;
import devicesim.BitDeviceSimulator;

/** Job 1: Wi-Fi type chosen, the device found by discovery, tapped, connected; /info read; values keep coming. */
@RunWith(RobolectricTestRunner.class)
public class WifiLinkTest {

    @After
    public void tearDown() {
        UiKit.tearDown();
    }

    @Test
    public void discoveredDeviceIsTappedAndConnected() throws Exception {
        try (BitDeviceSimulator device = new BitDeviceSimulator("Lab board", 5, 3, 0x12345678L).setValue(1, 300)) {
            device.startUdp(9996);
            device.startTcp(AppConfig.discoveryPort);
            device.startHttp(10001);

            ConnectionActivity screen = LinkScreen.open();
            LinkScreen.chooseType(screen, R.string.device_gateway_type_wifi);
            DeviceConnector link = screen.localService.getConnection();
            assertEquals(0, link.getDeviceMode());

            ListView found = screen.findViewById(R.id.listViewDeviceGateways);
            await("the device in the list", () -> rowOf(found, "Lab board") >= 0);
            int row = rowOf(found, "Lab board");
            found.performItemClick(null, row, row);

            await("connected", () -> link.isConnected() && shownState(screen).startsWith("Lab board"));
            // the states shown on the way are the connector's own texts
            java.util.List<String> states = new java.util.ArrayList<>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()).stream()
                    .map(i -> String.valueOf(i.getStringExtra("serverInfo"))).collect(java.util.stream.Collectors.toList());
            assertTrue(states.toString(), states.contains(screen.getString(R.string.device_not_connected))
                    && states.contains(screen.getString(R.string.connecting) + ": Lab board(2.0)"));
            // the screen clears the devices on connecting and asks for all again
            await("the device's name and value", () -> decoder(screen) != null && decoder(screen).getIntValue(1) != null
                    && "Lab board".equals(decoder(screen).getFrame().getLabel()));
            assertEquals(300, (int) decoder(screen).getIntValue(1));
            await("refresh-all sent", () -> !device.received().isEmpty());
            // /info answered: the camera view is announced
            await("device view from /info", () -> new java.util.ArrayList<>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
                    .stream().anyMatch(i -> "241,241".equals(i.getStringExtra("deviceIdString"))));
            // after the port checks (the gateway check runs only when the screen's first poll is not
            // restarted) the link still carries values
            await("a new value", () -> device.setValue(1, 301).sendValue(1) && decoder(screen).getIntValue(1) == 301);
        }
    }

    private static BitFrameDecoder decoder(ConnectionActivity screen) {
        return screen.localService.getMonitor().getDevice("5,3");
    }
}
