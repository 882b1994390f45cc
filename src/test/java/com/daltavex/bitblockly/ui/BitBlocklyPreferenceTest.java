package com.daltavex.bitblockly.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daltavex.bitcore.AppConfig;
import com.daltavex.bitmaker.R;
import com.daltavex.bitsensorctrlcenter.httpserver.HttpServerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.vision.EditorHost;

/** The editor's settings (opened from the run panel with the project): auto-run at boot. */
@RunWith(RobolectricTestRunner.class)
public class BitBlocklyPreferenceTest {

    @Test
    public void projectIsChosenForAutoRunAndSwitchedOff() {
        Intent bind = new Intent(RuntimeEnvironment.getApplication(), HttpServerService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, bind.getComponent(), Robolectric.setupService(HttpServerService.class).onBind(bind));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BitBlocklyPreferenceActivity.class)
                .putExtra("prjPath", "/sdcard/car.bitmaker");
        BitBlocklyPreferenceActivity screen = Robolectric.buildActivity(BitBlocklyPreferenceActivity.class, intent).setup().get();
        View autoRun = screen.findViewById(R.id.switchPrefAutoRunProject);

        autoRun.performClick(); // on: which to start, this project or the main screen
        EditorHost.idle(200);
        button(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "当前项目").performClick();
        assertEquals("/sdcard/car.bitmaker", AppConfig.getSensorPrefs().getString("autoRunProjectPath", null));
        assertNotNull(BlockEditorTest.findText(autoRun, "/sdcard/car.bitmaker"));

        autoRun.performClick(); // off
        EditorHost.idle(200);
        assertNull(AppConfig.getSensorPrefs().getString("autoRunProjectPath", null));
        assertNotNull(BlockEditorTest.findText(autoRun, "不自动启动"));
    }

    static View button(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = button(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
