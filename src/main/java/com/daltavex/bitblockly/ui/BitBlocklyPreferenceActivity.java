/*
 * Settings screen for starting at boot and for the local HTTP server. The auto-run switch either
 * saves the project path from the "prjPath" intent extra under "autoRunProjectPath" in the sensor
 * preferences, or removes that key so the main screen opens instead. updateSummaries rebuilds both
 * preference texts from the saved preference and from the bound HttpServerService. It runs in
 * onResume and again in onServiceBound, because the service may not be available yet when the
 * screen resumes.
 */
package com.daltavex.bitblockly.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.daltavex.bitcore.AppConfig;
import com.daltavex.bitmaker.R;
import com.daltavex.bitsensorctrlcenter.RemoteAccessAppActivity;
import com.daltavex.bitsensorctrlcenter.httpserver.HttpServerService;
import com.yarolegovich.mp.MaterialStandardPreference;
import com.yarolegovich.mp.MaterialSwitchPreference;

import app.scan.ServiceBoundActivity;
import app.util.DialogHelper;

public class BitBlocklyPreferenceActivity extends ServiceBoundActivity {

    private String projectPath = null;
    private MaterialSwitchPreference autoRunSwitch;
    private MaterialStandardPreference localServerPref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isLandscape()) {
            hideSystemUi();
        }
        setContentView(R.layout.activity_pref_bitblockly);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }
        setTitle("比特创造编程配置");

        // Stays null if the caller passed no "prjPath" extra, and it is saved as-is when the user
        // picks the current project.
        projectPath = getIntent().getStringExtra("prjPath");

        autoRunSwitch = findViewById(R.id.switchPrefAutoRunProject);
        autoRunSwitch.addPreferenceClickListener((view) -> {
            // getValue reports the switch's new state: turning it on asks what to start at boot,
            // and turning it off clears the saved path.
            if (autoRunSwitch.getValue()) {
                DialogHelper.showTwoButtonDialog(
                        this,
                        "请选择开机自动启动 当前项目 还是 主界面？\n\n" +
                                "如果自动启动无效，请检查手机管家等APP，确保允许 比特创造 自动启动，" +
                                "部分系统可能因为安全性仍旧无法自动启动！",
                        "自动启动",
                        "当前项目",
                        (view1) -> saveAutoRunProject(view1),
                        "主界面",
                        (view1) -> {
                            // Choosing the main screen removes the path, and updateSummaries then
                            // treats a missing path as "open the main screen at boot".
                            AppConfig.getSensorPrefsEditor().remove("autoRunProjectPath").apply();
                            updateSummaries();
                        });
            } else {
                AppConfig.getSensorPrefsEditor().remove("autoRunProjectPath").apply();
                autoRunSwitch.setSummary("不自动启动");
            }
        });


        localServerPref = findViewById(R.id.switchPrefEnableLocalServer);
        localServerPref.setOnClickListener((view) -> openRemoteAccess(view));
    }

    private void saveAutoRunProject(View view) {
        AppConfig.getSensorPrefsEditor()
                .putString("autoRunProjectPath", projectPath)
                .apply();
        autoRunSwitch.setSummary(projectPath);
        updateSummaries();
    }

    private void openRemoteAccess(View view) {
        Intent intent = new Intent(this, RemoteAccessAppActivity.class);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuId = item.getItemId();
        if (menuId == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateSummaries();
    }

    private void updateSummaries() {
        // A saved path is shown as the summary itself; when the switch is on but no path is
        // stored, the summary says the main screen opens at boot.
        if (autoRunSwitch.getValue()) {
            String path = AppConfig.getSensorPrefs().getString("autoRunProjectPath", null);
            if (path == null) {
                autoRunSwitch.setSummary("开机自动启动，打开主界面");
            } else {
                autoRunSwitch.setSummary(path);
            }
        } else {
            autoRunSwitch.setSummary("不自动启动");
        }
        HttpServerService service = getService2();
        // When getService2 returns null, the title keeps its layout text until onServiceBound
        // calls this method again.
        if (service != null) {
            boolean started = service.isServerStarted();
            localServerPref.setTitle(started ? "本机服务 [已开启]" : "本机服务 [已关闭]");
        }
    }

    @Override
    protected void onServiceBound() {
        super.onServiceBound();
        updateSummaries();
    }
}
