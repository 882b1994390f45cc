// Stand-in for the Blockly Android library's Workspace: the root blocks of a program and its
// variables, saved and loaded as Blockly XML.
package com.google.blockly.model;

import com.google.blockly.utils.BlockLoadingException;
import com.google.blockly.utils.BlocklyXmlHelper;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Workspace {
    private final List<Block> mRootBlocks = new ArrayList<>();
    private final List<String> mVariables = new ArrayList<>();

    public List<Block> getRootBlocks() {
        return Collections.unmodifiableList(mRootBlocks);
    }

    public boolean hasBlocks() {
        return !mRootBlocks.isEmpty();
    }

    public List<String> getVariables() {
        return Collections.unmodifiableList(mVariables);
    }

    /** Adds a variable name; false when it is already there. */
    public boolean addVariable(String name) {
        if (name == null || name.isEmpty() || mVariables.contains(name)) return false;
        mVariables.add(name);
        return true;
    }

    public void addRootBlock(Block block) {
        if (!mRootBlocks.contains(block)) mRootBlocks.add(block);
    }

    public boolean removeRootBlock(Block block) {
        return mRootBlocks.remove(block);
    }

    public void resetWorkspace() {
        mRootBlocks.clear();
        mVariables.clear();
    }

    /** The block with the given id anywhere in the workspace, or null. */
    public Block getBlockById(String id) {
        if (id == null) return null;
        for (Block root : mRootBlocks) {
            for (Block block : root.getAllBlocksInTree()) {
                if (id.equals(block.getId())) return block;
            }
        }
        return null;
    }

    /** Replaces the contents with the blocks and variables of a Blockly XML text. */
    public void loadWorkspaceContents(String xml, BlockFactory factory) throws BlockLoadingException {
        List<String> variables = new ArrayList<>();
        List<Block> blocks = BlocklyXmlHelper.loadFromXml(xml, factory, variables);
        resetWorkspace();
        mVariables.addAll(variables);
        mRootBlocks.addAll(blocks);
    }

    public void serializeToXml(OutputStream out) throws BlocklySerializerException {
        BlocklyXmlHelper.writeToXml(mRootBlocks, mVariables, out);
    }
}
