package com.daltavex.bitsensorctrlcenter;

import static com.daltavex.bitsensorctrlcenter.LinkScreen.await;

import com.daltavex.bitcore.AppConfig;
import com.daltavex.bitmaker.R;
import com.daltavex.bitsensorctrlcenter.device.DeviceView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.device2.DeviceConnector;
import app.device2.Dimensions;

import devicesim.BitDeviceSimulator;

/** Voice control of a device card: the user picks the card's microphone, then says a command. */
@RunWith(RobolectricTestRunner.class)
public class VoiceCardTest {

    @After
    public void tearDown() {
        System.clearProperty("bitmaker.asr.text");
        UiKit.tearDown();
    }

    @Test
    public void theChosenCardCarriesOutTheSpokenCommand() throws Exception {
        try (BitDeviceSimulator device = new BitDeviceSimulator("Home", 1, 2, 0x01020304L)) {
            // The device on loopback, connected as the connection screen does; its card on the main screen.
            int port = device.startTcp(0);
            AppConfig.getSensorPrefsEditor().putInt("gatewayType", 0).commit();
            DeviceConnector link = LinkScreen.open().localService.getConnection();
            link.setDevice(new Dimensions("Sim", "127.0.0.1", port, 9994), null);
            await("connected", link::isConnected);
            MainActivity main = UiKit.open(MainActivity.class, null);
            // the simulated device's own card (type 1, address 2)
            await("a card", () -> card(main, "1,2") != null);
            DeviceView card = card(main, "1,2");
            await("the card's first values", () -> card.getData() != null);
            card.getMyView().findViewById(R.id.imageViewVoice).performClick();
            System.setProperty("bitmaker.asr.text", "打开电灯");
            main.findViewById(R.id.fabVoice).performClick();
            // control frame to the card's device (address 2): light (0) on (1)
            await("the light is switched on", () -> device.received().stream()
                    .anyMatch(p -> java.util.Arrays.equals(p, new byte[]{0, 2, 0, 0, 3, 0, 0, 1})));
        }
    }

    private static DeviceView card(MainActivity main, String deviceId) {
        for (int i = 0; i < main.getDeviceContainer().getChildCount(); i++) {
            DeviceView card = (DeviceView) main.getDeviceContainer().getChildAt(i).getTag();
            if (card != null && deviceId.equals(card.getDeviceIdString())) return card;
        }
        return null;
    }
}
