package com.daltavex.bitsensorctrlcenter;

import static com.daltavex.bitsensorctrlcenter.LinkScreen.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import com.daltavex.bitcore.AppConfig;
import com.daltavex.bitcore.sensormessage.SensorMessage;

import app.device2.BitFrameDecoder;
import app.device2.DeviceConnector;
import app.device2.Dimensions;
import devicesim.BitDeviceSimulator;

/**
 * Job 5: frames both ways over the LAN link, with the keep-alive the alarm sends, and the
 * reader's checks: a frame with a wrong checksum or a wrong ~L is dropped and flagged; a dropped
 * link is connected again.
 */
@RunWith(RobolectricTestRunner.class)
public class FrameLinkTest {

    @After
    public void tearDown() {
        UiKit.tearDown();
    }

    @Test
    public void controlGoesOutReportsComeBackAndBadFramesAreDropped() throws Exception {
        try (BitDeviceSimulator device = new BitDeviceSimulator("Arm", 7, 2, 0xFFFFFFFFL).setValue(4, 10)) {
            int port = device.startTcp(0);
            AppConfig.getSensorPrefsEditor().putInt("gatewayType", 0).commit();
            BitMakeService service = UiKit.bindService(BitMakeService.class);
            DeviceConnector link = service.getConnection();
            link.setDevice(new Dimensions("Arm", "127.0.0.1", port, 9994), null);
            await("connected", () -> link.isConnected() && decoder(service) != null && decoder(service).getIntValue(4) != null);
            assertEquals(10, (int) decoder(service).getIntValue(4));
            assertEquals("Arm", decoder(service).getFrame().getLabel());
            assertEquals(0xFFFFFFFFL, decoder(service).getFrame().getDeviceId());

            // Nothing sent yet: the alarm sends the keep-alive FF FF to address 0.
            AlarmManager alarms = (AlarmManager) service.getSystemService(Context.ALARM_SERVICE);
            PendingIntent tick = null;
            for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms()) {
                if ("ALARM_RTC_BROADCAST".equals(shadowOf(a.operation).getSavedIntent().getAction())) tick = a.operation;
            }
            tick.send();
            await("keep-alive", () -> device.getKeepAlives() == 1);

            service.enqueueSensorMessage(SensorMessage.getControlMessage(2, 7, 4, -300));
            await("control applied and reported", () -> Integer.valueOf(-300).equals(decoder(service).getIntValue(4)));
            assertEquals(-300, (int) device.getValue(4));
            assertEquals(0, device.getBadFrames());

            link.takeDataFlag();
            byte[] badSum = BitDeviceSimulator.frame(device.payload(0xFF, new byte[]{0x49, 0, 1}));
            badSum[badSum.length - 1]++;
            byte[] badLength = BitDeviceSimulator.frame(device.payload(0xFF, new byte[]{0x4A, 0, 2}));
            badLength[3] = 0;
            device.sendRaw(badSum);
            device.sendRaw(badLength);
            device.sendRaw(BitDeviceSimulator.frame(device.payload(0xFF, (byte) 0x0B, (byte) 200)));
            await("good frame after the bad ones", () -> decoder(service).getIntValue(11) != null);
            assertEquals(200, (int) decoder(service).getIntValue(11));
            assertNull(decoder(service).getIntValue(9));
            assertNull(decoder(service).getIntValue(10));
            assertTrue(link.takeDataFlag());
            assertFalse(link.takeDataFlag());

            // the device drops the link: the gateway restarts and connects again
            device.dropLink();
            await("connected again", () -> device.getLinks() >= 2 && device.isLinked() && link.isConnected());
        }
    }

    private static BitFrameDecoder decoder(BitMakeService service) {
        return service.getMonitor().getDevice("7,2");
    }
}
