// Stand-in for the Blockly Android library's FieldLabel: fixed text shown on a block.
package com.google.blockly.model;

public class FieldLabel extends Field {
    private String mText;

    public FieldLabel(String name, String text) {
        super(name, TYPE_LABEL);
        mText = text == null ? "" : text;
    }

    public String getText() {
        return mText;
    }

    @Override
    public String getSerializedValue() {
        return "";
    }

    @Override
    public boolean setFromString(String text) {
        return false;
    }

    @Override
    public FieldLabel clone() {
        return new FieldLabel(getName(), mText);
    }
}
