// Stand-in for the Blockly Android library's Field (as modified for this app): a named value on a
// block. The static readOnly flag is the fork's switch that blocks editing in every field view.
package com.google.blockly.model;

import java.util.ArrayList;
import java.util.List;

public abstract class Field implements Cloneable {
    public static final int TYPE_LABEL = 0;
    public static final int TYPE_INPUT = 1;
    public static final int TYPE_CHECKBOX = 3;
    public static final int TYPE_COLOR = 4;
    public static final int TYPE_VARIABLE = 6;
    public static final int TYPE_DROPDOWN = 7;
    public static final int TYPE_NUMBER = 9;
    /** The fork's LED matrix field (FieldMatrix). */
    public static final int TYPE_MATRIX = 10;

    /** When set, field views refuse edits and post FieldView.AlertReadonlyMessageEvent instead. */
    public static boolean readOnly = false;

    /** Told when the value of a field changes. */
    public interface Observer {
        void onValueChanged(Field field, String oldValue, String newValue);
    }

    private final String mName;
    private final int mType;
    private Block mBlock;
    private final List<Observer> mObservers = new ArrayList<>();

    public Field(String name, int type) {
        mName = name;
        mType = type;
    }

    public String getName() {
        return mName;
    }

    public int getType() {
        return mType;
    }

    public Block getBlock() {
        return mBlock;
    }

    public void setBlock(Block block) {
        mBlock = block;
    }

    /** The value as written in Blockly XML and handed to the code generator. */
    public abstract String getSerializedValue();

    /** Sets the value from its serialized form; false when the text is not a valid value. */
    public abstract boolean setFromString(String text);

    @Override
    public abstract Field clone();

    public void registerObserver(Observer observer) {
        if (!mObservers.contains(observer)) {
            mObservers.add(observer);
        }
    }

    public void unregisterObserver(Observer observer) {
        mObservers.remove(observer);
    }

    protected void fireValueChanged(String oldValue, String newValue) {
        for (Observer observer : new ArrayList<>(mObservers)) {
            observer.onValueChanged(this, oldValue, newValue);
        }
        if (mBlock != null) {
            mBlock.onFieldChanged(this);
        }
    }
}
