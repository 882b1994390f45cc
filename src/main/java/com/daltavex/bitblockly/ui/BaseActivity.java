package com.daltavex.bitblockly.ui;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.daltavex.bitmaker.R;
import com.google.blockly.android.codegen.CodeGenerationRequest;
import com.google.blockly.android.control.BlocklyController;
import com.google.blockly.android.ui.VirtualWorkspaceView;
import com.google.blockly.model.BlocklySerializerException;
import com.google.blockly.utils.BlockLoadingException;
import com.google.blockly.utils.StringOutputStream;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

import app.scan.ServiceBoundActivity;

/**
 * Base of the block editor screens: a ServiceBoundActivity that owns a BlocklyController. The
 * subclass names its block definitions, toolbox and code generators, builds its content view,
 * and chooses when to set up the content (initContentView) and the workspace (initOnce), so a
 * screen can first check the project file (e.g. its orientation) before anything is built.
 */
public abstract class BaseActivity extends ServiceBoundActivity {
    private static final String KEY_WORKSPACE_XML = "BaseActivity.workspaceXml";

    private BlocklyController controller;
    private boolean workspaceCreated = false;

    /** Builds the screen; the Blockly workspace view is placed into the view with id R.id.blockly_workspace. */
    protected abstract View onCreateContentView(int workspaceContainerId);

    protected abstract List<String> getBlockDefinitionsJsonPaths();

    protected abstract List<String> getGeneratorsJsPaths();

    protected abstract String getToolboxContentsXmlPath();

    protected abstract CodeGenerationRequest.CodeGeneratorCallback getCodeGenerationCallback();

    /** Menu shown in the action bar, or 0 for none. */
    protected int getActionBarMenuResId() {
        return 0;
    }

    public final BlocklyController getController() {
        if (controller == null) {
            controller = new BlocklyController(this);
        }
        return controller;
    }

    /** Sets the content view and puts the workspace view into its container. */
    protected void initContentView(Bundle savedInstanceState) {
        View content = onCreateContentView(R.id.blockly_workspace);
        setContentView(content);
        ViewGroup container = content.findViewById(R.id.blockly_workspace);
        View workspaceView = getController().getVirtualWorkspaceView();
        if (container != null && workspaceView.getParent() == null) {
            container.addView(workspaceView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // The zoom and center buttons of the layout act on the workspace view.
        VirtualWorkspaceView zoomView = getController().getVirtualWorkspaceView();
        View zoomIn = content.findViewById(R.id.blockly_zoom_in_button);
        if (zoomIn != null) {
            zoomIn.setOnClickListener(v -> zoomView.setScale(zoomView.getScale() * 1.25f));
        }
        View zoomOut = content.findViewById(R.id.blockly_zoom_out_button);
        if (zoomOut != null) {
            zoomOut.setOnClickListener(v -> zoomView.setScale(zoomView.getScale() / 1.25f));
        }
        View center = content.findViewById(R.id.blockly_center_view_button);
        if (center != null) {
            center.setOnClickListener(v -> getController().recenterWorkspace());
        }
    }

    /** Content view and workspace in one step. */
    protected void setupContentView(Bundle savedInstanceState) {
        initContentView(savedInstanceState);
        initOnce(savedInstanceState);
    }

    /** Creates the workspace the first time it is called; later calls do nothing. */
    protected void initOnce(Bundle savedInstanceState) {
        if (!workspaceCreated) {
            workspaceCreated = true;
            onCreateWorkspace(savedInstanceState);
        }
    }

    /**
     * Loads the block definitions and the toolbox, then restores the saved workspace or starts
     * a blank one.
     */
    protected void onCreateWorkspace(Bundle savedInstanceState) {
        try {
            getController().loadBlockDefinitions(getBlockDefinitionsJsonPaths());
        } catch (BlockLoadingException e) {
            throw new IllegalStateException("Failed to load block definitions", e);
        }
        reloadToolbox();
        String xml = savedInstanceState == null ? null : savedInstanceState.getString(KEY_WORKSPACE_XML);
        if (xml != null) {
            try {
                getController().loadWorkspaceContents(xml);
                return;
            } catch (BlockLoadingException e) {
                e.printStackTrace();
            }
        }
        onInitBlankWorkspace();
    }

    /** Called when there is no saved workspace; the default is an empty workspace. */
    protected void onInitBlankWorkspace() {
        getController().resetWorkspace();
    }

    public void reloadToolbox() {
        String path = getToolboxContentsXmlPath();
        if (path == null) {
            return;
        }
        try {
            getController().loadToolboxContents(path);
        } catch (BlockLoadingException e) {
            throw new IllegalStateException("Failed to load toolbox " + path, e);
        }
    }

    /** Generates the program code; the result goes to getCodeGenerationCallback(). */
    public void onRunCode() {
        getController().requestCodeGeneration(getGeneratorsJsPaths(), getCodeGenerationCallback());
    }

    /** The workspace as Blockly XML. */
    public String serializeWorkspace() throws BlocklySerializerException {
        StringOutputStream out = new StringOutputStream();
        getController().getWorkspace().serializeToXml(out);
        return out.toString();
    }

    @Override
    protected Toolbar setupToolbar(boolean displayBackEnabled, int iconResId) {
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(displayBackEnabled);
            if (iconResId != 0) {
                actionBar.setHomeAsUpIndicator(iconResId);
            }
        }
        return toolbar;
    }

    /** True while the screen is currently laid out in landscape. */
    public boolean isLandscapeMode() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /** Fixes the screen to landscape (true) or portrait (false); the activity is recreated when it turns. */
    public void lockOrientation(boolean landscape) {
        setRequestedOrientation(landscape ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }

    /** Leaves the screen: stops receiving events and finishes. */
    public void exitActivity() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        getController().closeFlyouts();
        finish();
    }

    /** Whether speech commands may be used on this screen. */
    public boolean isAsrEnabled() {
        return false;
    }

    /** Told when the speech input panel opens; the screen may pause what it is doing. */
    public void onAsrShow() {
        getController().closeFlyouts();
    }

    /** Told when the speech input panel closes. */
    public void onAsrHide() {
        if (isLandscape()) {
            hideSystemUi();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        int menuResId = getActionBarMenuResId();
        if (menuResId != 0) {
            getMenuInflater().inflate(menuResId, menu);
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (workspaceCreated) {
            try {
                outState.putString(KEY_WORKSPACE_XML, serializeWorkspace());
            } catch (BlocklySerializerException e) {
                e.printStackTrace();
            }
        }
    }
}
