/*
 * Settings screen for the motor-driven remote car. It shows the stored time for one full turn, in
 * milliseconds, as the title of a preference row, and tapping that row only shows a hint to
 * calibrate on the line-drawing car screen. Between onResume and onStop it listens for preference
 * changes. A change to the drive-speed key warns with a toast that the turning speed changed and
 * the turn time needs recalibrating.
 */
package com.daltavex.bitsensorctrlcenter.preferences;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import app.scan.ServiceBoundActivity;
import com.daltavex.bitblockly.AppSettings;
import app.util.DialogHelper;
import com.daltavex.bitmaker.R;
import com.yarolegovich.mp.MaterialStandardPreference;

public class PreferenceCarCtrlMotorActivity extends ServiceBoundActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    private AppSettings settings;
    private MaterialStandardPreference driveTimePref;

    /**
     * Static and taking a View so it fits a click-listener method reference; the view is not used.
     */
    private static void showCalibrationHint(View v) {
        DialogHelper.showToastText("请到画线小车界面校准转一周所需时间");
    }

    /**
     * For example, a drive time of 1200 gives the title "转一周时间: 1200毫秒".
     */
    private void showDriveTime(int driveTime) {
        driveTimePref.setTitle("转一周时间: " + driveTime + "毫秒");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pref_car_ctrl);
        setupToolbar(true, 0);
        setTitle("马达遥控小车");

        settings = AppSettings.getInstance();
        driveTimePref = (MaterialStandardPreference) findViewById(R.id.prefCarDrawOneCircleTime);
        // The title is set once here, so a drive time changed elsewhere while this screen is open
        // is not shown until it is recreated.
        showDriveTime(AppSettings.getInstance().getDriveTime());
        driveTimePref.setOnClickListener(PreferenceCarCtrlMotorActivity::showCalibrationHint);
    }

    @Override
    protected void onResume() {
        super.onResume();
        settings.getPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key == null)
            return;

        // Only the drive-speed key produces feedback; all other keys are ignored.
        if (key.equals(settings.driveSpeedKey)) {
            DialogHelper.showToastText("小车转弯速度已改变, 请到画线小车界面校准转一周所需时间");
        }
    }

    @Override
    protected void onStop() {
        // Removed before super.onStop so no callback reaches the screen after it stops.
        settings.getPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onStop();
    }
}
