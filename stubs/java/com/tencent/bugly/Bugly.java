package com.tencent.bugly;

import android.content.Context;

/**
 * Stand-in for Tencent Bugly's entry point, the vendor's crash-report and upgrade service, which
 * is not rebuilt here: init keeps the app id it is given and contacts no server.
 */
public class Bugly {
    private static String appId;

    public static void init(Context context, String id, boolean debug) {
        appId = id;
    }

    public static String getAppId() {
        return appId;
    }
}
