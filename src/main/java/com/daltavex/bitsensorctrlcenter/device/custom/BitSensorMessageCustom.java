/*
 * Builds the sensor messages sent to devices of type DEVICE_TYPE. A program's encoded code is cut
 * into CODE_PACKAGE_SIZE slices, and each slice is framed with a three-byte header; read and save
 * requests carry empty payloads. The DEVICE_LEVEL constants rank devices, and
 * isDeviceSupportLineNum treats the two WITH_LINE_NUM levels as the line-number levels.
 */
package com.daltavex.bitsensorctrlcenter.device.custom;

import com.daltavex.bitcore.AppConfig;
import com.daltavex.bitcore.sensormessage.SensorMessage;

@SuppressWarnings("WeakerAccess, unused")
public class BitSensorMessageCustom extends SensorMessage {
    // 设备类型
    public static final int DEVICE_TYPE = 0xf2;
    public static final int CODE_PACKAGE_SIZE = 128; // 每个包的代码长度

    // 设备分类标记
    public static final int DEVICE_LEVEL_SIMPLE_WITH_LINE_NUM = 0;
    public static final int DEVICE_LEVEL_NORMAL_WITH_LINE_NUM = 1;
    public static final int DEVICE_LEVEL_SIMPLE = 2;
    public static final int DEVICE_LEVEL_NORMAL = 3;
    public static final int DEVICE_LEVEL_PRO = 4;

    public static final String DEFAULT_DEVICE_NAME = "";

    public BitSensorMessageCustom(int toAddr, byte[] data) {
        super(toAddr, data);
    }

    /**
     * Returns one frame of a code upload: byte 0 is 0x04, byte 1 the package count, byte 2 the
     * index, then the slice. For 300 code bytes in 3 packages, index 0 carries bytes 0 to 127 (131
     * bytes in all) and index 2 carries bytes 256 to 299 (47 bytes). Returns null for a
     * non-positive count, an index at or past the count, or null code.
     */
    public static SensorMessage getCodePackageMessage(int toAddr, byte[] encodedCode, int index, int packageNum) {
        if (packageNum <= 0 ||
                index >= packageNum ||
                encodedCode == null) {
            return null;
        }

        int start;
        int end;

        if (index < 0) {  // 不带代码数据的空包
            start = end = 0;
            // The empty package still reports index 0 in its header.
            index = 0;
        } else {
            start = index * CODE_PACKAGE_SIZE;

            // The last package runs to the end of the code, so it can be shorter than
            // CODE_PACKAGE_SIZE.
            if (index == packageNum - 1) {  //最后一包
                end = encodedCode.length;
            } else {
                end = start + CODE_PACKAGE_SIZE;
            }
        }

        byte[] data = new byte[end - start + 3];
        data[0] = 0x04;
        // The byte casts keep only the low 8 bits, so values above 255 wrap.
        data[1] = (byte) packageNum;
        data[2] = (byte) index;

        AppConfig.i();

        for (int i = start; i < end; i++) {
            // Each code byte is stored as the result of AppConfig.e, after AppConfig.i has been
            // called once above.
            data[3 + i - start] = AppConfig.e(encodedCode[i]);
        }

        return new SensorMessage(toAddr, data);
    }

    public static SensorMessage getReadCodePackageMessage(int toAddr) {
        return new SensorMessage(toAddr, new byte[]{});
    }

    public static SensorMessage getSaveCodePackageMessage(int toAddr) {
        return new SensorMessage(toAddr, new byte[]{});
    }

    /**
     * True only for levels 0 and 1; negative levels and levels 2 to 4 return false.
     */
    public static boolean isDeviceSupportLineNum(int deviceLevel) {
        if (deviceLevel < 0) {
            return false;
        }

        return deviceLevel <= DEVICE_LEVEL_NORMAL_WITH_LINE_NUM;
    }
}
