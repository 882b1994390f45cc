/*
 * Static Wi-Fi helpers over WifiManager and scan results. Scans are cleaned and ranked by
 * filterAndSort, and pickBestChannel chooses the quietest 2.4 GHz channel; both rely on
 * frequencyToChannel, which maps only 2.4 GHz frequencies. The address helpers read DHCP or
 * connection info and format the int values through NetworkUtil.
 */
package app.wifi;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.List;

public class WifiScanUtil {

    /** 选择最合适WiFi频道 */
    public static int pickBestChannel(boolean only24G, List<ScanResult> list, String exceptSSID) {
        // Maps each candidate channel to its strongest observed signal level. Channels start at
        // -1000, so an unheard channel counts as quieter than any real scan.
        SparseIntArray c = new SparseIntArray(6);
        for (int i=1; i <= 12; i++) {
            // With only24G set, only odd channels 1, 3, 5, 7, 9 and 11 are candidates; otherwise
            // channels 1 to 12 are.
            if (!only24G || i % 2 != 0) {
                c.append(i, -1000);
            }
        }

        for (ScanResult r : list) {
            String ssid = r.SSID;
            if (ssid != null) {
                // 把本身的信号强度排除在外
                if (exceptSSID == null || !ssid.equals(exceptSSID)) {
                    int ch = WifiScanUtil.frequencyToChannel(r.frequency);
                    // Channels 13 and 14 and non-2.4 GHz results have no key, so they are ignored.
                    if (ch != -1 && c.indexOfKey(ch) >= 0) {
                        if (r.level > c.get(ch)) {
                            c.put(ch, r.level);
                        }
                    }
                }
            }
        }

        int bestCh = 1;
        // Starting above any level ensures the first candidate replaces it.
        int min = 1000;
        for (int i=0; i < c.size(); i++) {
            // The strict comparison over keys in ascending order means ties go to the lowest
            // channel. For example, with channel 1 at -40, channel 6 at -80 and the rest unheard,
            // channel 2 wins at -1000.
            if (c.valueAt(i) < min) {
                bestCh = c.keyAt(i);
                min = c.valueAt(i);
            }
        }
        return bestCh;
    }

    /** 获取广播地址，如：192.168.1.255 */
    public static String getNetworkAddress(WifiManager manager) {
        String s = null;
        DhcpInfo info = manager.getDhcpInfo();
        if (info != null) {
            // The DHCP address and mask are little-endian ints, which is the order NetworkUtil's
            // formatting expects.
            s = NetworkUtil.networkAddress(info.ipAddress, info.netmask);
        }
        return s;
    }

    /** 获取网关的地址 */
    public static String getGatewayAddress(Context context) {
        WifiManager manager = WifiScanUtil.getWifiManager(context);
        String s = null;
        // Returns null when no DHCP info is available.
        DhcpInfo info = manager.getDhcpInfo();
        if (info != null) {
            s = NetworkUtil.intToIp(info.gateway);
        }
        return s;
    }

    /** 获取WiFi当前的IP地址 */
    public static String getCurrentIp(WifiManager manager) {
        String ip = null;
        int intIP = 0;

        WifiInfo wifiInfo = manager.getConnectionInfo();
        try {
            // An IllegalArgumentException leaves intIP at 0, which means the same as no address.
            intIP = wifiInfo.getIpAddress();
        } catch (IllegalArgumentException ex) {
        }

        if (intIP != 0) {
            ip = NetworkUtil.intToIp(intIP);
        }
        return ip;
    }

    /** 获取WiFi管理器 */
    public static WifiManager getWifiManager(Context context) {
        // Uses the application context so the manager does not hold a shorter-lived context.
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /** 过滤并排序 */
    public static void filterAndSort(ArrayList<ScanResult> list) {
        // 过滤填空的热点
        for (int i = list.size() - 1; i >= 0; i--) {
            // Iterating from the end keeps the remaining indices valid after each removal.
            ScanResult result = list.get(i);
            // Drops hidden networks, zero-level entries, the all-zero BSSID and any frequency
            // outside the 2.4 GHz table.
            if (result.SSID == null || result.SSID.length() == 0
                    || result.level == 0 || result.BSSID.equals("00:00:00:00:00:00")
                    || frequencyToChannel(result.frequency) == -1) {
                list.remove(i);
            }
        }

        // 排序（大的在前面）
        for (int i = 0; i < list.size(); i++) {
            // An in-place exchange sort that runs in quadratic time. Equal levels may change
            // relative order.
            for (int j = i; j < list.size(); j++) {
                // Swapping whenever a later entry is stronger leaves the strongest signal at each
                // position i.
                if (list.get(i).level < list.get(j).level) {
                    ScanResult temp = list.get(i);
                    list.set(i, list.get(j));
                    list.set(j, temp);
                }
            }
        }
    }

    /** 去掉SSID两边的引号 */
    public static String stripQuotes(String SSID) {
        if (SSID != null && SSID.startsWith("\"")) {
            // Removes the first and last characters, for example "\"Home\"" becomes Home.
            SSID = SSID.substring(1, SSID.length() - 1);
        }
        return SSID;
    }

    /** 根据频率计算出相应的频道 */
    public static int frequencyToChannel(int frequency) {
        int r = -1;
        // Channels 1 to 13 are 5 MHz apart starting at 2412, and channel 14 is at 2484. Any other
        // frequency, including all 5 GHz ones, gives -1.
        switch (frequency) {
            case 2412: r = 1;  break;
            case 2417: r = 2;  break;
            case 2422: r = 3;  break;
            case 2427: r = 4;  break;
            case 2432: r = 5;  break;
            case 2437: r = 6;  break;
            case 2442: r = 7;  break;
            case 2447: r = 8;  break;
            case 2452: r = 9;  break;
            case 2457: r = 10; break;
            case 2462: r = 11; break;
            case 2467: r = 12; break;
            case 2472: r = 13; break;
            case 2484: r = 14; break;
        }
        return r;
    }

}
