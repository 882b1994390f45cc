/*
 * Decodes an integer whose bits 14 and 15 select how the low 14 bits are shown. They appear as a
 * signed integer, a signed value in tenths, two numbers joined by a colon, or a fixed text label
 * followed by the signed number.
 */
package view;

import app.device2.BitFrameDecoder;

import java.util.Locale;

public class PackedValueField extends TextField {
    public PackedValueField(int spCode, String label) {
        super(spCode, 0, label, "");
    }

    @Override
    public String formatValue(BitFrameDecoder bitFrameDecoder, Object value) {
        if (value == null) {
            return null;
        }
        String valueStr = null;
        if (value instanceof Integer) {
            Integer val = (Integer) value;
            // 高2位为类型，低14位为数据
            int type = (val >> 14) & 0x3;
            Integer data = (val & 0x3FFF);
            Integer result;
            switch (type) {
                case 0:
                    // When bits 12 and 13 are both set, the value is negative: all higher bits
                    // are set too, e.g. data 0x3FFF becomes -1.
                    result = ((data & 0x3000) == 0x3000) ? (data | 0xFFFFC000) : data;
                    valueStr = String.format(Locale.getDefault(), "%d", result);
                    break;
                case 1:
                    result = ((data & 0x3000) == 0x3000) ? (data | 0xFFFFC000) : data;
                    valueStr = String.format(Locale.getDefault(), "%1.1f", result / 10.0f);
                    break;
                case 2:
                    // Splits data into its hundreds and units pairs, so 1234 gives "12:34"; the
                    // second part is not zero-padded, so 1205 gives "12:5".
                    valueStr = (data / 100 % 100) + ":" + (data % 100);
                    break;
                case 3:
                    data = ((data & 0x3000) == 0x3000) ? (data | 0xFFFFC000) : data;
                    valueStr = "熄灭" + "(" + data + ")";
                    break;
            }
        }
        return valueStr;
    }
}
