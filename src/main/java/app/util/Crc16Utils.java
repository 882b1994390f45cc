/*
 * Computes a table-free 16-bit CRC over bytes[pos, pos+length). crc16Update resumes from a prior
 * value, so a buffer can be fed in chunks.
 */
package app.util;

// CRC-16/CCITT，初值 0xFFFF
public class Crc16Utils {
    public static int crc16(byte[] bytes, int pos, int length) {
        return crc16Update(bytes, pos, length, 0xFFFF);
    }

    public static int crc16Update(byte[] bytes, int pos, int length, int crc) {
        for (int i = pos; i < pos+length; i++) {
            // A range that runs past the array end stops early instead of throwing.
            if (i >= bytes.length) {
                break;
            }
            byte b = bytes[i];
            int x = (crc >> 8 ^ (int) b) & 0xff;
            x ^= (x >> 4);
            crc = (crc << 8 ^ x << 12 ^ x << 5 ^ x) & 0xffff;
        }

        return crc;
    }
}
