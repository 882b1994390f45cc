/*
 * Shows the station's atmospheric pressure in kPa by converting the raw sensor integer with
 * decodePressure and printing it with two decimals.
 */
package com.daltavex.bitsensorctrlcenter.device.weather;

import java.util.Locale;

import app.device2.BitFrameDecoder;

import view.TextField;

public class AtmosPressureSensor extends TextField {

    public AtmosPressureSensor(int sensorNo, String name) {
        super(sensorNo, name, "kPa");
    }

    /**
     * 对于表示的值进行格式化，当作显示用。
     *
     * @param data 传感数据
     * @param val  传感器的值
     * @return 值的显示字符串
     */
    @Override
    public String formatValue(BitFrameDecoder data, Object val) {
        if (val == null) {
            return null;
        }
        String strVal = null;
        // Values that are not Integer fall through and return null, the same as a null value.
        if (val instanceof Integer) {
            double pressure = decodePressure((Integer) val);
            strVal = String.format(Locale.getDefault(), "%1.2f", pressure);
        }
        return strVal;
    }

    /**
     * 将传感器原始值换算为大气压(kPa)。
     * 算式：
     * P=30 + 90*Val/16383
     * @param val 传感器原始值（高低字节互换）
     * @return 大气压(kPa)
     */
    public static double decodePressure(int val) {
        // Clearing bits 6 and 7 of the low byte leaves 14 bits after the byte swap, so i spans 0
        // to 16383 and the result spans 30 to 120 kPa; raw 0x0020 becomes 8192, about 75.0027 kPa.
        val &= 0xff3f;
        int i = ((val >> 8) & 0xff) | ((val << 8) & 0xff00);
        return i / 16383.0 * 90.0 + 30.0;
    }
}
