/*
 * Shows Integer values as decimal text and every other value, null included, as "--". The unit
 * passed in at construction is appended by Field2's renderers.
 */
package view;

import app.device2.BitFrameDecoder;

public class TextField extends Field2 {


    public TextField(int spCode, String label, String unit) {
        super(spCode, 0, label, unit);
    }

    public TextField(int spCode, int order, String label, String unit) {
        super(spCode, order, label, unit);
    }

    @Override
    public String formatValue(BitFrameDecoder bitFrameDecoder, Object value) {
        if (value == null) {
            return "--";
        }
        String valueStr = "--";
        if (value instanceof Integer) {
            valueStr = String.valueOf(value);
        }
        return valueStr;
    }
}
