/*
 * Starts the splash screen after the device finishes booting, but only when the auto-run
 * preference is on. If a saved project path exists it goes along with the launch; when auto-run is
 * off, the application exits instead.
 */
package com.daltavex.bitsensorctrlcenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.daltavex.bitcore.AppConfig;
import com.daltavex.bitmaker.R;
import com.daltavex.bitsensorctrlcenter.start.SplashActivity;

public class BootBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        Log.d("boot", "daltavex bitmake " + action);

        // Any other broadcast action is only logged above and triggers nothing else.
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            SharedPreferences prefs = AppConfig.getSensorPrefs();
            if (prefs.getBoolean(context.getString(R.string.pkey_autoRunProject), false)) {
                String autoRunPath = prefs.getString("autoRunProjectPath", null);
                Intent newIntent = new Intent(context, SplashActivity.class);
                // A receiver's context has no activity task of its own, so an activity started
                // from it needs FLAG_ACTIVITY_NEW_TASK.
                newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // A stored path gives the splash screen the same extras as a shortcut launch
                // ("shortcut" true plus "filePath"). Without one, no extras are added, which the
                // log calls opening the main UI.
                if (autoRunPath != null) {
                    newIntent.putExtra("shortcut", true);
                    newIntent.putExtra("filePath", autoRunPath);
                    Log.d("boot", "autoRunProjectPath: " + autoRunPath);
                } else {
                    Log.d("boot", "open main ui");
                }
                context.startActivity(newIntent);
            } else {
                Log.d("boot", "not auto run project");
                BitSensorApplication.appExit();
            }

        }
    }
}
