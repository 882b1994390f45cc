// Stand-in for the Blockly Android library's Input: a row of a block with its fields and, for
// value and statement inputs, the block plugged into it (or its shadow when nothing is).
package com.google.blockly.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Input {
    public static final int TYPE_VALUE = 0;
    public static final int TYPE_STATEMENT = 1;
    public static final int TYPE_DUMMY = 2;

    private final String mName;
    private final int mType;
    private final List<Field> mFields = new ArrayList<>();
    private Block mBlock;
    private Block mConnected;
    private Block mShadow;

    public Input(String name, int type, List<Field> fields) {
        mName = name;
        mType = type;
        mFields.addAll(fields);
    }

    public String getName() {
        return mName;
    }

    public int getType() {
        return mType;
    }

    public List<Field> getFields() {
        return Collections.unmodifiableList(mFields);
    }

    public Block getBlock() {
        return mBlock;
    }

    void setBlock(Block block) {
        mBlock = block;
        for (Field field : mFields) {
            field.setBlock(block);
        }
    }

    /** The block plugged in here, or the shadow block when none is. */
    public Block getConnectedBlock() {
        return mConnected != null ? mConnected : mShadow;
    }

    public Block getConnectedShadow() {
        return mShadow;
    }

    /** Plugs a block (null unplugs); a shadow block goes to the shadow slot. */
    public void connect(Block block) {
        if (block != null && block.isShadow()) {
            if (mShadow != null) mShadow.setParent(null);
            mShadow = block;
        } else {
            if (mConnected != null) mConnected.setParent(null);
            mConnected = block;
        }
        if (block != null) block.setParent(mBlock);
    }

    /** Unplugs the given block if it is the one plugged in (or the shadow). */
    public void disconnect(Block block) {
        if (block == null) return;
        if (block == mConnected) {
            mConnected = null;
            block.setParent(null);
        } else if (block == mShadow) {
            mShadow = null;
            block.setParent(null);
        }
    }

    /** The non-shadow block plugged in, if any. */
    public Block getRealConnectedBlock() {
        return mConnected;
    }
}
