// Stand-in for the Blockly Android library's FieldColor: a colour value ("#rrggbb") on a block.
package com.google.blockly.model;

import java.util.Locale;

public class FieldColor extends Field {
    private int mColor;

    public FieldColor(String name, int color) {
        super(name, TYPE_COLOR);
        mColor = color & 0xFFFFFF;
    }

    public int getColor() {
        return mColor;
    }

    public void setColor(int color) {
        color &= 0xFFFFFF;
        if (color != mColor) {
            String old = getSerializedValue();
            mColor = color;
            fireValueChanged(old, getSerializedValue());
        }
    }

    @Override
    public String getSerializedValue() {
        return String.format(Locale.ROOT, "#%06x", mColor);
    }

    @Override
    public boolean setFromString(String text) {
        if (text == null || !text.matches("#[0-9a-fA-F]{6}")) {
            return false;
        }
        setColor(Integer.parseInt(text.substring(1), 16));
        return true;
    }

    @Override
    public FieldColor clone() {
        return new FieldColor(getName(), mColor);
    }
}
