package com.tencent.bugly.beta;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Tencent Bugly's upgrade settings (the vendor's upgrade service is not rebuilt):
 * the switches and the screens allowed to show an upgrade, as the app sets them.
 */
public class Beta {
    public static boolean autoInit = false;
    public static boolean autoDownloadOnWifi = false;
    public static final List<Class<?>> canShowUpgradeActs = new ArrayList<>();
}
