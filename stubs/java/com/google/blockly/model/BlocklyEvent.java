// Stand-in for the Blockly Android library's BlocklyEvent: one change of the workspace, handed to
// BlocklyController.EventsCallback in groups.
package com.google.blockly.model;

public class BlocklyEvent {
    public static final int TYPE_CREATE = 1;
    public static final int TYPE_DELETE = 1 << 1;
    public static final int TYPE_CHANGE = 1 << 2;
    public static final int TYPE_MOVE = 1 << 3;
    public static final int TYPE_UI = 1 << 4;
    public static final int TYPE_ALL = TYPE_CREATE | TYPE_DELETE | TYPE_CHANGE | TYPE_MOVE | TYPE_UI;

    private final int typeId;
    private final String blockId;

    public BlocklyEvent(int typeId, String blockId) {
        this.typeId = typeId;
        this.blockId = blockId;
    }

    public int getTypeId() {
        return typeId;
    }

    public String getBlockId() {
        return blockId;
    }
}
