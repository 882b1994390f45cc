package com.daltavex.bitsensorctrlcenter;

import static com.daltavex.bitsensorctrlcenter.LinkScreen.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.daltavex.bitcore.AppConfig;
import com.daltavex.bitmaker.R;
import com.daltavex.bitsensorctrlcenter.device.DeviceView;

import devicesim.BitDeviceSimulator;

/**
 * Job 2: each device type's card, with its controls. The camera card test runs last: once a gateway
 * has named a camera, its card (which takes the remote's buttons) comes back in later tests.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DeviceTypesTest {

    /** A sensor frame from another device on the same link: 00 00 ADDR TYPE FF (40|key) hi lo. */
    static byte[] report(int type, int addr, int key, int value) {
        return BitDeviceSimulator.frame(new byte[]{0, 0, (byte) addr, (byte) type, (byte) 0xFF,
                (byte) (0x40 | key), (byte) (value >> 8), (byte) value});
    }

    static Map<Integer, DeviceView> cards(MainActivity main) {
        Map<Integer, DeviceView> m = new HashMap<>();
        for (int i = 0; i < main.getDeviceContainer().getChildCount(); i++) {
            DeviceView dv = (DeviceView) main.getDeviceContainer().getChildAt(i).getTag();
            if (dv != null) m.put(dv.getDeviceType(), dv);
        }
        return m;
    }

    /** The newest control frame (03 ch hi lo) sent to addr, as "ch=value", or null. */
    static String control(BitDeviceSimulator device, int addr, int from) {
        String found = null;
        java.util.List<byte[]> got = device.received();
        for (byte[] p : got.subList(from, got.size())) {
            if (p.length == 8 && (p[1] & 0xFF) == addr && p[4] == 3) found = p[5] + "=" + (short) (((p[6] & 0xFF) << 8) | (p[7] & 0xFF));
        }
        return found;
    }

    @After
    public void tearDown() {
        DeviceCardsTest.endLink();
    }

    /** Each type's card shows a board's value through its field, and its main control reaches the board, which applies it. */
    @Test
    public void eachCardShowsItsValueAndSendsItsControl() throws Exception {
        // type, address, key, value, view (0: any text on the card), shown, button (0: none), control
        Object[][] rows = {
                {1, 2, 1, 55, R.id.home_humidity_text, "环境湿度：55%", R.id.home_light_switch_open, "0=1"},
                {3, 10, 1, 40, R.id.spring_humidity_text, "环境湿度：40%", R.id.spring_waterPump_switch_open, "0=1"},
                {7, 16, 8, 1, R.id.textViewWaterLevel, "水箱水位：高 1", R.id.toggleButtonTimeMode, "6=1"},
                {8, 17, 2, 400, R.id.textViewCO2, "二氧化碳浓度：400ppm", 0, null},
                {9, 11, 0, 300, R.id.textViewCurLight, "当前光照值：300lux", R.id.buttonGoUp, "0=1"},
                {10, 12, 1, 40, R.id.home_humidity_text, "环境湿度：40%", R.id.buttonAutoRHOpen, "3=1"},
                {12, 13, 0, 20, R.id.textViewSoilHumidity, "土壤湿度：20", R.id.buttonSwitchOn, "0=1"},
                {13, 14, 6, 0, R.id.textViewAlarmSwitch, "警报：关 0", R.id.buttonAlarmOn, "2=1"},
                {0x13, 18, 1, 1, 0, "已放好 1", 0, null},
                {0xF0, 15, 2, 605, R.id.textViewHeatedBed, "：60.50", R.id.textViewZUp, "1=1"},
        };
        BitDeviceSimulator device = new BitDeviceSimulator("Home", 1, 2, 0x01020304L).setValue(1, 55);
        Map<Integer, BitDeviceSimulator> boards = new HashMap<>();
        for (Object[] r : rows) {
            if ((int) r[0] != 1) device.add(boards.computeIfAbsent((int) r[0], t -> new BitDeviceSimulator("B" + t, t, (int) r[1], 0x0A000000L + t)));
            boards.getOrDefault((int) r[0], device).setValue((int) r[2], (int) r[3]);
        }
        try (device) {
            MainActivity main = DeviceCardsTest.openMain(device);
            await("cards", () -> java.util.Arrays.stream(rows).allMatch(r -> cards(main).containsKey((Integer) r[0])));
            for (Object[] r : rows) {
                View card = cards(main).get((int) r[0]).getMyView();
                String want = (String) r[5];
                await("type " + r[0] + " shows " + want, () -> want.equals(shown(card, (int) r[4], want)));
                if ((int) r[6] == 0) continue;
                int from = device.received().size();
                card.findViewById((int) r[6]).performClick();
                LinkScreen.idle(300);
                await("control from " + r[0], () -> control(device, (int) r[1], from) != null);
                assertEquals("type " + r[0], r[7], control(device, (int) r[1], from));
                int ch = Integer.parseInt(((String) r[7]).split("=")[0]);
                BitDeviceSimulator board = boards.getOrDefault((int) r[0], device);
                await("applied by " + r[0] + " and reported back", () -> Integer.valueOf(1).equals(board.getValue(ch))
                        && Integer.valueOf(1).equals(cards(main).get((int) r[0]).getData().getIntValue(ch)));
            }
        }
    }

    /** What the card shows: the view's text, or (view 0) the text on the card that contains want. */
    static String shown(View card, int view, String want) {
        android.widget.TextView v = view != 0 ? card.findViewById(view) : UiKit.find(card, want);
        return v == null ? null : v.getText().toString();
    }

    static void type(String text) {
        android.widget.EditText edit = DataCollectionTest.find(UiKit.dialog().getWindow().getDecorView(), android.widget.EditText.class);
        edit.setText(text);
    }

    /** The plant card shares the sun hours among the pots by their plans and sends the pot count, then each pot's minutes. */
    @Test
    public void plantPlanIsSharedAmongThePotsAndSent() throws Exception {
        try (BitDeviceSimulator device = new BitDeviceSimulator("Plant", 7, 6, 0x01020304L).setValue(0, 2)) {
            MainActivity main = DeviceCardsTest.openMain(device);
            View card = cards(main).get(7).getMyView();
            android.view.ViewGroup pots = card.findViewById(R.id.listviewPlants);
            await("the idle row and a row a pot", () -> pots.getChildCount() == 3);
            for (int pot = 1; pot <= 2; pot++) {
                pots.getChildAt(pot).findViewById(R.id.buttonSetPlanTime).performClick();
                LinkScreen.idle(300);
                DataCollectionTest.find(UiKit.dialog().getWindow().getDecorView(), android.widget.AdapterView.class).performItemClick(null, 3, 3);
                LinkScreen.idle(300);
            }
            int from = device.received().size();
            card.findViewById(R.id.buttonSendTimesToDevice).performClick();
            java.util.function.Supplier<java.util.List<String>> sent = () -> device.received().stream().skip(from)
                    .filter(p -> p.length == 8 && p[1] == 6 && p[4] == 3).map(p -> p[5] + "=" + (((p[6] & 0xFF) << 8) | (p[7] & 0xFF)))
                    .collect(java.util.stream.Collectors.toList());
            await("sent", () -> sent.get().size() == 4);
            // 8 sun hours: 3 and 3 planned, 2 idle; the unit is a tenth of the shortest plan (18 min): 6, 10 and 10 units
            assertEquals(java.util.List.of("0=2", "3=6", "3=266", "3=522"), sent.get());

            // the sun moves on from pot 1 to pot 2: pot 1's sun goes out
            android.widget.ImageView sun1 = pots.getChildAt(1).findViewById(R.id.imageViewSun);
            android.widget.TextView remain2 = pots.getChildAt(2).findViewById(R.id.textViewRemainExposureMinutes);
            device.setValue(7, (10 << 8) | 1).sendValue(7);
            await("pot 1 in the sun", () -> sun1.getDrawable() != null && shadowOf(sun1.getDrawable()).getCreatedFromResId() == R.drawable.sun);
            device.setValue(7, (5 << 8) | 2).sendValue(7);
            await("pot 2 in the sun", () -> remain2.getText().toString().equals("5"));
            assertEquals(R.drawable.sun_blank, shadowOf(sun1.getDrawable()).getCreatedFromResId());
        }
    }

    /** A stored plant preset is loaded into the pots, and its send button is then shown. */
    @Test
    public void plantPresetLoadsAndOffersToSend() throws Exception {
        try (BitDeviceSimulator device = new BitDeviceSimulator("Plant", 7, 6, 0x01020304L).setValue(0, 2)) {
            MainActivity main = DeviceCardsTest.openMain(device);
            View card = cards(main).get(7).getMyView();
            android.view.ViewGroup pots = card.findViewById(R.id.listviewPlants);
            await("the idle row and a row a pot", () -> pots.getChildCount() == 3);
            main.getSharedPreferences("plant_preferences", 0).edit().putString("]]Spring(2花盆)", "10 20 8 2,3,3").commit();
            card.findViewById(R.id.buttonLoadPreset).performClick();
            LinkScreen.idle(300);
            DataCollectionTest.find(UiKit.dialog().getWindow().getDecorView(), android.widget.AdapterView.class).performItemClick(null, 0, 0);
            LinkScreen.idle(300);
            UiKit.clickDialog("加载该配置");
            LinkScreen.idle(300);
            assertEquals(View.VISIBLE, card.findViewById(R.id.buttonSendTimesToDevice).getVisibility());
        }
    }

    /** Dialog controls: gas calibration behind its password, irrigation settings in range, rain reset. */
    @Test
    public void cardDialogsCheckTheirInputAndSendControls() throws Exception {
        try (BitDeviceSimulator device = new BitDeviceSimulator("Gas", 8, 2, 0x01020304L).setValue(0, 300)) {
            MainActivity main = DeviceCardsTest.openMain(device);
            device.sendRaw(report(12, 13, 0, 20));
            device.sendRaw(report(11, 14, 0, 20));
            await("cards", () -> cards(main).keySet().containsAll(java.util.List.of(8, 11, 12)));

            View gas = cards(main).get(8).getMyView();
            gas.findViewById(R.id.button_calibration).performClick();
            LinkScreen.idle(300);
            type("abc");
            UiKit.clickDialog(main.getString(android.R.string.ok));
            assertNotNull(UiKit.find(UiKit.dialog().getWindow().getDecorView(), "密码错误"));
            UiKit.dialog().dismiss();
            gas.findViewById(R.id.button_calibration).performClick();
            LinkScreen.idle(300);
            type("arx");
            UiKit.clickDialog(main.getString(android.R.string.ok));
            int from = device.received().size();
            UiKit.clickDialog("恢复到出厂设置");
            await("O2 coefficient reset", () -> "0=-1".equals(control(device, 2, from)));

            View irrigation = cards(main).get(12).getMyView();
            for (String[] input : new String[][]{{"256", "10", "浇水阈值必须在0~255之间"}, {"100", "0", "浇水延时须在1~30000之间"}}) {
                irrigation.findViewById(R.id.buttonModifySettings).performClick();
                LinkScreen.idle(300);
                android.app.Dialog settings = UiKit.dialog();
                ((android.widget.EditText) settings.findViewById(R.id.editTextSoilHumidityThreshold)).setText(input[0]);
                ((android.widget.EditText) settings.findViewById(R.id.editTextWaterDelay)).setText(input[1]);
                UiKit.clickDialog(main.getString(R.string.save));
                assertNotNull(UiKit.find(UiKit.dialog().getWindow().getDecorView(), input[2]));
                UiKit.dialog().dismiss();
                settings.dismiss();
            }
            int before = device.received().size();
            irrigation.findViewById(R.id.buttonModifySettings).performClick();
            LinkScreen.idle(300);
            ((android.widget.EditText) UiKit.dialog().findViewById(R.id.editTextSoilHumidityThreshold)).setText("100");
            ((android.widget.EditText) UiKit.dialog().findViewById(R.id.editTextWaterDelay)).setText("600");
            UiKit.clickDialog(main.getString(R.string.save));
            await("threshold sent after the delay", () -> "2=100".equals(control(device, 13, before)));
            assertTrue(device.received().stream().skip(before).anyMatch(p -> p.length == 8 && p[1] == 13 && p[5] == 1 && p[6] == 2 && p[7] == 88));

            cards(main).get(11).getMyView().findViewById(R.id.buttonRainReset).performClick();
            LinkScreen.idle(300);
            int rain = device.received().size();
            UiKit.clickDialog(main.getString(android.R.string.ok));
            await("rain reset", () -> "0=1".equals(control(device, 14, rain)));
        }
    }

    /** The custom card is built from the device's display frame; its switch row toggles, its servo steps within 0-180. */
    @Test
    public void customCardIsBuiltFromDisplayFrame() throws Exception {
        try (BitDeviceSimulator device = new BitDeviceSimulator("Car", 242, 5, 0x01020304L).setValue(0, 0).setValue(2, 175)
                .setDisplay((byte) 0x00, (byte) 9, (byte) 0x02, (byte) 12, (byte) 0x01, (byte) 5)) {
            MainActivity main = DeviceCardsTest.openLink(device);
            await("custom card", () -> cards(main).get(242) != null);
            android.view.ViewGroup rows = cards(main).get(242).getMyView().findViewById(R.id.layoutSensors);
            assertEquals(3, rows.getChildCount());
            android.widget.TextView sw = rows.getChildAt(0).findViewById(R.id.textViewValue);
            for (int n = 0; n < 3; n++) {
                int i = n;
                int from = device.received().size();
                sw.performClick();
                String expect = "0=" + ((i + 1) % 2);
                await("switch " + expect, () -> expect.equals(control(device, 5, from)));
                await("reported", () -> sw.getText().toString().equals(i % 2 == 0 ? "高 1" : "低 0"));
            }
            int from = device.received().size();
            rows.getChildAt(1).findViewById(R.id.imageViewUp).performClick(); // 175 + 10, held at 180
            await("servo", () -> "2=180".equals(control(device, 5, from)));
        }
    }

    /** A car (type 242) with two motor rows, their channels picked on its card as the left and right motor. */
    static MainActivity carWithMotors(BitDeviceSimulator device) throws Exception {
        MainActivity main = DeviceCardsTest.openLink(device);
        await("custom card", () -> cards(main).get(242) != null);
        android.view.ViewGroup rows = cards(main).get(242).getMyView().findViewById(R.id.layoutSensors);
        rows.getChildAt(0).findViewById(R.id.imageViewSelect).performClick();
        LinkScreen.idle(700);
        UiKit.clickPopup("左马达");
        rows.getChildAt(1).findViewById(R.id.imageViewSelect).performClick();
        LinkScreen.idle(700);
        UiKit.clickPopup("右马达");
        return main;
    }

    static BitDeviceSimulator car() {
        return new BitDeviceSimulator("Car", 242, 5, 0x01020304L).setValue(0, 0).setValue(1, 0)
                .setDisplay((byte) 0x00, (byte) 13, (byte) 0x01, (byte) 13);
    }

    static void touch(View view, int action) {
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    /** Holding an arrow drives both wheels forward; letting go stops them. */
    static void driveForwardAndStop(BitDeviceSimulator device, View up) {
        touch(up, android.view.MotionEvent.ACTION_DOWN);
        await("both wheels forward", () -> device.getValue(0) < 0 && device.getValue(1) > 0);
        touch(up, android.view.MotionEvent.ACTION_UP);
        await("stopped", () -> device.getValue(0) == 0 && device.getValue(1) == 0);
    }

    /** The car remote: motor channels picked on the custom card drive both wheels from the button page; a quick tap never drives a wheel backwards. */
    @Test
    public void remotePanelDrivesTheMotorsPickedOnTheCard() throws Exception {
        try (BitDeviceSimulator device = car()) {
            View up = carWithMotors(device).findViewById(R.id.imageButtonUp);
            driveForwardAndStop(device, up);
            int from = device.received().size();
            touch(up, android.view.MotionEvent.ACTION_DOWN);
            touch(up, android.view.MotionEvent.ACTION_UP);
            await("the stop sent", () -> "1=0".equals(control(device, 5, from)));
            assertTrue("the right wheel never backwards", device.received().stream().skip(from)
                    .noneMatch(p -> p.length == 8 && p[1] == 5 && p[4] == 3 && p[5] == 1 && p[6] < 0));
        }
    }

    /** With a right-wheel trim set, turning gravity control off stops both wheels. */
    @Test
    public void remoteGravityOffStopsBothWheelsWithATrimSet() throws Exception {
        android.content.SharedPreferences prefs = com.daltavex.bitblockly.AppSettings.getInstance().getPreferences();
        prefs.edit().putInt("carDefaultSpeed", 20).commit();
        try (BitDeviceSimulator device = car()) {
            MainActivity main = carWithMotors(device);
            int from = device.received().size();
            android.widget.CompoundButton gravity = main.findViewById(R.id.switchGravity);
            gravity.setChecked(true);
            gravity.setChecked(false);
            await("stop sent to the right wheel", () -> String.valueOf(control(device, 5, from)).startsWith("1="));
            assertEquals("1=0", control(device, 5, from));
        } finally {
            prefs.edit().remove("carDefaultSpeed").commit();
        }
    }

    /** The remote page the user picks from the panel's menu. */
    static View page(MainActivity main, int menuItem) {
        main.findViewById(R.id.layoutSelCtrlDevice).performClick();
        android.widget.PopupMenu menu = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(menuItem));
        LinkScreen.idle(300);
        return main.getBitmakePanel().getCurrentPage().getView();
    }

    /** The remote's other pages: the joystick page's arrows and a drawn path drive the car; the custom page's test opens the block editor. */
    @Test
    public void remotePagesDriveByJoystickPageAndDrawnPath() throws Exception {
        try (BitDeviceSimulator device = car()) {
            MainActivity main = carWithMotors(device);
            driveForwardAndStop(device, page(main, R.id.menu_item_move_ctrl).findViewById(R.id.imageViewUp));

            View draw = page(main, R.id.menu_item_draw_ctrl);
            com.daltavex.bitsensorctrlcenter.utils.ui.BitPaintView path = draw.findViewById(R.id.bitPaintView);
            path.layout(0, 0, 200, 200);
            float[][] stroke = {{10, 10}, {40, 10}, {40, 40}, {40, 40}};
            int[] actions = {0, 2, 2, 1}; // down, move, move, up
            for (int i = 0; i < stroke.length; i++) {
                path.onTouchEvent(android.view.MotionEvent.obtain(0, 0, actions[i], stroke[i][0], stroke[i][1], 0));
            }
            android.widget.TextView start = draw.findViewById(R.id.textViewStart);
            int from = device.received().size();
            start.performClick();
            assertEquals("停止", start.getText().toString());
            await("the path driven and the car stopped", () -> start.getText().toString().equals("启动")
                    && device.getValue(0) == 0 && device.getValue(1) == 0);
            assertTrue("straight steps: left motor back", device.received().stream().skip(from)
                    .anyMatch(p -> p.length == 8 && p[5] == 0 && (short) (((p[6] & 0xFF) << 8) | (p[7] & 0xFF)) == -600));

            page(main, R.id.menu_item_custom_ctrl).findViewById(R.id.buttonTest).performClick();
            android.content.Intent open = shadowOf(main).getNextStartedActivity();
            assertEquals(com.daltavex.bitblockly.ui.BitBlocklyActivity.class.getName(), open.getComponent().getClassName());
            assertEquals("开关测试", ((app.control.button.SwitchModel) open.getSerializableExtra("ctrlUIComponentInfo")).getHtmlText());
        }
    }

    /** A piano key is previewed on the device from its group's list, then set; the device reports the new key back. */
    @Test
    public void pianoKeyIsPreviewedThenSet() throws Exception {
        try (BitDeviceSimulator device = new BitDeviceSimulator("Piano", 0x11, 8, 0x01020304L).setValue(10, 1).setValue(1, 17)) {
            MainActivity main = DeviceCardsTest.openMain(device);
            android.widget.TextView key = cards(main).get(0x11).getMyView().findViewById(R.id.textViewKey1);
            await("key shown", () -> key.getText().toString().equals("2:F3 (.4)"));
            key.performClick();
            LinkScreen.idle(300);
            android.app.Dialog dialog = UiKit.dialog();
            dialog.findViewById(R.id.button2).performClick(); // the group 33-40
            android.widget.ListView list = dialog.findViewById(R.id.listViewPianoKeys);
            View row = list.getAdapter().getView(1, null, list);
            int from = device.received().size();
            row.findViewById(R.id.radioButtonPlay).performClick();
            await("previewed", () -> "9=34".equals(control(device, 8, from)));
            row.findViewById(R.id.imageViewSelect).performClick();
            await("set and reported", () -> Integer.valueOf(34).equals(cards(main).get(0x11).getData().getIntValue(1))
                    && key.getText().toString().equals("2:D4 (2)"));
            assertEquals("1=34", control(device, 8, from));
        }
    }

    /** The mini piano sounds the keys the device reports, and sounds and vibrates when it is lifted off. */
    @Test
    public void miniPianoSoundsItsKeysAndVibratesWhenLifted() throws Exception {
        java.util.List<Object> players = new java.util.concurrent.CopyOnWriteArrayList<>();
        org.robolectric.shadows.ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        try (BitDeviceSimulator device = new BitDeviceSimulator("Mini", 0x13, 6, 0x01020304L).setValue(1, 1)) {
            MainActivity main = DeviceCardsTest.openMain(device);
            await("put on: a sound", () -> players.size() >= 1 && shown(cards(main).get(0x13).getMyView(), 0, "已放好 1") != null);
            LinkScreen.idle(300);
            int before = players.size();
            device.setValue(0, 3).sendValue(0);
            await("key 3 sounds", () -> players.size() > before);
            int pressed = players.size();
            device.setValue(1, 0).sendValue(1);
            android.os.Vibrator vibrator = (android.os.Vibrator) main.getSystemService(android.content.Context.VIBRATOR_SERVICE);
            await("lifted: a sound and a vibration", () -> players.size() > pressed && shadowOf(vibrator).getMilliseconds() == 200);
        }
    }

    /** The piano guide sends a local score as program packets; a score without its name is refused. */
    @Test
    public void pianoGuideSendsAScoreChosenFromFiles() throws Exception {
        try (BitDeviceSimulator device = new BitDeviceSimulator("Guide", 18, 6, 0x01020304L).setValue(0, 1)) {
            MainActivity main = DeviceCardsTest.openMain(device);
            java.io.File bad = new java.io.File(com.daltavex.bitcore.AppConfig.bitPianoDir, "bad.bitpiano");
            java.io.File score = new java.io.File(com.daltavex.bitcore.AppConfig.bitPianoDir, "song.bitpiano");
            java.nio.file.Files.writeString(bad.toPath(), "#[BitPiano1]\n1-2\n3-2\n");
            java.nio.file.Files.writeString(score.toPath(), "#[BitPiano1]\n#name Song\n#mode 1\n1-2 3-2 5-4\n");
            for (java.io.File file : new java.io.File[]{bad, score}) {
                cards(main).get(18).getMyView().findViewById(R.id.buttonLocal).performClick();
                android.content.Intent pick = shadowOf(main).getNextStartedActivity();
                assertEquals(com.daltavex.bitcore.AppConfig.bitPianoDir + "/", pick.getStringExtra("rootPath"));
                shadowOf(main).receiveResult(pick, android.app.Activity.RESULT_OK, new android.content.Intent().putExtra("filePath", file.getPath()));
                LinkScreen.idle(300);
            }
            assertNotNull(UiKit.find(ShadowDialog.getShownDialogs().get(0).getWindow().getDecorView(), "引导琴谱必须包含名字"));
            await("program packet", () -> device.received().stream().anyMatch(p -> p.length > 8 && p[1] == 6 && p[4] == 4));
            byte[] packet = device.received().stream().filter(p -> p.length > 8 && p[4] == 4).findFirst().get();
            // 04 count index, then the 8 mode-1 keys padded to 32 bytes, then one byte a note: half-beats << 5 | key
            assertEquals(4 + 3 + 32 + 3, packet.length);
            assertEquals("40 42 84", DeviceConfigTest.hex(java.util.Arrays.copyOfRange(packet, packet.length - 3, packet.length)));
        }
    }

    /** The piano's mode row asks before switching and sends the other mode, which the device reports back. */
    @Test
    public void pianoModeRowAsksAndSwitches() throws Exception {
        try (BitDeviceSimulator device = new BitDeviceSimulator("Piano", 0x11, 8, 0x01020304L).setValue(10, 1)) {
            MainActivity main = DeviceCardsTest.openMain(device);
            android.view.ViewGroup rows = cards(main).get(0x11).getMyView().findViewById(R.id.layoutCtrls);
            android.widget.TextView mode = rows.getChildAt(0).findViewById(R.id.textViewValue);
            await("keyboard mode shown", () -> mode.getText().toString().equals("键盘 1"));
            mode.performClick();
            LinkScreen.idle(300);
            assertNotNull(UiKit.find(UiKit.dialog().getWindow().getDecorView(), "确定要把当前设备设为电子琴模式吗?"));
            UiKit.clickDialog(main.getString(android.R.string.ok));
            await("piano mode reported", () -> mode.getText().toString().equals("电子琴 0"));
            assertEquals(0, (int) device.getValue(10));
        }
    }

    /** Stopping a print needs the typed code 123456; while printing the Z axis does not move. */
    @Test
    public void printerStopsOnlyWithItsCode() throws Exception {
        try (BitDeviceSimulator device = new BitDeviceSimulator("Printer", 0xF0, 9, 0x01020304L).setValue(4, 30)) {
            MainActivity main = DeviceCardsTest.openMain(device);
            View card = cards(main).get(0xF0).getMyView();
            await("printing", () -> card.findViewById(R.id.layoutRemainTime).getVisibility() == View.VISIBLE);
            int from = device.received().size();
            card.findViewById(R.id.textViewZUp).performClick();
            for (int code : new int[]{12345, 123456}) {
                card.findViewById(R.id.textViewStop).performClick();
                LinkScreen.idle(300);
                DataCollectionTest.find(UiKit.dialog().getWindow().getDecorView(), android.widget.NumberPicker.class).setValue(code);
                UiKit.clickDialog(main.getString(android.R.string.ok));
            }
            assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> LinkScreen.findText(d.getWindow().getDecorView(), "输入的值不对!") != null));
            await("stop sent", () -> "0=1".equals(control(device, 9, from)));
            assertEquals(1, device.received().stream().skip(from).filter(p -> p.length == 8 && p[1] == 9).count());
        }
    }

    /** Weather values show through their field kinds: scaled, text and choice (an unknown choice as --). */
    @Test
    public void weatherValuesShowThroughTheirFields() throws Exception {
        try (BitDeviceSimulator device = new BitDeviceSimulator("Weather", 11, 4, 0x01020304L)
                .setValue(0, 2500).setValue(1, 123).setValue(6, 3)) {
            MainActivity main = DeviceCardsTest.openMain(device);
            View card = cards(main).get(11).getMyView();
            await("wind direction", () -> DeviceCardsTest.text(card, R.id.textViewWindOrient).equals("风向：正北 3"));
            assertEquals("风速：2.50m/s", DeviceCardsTest.text(card, R.id.textViewWindSpeed));
            assertEquals("降雨量：12.30mm", DeviceCardsTest.text(card, R.id.textViewRain));
            device.setValue(6, 9).sendValue(6);
            await("unknown direction", () -> DeviceCardsTest.text(card, R.id.textViewWindOrient).equals("风向：--"));
        }
    }

    /** A custom board's rows format through their fields: pressure from its 14 raw bits, the digit display by the kind in its top two bits. */
    @Test
    public void customRowsFormatPressureAndPackedDigits() throws Exception {
        try (BitDeviceSimulator device = new BitDeviceSimulator("Car", 242, 5, 0x01020304L).setValue(0, 8192).setValue(1, 1230)
                .setDisplay((byte) 0x00, (byte) 21, (byte) 0x01, (byte) 35)) {
            MainActivity main = DeviceCardsTest.openLink(device);
            await("custom card", () -> cards(main).get(242) != null);
            android.view.ViewGroup rows = cards(main).get(242).getMyView().findViewById(R.id.layoutSensors);
            android.widget.TextView pressure = rows.getChildAt(0).findViewById(R.id.textViewValue);
            android.widget.TextView digits = rows.getChildAt(1).findViewById(R.id.textViewValue);
            await("pressure", () -> pressure.getText().toString().equals("75.00kPa"));
            // raw value, shown: a number, a negative one, tenths, a time, off
            Object[][] packed = {{1230, "1230"}, {0x3FFF, "-1"}, {(1 << 14) | 123, "12.3"}, {(2 << 14) | 1205, "12:5"}, {(3 << 14) | 7, "熄灭(7)"}};
            for (Object[] p : packed) {
                device.setValue(1, (int) p[0]).sendValue(1);
                await(p[1] + " shown", () -> digits.getText().toString().equals(p[1]));
            }
        }
    }

    /**
     * A Wi-Fi gateway whose /info names a camera gets the camera car card; it shows the camera's
     * snapshots, one after another; its horn sends control 3 to address 241.
     */
    @Test
    public void zCameraCarCardFromTheGatewaySendsItsControls() throws Exception {
        com.sun.net.httpserver.HttpServer camera = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress("127.0.0.1", AppConfig.bitPort), 0);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        android.graphics.Bitmap.createBitmap(8, 6, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        java.util.concurrent.atomic.AtomicInteger snapshots = new java.util.concurrent.atomic.AtomicInteger();
        camera.createContext("/", exchange -> {
            if ("action=snapshot".equals(exchange.getRequestURI().getQuery())) snapshots.incrementAndGet();
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        camera.start();
        try (BitDeviceSimulator device = new BitDeviceSimulator("Cam", 5, 3, 0x12345678L).setValue(1, 300)) {
            device.startHttp(10001);
            MainActivity main = DeviceCardsTest.openLink(device);
            await("camera card", () -> cards(main).get(241) != null);
            await("snapshots shown", () -> snapshots.get() > 4 && cards(main).get(241).getDevicePhoto() != null);
            assertEquals(8, cards(main).get(241).getDevicePhoto().getWidth());
            int from = device.received().size();
            cards(main).get(241).getMyView().findViewById(R.id.imageButtonSpeaker).performClick();
            await("horn", () -> "3=1".equals(control(device, 241, from)));
        } finally {
            camera.stop(0);
        }
    }
}
