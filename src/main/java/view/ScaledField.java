/*
 * Formats an integer as that number divided by a fixed scale, shown with two decimals, and
 * converts a unit value back by multiplying by the scale.
 */
package view;

import app.device2.BitFrameDecoder;

import java.math.BigDecimal;
import java.util.Locale;

public class ScaledField extends TextField {
    private double scale = 1.0;

    public ScaledField(int spCode, String label, String unit, double scale) {
        this(spCode, 0, label, unit, scale);
    }

    public ScaledField(int spCode, int order, String label, String unit, double scale) {
        super(spCode, order, label, unit);
        // A zero, negative or NaN scale leaves the default 1.0, so toUnit never divides by zero.
        if (scale > 0.0) {
            this.scale = scale;
        }
    }

    public double toUnit(int value) {
        return value / scale;
    }

    public int fromUnit(double unit) {
        // intValue truncates toward zero, e.g. 2.37 with scale 10 gives 23.
        return BigDecimal.valueOf(unit).multiply(BigDecimal.valueOf(scale)).intValue();
    }

    @Override
    public String formatValue(BitFrameDecoder bitFrameDecoder, Object value) {
        if (value == null) {
            return null;
        }
        String valueStr = null;
        if (value instanceof Integer) {
            Integer val = (Integer) value;
            // Scale 10 turns 237 into "23.70", with the default locale's decimal separator;
            // non-Integer values give null, which Field2's renderers show as "--".
            valueStr = String.format(Locale.getDefault(), "%1.2f", toUnit(val));
        }
        return valueStr;
    }
}
