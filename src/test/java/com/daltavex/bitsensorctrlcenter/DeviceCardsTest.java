package com.daltavex.bitsensorctrlcenter;

import static com.daltavex.bitsensorctrlcenter.LinkScreen.await;
import static com.daltavex.bitsensorctrlcenter.LinkScreen.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.daltavex.bitcore.AppConfig;
import com.daltavex.bitmaker.R;
import com.daltavex.bitsensorctrlcenter.device.DeviceView;

import app.device2.DeviceConnector;
import app.device2.Dimensions;
import devicesim.BitDeviceSimulator;

/** Job 1: a card for each device on the link, with its values, time and battery; refresh and collapse. Job 4: alarms. */
@RunWith(RobolectricTestRunner.class)
public class DeviceCardsTest {

    static ConnectionActivity screen;

    /** Connects the service to the device on loopback, as the connection screen does, and opens the main screen. */
    static MainActivity openLink(BitDeviceSimulator device) throws Exception {
        int port = device.startTcp(0);
        AppConfig.getSensorPrefsEditor().putInt("gatewayType", 0).commit();
        screen = LinkScreen.open();
        DeviceConnector link = screen.localService.getConnection();
        link.setDevice(new Dimensions("Sim", "127.0.0.1", port, 9994), null);
        await("connected", link::isConnected);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Ends the link the test opened, so no reader or finder of it runs on into the next test. */
    static void endLink() {
        if (screen != null && screen.localService != null) screen.localService.onDestroy();
        screen = null;
        UiKit.tearDown();
    }

    @After
    public void tearDown() {
        endLink();
    }

    static MainActivity openMain(BitDeviceSimulator device) throws Exception {
        MainActivity main = openLink(device);
        await("a card", () -> DeviceTypesTest.cards(main).keySet().stream().anyMatch(type -> type != 241));
        return main;
    }

    /** The home card (type 1); a gateway on the loopback may add others. */
    static DeviceView card(MainActivity main) {
        return DeviceTypesTest.cards(main).get(1);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void cardShowsValuesTimeBatteryRefreshesAndCollapses() throws Exception {
        try (BitDeviceSimulator device = new BitDeviceSimulator("Home", 1, 2, 0x01020304L).setValue(1, 55)) {
            MainActivity main = openMain(device);
            View root = card(main).getMyView();
            await("RH shown", () -> text(root, R.id.home_humidity_text).equals("环境湿度：55%"));
            await("title", () -> text(root, R.id.textViewDeviceName).equals("002 Home"));
            assertTrue(text(root, R.id.textViewReceivedTime).startsWith("更新："));

            device.setValue(62, (2 << 14) | 370).sendValue(62);
            await("battery", () -> text(root, R.id.textViewBatteryVoltage).equals("3.70"));
            assertEquals(0xffff6600, ((TextView) root.findViewById(R.id.textViewBatteryVoltage)).getCurrentTextColor());

            int before = device.received().size();
            root.findViewById(R.id.imageViewRefresh).performClick();
            await("refresh frame", () -> device.received().stream().skip(before)
                    .anyMatch(p -> p.length == 4 && p[1] == 2));

            View content = root.findViewById(R.id.linearLayoutContent);
            root.findViewById(R.id.layoutNameBar).performClick();
            LinkScreen.idle(500);
            assertEquals(View.GONE, content.getVisibility());
            root.findViewById(R.id.layoutNameBar).performClick();
            LinkScreen.idle(500);
            assertEquals(View.VISIBLE, content.getVisibility());
        }
    }

    static Notification alarm(NotificationManager nm) {
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if ("比特创造 警报".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) return n;
        }
        return null;
    }

    @Test
    public void alarmBitsNotifyAndTheHistoryListsClearsAndLoops() throws Exception {
        BitSensorApplication.getAlarmInfoDataList().clear();
        try (BitDeviceSimulator device = new BitDeviceSimulator("Home", 1, 2, 0x01020304L).setValue(1, 55)) {
            MainActivity main = openMain(device);
            await("RH", () -> text(card(main).getMyView(), R.id.home_humidity_text).contains("55%"));
            device.setValue(61, 0x0200).sendValue(61); // sensor 1 (RH) high
            NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
            await("notification", () -> alarm(nm) != null);
            Notification n = alarm(nm);
            String shown = String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
            assertTrue(shown, shown.contains("Home(2)警报触发") && shown.contains("环境湿度：55%, 高警报"));

            AlarmHistoryActivity history = Robolectric.buildActivity(AlarmHistoryActivity.class,
                    shadowOf(n.contentIntent).getSavedIntent()).setup().get();
            ListView list = history.findViewById(R.id.listViewAlarmInfo);
            assertEquals(1, list.getAdapter().getCount());
            assertNotNull(findText(list.getAdapter().getView(0, null, list), "设备：Home(2)警报触发"));

            CheckBox looping = history.findViewById(R.id.checkBoxAlarmLooping);
            assertTrue(looping.isChecked());
            looping.performClick();
            assertEquals(false, AppConfig.getSensorPrefs().getBoolean("alarmLooping", true));

            history.findViewById(R.id.buttonClear).performClick();
            LinkScreen.idle(300);
            UiKit.clickDialog(history.getString(android.R.string.ok));
            assertEquals(0, list.getAdapter().getCount());
        }
    }
}
