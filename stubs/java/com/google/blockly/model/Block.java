// Stand-in for the Blockly Android library's Block: one block of a program, made by BlockFactory
// from a JSON definition, with its inputs, fields, next block and parent.
package com.google.blockly.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Block {
    /** Told when a field of a block in the workspace changes. */
    public interface FieldChangeListener {
        void onFieldChanged(Block block, Field field);
    }

    private final String mId;
    private final String mType;
    private final List<Input> mInputs;
    private final boolean mHasOutput;
    private final boolean mHasPrevious;
    private final boolean mHasNext;
    private final int mColor;
    private boolean mShadow;
    private boolean mInputsInline;
    private Block mParent;
    private Block mNext;
    private float mX, mY;
    private FieldChangeListener mListener;

    public Block(String id, String type, List<Input> inputs, boolean hasOutput, boolean hasPrevious,
                 boolean hasNext, int color, boolean inputsInline) {
        mId = id;
        mType = type;
        mInputs = new ArrayList<>(inputs);
        mHasOutput = hasOutput;
        mHasPrevious = hasPrevious;
        mHasNext = hasNext;
        mColor = color;
        mInputsInline = inputsInline;
        for (Input input : mInputs) {
            input.setBlock(this);
        }
    }

    public String getId() {
        return mId;
    }

    public String getType() {
        return mType;
    }

    public boolean isShadow() {
        return mShadow;
    }

    public void setShadow(boolean shadow) {
        mShadow = shadow;
    }

    public int getColor() {
        return mColor;
    }

    public boolean getInputsInline() {
        return mInputsInline;
    }

    public boolean hasOutput() {
        return mHasOutput;
    }

    public boolean hasPrevious() {
        return mHasPrevious;
    }

    public boolean hasNext() {
        return mHasNext;
    }

    public List<Input> getInputs() {
        return Collections.unmodifiableList(mInputs);
    }

    public Input getInputByName(String name) {
        for (Input input : mInputs) {
            if (name.equals(input.getName())) return input;
        }
        return null;
    }

    public Field getFieldByName(String name) {
        for (Input input : mInputs) {
            for (Field field : input.getFields()) {
                if (name.equals(field.getName())) return field;
            }
        }
        return null;
    }

    /** The block this one is plugged into or follows; null for a root block. */
    public Block getParentBlock() {
        return mParent;
    }

    void setParent(Block parent) {
        mParent = parent;
    }

    public Block getNextBlock() {
        return mNext;
    }

    /** Puts a block after this one (null clears it). */
    public void setNextBlock(Block next) {
        if (mNext != null) mNext.setParent(null);
        mNext = next;
        if (next != null) next.setParent(this);
    }

    /** Unplugs this block from its parent's input or next slot. */
    public void unplug() {
        Block parent = mParent;
        if (parent == null) return;
        if (parent.mNext == this) {
            parent.setNextBlock(null);
            return;
        }
        for (Input input : parent.mInputs) {
            input.disconnect(this);
        }
    }

    /** The root block of the tree this block belongs to. */
    public Block getRootBlock() {
        Block block = this;
        while (block.mParent != null) block = block.mParent;
        return block;
    }

    public float getX() {
        return mX;
    }

    public float getY() {
        return mY;
    }

    public void setPosition(float x, float y) {
        mX = x;
        mY = y;
    }

    /** Sets the listener on this block and every block below it. */
    public void setFieldChangeListener(FieldChangeListener listener) {
        mListener = listener;
        for (Input input : mInputs) {
            if (input.getConnectedShadow() != null) input.getConnectedShadow().setFieldChangeListener(listener);
            if (input.getRealConnectedBlock() != null) input.getRealConnectedBlock().setFieldChangeListener(listener);
        }
        if (mNext != null) mNext.setFieldChangeListener(listener);
    }

    void onFieldChanged(Field field) {
        if (mListener != null) mListener.onFieldChanged(this, field);
    }

    /** This block and all blocks below it, depth first. */
    public List<Block> getAllBlocksInTree() {
        List<Block> out = new ArrayList<>();
        collect(this, out);
        return out;
    }

    private static void collect(Block block, List<Block> out) {
        out.add(block);
        for (Input input : block.mInputs) {
            if (input.getConnectedShadow() != null) collect(input.getConnectedShadow(), out);
            if (input.getRealConnectedBlock() != null) collect(input.getRealConnectedBlock(), out);
        }
        if (block.mNext != null) collect(block.mNext, out);
    }
}
