// Stand-in for the Blockly Android library's WorkspaceHelper: gives the workspace's view factory.
package com.google.blockly.android.ui;

public class WorkspaceHelper {
    private final BlockViewFactory mBlockViewFactory;

    public WorkspaceHelper(BlockViewFactory blockViewFactory) {
        mBlockViewFactory = blockViewFactory;
    }

    public BlockViewFactory getBlockViewFactory() {
        return mBlockViewFactory;
    }
}
