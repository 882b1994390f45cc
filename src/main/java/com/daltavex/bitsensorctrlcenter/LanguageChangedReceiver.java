/*
 * Each broadcast resets the app-wide English flag from the current default locale: a locale string
 * starting with "zh" (for example "zh_CN") turns English off, and any other turns it on.
 */
package com.daltavex.bitsensorctrlcenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.daltavex.bitcore.AppConfig;

import java.util.Locale;

public class LanguageChangedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        // Updating currentLanguage
        AppConfig.setEnglish(!Locale.getDefault().toString().startsWith("zh"));

        Log.d("bitmaker", " LanguageReceiver onReceive");
    }
}
