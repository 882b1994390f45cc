/*
 * Builds a Wake-on-LAN payload from a MAC string and broadcasts it once over UDP. Separators are
 * stripped first, and the hex text is converted through hexToBytes and hexValue. A bad MAC, a
 * non-hex character or a send failure each make the result false.
 */
package app.wifi;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

/**
 * Wake on LAN
 */
public class WakeOnLan {

    /** 发送WakeOnLan广播消息 */
    public static boolean sendWakeOnLan(String mac) {
        // Accepts forms like AA-BB-CC-DD-EE-FF or aa:bb:cc:dd:ee:ff. Only exactly 12 remaining
        // characters proceed.
        mac = mac.replaceAll("(-|:)", "");
        if (mac.length() != 12) {
            return false;
        }

        // The magic-packet text is six FF bytes followed by the MAC repeated 16 times, 204 hex
        // characters in all.
        StringBuilder builder = new StringBuilder("FFFFFFFFFFFF");
        for (int i=0; i < 16; i++) {
            builder.append(mac);
        }

        byte[] bytes = hexToBytes(builder.toString());
        if (bytes == null) {
            return false;
        }

        try {
            // Sent to the limited broadcast address on UDP port 9, so every host on the local
            // segment receives it.
            InetAddress address = InetAddress.getByName("255.255.255.255");
            int port = 9;
            MulticastSocket ms = new MulticastSocket();
            DatagramPacket dp = new DatagramPacket(bytes, bytes.length, address, port);
            ms.send(dp);
            ms.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /** 16进制字符转二进制数，失败时返回null */
    public static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length()];
        // Uppercasing lets lowercase digits match hexValue's table.
        hex = hex.toUpperCase();
        for (int i=0; i < hex.length(); i += 2) {
            int hi = hexValue(hex.charAt(i));
            if (hi < 0) {
                return null;
            }
            int lo = hexValue(hex.charAt(i + 1));
            if (lo < 0) {
                return null;
            }
            // Each pair fills one byte, for example "A5" gives 10<<4 | 5 = 0xA5.
            bytes[i /2] = (byte) (hi << 4 | lo);
        }
        return bytes;
    }

    /** hex字符转数值 */
    public static int hexValue(char c) {
        // Returns 0 to 15 for uppercase hex digits and -1 for anything else.
        return "0123456789ABCDEF".indexOf(c);
    }

}
