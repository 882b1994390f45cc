package com.daltavex.bitsensorctrlcenter.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.daltavex.bitblockly.AppSettings;
import com.daltavex.bitcore.AppConfig;
import com.daltavex.bitmaker.R;
import com.daltavex.bitsensorctrlcenter.httpserver.HttpServerService;

/** The settings screens: rows shown, switches kept where AppSettings reads them. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void bindServerAndFreshSettings() {
        Intent bind = new Intent(app, HttpServerService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                Robolectric.setupService(HttpServerService.class).onBind(bind));
        // One process per test run here; the app builds its settings once per process.
        AppSettings.reset();
        AppSettings.initialize(app);
    }

    private <T extends Activity> T open(Class<T> screen) {
        return Robolectric.buildActivity(screen, new Intent(app, screen)).setup().get();
    }

    @Test
    public void settingsScreenSwitchesAreKeptAndReadBack() {
        AppConfig.getSensorPrefsEditor().putBoolean(app.getString(R.string.pkey_debugMode), true).commit();
        AppConfig.debugMode = true;
        BitPreferencesActivity screen = open(BitPreferencesActivity.class);
        View sound = row(screen, "射击声音"), debug = row(screen, "调试模式");
        assertFalse(switchOf(sound).isChecked());
        assertTrue("the stored value is shown", switchOf(debug).isChecked());

        sound.performClick();
        debug.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppSettings.getInstance().isShootSoundEnabled());
        assertFalse(AppSettings.getInstance().isDebugMode());
        assertFalse("the screen hands the debug setting on", AppConfig.debugMode);

        screen.finish();
        BitPreferencesActivity again = open(BitPreferencesActivity.class);
        assertTrue(switchOf(row(again, "射击声音")).isChecked());
        assertFalse(switchOf(row(again, "调试模式")).isChecked());

        row(again, "马达遥控小车").performClick();
        assertEquals(PreferenceCarCtrlMotorActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        row(again, "舵机遥控小车").performClick();
        assertEquals(PreferenceCarCtrlServoActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void carPagesShowTheCalibratedDriveTime() {
        AppSettings.getInstance().setDriveTime(1500);
        assertNotNull(find(open(PreferenceCarCtrlMotorActivity.class).getWindow().getDecorView(), "转一周时间: 1500毫秒"));
        assertNotNull(find(open(PreferenceCarCtrlServoActivity.class).getWindow().getDecorView(), "转一周时间: 1500毫秒"));
    }

    private static View row(Activity screen, String title) {
        View text = find(screen.getWindow().getDecorView(), title);
        assertNotNull(title, text);
        return (View) text.getParent().getParent();
    }

    private static Switch switchOf(View row) {
        ViewGroup group = (ViewGroup) row;
        return (Switch) group.getChildAt(group.getChildCount() - 1);
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
