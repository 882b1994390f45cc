// Stand-in for the Blockly Android library's FieldInput: an editable text on a block. The fork's
// field views broadcast an input request whose "type" comes from the definition's "input" key.
package com.google.blockly.model;

public class FieldInput extends Field {
    private String mText;
    private final String mInputType;

    public FieldInput(String name, String text) {
        this(name, text, "text");
    }

    public FieldInput(String name, String text, String inputType) {
        super(name, TYPE_INPUT);
        mText = text == null ? "" : text;
        mInputType = inputType == null ? "text" : inputType;
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        if (text == null) text = "";
        if (!text.equals(mText)) {
            String old = mText;
            mText = text;
            fireValueChanged(old, text);
        }
    }

    /** The kind of input dialog the app opens for this field (text, record, image, func, ...). */
    public String getInputType() {
        return mInputType;
    }

    @Override
    public String getSerializedValue() {
        return mText;
    }

    @Override
    public boolean setFromString(String text) {
        setText(text);
        return true;
    }

    @Override
    public FieldInput clone() {
        return new FieldInput(getName(), mText, mInputType);
    }
}
