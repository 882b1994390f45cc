// Part of the stand-in for the Blockly Android library's block rendering: a block drawn as a
// plain coloured box holding one row per input (its fields, then the block plugged into it or an
// empty slot), with statement inputs' blocks indented below their row.
package com.google.blockly.android.ui;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.widget.LinearLayout;

import com.google.blockly.model.Block;

public class BasicBlockView extends LinearLayout implements BlockView {
    private final Block mBlock;

    public BasicBlockView(Context context, Block block) {
        super(context);
        mBlock = block;
        setOrientation(VERTICAL);
        float density = context.getResources().getDisplayMetrics().density;
        int pad = (int) (4 * density);
        setPadding(pad, pad, pad, pad);
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(6 * density);
        background.setColor(block.getColor());
        if (block.isShadow()) {
            background.setAlpha(0xB0);
        }
        setBackground(background);
    }

    @Override
    public Block getBlock() {
        return mBlock;
    }
}
