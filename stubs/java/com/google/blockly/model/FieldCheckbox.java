// Stand-in for the Blockly Android library's FieldCheckbox: a TRUE/FALSE value on a block.
package com.google.blockly.model;

public class FieldCheckbox extends Field {
    private boolean mChecked;

    public FieldCheckbox(String name, boolean checked) {
        super(name, TYPE_CHECKBOX);
        mChecked = checked;
    }

    public boolean isChecked() {
        return mChecked;
    }

    public void setChecked(boolean checked) {
        if (checked != mChecked) {
            String old = getSerializedValue();
            mChecked = checked;
            fireValueChanged(old, getSerializedValue());
        }
    }

    @Override
    public String getSerializedValue() {
        return mChecked ? "TRUE" : "FALSE";
    }

    @Override
    public boolean setFromString(String text) {
        setChecked("TRUE".equalsIgnoreCase(text));
        return true;
    }

    @Override
    public FieldCheckbox clone() {
        return new FieldCheckbox(getName(), mChecked);
    }
}
