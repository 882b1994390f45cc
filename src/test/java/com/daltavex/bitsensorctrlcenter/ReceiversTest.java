package com.daltavex.bitsensorctrlcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.daltavex.bitblockly.ui.BitBlocklyPreferenceActivity;
import com.daltavex.bitcore.AppConfig;
import com.daltavex.bitmaker.R;
import com.daltavex.bitsensorctrlcenter.httpserver.HttpServerService;
import com.daltavex.bitsensorctrlcenter.start.SplashActivity;

import java.util.Locale;

/** Boot auto-run (set on the editor's settings screen) and the locale flag, as broadcast. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private BitBlocklyPreferenceActivity openSettings(String prjPath) {
        Intent bind = new Intent(app, HttpServerService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                Robolectric.setupService(HttpServerService.class).onBind(bind));
        return Robolectric.buildActivity(BitBlocklyPreferenceActivity.class,
                new Intent(app, BitBlocklyPreferenceActivity.class).putExtra("prjPath", prjPath)).setup().get();
    }

    /** Turns the auto-run switch on and answers the question with the given button. */
    private void switchOnAndChoose(BitBlocklyPreferenceActivity screen, String button) {
        screen.findViewById(R.id.switchPrefAutoRunProject).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), button).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent boot() {
        shadowOf(app).clearNextStartedActivities();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void autoRunSetOnScreenStartsTheProjectAtBoot() {
        BitBlocklyPreferenceActivity screen = openSettings("/sdcard/robot.bitapp");
        switchOnAndChoose(screen, "当前项目");
        assertTrue(find(screen.getWindow().getDecorView(), "/sdcard/robot.bitapp") != null);

        Intent started = boot();
        assertEquals(SplashActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("shortcut", false));
        assertEquals("/sdcard/robot.bitapp", started.getStringExtra("filePath"));
    }

    @Test
    public void bootOpensMainScreenWithoutProjectAndExitsWhenAutoRunIsOff() {
        BitBlocklyPreferenceActivity screen = openSettings("/sdcard/robot.bitapp");
        switchOnAndChoose(screen, "主界面");
        Intent started = boot();
        assertEquals(SplashActivity.class.getName(), started.getComponent().getClassName());
        assertNull(started.getStringExtra("filePath"));

        // Off again: nothing starts and the app exits (its alarm receiver is let go at once; the
        // process exit itself is posted for later and is not run here).
        screen.findViewById(R.id.switchPrefAutoRunProject).performClick();
        Intent alarm = new Intent("BROADCAST_ALARM_MESSAGE").setPackage(app.getPackageName());
        assertFalse(shadowOf(app).getReceiversForIntent(alarm).isEmpty());
        shadowOf(app).clearNextStartedActivities();
        new BootBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(shadowOf(app).getReceiversForIntent(alarm).isEmpty());
    }

    @Test
    public void localeChangeSetsTheEnglishFlag() {
        Locale saved = Locale.getDefault();
        try {
            Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
            app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(AppConfig.isEnglish());

            Locale.setDefault(Locale.US);
            app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(AppConfig.isEnglish());
        } finally {
            Locale.setDefault(saved);
        }
    }

    static View find(View view, String text) {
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
