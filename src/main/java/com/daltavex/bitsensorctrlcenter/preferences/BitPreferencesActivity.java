/*
 * Top-level settings screen that opens the motor and servo car-control screens from two preference
 * rows and reacts to preference edits while it is visible. The change listener is registered in
 * onResume and removed in onStop. A change to the sound key plays a sound through the host app. A
 * key ending with the debug key copies the debug flag into the global AppConfig and, when it turns
 * on, asks the activity behind DeviceView.uiOperation to refresh.
 */
package com.daltavex.bitsensorctrlcenter.preferences;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import app.scan.ServiceBoundActivity;
import com.daltavex.bitblockly.AppSettings;
import com.daltavex.bitcore.AppConfig;
import com.daltavex.bitmaker.R;
import com.daltavex.bitsensorctrlcenter.device.DeviceView;
import com.yarolegovich.mp.MaterialStandardPreference;

public class BitPreferencesActivity extends ServiceBoundActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    private AppSettings settings;

    private void openMotorSettings(View v) {
        Intent intent = new Intent(this, PreferenceCarCtrlMotorActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // In landscape the system bars are hidden before the layout is inflated.
        if (isLandscape())
            hideSystemUi();
        setContentView(R.layout.activity_preferences);
        setupToolbar(true, 0);
        setTitle("比特创造配置");

        settings = AppSettings.getInstance();

        // The same local variable holds the motor row first and then the servo row; each gets its
        // own click handler before it is reassigned.
        MaterialStandardPreference driveTimePref = (MaterialStandardPreference) findViewById(R.id.prefCarCtrlMotor);
        driveTimePref.setOnClickListener(this::openMotorSettings);

        driveTimePref = (MaterialStandardPreference) findViewById(R.id.prefCarCtrlServo);
        driveTimePref.setOnClickListener(v -> {
            Intent intent = new Intent(this, PreferenceCarCtrlServoActivity.class);
            startActivity(intent);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This registration is paired with the removal in onStop, so edits are observed only while
        // the screen is at least resumed.
        settings.getPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A null key names no single setting, so there is nothing to dispatch on.
        if (key == null)
            return;

        if (key.equals(settings.soundKey)) {
            AppConfig.getHostApp().shootSound();
        } else if (key.endsWith(settings.debugKey)) {
            // The flag is read back through settings rather than from the sharedPreferences
            // argument.
            AppConfig.debugMode = settings.isDebugMode();
            if (AppConfig.debugMode) {
                DeviceView.uiOperation.getActivity().requestRefresh();
            }
        }
    }

    @Override
    protected void onStop() {
        settings.getPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onStop();
    }
}
