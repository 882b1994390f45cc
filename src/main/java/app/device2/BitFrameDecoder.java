/*
 * Decodes tagged parameter items into a per-frame map and tracks whether new data arrived. Each
 * item starts with a header byte: its low six bits are the key and its high two bits choose one
 * byte, two bytes or a length-prefixed byte array. feed runs decodeEntry against the entries map,
 * stores the result and sets updated until clearUpdated is called. An existing BitValue for the
 * key is changed in place, and its flag is cleared on every decode unless AppConfig.nativeReady
 * holds and the type and value are unchanged.
 */
package app.device2;

import android.util.SparseArray;

import com.daltavex.bitcore.AppConfig;

import app.util.AppUtils;

import java.util.Locale;
import java.util.Objects;

public class BitFrameDecoder {

    private DeviceRecord frame = null;
    private SparseArray<BitValue> entries = null;
    private String name = null;

    private boolean ready = false;
    private boolean updated = false;

    private byte[] raw = null;

    public BitFrameDecoder(int index, int type) {
        frame = new DeviceRecord(index, type, "");
        entries = new SparseArray<>();
    }

    public static boolean equalBytes(byte[] bytes1, byte[] bytes2) {
        if (bytes1.length != bytes2.length) {
            return false;
        }
        for (int i = 0; i < bytes1.length; i++) {
            if (bytes1[i] != bytes2[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns null for null or one-byte input, for a length that does not fit the type, and for
     * header type 192. For example, {0x45, 0x01, 0x02} gives key 5, type 64 and value 258.
     */
    public static BitValue decodeEntry(byte[] data, SparseArray<BitValue> entries) {
        if (data == null || data.length <= 1) {
            return null;
        }
        // Keys range from 0 to 63.
        int key = data[0] & 63;
        BitValue entry = entries.get(key);
        int type = data[0] & 192;
        if (type == 0) { //单字节
            if (data.length != 2) {
                return null;
            }
            Integer val = data[1] & 0xff;
            if (entry == null) {
                return new BitValue(key, val, BitValue.ValueType.ONE_BYTE);
            } else {
                // When the stored value already matches, the same object comes back with its flag
                // untouched, so a repeated item does not count as a change.
                if (AppConfig.nativeReady && entry.getType() == BitValue.ValueType.ONE_BYTE && ((Integer) entry.getValue()).intValue() == val.intValue()) {
                    entry.setType(BitValue.ValueType.ONE_BYTE);
                    return entry;
                } else {
                    entry.setFlag(false); //标记更新
                    entry.setValue(val);
                    entry.setType(BitValue.ValueType.ONE_BYTE);
                    return entry;
                }
            }
        } else if (type == 64) { //双字节
            if (data.length != 3) {
                return null;
            }
            // The high byte keeps its sign and the low byte is read unsigned, so {0x40, 0xFF,
            // 0x00} decodes to -256, not 65280.
            Integer val = (data[1] << 8) + (data[2] & 0xff);
            if (entry == null) {
                return new BitValue(key, val, BitValue.ValueType.TWO_BYTES);
            } else {
                if (AppConfig.nativeReady && entry.getType() == BitValue.ValueType.TWO_BYTES && ((Integer) entry.getValue()).intValue() == val.intValue()) {
                    entry.setType(BitValue.ValueType.TWO_BYTES);
                    return entry;
                } else {
                    entry.setFlag(false); //标记更新
                    entry.setValue(val);
                    entry.setType(BitValue.ValueType.TWO_BYTES);
                    return entry;
                }
            }
        } else if (type == 128) { //数组
            if (data.length < 3) {
                return null;
            }
            // The second byte is the unsigned payload length, and bytes past it are ignored;
            // {0x81, 0x01, 0x07, 0x09} yields key 1 holding the single byte 0x07.
            int valLength = data[1] & 0xff;
            if (valLength > data.length - 2) { //数据区长度不够
                return null;
            }
            byte[] val = new byte[valLength];
            System.arraycopy(data, 2, val, 0, valLength);
            if (entry == null) {
                return new BitValue(key, val, BitValue.ValueType.BYTE_ARRAY);
            } else {
                if (AppConfig.nativeReady && entry.getType() == BitValue.ValueType.BYTE_ARRAY && equalBytes(val, (byte[]) entry.getValue())) {
                    entry.setType(BitValue.ValueType.BYTE_ARRAY);
                    return entry;
                } else {
                    entry.setFlag(false); //标记更新
                    entry.setValue(val);
                    entry.setType(BitValue.ValueType.BYTE_ARRAY);
                    return entry;
                }
            }
        } else { //非法类型
            return null;
        }
    }

    /**
     * Adds count bytes from offset in byte arithmetic, so the sum wraps modulo 256; 0x80 plus 0x90
     * gives 0x10, returned as 16, and results stay in the range 0 to 255.
     */
    public static int checksum(byte[] bytes, int offset, int count) {
        byte ss = 0;
        for (int i = offset; i < offset + count; i++) {
            ss += bytes[i];
        }
        return ss & 0xff;
    }

    public byte[] getByteArray(int key) {
        BitValue bitValue = entries.get(key);
        if (bitValue != null && bitValue.getType() == BitValue.ValueType.BYTE_ARRAY) {
            return (byte[]) bitValue.getValue();
        } else {
            return null;
        }
    }

    public BitValue getEntry(int key) {
        return entries.get(key);
    }

    public SparseArray<BitValue> getEntries() {
        return entries;
    }

    public DeviceRecord getFrame() {
        return frame;
    }

    /**
     * Returns null when the key is absent or holds a byte array.
     */
    public Integer getIntValue(int key) {
        BitValue bitVal = entries.get(key);
        if (bitVal != null && (bitVal.getType() == BitValue.ValueType.ONE_BYTE || bitVal.getType() == BitValue.ValueType.TWO_BYTES)) {
            return (Integer) bitVal.getValue();
        }
        return null;
    }

    public String getName() {
        return name;
    }

    public byte[] getRaw() {
        return raw;
    }

    public boolean isUpdated() {
        return updated;
    }

    public boolean isReady() {
        return ready;
    }

    public boolean hasName() {
        return name != null;
    }

    /**
     * Idle when no raw frame has been stored yet, or when the stored frame is 12 bytes long with
     * byte 10 equal to 0xC0 (-64 as a signed byte).
     */
    public boolean isIdle() {
        return raw == null || (raw.length == 12 && raw[10] == -64);
    }

    /**
     * 追加解码一个参数项
     */
    public boolean feed(byte[] data) {
        BitValue entry = decodeEntry(data, entries);
        if (entry == null) {
            return false;
        }
        entries.put(entry.getKey(), entry);
        // This is set even when the decoded value equals the stored one, so updated means an item
        // was fed, not that a value changed.
        updated = true;
        if (AppUtils.debuggable) {
            String info = "Type:" + frame.getIndex() + "; No: " + entry.getKey() + "; Val: ";
            if (entry.getType() == BitValue.ValueType.BYTE_ARRAY) {
                for (byte v : (byte[]) entry.getValue()) {
                    info += String.format(Locale.getDefault(), "%x,", v & 0xFF); //显示整形数值
                }
            } else {
                info += Objects.toString(entry.getValue());
            }
        }
        return true;
    }

    public void clearUpdated() {
        updated = false;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRaw(byte[] raw) {
        this.raw = raw;
    }

}
