// Stand-in for the Blockly Android library's BlocklyController (as modified for this app): owns
// the workspace, the block definitions, the toolbox and the workspace view, makes the edits the
// views ask for (add a block from the toolbox into a slot, delete a block), tells the
// EventsCallbacks about every change and runs code generation. Fork members: setBlockMovable,
// getBlockSimpleDrawable, setOnBuildBlockListener, setOnBlockSoundEffectListener,
// UpdateWaitMessageEvent, getVirtualWorkspaceView.
package com.google.blockly.android.control;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.google.blockly.android.R;
import com.google.blockly.android.codegen.CodeGenerationRequest;
import com.google.blockly.android.codegen.CodeGeneratorManager;
import com.google.blockly.android.ui.BlockViewFactory;
import com.google.blockly.android.ui.VirtualWorkspaceView;
import com.google.blockly.android.ui.WorkspaceHelper;
import com.google.blockly.android.ui.fieldview.FieldView;
import com.google.blockly.model.Block;
import com.google.blockly.model.BlockFactory;
import com.google.blockly.model.BlocklyEvent;
import com.google.blockly.model.Field;
import com.google.blockly.model.FieldLabel;
import com.google.blockly.model.Input;
import com.google.blockly.model.Workspace;
import com.google.blockly.utils.BlockLoadingException;
import com.google.blockly.utils.BlocklyXmlHelper;

import org.greenrobot.eventbus.EventBus;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class BlocklyController {
    /** Told of groups of workspace changes whose type is in the bitmask. */
    public interface EventsCallback {
        int getTypesBitmask();

        void onEventGroup(List<BlocklyEvent> events);
    }

    /** Told when a block is connected to another, and when one is trashed. */
    public interface OnBlockSoundEffectListener {
        void onBlockConnected();

        void onBlockTrashed(boolean showAnimation);
    }

    /** Posted on the EventBus with a progress text while a workspace loads. */
    public static class UpdateWaitMessageEvent {
        public final String message;

        public UpdateWaitMessageEvent(String message) {
            this.message = message;
        }
    }

    private final Context mContext;
    private final Workspace mWorkspace = new Workspace();
    private final BlockFactory mBlockFactory = new BlockFactory();
    private final BlockViewFactory mViewFactory;
    private final WorkspaceHelper mWorkspaceHelper;
    private final VirtualWorkspaceView mWorkspaceView;
    private final CodeGeneratorManager mCodeGeneratorManager;
    private final List<EventsCallback> mCallbacks = new ArrayList<>();
    private final Block.FieldChangeListener mFieldChangeListener =
            (block, field) -> fireEvents(Collections.singletonList(new BlocklyEvent(BlocklyEvent.TYPE_CHANGE, block.getId())));
    private OnBlockSoundEffectListener mSoundEffectListener;
    private BlocklyXmlHelper.XmlElement mToolbox;
    private AlertDialog mFlyout;
    private boolean mBlockMovable = true;

    /** @param context an Activity context: the toolbox and delete prompts are dialogs */
    public BlocklyController(Context context) {
        mContext = context;
        mViewFactory = new BlockViewFactory(context, this);
        mWorkspaceHelper = new WorkspaceHelper(mViewFactory);
        mWorkspaceView = new VirtualWorkspaceView(context);
        mCodeGeneratorManager = new CodeGeneratorManager(context);
        refreshViews();
    }

    public Context getContext() {
        return mContext;
    }

    public Workspace getWorkspace() {
        return mWorkspace;
    }

    public WorkspaceHelper getWorkspaceHelper() {
        return mWorkspaceHelper;
    }

    public VirtualWorkspaceView getVirtualWorkspaceView() {
        return mWorkspaceView;
    }

    public BlockFactory getBlockFactory() {
        return mBlockFactory;
    }

    /** Replaces the block definitions with those of the given JSON assets. */
    public void loadBlockDefinitions(List<String> assetPaths) throws BlockLoadingException {
        mBlockFactory.clear();
        for (String path : assetPaths) {
            try (InputStream in = mContext.getAssets().open(path)) {
                mBlockFactory.addJsonDefinitions(in);
            } catch (IOException e) {
                throw new BlockLoadingException("Cannot read block definitions " + path, e);
            }
        }
    }

    /** Sets the toolbox from a toolbox XML asset (categories of blocks, or blocks alone). */
    public void loadToolboxContents(String assetPath) throws BlockLoadingException {
        try (InputStream in = mContext.getAssets().open(assetPath)) {
            mToolbox = BlocklyXmlHelper.parse(in);
        } catch (IOException e) {
            throw new BlockLoadingException("Cannot read toolbox " + assetPath, e);
        }
        refreshViews();
    }

    /** Replaces the workspace with the blocks of a Blockly XML text; no change events are sent. */
    public void loadWorkspaceContents(String workspaceXml) throws BlockLoadingException {
        EventBus.getDefault().post(new UpdateWaitMessageEvent(mContext.getString(R.string.blockly_loading_blocks)));
        mWorkspace.loadWorkspaceContents(workspaceXml, mBlockFactory);
        for (Block root : mWorkspace.getRootBlocks()) {
            root.setFieldChangeListener(mFieldChangeListener);
        }
        refreshViews();
    }

    public void resetWorkspace() {
        closeFlyouts();
        mWorkspace.resetWorkspace();
        refreshViews();
    }

    public boolean addVariable(String name) {
        return mWorkspace.addVariable(name);
    }

    public void addCallback(EventsCallback callback) {
        mCallbacks.add(callback);
    }

    public void removeCallback(EventsCallback callback) {
        mCallbacks.remove(callback);
    }

    public void setOnBuildBlockListener(BlockViewFactory.OnBuildBlockListener listener) {
        mViewFactory.setOnBuildBlockListener(listener);
    }

    public void setOnBlockSoundEffectListener(OnBlockSoundEffectListener listener) {
        mSoundEffectListener = listener;
    }

    /** Allows or forbids adding and deleting blocks (the app's read-only mode forbids it). */
    public void setBlockMovable(boolean movable) {
        if (movable != mBlockMovable) {
            mBlockMovable = movable;
            if (!movable) closeFlyouts();
            refreshViews();
        }
    }

    public boolean isBlockMovable() {
        return mBlockMovable;
    }

    public void recenterWorkspace() {
        mWorkspaceView.recenter();
    }

    /** Closes the open toolbox; true when one was open. */
    public boolean closeFlyouts() {
        if (mFlyout != null && mFlyout.isShowing()) {
            mFlyout.dismiss();
            mFlyout = null;
            return true;
        }
        mFlyout = null;
        return false;
    }

    /** Generates the workspace's code with the given generator assets. */
    public void requestCodeGeneration(List<String> generatorsJsPaths,
                                      CodeGenerationRequest.CodeGeneratorCallback callback) {
        mCodeGeneratorManager.requestCodeGeneration(new CodeGenerationRequest(
                CodeGeneratorManager.workspaceToJson(mWorkspace), generatorsJsPaths, callback));
    }

    /** A picture of a block view scaled to fit maxWidth x maxHeight, or null when it has no size. */
    public static Drawable getBlockSimpleDrawable(View view, int maxWidth, int maxHeight) {
        int width = view.getWidth();
        int height = view.getHeight();
        if (width <= 0 || height <= 0) {
            return null;
        }
        float scale = Math.min(1f, Math.min((float) maxWidth / width, (float) maxHeight / height));
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, Math.round(width * scale)),
                Math.max(1, Math.round(height * scale)), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(scale, scale);
        view.draw(canvas);
        return new BitmapDrawable(view.getResources(), bitmap);
    }

    /**
     * Offers the toolbox's blocks that fit a slot and puts the chosen one there: into owner's
     * input, after owner (input null), or as a new root block (owner null).
     */
    public void showToolbox(Block owner, Input input) {
        if (!mBlockMovable || mToolbox == null) return;
        List<BlocklyXmlHelper.XmlElement> elements = new ArrayList<>();
        List<String> names = new ArrayList<>();
        collectToolboxBlocks(mToolbox, "", owner, input, elements, names);
        closeFlyouts();
        if (elements.isEmpty()) {
            mFlyout = new AlertDialog.Builder(mContext).setMessage(R.string.blockly_no_block_fits)
                    .setPositiveButton(R.string.ok, null).show();
            return;
        }
        mFlyout = new AlertDialog.Builder(mContext).setTitle(R.string.blockly_add_block)
                .setItems(names.toArray(new String[0]), (dialog, which) -> {
                    mFlyout = null;
                    try {
                        addBlock(BlocklyXmlHelper.buildBlock(elements.get(which), mBlockFactory), owner, input);
                    } catch (BlockLoadingException e) {
                        android.util.Log.e("BlocklyController", "Toolbox block", e);
                    }
                })
                .setNegativeButton(R.string.cancel, null).show();
    }

    private void collectToolboxBlocks(BlocklyXmlHelper.XmlElement parent, String category, Block owner, Input input,
                                      List<BlocklyXmlHelper.XmlElement> elements, List<String> names) {
        for (BlocklyXmlHelper.XmlElement child : parent.children) {
            if (child.name.equals("category")) {
                String name = child.attr("name");
                collectToolboxBlocks(child, name == null ? category : name, owner, input, elements, names);
            } else if (child.name.equals("block")) {
                try {
                    Block sample = BlocklyXmlHelper.buildBlock(child, mBlockFactory);
                    boolean fits = owner == null
                            || (input != null && input.getType() == Input.TYPE_VALUE ? sample.hasOutput() : sample.hasPrevious());
                    if (fits) {
                        elements.add(child);
                        names.add(category.isEmpty() ? blockName(sample) : category + ": " + blockName(sample));
                    }
                } catch (BlockLoadingException e) {
                    android.util.Log.w("BlocklyController", "Toolbox block skipped: " + e.getMessage());
                }
            }
        }
    }

    private static String blockName(Block block) {
        StringBuilder name = new StringBuilder();
        for (Input input : block.getInputs()) {
            for (Field field : input.getFields()) {
                if (field instanceof FieldLabel) {
                    if (name.length() > 0) name.append(' ');
                    name.append(((FieldLabel) field).getText());
                }
            }
        }
        return name.length() > 0 ? name.toString() : block.getType();
    }

    /** Puts a new block into a slot (see showToolbox) and tells the callbacks. */
    public void addBlock(Block block, Block owner, Input input) {
        if (owner == null) {
            block.setPosition(0, mWorkspace.getRootBlocks().size());
            mWorkspace.addRootBlock(block);
        } else if (input != null) {
            input.connect(block);
        } else {
            block.setNextBlock(owner.getNextBlock());
            owner.setNextBlock(block);
        }
        block.setFieldChangeListener(mFieldChangeListener);
        refreshViews();
        if (owner != null && mSoundEffectListener != null) {
            mSoundEffectListener.onBlockConnected();
        }
        fireEvents(Arrays.asList(new BlocklyEvent(BlocklyEvent.TYPE_CREATE, block.getId()),
                new BlocklyEvent(BlocklyEvent.TYPE_MOVE, block.getId())));
    }

    /** Asks whether to delete a long-pressed block; refused (with the read-only alert) while editing is off. */
    public boolean onBlockLongClicked(Block block) {
        if (!mBlockMovable || Field.readOnly) {
            EventBus.getDefault().post(new FieldView.AlertReadonlyMessageEvent());
            return true;
        }
        new AlertDialog.Builder(mContext).setMessage(R.string.blockly_delete_block)
                .setPositiveButton(R.string.ok, (dialog, which) -> trashBlock(block))
                .setNegativeButton(R.string.cancel, null).show();
        return true;
    }

    /** Deletes a block and what is plugged into it; the blocks after it take its place. */
    public void trashBlock(Block block) {
        Block parent = block.getParentBlock();
        Block next = block.getNextBlock();
        if (next != null) {
            block.setNextBlock(null);
        }
        boolean removed = true;
        if (parent == null) {
            removed = mWorkspace.removeRootBlock(block);
            if (removed && next != null) {
                next.setPosition(block.getX(), block.getY());
                mWorkspace.addRootBlock(next);
            }
        } else if (parent.getNextBlock() == block) {
            parent.setNextBlock(next);
        } else {
            for (Input input : parent.getInputs()) {
                if (input.getRealConnectedBlock() == block) {
                    input.disconnect(block);
                    if (next != null) input.connect(next);
                }
            }
        }
        refreshViews();
        if (mSoundEffectListener != null) {
            mSoundEffectListener.onBlockTrashed(removed);
        }
        fireEvents(Collections.singletonList(new BlocklyEvent(BlocklyEvent.TYPE_DELETE, block.getId())));
    }

    private void refreshViews() {
        mWorkspaceView.showBlocks(mWorkspace.getRootBlocks(), mViewFactory, mBlockMovable && mToolbox != null);
    }

    private void fireEvents(List<BlocklyEvent> events) {
        for (EventsCallback callback : new ArrayList<>(mCallbacks)) {
            List<BlocklyEvent> matching = new ArrayList<>();
            for (BlocklyEvent event : events) {
                if ((callback.getTypesBitmask() & event.getTypeId()) != 0) matching.add(event);
            }
            if (!matching.isEmpty()) callback.onEventGroup(matching);
        }
    }
}
