// Stand-in for the Blockly Android library's BlockViewFactory (as modified for this app): builds
// the views of blocks and their fields and finds a block's view by block id. The fork's
// OnBuildBlockListener is told of every block whose view is built.
package com.google.blockly.android.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.blockly.android.control.BlocklyController;
import com.google.blockly.android.ui.fieldview.BasicFieldCheckboxView;
import com.google.blockly.android.ui.fieldview.BasicFieldColorView;
import com.google.blockly.android.ui.fieldview.BasicFieldDropdownView;
import com.google.blockly.android.ui.fieldview.BasicFieldInputView;
import com.google.blockly.android.ui.fieldview.BasicFieldLabelView;
import com.google.blockly.android.ui.fieldview.BasicFieldMatrixView;
import com.google.blockly.android.ui.fieldview.FieldView;
import com.google.blockly.model.Block;
import com.google.blockly.model.Field;
import com.google.blockly.model.Input;

import java.util.HashMap;
import java.util.Map;

public class BlockViewFactory {
    /** Told of each block whose view is built. */
    public interface OnBuildBlockListener {
        void onBuildBlock(Block block);
    }

    private final Context mContext;
    private final BlocklyController mController;
    private final Map<String, BlockView> mViews = new HashMap<>();
    private OnBuildBlockListener mOnBuildBlockListener;

    public BlockViewFactory(Context context, BlocklyController controller) {
        mContext = context;
        mController = controller;
    }

    public void setOnBuildBlockListener(OnBuildBlockListener listener) {
        mOnBuildBlockListener = listener;
    }

    /** The view of a block, built (with everything plugged into it) when it has none yet. */
    public BlockView getView(Block block) {
        BlockView view = mViews.get(block.getId());
        if (view == null || view.getBlock() != block) {
            view = buildBlockView(block);
        }
        return view;
    }

    /** The built view of the block with this id, or null. */
    public BlockView getViewById(String blockId) {
        return blockId == null ? null : mViews.get(blockId);
    }

    /** Forgets all built views (before the workspace is drawn again). */
    public void clearViews() {
        mViews.clear();
    }

    /** A vertical stack of a block and the blocks that follow it, ending in a slot for one more. */
    public View buildStackView(Block first, Block owner, Input input) {
        LinearLayout stack = new LinearLayout(mContext);
        stack.setOrientation(LinearLayout.VERTICAL);
        Block last = null;
        for (Block block = first; block != null; block = block.getNextBlock()) {
            stack.addView((View) getView(block));
            last = block;
        }
        if (mController.isBlockMovable()) {
            if (last == null) {
                stack.addView(buildSlot(owner, input));
            } else if (last.hasNext()) {
                stack.addView(buildSlot(last, null));
            }
        }
        return stack;
    }

    private BasicBlockView buildBlockView(Block block) {
        BasicBlockView view = new BasicBlockView(mContext, block);
        mViews.put(block.getId(), view);
        if (mOnBuildBlockListener != null) {
            mOnBuildBlockListener.onBuildBlock(block);
        }
        for (Input input : block.getInputs()) {
            LinearLayout row = new LinearLayout(mContext);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            for (Field field : input.getFields()) {
                View fieldView = (View) buildFieldView(field);
                row.addView(fieldView);
            }
            view.addView(row);
            if (input.getType() == Input.TYPE_VALUE) {
                Block target = input.getConnectedBlock();
                if (target != null) {
                    row.addView((View) getView(target));
                } else if (mController.isBlockMovable()) {
                    row.addView(buildSlot(block, input));
                }
            } else if (input.getType() == Input.TYPE_STATEMENT) {
                View stack = buildStackView(input.getConnectedBlock(), block, input);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.leftMargin = dp(16);
                view.addView(stack, params);
            }
        }
        if (!block.isShadow()) {
            view.setOnLongClickListener(v -> mController.onBlockLongClicked(block));
        }
        return view;
    }

    /** The view that edits one field. */
    public FieldView buildFieldView(Field field) {
        FieldView fieldView;
        switch (field.getType()) {
            case Field.TYPE_INPUT:
            case Field.TYPE_NUMBER:
                fieldView = new BasicFieldInputView(mContext);
                break;
            case Field.TYPE_DROPDOWN:
                fieldView = new BasicFieldDropdownView(mContext);
                break;
            case Field.TYPE_CHECKBOX:
                fieldView = new BasicFieldCheckboxView(mContext);
                break;
            case Field.TYPE_COLOR:
                fieldView = new BasicFieldColorView(mContext);
                break;
            case Field.TYPE_MATRIX:
                fieldView = new BasicFieldMatrixView(mContext);
                break;
            default:
                BasicFieldLabelView label = new BasicFieldLabelView(mContext);
                label.setTextColor(Color.WHITE);
                label.setPadding(dp(2), 0, dp(2), 0);
                fieldView = label;
        }
        fieldView.setField(field);
        return fieldView;
    }

    /** An empty place a block can be put: after owner (input null), into owner's input, or a new root (owner null). */
    private View buildSlot(Block owner, Input input) {
        TextView slot = new TextView(mContext);
        slot.setText("+");
        slot.setGravity(Gravity.CENTER);
        slot.setTextColor(Color.DKGRAY);
        slot.setBackgroundColor(0x40FFFFFF);
        slot.setMinWidth(dp(32));
        slot.setPadding(dp(6), dp(2), dp(6), dp(2));
        slot.setOnClickListener(v -> mController.showToolbox(owner, input));
        return slot;
    }

    private int dp(int value) {
        return (int) (value * mContext.getResources().getDisplayMetrics().density);
    }
}
