package com.daltavex.bitsensorctrlcenter.bitbasic.ui;

import static com.daltavex.bitsensorctrlcenter.UiKit.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.daltavex.bitblockly.BoardManager;
import com.daltavex.bitcore.AppConfig;
import com.daltavex.bitmaker.R;
import com.daltavex.bitsensorctrlcenter.BitMakeService;
import com.daltavex.bitsensorctrlcenter.MainActivity;
import com.daltavex.bitsensorctrlcenter.UiKit;
import com.daltavex.bitsensorctrlcenter.device.DeviceProgrammer;

import app.device2.Dimensions;
import devicesim.BitDeviceSimulator;

/**
 * Job 3: the program goes to the device (type 242, address 2, on loopback) in packets; the
 * device's 0xBA result is shown, and its 0xBD runtime error turns the card's title red.
 */
@RunWith(RobolectricTestRunner.class)
public class BitBasicUploadTest {

    @After
    public void tearDown() {
        UiKit.tearDown();
    }

    static BitMakeService connect(BitDeviceSimulator device) throws Exception {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        UiKit.setUpScreens();
        AppConfig.brandIdName = "BitMake";
        AppConfig.getSensorPrefsEditor().putInt("gatewayType", 0).commit();
        BitMakeService service = UiKit.bindService(BitMakeService.class);
        int port = device.startTcp(0);
        service.getConnection().setDevice(new Dimensions("Bot", "127.0.0.1", port, 9994), null);
        await("connected", () -> service.getConnection().isConnected() && service.getMonitor().getDevice("242,2") != null);
        return service;
    }

    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            idle(50);
            Thread.sleep(20);
        }
    }

    /** The program packets (D = 04 count index bytes...) the device received. */
    static List<byte[]> packets(BitDeviceSimulator device) {
        List<byte[]> out = new ArrayList<>();
        for (byte[] p : device.received()) {
            if (p.length > 4 && p[4] == 4) out.add(Arrays.copyOfRange(p, 5, p.length));
        }
        return out;
    }

    static int refreshes(BitDeviceSimulator device) {
        return (int) device.received().stream().filter(p -> p.length == 4 && (p[1] & 0xFF) == 0xFF).count();
    }

    @Test
    public void programIsSavedToTheDeviceAndItsErrorShowsOnTheCard() throws Exception {
        try (BitDeviceSimulator device = new BitDeviceSimulator("Bot", 242, 2, 0x01020304L)) {
            BitMakeService service = connect(device);
            BoardManager.setDeviceCode(2);
            BitBasicActivity editor = BitBasicActivityTest.open(4, null);
            BitBasicActivityTest.addDelay(editor, "10");
            String code = editor.getCodeEditor().exportText(false, true);
            shadowOf(editor).clickMenuItem(R.id.action_save);
            await("packets", () -> packets(device).size() == 2);
            // first the empty packet, then the program itself
            assertArrayEquals(new byte[]{1, 0}, packets(device).get(0));
            assertEquals(code, new String(packets(device).get(1), 2, packets(device).get(1).length - 2));

            device.sendRaw(BitDeviceSimulator.frame(device.payload(0xBA, (byte) 0)));
            await("saved", () -> ShadowToast.showedToast("\ud83d\ude00 \ud83d\ude00 \ud83d\ude00\n\n程序已永久保存到设备"));
            // then the refresh, the save command and the program's name go out
            await("name sent", () -> device.received().stream().anyMatch(p -> p.length > 4 && (p[4] & 0xFF) == 0xB7));

            // The device runs it and reports an error near line 10-3: the card's title turns red.
            // The main screen drops the decoded devices and asks all to report again.
            int asked = refreshes(device);
            MainActivity main = UiKit.open(MainActivity.class, null);
            await("reported again", () -> refreshes(device) > asked && service.getMonitor().getDevice("242,2") != null);
            device.sendRaw(BitDeviceSimulator.frame(device.payload(0xBC, (byte) 1, (byte) 0)));
            await("card", () -> main.getDeviceContainer().getChildCount() == 1);
            device.sendRaw(BitDeviceSimulator.frame(device.payload(0xBD, (byte) 10, (byte) 3)));
            device.setValue(1, 5).sendValue(1);
            View card = main.getDeviceContainer().getChildAt(0);
            TextView title = card.findViewById(R.id.textViewDeviceName);
            await("red title", () -> title.getCurrentTextColor() == Color.RED);
            card.findViewById(R.id.layoutNameBar).performClick();
            idle(300);
            assertNotNull(UiKit.find(UiKit.dialog().getWindow().getDecorView(), "第 7 行附近"));
        }
    }

    /** 300 bytes go as 128 + 128 + 44, after the empty packet; a refused result shows a failure. */
    @Test
    public void longProgramGoesInPacketsAndARefusalIsShown() throws Exception {
        try (BitDeviceSimulator device = new BitDeviceSimulator("Bot", 242, 2, 0x01020304L)) {
            BitMakeService service = connect(device);
            BoardManager.setDeviceCode(2);
            BitBasicActivity editor = BitBasicActivityTest.open(4, null);
            DeviceProgrammer programmer = new DeviceProgrammer(service, editor);
            programmer.addListener(editor);
            byte[] code = new byte[300];
            Arrays.fill(code, (byte) 'x');
            programmer.startProgram(code, 2, true);
            await("packets", () -> packets(device).size() == 4);
            int[][] heads = {{3, 0, 0}, {3, 0, 128}, {3, 1, 128}, {3, 2, 44}};
            for (int i = 0; i < 4; i++) {
                byte[] p = packets(device).get(i);
                assertEquals(heads[i][0], p[0]);
                assertEquals(heads[i][1], p[1]);
                assertEquals(heads[i][2], p.length - 2);
            }
            device.sendRaw(BitDeviceSimulator.frame(device.payload(0xBA, (byte) 1)));
            await("failure shown", () -> ShadowDialog.getLatestDialog() != null
                    && UiKit.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "保存到设备中失败") != null);
            programmer.unregister();
        }
    }

    /** No answer within 5 s: the wait ends with a toast, and a late result is ignored. */
    @Test
    public void noAnswerTimesOut() throws Exception {
        try (BitDeviceSimulator device = new BitDeviceSimulator("Bot", 242, 2, 0x01020304L)) {
            BitMakeService service = connect(device);
            BitBasicActivity editor = BitBasicActivityTest.open(4, null);
            DeviceProgrammer programmer = new DeviceProgrammer(service, editor);
            programmer.addListener(editor);
            programmer.startProgram("goto 1".getBytes(), 2, false);
            await("packet", () -> packets(device).size() == 1);
            idle(5100);
            assertTrue(ShadowToast.showedToast("保存到设备超时, 请重试🙁"));
            device.sendRaw(BitDeviceSimulator.frame(device.payload(0xBA, (byte) 1)));
            Thread.sleep(300);
            idle(300);
            assertTrue(ShadowDialog.getLatestDialog() == null
                    || UiKit.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "保存到设备中失败") == null);
            programmer.unregister();
        }
    }
}
