package com.daltavex.bitsensorctrlcenter.device.camera_car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.daltavex.bitmaker.R;
import com.daltavex.bitsensorctrlcenter.BitSensorApplication;

import java.util.ArrayList;
import java.util.List;

import app.gateway.IotGatewayMode;

/** The camera car's alarm settings, talking to the remote gateway, and the alarm broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class AlarmSettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /** What the settings send to the remote gateway (the XMPP link itself is not up here). */
    private final List<String> sent = new ArrayList<>();
    private final AlarmSettingsController controller = new AlarmSettingsController(new IotGatewayMode(app, null) {
        @Override
        public boolean sendCommand(String command) {
            return sent.add(command);
        }
    });
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** A message from the gateway, as AlarmTask hands it on. */
    private void fromGateway(String cmd, String param) {
        app.sendBroadcast(new Intent("BROADCAST_ALARM_MESSAGE").setPackage(app.getPackageName())
                .putExtra("cmd", cmd).putExtra("cmdParam", param));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsAreFetchedShownAndSentBack() {
        controller.showSettings(activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(List.of("alarmconfig getconfig"), sent);
        assertFalse(dialog.findViewById(R.id.buttonSaveToServer).isEnabled());

        fromGateway("alarmconfig", "video enable true\nvideo duration 5\nvideo mailaccount bob@example.com\nvideo mailpassword pw");
        assertTrue(((CheckBox) dialog.findViewById(R.id.checkBoxAlarmSwitch)).isChecked());
        assertEquals("5", ((EditText) dialog.findViewById(R.id.editTextAlarmVideoDuration)).getText().toString());
        assertEquals("bob", ((EditText) dialog.findViewById(R.id.editTextMailUserName)).getText().toString());
        assertEquals("pw", ((EditText) dialog.findViewById(R.id.editTextMailPassword)).getText().toString());
        assertFalse("the progress is gone", dialog.findViewById(R.id.textViewProgressText).isShown());

        dialog.findViewById(R.id.checkBoxAlarmSwitch).performClick();
        assertEquals("alarmconfig video enable false", sent.get(1));

        ((EditText) dialog.findViewById(R.id.editTextAlarmVideoDuration)).setText("8");
        assertTrue(dialog.findViewById(R.id.buttonSaveToServer).performClick());
        assertEquals("alarmconfig video duration 8", sent.get(2));
        assertTrue(sent.get(3).startsWith("alarmconfig video mailaccount bob@"));
        assertEquals("alarmconfig video mailpassword pw", sent.get(4));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void badDurationKeepsTheDialogAndAnErrorReplyClosesIt() {
        controller.showSettings(activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        fromGateway("alarmconfig", "video duration x");
        assertEquals("0", ((EditText) dialog.findViewById(R.id.editTextAlarmVideoDuration)).getText().toString());
        dialog.findViewById(R.id.buttonSaveToServer).performClick();
        assertEquals(1, sent.size());
        assertTrue(dialog.isShowing());

        fromGateway("alarmconfig", "ERROR");
        assertFalse(dialog.isShowing());
        controller.showSettings(activity);
        assertEquals("it can be opened again", List.of("alarmconfig getconfig", "alarmconfig getconfig"), sent);
    }

    @Test
    public void repeatedOrShortAlarmsAreDropped() {
        int before = BitSensorApplication.getAlarmInfoDataList().size();
        fromGateway("alarminfo", "2026/12/14 10:00:00\ncar\nfire$@$smoke\n7");
        fromGateway("alarminfo", "2026/12/14 10:00:00\ncar\nfire again\n7");
        fromGateway("alarminfo", "2026/12/14 10:00:01\ncar\nno id");
        assertEquals(before + 1, BitSensorApplication.getAlarmInfoDataList().size());
        assertEquals("fire\nsmoke", BitSensorApplication.getAlarmInfoDataList().get(0).get("info"));
        fromGateway("alarminfo", "2026/12/14 10:00:02\ncar\nfire\n7");
        assertEquals(before + 2, BitSensorApplication.getAlarmInfoDataList().size());
    }
}
