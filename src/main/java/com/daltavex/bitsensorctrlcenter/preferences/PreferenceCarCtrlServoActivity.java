/*
 * Settings screen for the servo-driven remote car, with its own layout and row. It displays the
 * same stored one-turn drive time in milliseconds and answers a tap on that row with a hint to
 * calibrate on the line-drawing car screen. While it is between onResume and onStop, a change to
 * the drive-speed key shows a toast saying the turning speed changed and the turn time needs
 * recalibrating.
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

public class PreferenceCarCtrlServoActivity extends ServiceBoundActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    private AppSettings settings;
    private MaterialStandardPreference driveTimePref;

    /**
     * The View parameter exists only so this can serve as a click-listener method reference.
     */
    private static void showCalibrationHint(View v) {
        DialogHelper.showToastText("请到画线小车界面校准转一周所需时间");
    }

    /**
     * For example, 800 produces the title "转一周时间: 800毫秒".
     */
    private void showDriveTime(int driveTime) {
        driveTimePref.setTitle("转一周时间: " + driveTime + "毫秒");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pref_car_ctrl_servo);
        setupToolbar(true, 0);
        setTitle("舵机遥控小车");

        settings = AppSettings.getInstance();
        driveTimePref = (MaterialStandardPreference) findViewById(R.id.prefCarDrawOneCircleTimeServo);
        // The value is read once at creation and is not refreshed by later preference edits.
        showDriveTime(AppSettings.getInstance().getDriveTime());
        driveTimePref.setOnClickListener(PreferenceCarCtrlServoActivity::showCalibrationHint);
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

        // Other keys pass through silently.
        if (key.equals(settings.driveSpeedKey)) {
            DialogHelper.showToastText("小车转弯速度已改变, 请到画线小车界面校准转一周所需时间");
        }
    }

    @Override
    protected void onStop() {
        // The listener is unregistered before super.onStop, which balances the registration in
        // onResume.
        settings.getPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onStop();
    }
}
