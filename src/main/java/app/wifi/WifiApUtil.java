package app.wifi;

import android.net.wifi.WifiManager;

import java.lang.reflect.Method;

public class WifiApUtil {

    /** WiFi热点状态 */
    public enum ApState {
        WIFI_AP_STATE_DISABLING,
        WIFI_AP_STATE_DISABLED,
        WIFI_AP_STATE_ENABLING,
        WIFI_AP_STATE_ENABLED,
        WIFI_AP_STATE_FAILED
    }

    /** 获取AP状态 */
    public static ApState getApState(WifiManager manager) {
        try {
            Method method = manager.getClass().getMethod("getWifiApState");
            int state = (int) method.invoke(manager);
            // Values from 10 on are shifted down by 10 to index the five constants in declared
            // order, e.g. 13 becomes 3, ENABLED.
            if (state >= 10) {
                state -= 10;
            }
            return ApState.class.getEnumConstants()[state];
        } catch (Exception ex) {
            ex.printStackTrace();
            return ApState.WIFI_AP_STATE_FAILED;
        }
    }

    /** WIFI热点是否启用了 */
    public static boolean isApEnabled(WifiManager manager) {
        return getApState(manager) == ApState.WIFI_AP_STATE_ENABLED;
    }

}
