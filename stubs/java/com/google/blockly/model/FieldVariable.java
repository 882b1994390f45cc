// Stand-in for the Blockly Android library's FieldVariable: the name of a workspace variable.
package com.google.blockly.model;

public class FieldVariable extends Field {
    private String mVariable;

    public FieldVariable(String name, String variable) {
        super(name, TYPE_VARIABLE);
        mVariable = variable == null ? "" : variable;
    }

    public String getVariable() {
        return mVariable;
    }

    public void setVariable(String variable) {
        if (variable != null && !variable.equals(mVariable)) {
            String old = mVariable;
            mVariable = variable;
            fireValueChanged(old, variable);
        }
    }

    @Override
    public String getSerializedValue() {
        return mVariable;
    }

    @Override
    public boolean setFromString(String text) {
        if (text == null || text.isEmpty()) return false;
        setVariable(text);
        return true;
    }

    @Override
    public FieldVariable clone() {
        return new FieldVariable(getName(), mVariable);
    }
}
