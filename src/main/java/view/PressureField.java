/*
 * Maps a 14-bit raw reading linearly onto 30 to 120 kPa and back, shows it with two decimals, and
 * offers a barometric altitude estimate. It overrides toUnit and fromUnit, so the parent's scale
 * plays no part.
 */
package view;

import app.device2.BitFrameDecoder;

import java.util.Locale;

public class PressureField extends ScaledField {
    public PressureField(int spCode, String label) {
        this(spCode, 0, label);
    }

    public PressureField(int spCode, int order, String label) {
        super(spCode, order, label, "kPa", 1.0);
    }

    /**
     * 30.00kPa ~ 120.00kPa
     */
    public static double rawToKpa(int value) {
        // Raw 0 gives 30 kPa and 16383 gives 120 kPa; bits above the low 14 are ignored.
        return ((value & 0x3FFF) / 16383.0) * (120.0 - 30) + 30;
    }

    public static int kpaToRaw(double kpa) {
        return (int) ((kpa - 30.0) / (120.0 - 30) * 16383.0) & 0x3FFF;
    }

    /**
     * 计算海拔高度
     */
    public static double altitudeFromPressure(int p0, int p1) {
        // Equal pressures give 0 m; a p1 lower than p0 gives a positive height.
        double altitude = 44330.0 * (1.0 - Math.pow(p1 / (double) p0, 1.0 / 5.255));
        return altitude;//米
    }

    @Override
    public String formatValue(BitFrameDecoder bitFrameDecoder, Object value) {
        if (value == null) {
            return null;
        }
        String valueStr = null;
        if (value instanceof Integer) {
            Integer val = (Integer) value;
            double kpa = toUnit(val);
            valueStr = String.format(Locale.getDefault(), "%1.2f", kpa);
        }
        return valueStr;
    }

    @Override
    public double toUnit(int value) {
        return rawToKpa(value);
    }

    @Override
    public int fromUnit(double unit) {
        return kpaToRaw(unit);
    }

}
