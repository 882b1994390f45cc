package com.daltavex.bitsensorctrlcenter;

import static com.daltavex.bitsensorctrlcenter.LinkScreen.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import com.daltavex.bitmaker.R;
import com.daltavex.bitsensorctrlcenter.device.DeviceView;

import devicesim.BitDeviceSimulator;

/** Job 3: the device config dialog renames a device and moves it to another address, within the allowed range. */
@RunWith(RobolectricTestRunner.class)
public class DeviceConfigTest {

    static Dialog edit(View card, String name, String addr) {
        card.findViewById(R.id.imageViewEdit).performClick();
        LinkScreen.idle(300);
        Dialog dialog = UiKit.dialog();
        ((EditText) dialog.findViewById(R.id.editTextDeviceName)).setText(name);
        ((EditText) dialog.findViewById(R.id.editTextDeviceAddr)).setText(addr);
        UiKit.clickDialog(card.getContext().getString(R.string.save));
        return dialog;
    }

    @After
    public void tearDown() {
        DeviceCardsTest.endLink();
    }

    @Test
    public void renameAndReaddressAreSentAndTheCardFollows() throws Exception {
        try (BitDeviceSimulator device = new BitDeviceSimulator("Home", 1, 2, 0x01020304L).setValue(1, 55)) {
            MainActivity main = DeviceCardsTest.openMain(device);
            device.sendRaw(DeviceTypesTest.report(3, 7, 0, 20));
            await("two cards", () -> DeviceTypesTest.cards(main).containsKey(3));
            View card = DeviceCardsTest.card(main).getMyView();
            await("title", () -> DeviceCardsTest.text(card, R.id.textViewDeviceName).equals("002 Home"));

            int sent = device.received().size();
            for (String addr : new String[]{"0", "251", "241", "7", "x"}) {
                Dialog dialog = edit(card, "Den", addr);
                String shown = addr.equals("7") ? "新设备地址不可与其他设备地址重复" : "设备地址必须在1-250之间";
                assertNotNull(addr, UiKit.find(UiKit.dialog().getWindow().getDecorView(), shown));
                UiKit.dialog().dismiss();
                dialog.dismiss();
            }
            assertEquals(0, device.received().stream().skip(sent)
                    .filter(p -> p.length > 4 && ((p[4] & 0xFF) == 0xB7 || (p[4] & 0xFF) == 0xB9)).count());

            edit(card, "Den", "9");
            await("renamed and moved", () -> device.received().stream().skip(sent)
                    .anyMatch(p -> p.length == 6 && p[1] == 2 && (p[4] & 0xFF) == 0xB9 && p[5] == 9));
            assertEquals("00 02 00 00 B7 44 65 6E 00 01 02 03 04", device.received().stream().skip(sent)
                    .filter(p -> p.length > 4 && (p[4] & 0xFF) == 0xB7).map(DeviceConfigTest::hex).findFirst().orElse(null));

            main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_refresh));
            await("the card at its new address", () -> DeviceCardsTest.card(main) != null
                    && DeviceCardsTest.text(DeviceCardsTest.card(main).getMyView(), R.id.textViewDeviceName).equals("009 Den"));
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) s.append(s.length() > 0 ? " " : "").append(String.format("%02X", b));
        return s.toString();
    }

    /** A .bitmaker file picked from the config dialog goes to the device as program packets, comments stripped. */
    @Test
    public void programFileIsSentFromTheConfigDialog() throws Exception {
        try (BitDeviceSimulator device = new BitDeviceSimulator("Car", 242, 5, 0x01020304L).setValue(0, 0)
                .setDisplay((byte) 0x00, (byte) 9)) {
            MainActivity main = DeviceCardsTest.openLink(device);
            await("custom card", () -> DeviceTypesTest.cards(main).get(242) != null);
            java.io.File file = new java.io.File(main.getFilesDir(), "demo.bitmaker");
            java.nio.file.Files.writeString(file.toPath(), "#[BitMaker5] demo\n#me 2026\nlet b=1 # on\n\nlet c=2\n");

            DeviceTypesTest.cards(main).get(242).getMyView().findViewById(R.id.imageViewEdit).performClick();
            LinkScreen.idle(300);
            UiKit.dialog().findViewById(R.id.textViewSendCode).performClick();
            UiKit.clickPopup("发送程序文件");
            android.content.Intent pick = org.robolectric.Shadows.shadowOf(main).getNextStartedActivity();
            assertEquals(".bitmaker", pick.getStringExtra("fileExt"));
            org.robolectric.Shadows.shadowOf(main).receiveResult(pick, android.app.Activity.RESULT_OK,
                    new android.content.Intent().putExtra("filePath", file.getPath()).putExtra("deviceAddr", 5));
            await("program packet", () -> device.received().stream().anyMatch(p -> p.length > 7 && p[1] == 5 && p[4] == 4));
            byte[] packet = device.received().stream().filter(p -> p.length > 7 && p[4] == 4).findFirst().get();
            assertEquals("let b=1\nlet c=2", new String(packet, 7, packet.length - 7, java.nio.charset.StandardCharsets.UTF_8));
        }
    }

    /** A scanned UI code is stored as the device's UI (row names and value texts), and the cards are asked for again. */
    @Test
    public void scannedUiCodeIsStoredAndTheCardsRebuilt() throws Exception {
        try (BitDeviceSimulator device = new BitDeviceSimulator("Car", 242, 5, 0x0A0B0C0DL).setValue(0, 0)
                .setDisplay((byte) 0x00, (byte) 9)) {
            MainActivity main = DeviceCardsTest.openLink(device);
            await("custom card", () -> DeviceTypesTest.cards(main).get(242) != null);
            String code = app.article.ProgramSerializer.encodeUiTokens(com.daltavex.bitcore.deviceui.DeviceUI.createDeviceUIFromJson(
                    "{\"deviceId\":168496141,\"deviceName\":\"Car\",\"sensorUIs\":[{\"name\":\"Lamp\",\"no\":0,\"ui\":9,\"vals\":{\"0\":\"off\",\"1\":\"on\"}}]}"));

            DeviceTypesTest.cards(main).get(242).getMyView().findViewById(R.id.imageViewEdit).performClick();
            LinkScreen.idle(300);
            UiKit.dialog().findViewById(R.id.textViewUIOperation).performClick();
            UiKit.clickPopup("扫描加载设备界面二维码");
            android.content.Intent scan = org.robolectric.Shadows.shadowOf(main).getNextStartedActivity();
            int sent = device.received().size();
            org.robolectric.Shadows.shadowOf(main).receiveResult(scan, android.app.Activity.RESULT_OK, new android.content.Intent()
                    .putExtra("result", code).putExtra("deviceAddr", scan.getIntExtra("deviceAddr", -1)));
            com.daltavex.bitcore.deviceui.DeviceUI saved = com.daltavex.bitcore.AppConfig.getHostApp().getDAO().getDeviceUi(168496141L);
            assertEquals("Lamp", saved.findSensorUIItem(0).getName());
            assertEquals("off", saved.findSensorUIItem(0).getVals().get("0"));
            await("the cards asked for again", () -> device.received().stream().skip(sent).anyMatch(p -> p.length == 4 && (p[1] & 0xFF) == 0xFF));
        }
    }

    /** "未注册" on a custom board's card registers it with the web site; the ID it gives goes to the board with the name. */
    @Test
    public void unregisteredDeviceIsRegisteredAndTakesItsNewId() throws Exception {
        com.daltavex.bitsensorctrlcenter.website.Site site = new com.daltavex.bitsensorctrlcenter.website.Site();
        try (BitDeviceSimulator device = new BitDeviceSimulator("Car", 242, 5, 0xFFFFFFFFL).setValue(0, 0).setDisplay((byte) 0x00, (byte) 9)) {
            MainActivity main = DeviceCardsTest.openLink(device);
            java.util.function.Supplier<DeviceView> card = () -> DeviceTypesTest.cards(main).get(242);
            java.util.function.Supplier<android.widget.TextView> mark = () -> card.get().getMyView().findViewById(R.id.textViewRegisterDevice);
            await("custom card", () -> card.get() != null);
            await("unregistered", () -> mark.get().getVisibility() == View.VISIBLE && mark.get().getText().toString().equals(main.getString(R.string.unregistered)));
            mark.get().performClick();
            LinkScreen.idle(300);
            UiKit.clickDialog(main.getString(android.R.string.ok));
            await("name and new ID sent", () -> device.received().stream().anyMatch(p -> hex(p).equals("00 05 00 00 B7 43 61 72 00 00 00 00 01")));
            await("the new ID", () -> card.get() != null && card.get().getData().getFrame().getDeviceId() == 1);
            await("no longer marked", () -> mark.get().getVisibility() == View.GONE);
            assertEquals(true, java.nio.file.Files.isRegularFile(site.data.resolve("devices/1.properties")));
        } finally {
            site.stop();
        }
    }

    /** The config dialog shares the device's stored UI as a QR code, which reads back as that UI's code. */
    @Test
    public void uiIsSharedAsAQrCode() throws Exception {
        com.daltavex.bitcore.deviceui.DeviceUI ui = com.daltavex.bitcore.deviceui.DeviceUI.createDeviceUIFromJson(
                "{\"deviceId\":168496141,\"deviceName\":\"Car\",\"sensorUIs\":[{\"name\":\"Lamp\",\"no\":0,\"ui\":9,\"vals\":{\"0\":\"off\",\"1\":\"on\"}}]}");
        try (BitDeviceSimulator device = new BitDeviceSimulator("Car", 242, 5, 0x0A0B0C0DL).setValue(0, 0)
                .setDisplay((byte) 0x00, (byte) 9)) {
            com.daltavex.bitcore.AppConfig.getHostApp().getDAO().saveDeviceUi(ui, new java.util.Date());
            MainActivity main = DeviceCardsTest.openLink(device);
            await("custom card", () -> DeviceTypesTest.cards(main).get(242) != null);
            DeviceTypesTest.cards(main).get(242).getMyView().findViewById(R.id.imageViewEdit).performClick();
            LinkScreen.idle(300);
            UiKit.dialog().findViewById(R.id.textViewUIOperation).performClick();
            UiKit.clickPopup("分享本设备界面二维码");
            await("the code shown", () -> UiKit.dialog().findViewById(R.id.imageViewContent1) != null
                    && UiKit.dialog().findViewById(R.id.imageViewContent1).isShown());
            DataCollectionTest.clearFileProviderRoots();
            UiKit.dialog().findViewById(R.id.imageViewContent1).performClick();
            assertNotNull(org.robolectric.Shadows.shadowOf(main.getApplication()).getNextStartedActivity());
            assertEquals(app.article.ProgramSerializer.encodeUiTokens(ui),
                    app.util.AppUtils2.decodeQrCodeFile(com.daltavex.bitcore.AppConfig.getTmpDir() + "/uiQRImage.jpg", null));
        }
    }
}
