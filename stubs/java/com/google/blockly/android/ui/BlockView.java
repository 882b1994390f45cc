// Stand-in for the Blockly Android library's BlockView: the view of one block (always an
// android.view.View; BasicBlockView here).
package com.google.blockly.android.ui;

import com.google.blockly.model.Block;

public interface BlockView {
    Block getBlock();
}
