package com.daltavex.bitblockly.ui;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.daltavex.bitblockly.BlocklySettings;
import com.daltavex.bitblockly.JSParser;
import com.daltavex.bitcore.AppConfig;
import com.daltavex.bitcore.LocalService;
import com.daltavex.bitmaker.R;
import com.daltavex.bitsensorctrlcenter.ArticlePreviewActivity;
import com.daltavex.bitsensorctrlcenter.ConnectionActivity;
import com.daltavex.bitsensorctrlcenter.FileBrowserActivity;
import com.daltavex.bitsensorctrlcenter.bitbasic.ui.ProjectBrowserActivity;
import com.daltavex.bitsensorctrlcenter.device.DeviceProgrammer;
import com.google.blockly.android.control.BlocklyController;
import com.google.blockly.android.ui.BlockView;
import com.google.blockly.model.Block;
import com.google.blockly.model.BlocklySerializerException;
import com.google.blockly.model.Field;
import com.google.blockly.model.FieldNumber;
import com.google.blockly.model.Workspace;
import com.google.blockly.utils.StringOutputStream;

import anim.ViewAnimator;

import connection.DeviceConnection;

import ui.control.ControlPanel;
import controlpanel.ControlPanelListener;

import fragment.BlocklyFragment;
import fragment.HtmlFragment;

import helper.BlocklyHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;

import org.greenrobot.eventbus.EventBus;

import popup.MenuOption;

import project.ProjectData;

import task.Cancelable;

import util.Cache;
import app.util.FileUtils;
import util.ResUtils;
import util.Session;
import util.UiUtils;
import util.UndoHistory;

import web.WebUtils;

public class BitBlocklyActivity extends BaseBlocklyActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener, ControlPanelListener, DeviceProgrammer.Callback {

    /**
     * The filename of the currently active toolbox.
     */
    private String toolboxPath;

    private boolean autoArrange;

    private Cache cache;

    private Session session;

    private ProjectData project;

    private BlocklyFragment blocklyFragment;

    private BlocklyHelper blocklyHelper;

    /**
     * These are static, so they are shared by all instances and outlive this activity.
     */
    private static String programType;
    private static String dictionaryDir;
    private static String resourcePath;


    private PopupWindow popupWindow;


    private TextView programNameView;

    private JSParser jsParser;


    private TextView hintTextView;

    private ArrayList<String> messageList;
    private String projectPath;
    private UndoHistory undoHistory;

    private ImageView gpsImageView;


    private ImageView runButton;
    private ImageView actionButton;

    private ControlPanel controlPanel;
    private ArrayList<ControlPanel.Item> panelItems;
    private ArrayList<File> projectFiles;

    private int currentProgramIndex;
    private boolean firstStart = true;
    private boolean isDestroying = false;


    private ImageView menuImageView;
    private ViewGroup loadingLayout;
    private boolean codeModified;

    private Timer timer;
    private boolean toolboxLoaded;

    private boolean workspaceReady;


    /**
     * Overlay shown while the workspace is read-only.
     */
    private View readOnlyView;

    private boolean helpOpen;
    public String defaultToolboxPath;

    /**
     * A scale of 1.0 leaves field values unchanged.
     */
    private float blockScale = 1.0f;

    private float unitScale = 1.0f;


    private LocalService localService = null;

    private boolean lockButtonsWhileRunning = false;

    private boolean autoStart = false;

    private boolean running = false;

    private boolean refreshOnly;

    private Cancelable runTask;


    private DeviceProgrammer deviceProgrammer;


    private View deviceButton;

    private WebView webView;

    public static String getProgramType() {
        return programType;
    }

    public static String getResourcePath() {
        return resourcePath;
    }

    public static String getDictionaryDir() {
        return dictionaryDir;
    }


    /**
     * thumbnail must not be null, since its length is read. codeModified is cleared before any
     * check, so it is false after this call even when nothing is written. An empty workspace is
     * never saved.
     */
    private void saveProject(String path, boolean autoSave, String thumbnail) {
        codeModified = false;
        if (path == null) return;
        int appMode = AppConfig.get().getAppMode();
        Workspace workspace = getController().getWorkspace();
        if (!workspace.hasBlocks()) {
            if (appMode != 1) {
                UiUtils.showToast("项目异常为空，保存失败");
            }
            return;
        }

        try {
            if (ProjectBrowserActivity.isProjectFile(path)) {
                if (project != null) {
                    if (autoSave) {
                        // An auto-save stores the opposite of the current orientation because
                        // saveAndToggleOrientation saves first and flips the screen after, so the
                        // file records the orientation about to be applied. Marking the project
                        // dirty makes sure it is written even when the XML is unchanged.
                        project.setLandscape(!isLandscape());
                        project.setDirty(true);
                    } else {
                        project.setLandscape(isLandscape());
                    }
                    if (thumbnail.length() > 0) project.setCoverImage(thumbnail);
                    String xml = getWorkspaceXml();
                    // 没有任何改变时不保存
                    if (project.isDirty() || !xml.equals(project.getWorkspaceXml())) {
                        // A save without a thumbnail clears any cover image set earlier, so a
                        // stale cover is not kept with changed blocks.
                        if (thumbnail.length() == 0) project.setCoverImage("");
                        project.setWorkspaceXml(xml);
                        project.setBackup(null);
                        project.setDirty(false);
                    } else {
                        return;
                    }
                    // In control mode the project object is still updated in memory, but it is
                    // written to disk only when a thumbnail is given.
                    if (appMode == 1 && thumbnail.length() == 0) {
                        // 控制模式不保存到文件
                        UiUtils.showToast("控制模式不保存到文件！");
                        return;
                    }
                    FileUtils.writeText(project.toString(), path);
                    if (!autoSave) {
                        // 普通保存，提示
                        UiUtils.showToast(getString(R.string.toast_workspace_saved));
                    }
                    File file = new File(path).getParentFile();
                    if (file != null) {
                        FileUtils.refreshDirectory(file);
                    }
                    return;
                }
            }
            if (appMode == 1) {
                // 控制模式不保存到文件
                UiUtils.showToast("控制模式不保存到文件！");
                return;
            }
            try (FileOutputStream output = new FileOutputStream(path)) {
                workspace.serializeToXml(output);
            }
            if (!autoSave) {
                // 普通保存，提示
                UiUtils.showToast(getString(R.string.toast_workspace_saved));
            }
            File file = new File(path).getParentFile();
            if (file != null) {
                // 通知目录更新
                FileUtils.refreshDirectory(file);
            }
        } catch (BlocklySerializerException | IOException exception) {
            UiUtils.showToast(getString(R.string.toast_workspace_not_saved));
        }
    }

    /**
     * Cleanly close the activity.
     */
    private void closeActivity(){
        // Registration is checked first, so this can be called more than once, or before the
        // activity ever registered.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        finish();
    }

    private boolean onProgramMenuClick(int position, MenuOption option) {
        // 第一项是标题
        int index = position - 1;
        if (index != currentProgramIndex) {
            selectProgram(index);
        }
        return true;
    }

    private void recordUndoState() {
        // Once destroying has started, no undo state is recorded. A serialization failure is
        // logged and drops that state.
        if (isDestroying) {
            // 主界面已经销毁，无需更新
            return;
        }
        try {
            undoHistory.push(getWorkspaceXml());
        } catch (BlocklySerializerException exception) {
            exception.printStackTrace();
        }
    }

    private void scaleFieldNumber(FieldNumber field, boolean useBlockScale) {
        if (field != null) {
            double value = field.getValue();
            if (value > 0) {
                // Only positive values are scaled, and the result is rounded to a whole number.
                // For example, 10 with blockScale 1.5 becomes 15. Zero and negative values are
                // left as they are.
                field.setValue(Math.round(value * (useBlockScale ? blockScale : unitScale)));
            }
        }
    }

    private boolean showProgramMenu(View view) {
        me.kareluo.ui.PopupMenuView menuView = new me.kareluo.ui.PopupMenuView(this);
        menuView.setOrientation(1);
        ArrayList<MenuOption> menuItems = new ArrayList<>();
        // The first entry is a disabled title, which is why onProgramMenuClick subtracts 1 from
        // the position.
        menuItems.add(new MenuOption(getString(R.string.choose_program)).setEnabled(false));
        for (int index = 0; index < projectFiles.size(); index++) {
            String name = FileUtils.removeExtension(projectFiles.get(index).getName());
            MenuOption item = new MenuOption(name);
            if (index == currentProgramIndex) {
                item.setIcon(ResUtils.getDrawable(this, R.drawable.ic_round_selected_white_24dp));
            } else {
                item.setIcon(ResUtils.getDrawable(this, R.drawable.ic_round_right_gray_24dp));
            }
            menuItems.add(item);
        }
        menuView.setMenuItems(menuItems);
        BitBlocklyActivity activity = this;
        menuView.setOnMenuClickListener((position, option) -> activity.onProgramMenuClick(position, option));
        menuView.show(view);

        return true;
    }


    private void saveAndToggleOrientation() {
        saveProject(projectPath, true, "");
        setLandscapeOrientation(!isLandscape());
    }

    private void scaleFieldNumberAverage(FieldNumber field) {
        if (field != null) {
            double value = field.getValue();
            if (value > 0) {
                // Uses the mean of both scales. For example, 10 with blockScale 1.5 and unitScale
                // 0.5 gives round(10 × 2.0 / 2.0) = 10.
                field.setValue(Math.round(value * (blockScale + unitScale) / 2.0));
            }
        }
    }

    private void onPanelButtonClick(View view) {
        // 防止快速连续点击
        if (!isClickAllowed(view, 800L)) {
            return;
        }
        showControlPanel();
    }

    private void openFaceManager(View view) {
        Intent intent = new Intent(this, FaceManageActivity.class);
        startActivity(intent);
    }


    private void uploadToDevice() {
        DeviceConnection connection = localService.getConnection();
        // Only a ready device gets the program. A remote connection first asks for confirmation.
        if (checkDeviceReady()) {
            if (connection.isRemote()) {
                BitBlocklyActivity activity = this;
                UiUtils.showConfirmDialog(this, "当前处于远程模式，调试不方便，确定要保存设备程序到远程设备吗？", (view) -> {

                    activity.onRemoteUploadConfirmed(view);

                });
            } else {
                sendProgramToDevice();
            }
        }
    }

    private void doRestart() {
        restartProgram();
    }

    private void askEnableFaceRecognition() {
        BitBlocklyActivity activity = this;
        UiUtils.showConfirmDialog(this, getString(R.string.query_ai_face_reg_not_enable), (view) -> {
            activity.openFaceManager(view);
        });
        // The program is stopped right away, whether or not the user opens the face manager.
        stopProgram();
    }

    private void onRunButtonClick(View view) {
        if (localService == null) {
            UiUtils.showToast("正在初始化，请稍后重试");
            return;
        }
        // 防止快速连续点击
        if (!isClickAllowed(view, 800L)) {
            return;
        }
        if (!checkClickable(runButton)) {
            return;
        }
        if (running) {
            stopProgram();
        } else {
            DeviceProgrammer programmer = this.deviceProgrammer;
            if (programmer != null) {
                // Auto-connect is turned off before restarting so the programmer does not try to
                // connect by itself during the run.
                programmer.setAutoConnect(false);
            }

            BitBlocklyActivity activity = this;
            // The restart is posted to the helper's handler rather than run inside the click
            // callback.
            blocklyHelper.getHandler().post(() -> activity.doRestart());
        }
    }

    private void onRemoteUploadConfirmed(View view) {
        sendProgramToDevice();
    }

    private boolean onRunButtonLongClick(View view) {
        if (isProgramRunning()) {
            UiUtils.showConfirmPopup(this, view, "是否要重启程序？", true, new UiUtils.ConfirmCallback() {
                @Override
                public void onConfirm() {
                    UiUtils.showToastById(R.string.restarting);
                    restartProgram();
                }

                @Override
                public void onCancel() {
                }
            });
        } else {
            UiUtils.showConfirmPopup(this, view, "是否要刷新界面？", true, new UiUtils.ConfirmCallback() {
                @Override
                public void onConfirm() {
                    // Setting refreshOnly before restartProgram asks for a refresh of the
                    // interface instead of a full start while nothing is running.
                    refreshOnly = true;
                    restartProgram();
                }

                @Override
                public void onCancel() {
                }
            });
        }
        return true;
    }

    private void onReadOnlyHintClick(View view) {
        if (AppConfig.get().getAppMode() == 1) {
            UiUtils.showToast("控制模式不可取消只读");
        } else {
            disableReadOnly();
        }
    }

    private void sendProgramToDevice() {
        if (!deviceProgrammer.isIdle()) {
            UiUtils.showToast("正在发送代码，请等待");
        }
        String code = project.getDeviceCode();
        // The hex flag is false only for the device type "bitai_buddy". Every other type gets
        // true.
        boolean hex = !BlocklySettings.getDeviceType().equals("bitai_buddy");
        deviceProgrammer.upload(code.getBytes(), BlocklySettings.getDeviceAddress(), hex);
    }

    private void onProgramNameClick(View view) {
        // 名称显示不全时弹出完整内容
        if (programNameView.getLayout().getEllipsisCount(programNameView.getLineCount() - 1) > 0 && running) {
            UiUtils.showMessageDialog(this, programNameView.getText());
        }
    }

    private void onReadOnlyOverlayClick(View view) {
        if (AppConfig.get().getAppMode() == 1) {
            UiUtils.showToast("控制模式不可取消只读");
        } else {
            disableReadOnly();
        }
    }

    private void applyRedoState(String xml) {
        loadWorkspaceXml(xml, false);
        loadingLayout.setVisibility(View.GONE);
    }


    private void showRunningState() {
        View button = this.deviceButton;
        if (button != null) {
            button.setEnabled(true);
        }
        runButton.setEnabled(true);
        runButton.setImageTintList(ColorStateList.valueOf(ResUtils.getColor(this, R.color.color_red)));
        actionButton.setEnabled(true);
    }

    private void setReadOnly(boolean show) {
        // Field.readOnly is static, so this switches read-only mode for every field, not only
        // those in this workspace.
        Field.readOnly = show;
        View hintView = findViewById(R.id.textViewToolboxReadOnly);
        if (show) {
            readOnlyView.setVisibility(View.VISIBLE);
            getController().setBlockMovable(false);
            hintView.setVisibility(View.VISIBLE);
            hintView.setOnClickListener(v -> {
                onReadOnlyHintClick(v);
            });
            readOnlyView.setOnClickListener(v -> {
                onReadOnlyOverlayClick(v);
            });
            getBlocklyFragment().getToolboxView().lock();
            ViewAnimator.blink(readOnlyView, 5);
        } else {
            readOnlyView.setVisibility(View.GONE);
            getController().setBlockMovable(true);
            hintView.setVisibility(View.GONE);
            getBlocklyFragment().getToolboxView().unlock();
        }


    }

    private void onRedoClick(View view) {
        String code = undoHistory.redo();
        if (code != null) {
            dismissMenus();
            // Undo states longer than 15000 characters are loaded in a posted task, so the loading
            // layout can be drawn first. applyRedoState hides it again afterwards.
            if (code.length() > 15000) {
                // 内容较大时先显示加载界面，再异步加载
                loadingLayout.setVisibility(View.VISIBLE);
                BitBlocklyActivity activity = this;
                blocklyHelper.getHandler().post(() -> activity.applyRedoState(code));
            } else {
                loadWorkspaceXml(code, false);
            }
            // The workspace now differs from the code that last ran, so the next startProgram
            // generates the code again.
            codeModified = true;
        } else {
            UiUtils.showTypedToast("无法重做", 3);
        }
    }


    private void showStoppedState() {
        runButton.setEnabled(true);
        runButton.setImageTintList(ColorStateList.valueOf(ResUtils.getColor(this, R.color.color_green)));
    }

    private void applyUndoState(String xml) {
        loadWorkspaceXml(xml, false);
        loadingLayout.setVisibility(View.GONE);
    }

    private void onToggleHelp() {
        toggleHelp();
    }

    @SuppressLint("SourceLockedOrientationActivity")
    private void setLandscapeOrientation(boolean hide) {
        // true asks for landscape and false for portrait. The request is only made when the screen
        // is not already in that orientation.
        if (hide) {
            if (!isLandscape()) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        } else {
            if (isLandscape()) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    }

    private void onUndoClick(View view) {
        String code = undoHistory.undo();
        if (code != null) {
            dismissMenus();
            if (code.length() > 15000) {
                // 内容较大时先显示加载界面，再异步加载
                loadingLayout.setVisibility(View.VISIBLE);
                BitBlocklyActivity activity = this;
                blocklyHelper.getHandler().post(() -> activity.applyUndoState(code));
            } else {
                loadWorkspaceXml(code, false);
            }
            // The workspace now differs from the code that last ran, so the next startProgram
            // generates the code again.
            codeModified = true;
        } else {
            UiUtils.showTypedToast("无法撤销", 3);
        }
    }

    private void onDeviceSettingsChosen(int modelIndex, int boudRateIndex, long betteryLevel) {
        if (boudRateIndex > 0) {
            BlocklySettings.setBaudRateIndex(boudRateIndex);
        }
        // A battery level of exactly 4294967295 is not stored. A baud rate index of 0 or less and
        // a negative model index are also skipped, but the fragment still gets modelIndex as
        // passed.
        if (betteryLevel != 4294967295L) {
            BlocklySettings.setBatteryLevel(betteryLevel);
        }
        if (modelIndex >= 0) {
            BlocklySettings.setModelIndex(modelIndex);
        }
        getBlocklyFragment().setModelIndex(modelIndex);
    }


    private void onToolsClick(View view) {
        showToolsMenu();
    }

    private boolean onConnectMenuClick(int position, MenuOption option){
        dismissMenus();
        // Position 0 opens the connection screen with request code 22 and asks it to close by
        // itself. Every other position opens the device settings.
        if (position == 0) {
            Intent intent = new Intent(this, ConnectionActivity.class);
            intent.putExtra("autoClose", true);
            startActivityForResult(intent, 22);
        } else {
            BlocklySettings.showDeviceSettings(deviceButton, localService, (modelIndex, boudRateIndex, betteryLevel) -> {
                onDeviceSettingsChosen(modelIndex, boudRateIndex, betteryLevel);
            });

        }
        return true;
    }


    private void restartIfIdle() {
        // Restarts only while the activity is alive and no program is already running.
        if (!isDestroying && !isProgramRunning()) {
            restartProgram();
        }
    }

    private void openArticlePreview() {
        ProjectData data = getProject();
        Intent intent = new Intent(this, ArticlePreviewActivity.class);
        intent.putExtra("articleTitle", data.getTitle());
        intent.putExtra("author", data.getAuthor());
        intent.putExtra("content", data.getContent());
        intent.putExtra("keywords", data.getKeywords());
        startActivityForResult(intent, 101);
    }


    private void restorePageStatus(Bundle bundle) {
        if (isDestroying) {
            return;
        }
        if (bundle != null) {
            int pageStatus = bundle.getInt("pageStatus");
            // A missing key reads as 0 and leaves the page status unchanged. Only 1 and 2 change
            // it.
            if (pageStatus == 1) {
                blocklyFragment.setPageStatus(true);
            } else if (pageStatus == 2) {
                blocklyFragment.setPageStatus(false);
            }

        }

        firstStart = false;
    }

    private void showHtmlMessage(String html) {
        UiUtils.showMessageDialog(this, Html.fromHtml(html));
    }

    private void initActivity(Bundle bundle) {
        if (isDestroying) {
            return;
        }

        Intent intent = getIntent();

        invalidateOptionsMenu();
        initOnce(bundle);

        // 控制模式、快捷方式启动或要求自动启动时直接运行
        boolean main = AppConfig.get().getAppMode() == 1 || intent.getBooleanExtra("shortcut", false) || autoStart;
        setupWorkspace(main);
        reloadToolbox();
        if (main) {
            autoStart = false;
            BitBlocklyActivity activity = this;
            blocklyHelper.getHandler().post(() -> activity.restartIfIdle());
        }
        BitBlocklyActivity finalActivity = this;
        // The page status is restored one second after setup, after the posted restart. firstStart
        // turns false only then.
        blocklyHelper.getHandler().postDelayed(() -> finalActivity.restorePageStatus(bundle), 1000L);
    }

    private void dismissPopup() {
        popupWindow.dismiss();
    }

    private boolean onProjectMenuClick(int position, MenuOption option) {
        // Position 0 is the disabled title item, so the file index is position - 1. Choosing the
        // project that is already open does nothing.
        String fullPath = projectFiles.get(position - 1).getAbsolutePath();
        if (!fullPath.equals(projectPath)) {
            openProject(fullPath, false);
        }
        return true;
    }

    private void closePopup() {
        popupWindow.dismiss();
    }

    private boolean showProjectMenu(View view) {
        // When the fragment has an open panel, outside control mode, the panel menu is shown
        // instead of the project list.
        if (blocklyFragment.hasOpenPanel() && AppConfig.get().getAppMode() != 1) {
            blocklyFragment.showPanelMenu(view, true);
            return true;
        }
        me.kareluo.ui.PopupMenuView menuView = new me.kareluo.ui.PopupMenuView(view.getContext());
        menuView.setOrientation(1);
        ArrayList<MenuOption> menuItems = new ArrayList<>();
        menuItems.add(new MenuOption(getString(R.string.choose_program)).setEnabled(false));
        for (int index = 0; index < projectFiles.size(); index++) {
            File f = projectFiles.get(index);
            String nName = FileUtils.removeExtension(f.getName());

            MenuOption item = new MenuOption(nName);
            // 标出当前项目
            if (f.getAbsolutePath().equals(projectPath)) {
                item.setIcon(ResUtils.getDrawable(view.getContext(), R.drawable.ic_round_selected_white_24dp));
            } else {
                item.setIcon(ResUtils.getDrawable(view.getContext(), R.drawable.ic_round_right_gray_24dp));
            }
            menuItems.add(item);
        }
        menuView.setMenuItems(menuItems);
        BitBlocklyActivity activity = this;
        menuView.setOnMenuClickListener((position, option) -> {
            return activity.onProjectMenuClick(position, option);
        });
        menuView.show(view);
        return true;
    }

    private void attachWebView() {
        HtmlFragment fragment = blocklyFragment.getHtmlFragment();
        if (fragment != null) {
            fragment.setWebView(webView);
        }
    }


    private void onMoreClick(View view) {
        showMoreMenu();
    }


    private void setProgramName(String programName) {
        TextView nameView = programNameView;
        if (nameView != null) {
            nameView.setText(programName);
        }
        updateTitle();
    }

    private void openFileBrowser(View view) {
        FileBrowserActivity.start(this);
        setBackgroundMode(true);
    }

    private static void setBlockIcon(BlockView blockView, CheckedTextView textView) {
        textView.setCompoundDrawablesWithIntrinsicBounds(null,
                BlocklyController.getBlockSimpleDrawable((View) blockView, 600, 150), null, null);
    }



    private void onGpsClick(View view) {
        // 透明度表示 GPS 信号强弱
        if (gpsImageView.getAlpha() == 0.95f) {
            UiUtils.showToast("GPS 信号强");
        } else if (gpsImageView.getAlpha() == 0.8f) {
            UiUtils.showToast("GPS 信号弱");
        } else {
            UiUtils.showToast("GPS 无信号");
        }
    }

    private boolean onBlockSearchClick(ArrayList list, int position, MenuOption option) {
        getBlocklyFragment().closeSearch();
        // The return value is true when the list has at most one entry, whether or not the block
        // is found. When no view matches the id, nothing is scrolled.
        boolean closeMenu = list.size() <= 1;
        String blockId = jsParser.blockIdMap.get(option.getTitle().toString());
        BlockView blockView = getController().getWorkspaceHelper().getBlockViewFactory().getViewById(blockId);
        if (blockView == null) {
            return closeMenu;
        }
        Block block = blockView.getBlock();
        getController().getVirtualWorkspaceView().scrollToBlock(block);
        return closeMenu;
    }

    private void onDeviceInfoClick(View view) {
        openDeviceSettings();
    }

    private void checkConnection(DeviceConnection connection) {
        if (!connection.isConnected()) {
            onDeviceDisconnected();
        } else {
            onDeviceConnected();
        }
    }

    private String getWorkspaceXml() throws BlocklySerializerException {
        Workspace workspace = getController().getWorkspace();
        StringOutputStream output = new StringOutputStream();
        workspace.serializeToXml(output);
        return output.toString();
    }

    private void onDialogDismissed(DialogInterface dialog) {
        closeActivity();
    }

    private void checkConnectionLater(DeviceConnection connection) {
        if (!connection.isConnected()) {
            BitBlocklyActivity activity = this;
            blocklyHelper.getHandler().postDelayed(() -> activity.checkConnection(connection), 2000L);
        } else {
            onDeviceConnected();
        }
    }

    private void onUpdateClick(View view) {
        UiUtils.showToast("正在访问软件更新页面");
        WebUtils.openUrl(this, WebUtils.getUpdateUrl());
        closeActivity();

    }

    private void startProgram(boolean restart) {
        if (isDestroying) {
            Log.d("bitblock", "isDestroying = true");
            return;
        }
        if (restart) {
            showStatus(getString(R.string.restarting));
        } else {
            showStatus(getString(R.string.starting));
        }
        // The stored code is reused only when the blocks are unchanged since the last run and the
        // project does not mark it as outdated. Otherwise the code is generated again from the
        // workspace.
        if (!codeModified && !project.isCodeOutdated()) {
            runSavedCode(project.getCode());
        } else {
            prepareRun();
            onRunCode();
        }
        DeviceConnection connection = localService.getConnection();
        if (connection == null) {
            onDeviceDisconnected();
        } else if (!connection.isConnected()) {
            BitBlocklyActivity activity = this;
            // The connection is checked twice, 2 s apart: after 2 s checkConnectionLater runs, and
            // if the device is still down it waits another 2 s before checkConnection reports the
            // disconnect. So a device has up to about 4 s to connect.
            blocklyHelper.getHandler().postDelayed(() -> activity.checkConnectionLater(connection), 2000L);
        } else {
            onDeviceConnected();
        }
    }

    private void onExitClick(View view) {
        closeActivity();
    }

    private void cancelScheduler() {
        blocklyHelper.getScheduler().cancel();
    }

    private void onUpdateButtonClick(View view) {
        UiUtils.showToast("正在访问软件更新页面");
        WebUtils.openUrl(this, WebUtils.getUpdateUrl());
        closeActivity();
    }


    private void onCloseClick(View view) {

        closeActivity();
    }

    private void clearHelp(boolean first) {
        BlocklyFragment fragment = blocklyFragment;
        if (fragment != null) {
            HtmlFragment htmlFragment = fragment.getHtmlFragment();
            if (htmlFragment != null) {
                // 清理视图
                htmlFragment.clearView();
            }
        }
        // The help panel is toggled when it is visible, or unconditionally on the first call.
        if (findViewById(R.id.layoutHelp).getVisibility() == View.VISIBLE || first) {
            toggleHelp();
        }
    }

    private boolean selectToolbox(int id) {
        switch (id) {
            case 1:
            // Id 1 and any unknown id fall back to the default toolbox. Ids 0 and 2 choose a
            // language-specific path.
            default:
                toolboxPath = defaultToolboxPath;
                break;
            case 0:
                if (AppConfig.isEnglish()) {
                    toolboxPath = "bitblockly/en/level0/toolbox.xml";
                } else {
                    toolboxPath = "bitblockly/level0/toolbox.xml";
                }
                break;
            case 2:
                if (AppConfig.isEnglish()) {
                    toolboxPath = "bitblockly/en/level1/toolbox.xml";
                } else {
                    toolboxPath = "bitblockly/level1/toolbox.xml";
                }
                break;
            case 3:
                // 自定义工具箱
                String customToolbox = BlocklySettings.getCustomToolbox();
                // A custom toolbox that is missing or equal to the default one is rejected. The
                // method then returns false without reloading.
                if (customToolbox == null || customToolbox.equals(defaultToolboxPath)) {
                    UiUtils.showMessageDialog(this, "自定义工具箱为空");
                    return false;
                }
                toolboxPath = customToolbox;
                break;
        }
        reloadToolbox();
        return true;
    }

    private void resetState() {
        firstStart = true;

        isDestroying = false;

        session = null;

        project = null;

        blocklyHelper = null;
        jsParser = null;
        messageList = new ArrayList<String>();
        projectPath = "";
        // The undo history is created with a capacity of 10.
        undoHistory = new UndoHistory(10);
        panelItems = null;
        projectFiles = new ArrayList<File>();
        currentProgramIndex = 0;

        codeModified = false;
        timer = null;


        toolboxLoaded = false;

        helpOpen = false;

        workspaceReady = false;

        // The preference is read again on every reset and defaults to false.
        lockButtonsWhileRunning = AppConfig.getPreferences().getBoolean("lockButtonsWhileRunning", false);


    }



}
