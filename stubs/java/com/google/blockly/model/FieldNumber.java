// Stand-in for the Blockly Android library's FieldNumber: an editable number on a block, kept
// within the definition's min/max.
package com.google.blockly.model;

public class FieldNumber extends Field {
    private double mValue;
    private final double mMin;
    private final double mMax;
    private final double mPrecision;

    public FieldNumber(String name, double value, double min, double max, double precision) {
        super(name, TYPE_NUMBER);
        mMin = min;
        mMax = max;
        mPrecision = precision;
        mValue = clamp(value);
    }

    public FieldNumber(String name) {
        this(name, 0, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, 0);
    }

    public double getValue() {
        return mValue;
    }

    public void setValue(double value) {
        value = clamp(value);
        if (value != mValue) {
            String old = getSerializedValue();
            mValue = value;
            fireValueChanged(old, getSerializedValue());
        }
    }

    private double clamp(double value) {
        if (mPrecision > 0) {
            value = Math.round(value / mPrecision) * mPrecision;
        }
        return Math.max(mMin, Math.min(mMax, value));
    }

    @Override
    public String getSerializedValue() {
        if (mValue == Math.rint(mValue) && Math.abs(mValue) < 1e15) {
            return Long.toString((long) mValue);
        }
        return Double.toString(mValue);
    }

    @Override
    public boolean setFromString(String text) {
        try {
            setValue(Double.parseDouble(text.trim()));
            return true;
        } catch (NumberFormatException | NullPointerException e) {
            return false;
        }
    }

    @Override
    public FieldNumber clone() {
        return new FieldNumber(getName(), mValue, mMin, mMax, mPrecision);
    }
}
