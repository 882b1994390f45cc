/*
 * Static helpers for local networking, with no shared state. Interface enumeration collects
 * non-loopback IPv4 addresses, and intToIp formats int addresses with the lowest byte first.
 * networkAddress applies that formatting to derive a broadcast address from an address and mask.
 * isReachable probes a host with a real TCP connect. The connectivity checks ask
 * ConnectivityManager about the active network, using NetworkCapabilities on Android M and later
 * and the older NetworkInfo API before that.
 */
package app.wifi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;

/**
 * 网络相关方法
 */
public class NetworkUtil {

    /**
     * Walks every interface and every address on it, keeping loopback-free IPv4 text forms in
     * enumeration order.
     */
    public static Collection<String> getLocalIpAddresses() {
        Collection<String> addresses = new ArrayList<>();
        try {
            for(Enumeration<NetworkInterface> enums = NetworkInterface.getNetworkInterfaces(); enums.hasMoreElements();)
            {
                NetworkInterface intf = enums.nextElement();
                for(Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();)
                {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if(!inetAddress.isLoopbackAddress())
                    {
                        final String ip = inetAddress.getHostAddress();
                        if (!ip.contains(":")) { // filter ipv6 address
                            addresses.add(ip);
                        }
                    }
                }
            }
        }
        catch(SocketException ex)
        {
            // Addresses gathered before the failure are still returned, so the result may be
            // partial or empty.
            Log.e("NetworkUtil", "getAllNoLoopbackAddresses: " + ex.getLocalizedMessage());
        }
        return addresses;
    }

    /** 由IP和掩码计算出广播地址 */
    public static String networkAddress(int ip, int mask) {
        int r = ip & mask;
        r |= ~mask;
        return NetworkUtil.intToIp(r);
    }

    /** 返回活动的网络信息，注意：可能为空 */
    public static NetworkInfo getActiveNetworkInfo(Context context) {
        // A null context gives null instead of an exception.
        if (context == null) {
            return null;
        }

        // Goes through the application context so the service is not tied to a short-lived
        // context.
        ConnectivityManager connectivity = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity == null) {
            return null;
        }

        return connectivity.getActiveNetworkInfo();
    }

    /** intToIp, res to string. in little endian */
    public static String intToIp(int res) {
        // Prints the lowest byte first, so 0x0101A8C0 gives 192.168.1.1.
        return (res & 0xff) + "." +
                ((res >> 8) & 0xff) + "." +
                ((res >> 16) & 0xff) + "." +
                ((res >> 24) & 0xff);
    }

    /** 尝试TCP连接是否好用 */
    public static boolean isReachable(String addr, int port, int timeoutMs) {
        // Null or empty hosts are rejected before any socket is created.
        if (addr == null || addr.length() == 0) {
            return false;
        }

        // Try-with-resources closes the socket whether or not the connect succeeds.
        try (Socket sock = new Socket()) {
            sock.connect(new InetSocketAddress(addr, port), timeoutMs);
            return true;
        } catch (Exception e) {
            // Any failure counts as unreachable, including an unknown host, a refused connection
            // or a timeout.
            return false;
        }
    }

    /**
     * 判断是否是蜂窝网络
     */
    @SuppressWarnings("deprecation")
    public static boolean isMobileConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            // NetworkInfo 对象不为空 并且类型是蜂窝网络
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // On M and later only the active network's transport is tested. capabilities is
                // null when no network is active.
                Network network = connectivityManager.getActiveNetwork();
                NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
            }
            else {
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                // Before M, the active network must also report itself connected.
                return networkInfo != null && networkInfo.isConnected()
                        && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
            }
        }
        return false;
    }

    /** 网络已经连接？ */
    @SuppressWarnings("deprecation")
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            // 类型是无线网络 || 蜂窝网络 || 以太网
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Network network = connectivityManager.getActiveNetwork();
                NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                // Null capabilities fall through to false. On M and later, only Wi-Fi, cellular
                // and Ethernet transports count, while before M any connected active network
                // counts.
                if (capabilities != null) {
                    return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                            || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                            || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
                }
            } else {
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                return networkInfo != null && networkInfo.isConnected();
            }
        }
        return false;
    }

}
