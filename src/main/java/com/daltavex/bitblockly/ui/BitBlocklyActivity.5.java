package com.daltavex.bitblockly.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.util.Size;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.article.ArticleDocument;
import app.control.button.CameraController;
import app.device2.BitFrameDecoder;
import app.device2.DeviceConnector;
import app.ui.ViewAnimator2;
import app.util.AppUtils2;
import app.util.DialogHelper;
import app.util.FileUtils;
import app.util.OrientationDetector;
import app.util.WakeLockHolder;

import com.daltavex.bitblockly.BoardManager;
import com.daltavex.bitblockly.JSParser;
import com.daltavex.bitblockly.SensorRegistry;
import com.daltavex.bitcore.AppConfig;
import com.daltavex.bitcore.LocalService;
import com.daltavex.bitcore.sensormessage.SensorMessage;
import com.daltavex.bitmaker.R;
import com.daltavex.bitsensorctrlcenter.ConnectionActivity;
import com.daltavex.bitsensorctrlcenter.device.DeviceProgrammer;
import com.google.blockly.android.codegen.CodeGenerationRequest;
import com.hjq.toast.ToastUtils;

import menu.PopupMenuItem;

import org.greenrobot.eventbus.EventBus;

import speech2.AsrPanel;
import speech2.VoiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ui.control.ControlPanel;

/**
 * 主程序.
 */
public class BitBlocklyActivity extends BaseActivity implements SharedPreferences.OnSharedPreferenceChangeListener, AsrPanel, DeviceProgrammer.ProgramListener {

    private ImageView addButton;
    private ImageView toolButton;
    private ArrayList<File> projectFiles;
    private int currentFileIndex;  // 当前选中的文件索引值
    private ArrayList<String> pendingItemNames = new ArrayList<>();
    private LocalService localService = null;
    private long lastRunClickTime = 0, lastScanTime = 0;
    private int retryCount = 0; // 连续点击次数
    private View lastTouchedView = null;
    private boolean buttonsLocked = false;  // 运行程序时是否锁定按钮
    private boolean screenLocked = false; //锁定屏幕状态
    private boolean isLogExpanded = false;
    private DeviceProgrammer connectedDevice;
    private static String audioDirPath;

    private EditText editText = null;

    private String currentFilePath; // 当前正在编辑的程序文件名称
    private WebView webView;
    private ArticleDocument currentProject;
    private TextView messageText;
    private boolean autoRunRequested;
    private ViewGroup loadingLayout, rootLayout;
    private View helpPanel;
    private VoiceController blockPalette;
    private ArrayList<VoiceController.AsrCommand> asrCommands;
    private JSParser jsParser;
    private PopupWindow hackViewPopup;
    private WakeLockHolder configStore;
    private ControlPanel blocklyEditor;
    private CameraController blocklyWebHost;
    private OrientationDetector deviceDataHelper;
    private SensorRegistry blockEditorHelper;
    private boolean autoConnectEnabled = true;
    private ImageView operationButton;             // 运行按钮
    private View anchorView;
    private float scaleX = 1.0f, scaleY = 1.0f; // X轴和Y轴的缩放比例
    private List<String> generatorScriptPaths;
    private String toolboxPath;
    private List<String> blockDefinitionsJsonPaths;
    private CodeGenCallback codeCallback = null;
    private View bottomBar;
    private ImageView imageViewRun, imageViewStop;
    private boolean isLoading;

    public void stopVoiceOutput() {
        // Speech output is stopped before voice recognition starts again.
        JSParser jsParser = getJsParser();
        if (jsParser != null) {
            jsParser.getSpeak().stop();
        }
        blockPalette.showAndStart();
    }

    public boolean isBottomBarVisible() {
        return bottomBar.getVisibility() == View.VISIBLE;
    }

    public String processVoiceCommand(String text, boolean autoRun) {
        return scheduleTask(blockPalette.matchCommand(text), autoRun);
    }

    public void exitReadOnlyMode() {
        // At a 1:1 scale there are no sizes to convert, so read-only mode just ends.
        if (scaleX == 1 && scaleY == 1) { // 已经是原始比例
            setReadOnlyMode(false);
        } else {
            // With pending items, the constant sizes and positions are rescaled through
            // onAutoScaleAll, but only after the user confirms.
            if (pendingItemNames.size() != 0) {
                String s = AppConfig.isEnglish()
                        ? "Do you want to cancel read-only mode?\n\nThis operation will automatically modify the constant value of the size and position in the program according to the size of the current interface, and the variable value needs to be adjusted manually!"
                        : "确定要取消只读模式吗？\n\n该操作将根据当前界面的尺寸自动修改程序中尺寸和位置的常量值，其变量值则需要手动调整！";
                DialogHelper.showQueryDialog(BitBlocklyActivity.this, s, this::onAutoScaleAll);
            } else {
                resetScale();
                setReadOnlyMode(false);
            }
        }
    }

    public boolean isScreenLocked() {
        return screenLocked;
    }

    // 扫描远程控制ID二维码
    public void handleScanResult(String scan) {
        if (scan != null && scan.startsWith("rmid://")) {
            currentProject.setRemoteProjectId(scan.substring(7));
            blocklyEditor.showRemoteControlDialog(this, true);
            blocklyWebHost.getHandler().postDelayed(BitBlocklyActivity::showRemoteIdSetToast, 500);
        } else {
            // The remote-control dialog reopens when this message closes, so the user can scan
            // again.
            DialogHelper.showTextMessageDismiss(BitBlocklyActivity.this, "扫描的二维码不包含远程控制项目ID！", getString(R.string.message), new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // 显示远程控制二维码
                    blocklyEditor.showRemoteControlDialog(BitBlocklyActivity.this, true);
                }
            });
        }
    }

    public void checkBeforeConnect() {
        // A running program has to be stopped before the connection can be changed. Cancelling
        // only shows a hint.
        if (jsParser.isBusy()) {
            DialogHelper.showYesNoDialog(BitBlocklyActivity.this, anchorView, R.string.program_stop_query, !getBlocklyUiController().isRemoteLocked() || !buttonsLocked, new DialogHelper.ChoiceListener() {
                @Override
                public void onConfirm() {
                    stopProgram();
                    showConnectionMenu();
                }

                @Override
                public void onCancel() { // 显示提示
                    DialogHelper.showPopupMenu(BitBlocklyActivity.this,
                            anchorView,
                            "停止程序后再配置设备连接", 0,
                            false, 1000, null);
                }
            });
            return;
        }
        // When auto-connect is on and nothing is running, this method does nothing.
        if (!autoConnectEnabled) {
            showConnectionMenu();
        }
    }

    /**
     * 按钮未锁定或 intervalMs<=0 时直接返回true; 运行中且界面锁定时, 需要快速点2下才返回true
     */
    public boolean checkTouchRate(View view, long intervalMs) {
        if (!buttonsLocked) {
            return true;
        }
        // 超过上次操作时间,或者不是上次点击的按钮
        if (lastTouchedView != view || System.currentTimeMillis() - lastScanTime > intervalMs) {
            retryCount = 0;
            lastTouchedView = view;
        }
        // The counter is still reset above, even when no rate check is wanted.
        if (intervalMs <= 0) return true;
        ControlPanel blocklyEditor = getBlocklyUiController();
        if (jsParser.isBusy() && blocklyEditor.isRemoteLocked()) {
            // Second tap: it passes only if it came within 800 ms of the first one. A locked
            // screen still refuses it and points to password unlock.
            if (++retryCount >= 2) {
                retryCount = 0;
                if (System.currentTimeMillis() - lastScanTime > 800) { // over limit
                    DialogHelper.showPopupMenu(BitBlocklyActivity.this,
                            view,
                            "运行中，请快速点2下", R.drawable.ic_outline_touch_app_white_24dp,
                            false, 1000, null);
                    return false;
                } else {
                    if (screenLocked) {
                        DialogHelper.showPopupMenu(BitBlocklyActivity.this,
                                blocklyEditor.getRootView(),
                                "在界面菜单中输入密码解锁", R.drawable.ic_outline_touch_app_white_24dp,
                                false, 3000, null);
                        return false;
                    }
                    return true;
                }
            }
            DialogHelper.showPopupMenu(BitBlocklyActivity.this,
                    view,
                    "运行中，请快速点2下", R.drawable.ic_outline_touch_app_white_24dp,
                    false, 1000, null);
            // Only a rejected first tap records the time, and the second tap is measured from it.
            lastScanTime = System.currentTimeMillis();
            return false;
        }
        return true;
    }

    public boolean checkRunInterval(View view) {
        // The time is stored only when a run is accepted, so rejected clicks do not push the 2000
        // ms wait further out.
        if (System.currentTimeMillis() - lastRunClickTime < 2000) {
            DialogHelper.showPopupMenuWithIcon(BitBlocklyActivity.this, view, "运行间隔要大于2秒", null, false, 1500, null);
            return false;
        } else {
            lastRunClickTime = System.currentTimeMillis();
            return true;
        }
    }

    public void resetScale() {
        scaleX = scaleY = 1f;
        Size size = blocklyEditor.getCtrlPanel().getSize();
        // The current panel size becomes the project's canvas size, which is the new 1:1
        // reference.
        currentProject.setCanvasSize(size.getWidth(), size.getHeight());
    }

    /**
     * 关闭所有对话框, 200ms后重新加载
     */
    public void reloadProgram() {
        // All dialogs are closed first. The workspace reset runs 200 ms later.
        DialogHelper.dismissAll();
        BitBlocklyActivity me = this;
        blocklyWebHost.getHandler().postDelayed(me::resetWorkspaceIfNotMain, 200);
    }

    public void stopVoiceRecognizer() {
        if (blockPalette != null) {
            blockPalette.resumeListening();
        }
    }

    public void allowScreenOff() {
        rootLayout.setKeepScreenOn(false);
    }

    /**
     * 停止正在运行的程序, 500ms后继续
     */
    public void restartProgram() {
        // A running program is stopped before the save-and-rotate step, which runs 500 ms later.
        if (jsParser.isBusy()) {
            stopProgram();
        }
        BitBlocklyActivity me = this;
        blocklyWebHost.getHandler().postDelayed(me::saveAndToggleOrientation, 500);
    }

    /**
     * Hide the help panel.
     */
    public void hideVoiceHelp() {
        // Target and commands are cleared only when the panel was visible, so repeated calls do
        // nothing.
        if (helpPanel.getVisibility() == View.VISIBLE) {
            helpPanel.setVisibility(View.GONE);
            if (blockPalette != null) {
                blockPalette.detachTarget();
                blockPalette.setTarget(null, null);
            }
            if (asrCommands != null) {
                asrCommands.clear();
            }
        }
    }

    // 打开上一个程序
    public void openPreviousProgram() {
        if (projectFiles.size() <= 1) {
            ToastUtils.show("只有一个程序文件");
            return;
        }
        int index = currentFileIndex;
        // Wraps from the first file to the last. With 5 files and index 0, the next index is 4.
        if (index <= 0) {
            index = projectFiles.size();
        }
        int newIndex = index - 1;
        // The sending flag is read later by sendDeviceName and onResult. While it is set, onResult
        // skips saveCodePackage.
        if (connectedDevice != null) {
            connectedDevice.setSending(true);
        }
        openProjectAt(newIndex);
    }

    // 打开下一个程序
    public void openNextProgram() {
        if (projectFiles.size() <= 1) {
            ToastUtils.show("只有一个程序文件");
            return;
        }
        // Wraps from the last file to the first. With 5 files and index 4, the next index is 0.
        int newIndex = currentFileIndex >= projectFiles.size() - 1 ? 0 : currentFileIndex + 1;
        if (connectedDevice != null) {
            connectedDevice.setSending(true);
        }
        openProjectAt(newIndex);
    }

    public void runProgramNow() {
        runProgram(true);
    }

    /**
     * 在代码前加上设备地址和启动提示后执行
     */
    public void sendProgramCode(String code) {
        // A blank or whitespace-only program is not run; the workspace is reloaded instead and
        // nothing is sent to the parser.
        if (code.trim().length() == 0) {
            reloadProgram();
            return;
        }
        // Programs that contain this camera call need the face model. If it is not ready, the
        // dialog is posted and the program does not run at all.
        boolean mod = code.contains("CameraOperation(7)");
        if (mod) {
            if (!FaceManageActivity.isModelReady()) {
                BitBlocklyActivity me = this;
                blocklyWebHost.getHandler().post(me::showFaceRegDialog);
                return;
            } else {
                // Both camera helpers are fetched before parsing starts; their return values are
                // not used here.
                blocklyWebHost.getFaceDetector();
                blocklyWebHost.getFaceRecognizer();
            }
        }
        String name = FileUtils.getBaseName(getCurrentFile().getName());
        // The script is prefixed with the device address variable and a start message, so the
        // user's code can refer to b_deviceAddr. For a current file named "car", it prints "car 🏁
        // Started" in English.
        code = "var b_deviceAddr = " + BoardManager.getDeviceCode() + ";\n" + (AppConfig.isEnglish() ? "BitBlockly.Print('" + name + " \ud83c\udfc1 Started');\n" : "BitBlockly.Print('" + name + " \ud83c\udfc1 已启动');\n") + code;
        parseCode(code);
    }

    // 运行程序
    public void runProgram(boolean triggered) {
        autoRunRequested = true;
        if (isLogExpanded) {
            if (triggered) {
                stopProgram();
            }
        }
        scheduleRefreshBlocks();
    }

    /**
     * 打开指定文件名的程序
     */
    public void openProgramByName(String projectName) {
        projectName = projectName.trim();
        if (projectName.length() == 0) return;
        // Matching on "/name.bitmaker" keeps "car" from matching "racecar.bitmaker". The list is
        // scanned from the end, so the last matching file wins.
        projectName = "/" + projectName + ".bitmaker";
        for (int i = projectFiles.size() - 1; i >= 0; i--) {
            File nf = projectFiles.get(i);
            if (nf.getAbsolutePath().endsWith(projectName)) { // got it!
                if (connectedDevice != null) {
                    connectedDevice.setSending(true);
                }
                openProjectAt(i);
                return;
            }
        }
        ToastUtils.show(R.string.file_does_not_exist);
    }

    /**
     * Display the help panel. 显示提示文字
     */
    public void showVoiceHelp() {
        if (helpPanel.getVisibility() != View.VISIBLE) {
            helpPanel.setVisibility(View.VISIBLE);
            blockPalette.setTarget(this, getString(R.string.voice_add_task));
        }
    }

    /**
     * 保存编辑界面的工程到文件
     */
    public void reloadCurrentProgram() {
        saveWorkspaceToFile(currentFilePath, false, "");
    }

    public void clearVoiceState() {
        blockPalette.stopRecognition();
    }

    public void reloadEditor() {
        // Both guards stop a second reload while one is already in progress.
        if (isLoading) return;
        if (loadingLayout != null) {
            if (loadingLayout.getVisibility() == View.VISIBLE) {
                ToastUtils.show("加载中, 请稍后 Wait");
                return;
            }
            if (isLandscape()) {
                loadingLayout.setVisibility(View.VISIBLE);
            }
        }
        // The workspace is saved first, and then the bus is detached before the activity goes
        // through back-press finishing on the UI thread.
        reloadCurrentProgram();

        // Detach bus so we don't receive anymore.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        BitBlocklyActivity me = this;
        runOnUiThread(me::finishBackPressed);
    }

    public ArticleDocument getProgramDocument() {
        return currentProject;
    }

    public ArrayList<File> getProgramFiles() {
        return projectFiles;
    }

    public ControlPanel getBlocklyUiController() {
        return blocklyEditor;
    }


    /**
     * 发送工程名称到设备
     */
    public void sendDeviceName() {
        // Devices are looked up by the key "242," followed by the board's device code.
        BitFrameDecoder deviceData = localService.getMonitor().getDeviceData("242," + BoardManager.getDeviceCode());
        if (deviceData != null) {
            long deviceId = deviceData.getFrame().getId();
            // An id of all ones is treated as "no id", and the previously stored uid is kept.
            if (deviceId != 0xFFFFFFFFL) {
                BoardManager.setDeviceUid(deviceId);
            }
            // The last argument is true unless a program switch has set the sending flag.
            boolean isWifiSending = connectedDevice != null && connectedDevice.getSending();
            localService.postSendNameDelayed(blocklyWebHost.getHandler(), BoardManager.getDeviceCode(), BoardManager.getDeviceUid(), currentProject.getName(), !isWifiSending);
        } else {
            Log.d("sendName", "No deviceData");
        }
    }

    public CameraController getHandlerProvider() {
        return blocklyWebHost;
    }

    /**
     * 设置需要输入焦点的EditText控件.
     */
    public void setEditText(EditText v) {
        editText = v;
    }

    /**
     * 保持屏幕不关闭
     */
    public void keepScreenOn() {
        rootLayout.setKeepScreenOn(true);
    }

    /**
     * 设置运行程序时是否锁定按钮, 并保存到设置中
     *
     * @param zOn 为true执行锁定
     */
    public void setButtonsLocked(boolean zOn) {
        // The preference is written only when the value changes.
        if (buttonsLocked != zOn) {
            buttonsLocked = zOn;
            AppConfig.getSensorPrefsEditor().putBoolean("lockButtonsWhileRunning", zOn).apply();
        }
    }

    @Override
    public boolean canShowAsrDialog() {
        JSParser jsParser = getJsParser();
        if (jsParser != null) {
            jsParser.getSpeak().stop();
        }
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every new touch in landscape hides the system UI again. The event is still passed on to
        // the views.
        if (ev.getAction() == MotionEvent.ACTION_DOWN && isLandscape()) {
            hideSystemUi();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void doCommand(VoiceController.MatchResult command) {
        scheduleTask(command, true);
    }

    public File getCurrentFile() {
        // currentFileIndex must be a valid index into projectFiles.
        return projectFiles.get(currentFileIndex);
    }

    public void setRunning(boolean runMode, boolean showMiniSensorPanel) {

        if (runMode) {
            // Run mode shows the stop icon and disables the button. Undo and redo come back after
            // 2000 ms.
            getBlocklyUiController().getCtrlPanel().reset();

            if (anchorView != null) anchorView.setEnabled(false);

            operationButton.setEnabled(false);
            operationButton.setImageTintList(ColorStateList.valueOf(AppUtils2.getColorSafe(this, R.color.color_dark_light)));
            operationButton.setImageDrawable(AppUtils2.getDrawableSafe(this, R.drawable.ic_stop_white_24dp));

            imageViewRun.setEnabled(false);
            BitBlocklyActivity me = this;
            blocklyWebHost.getHandler().postDelayed(me::enableUndoRedoButtons, 2000);
            // The run button is shown only when there is more than one program file to switch
            // between.
            if (projectFiles.size() > 1) {
                imageViewRun.setVisibility(View.VISIBLE);
            }
        } else {
            // In landscape the button is GONE. In portrait it is INVISIBLE and keeps its layout
            // space.
            if (isLandscape()) {
                imageViewRun.setVisibility(View.GONE);
            } else {
                imageViewRun.setVisibility(View.INVISIBLE);
            }
            operationButton.setEnabled(false);
            operationButton.setImageTintList(ColorStateList.valueOf(AppUtils2.getColorSafe(this, R.color.color_dark_light)));
            operationButton.setImageDrawable(AppUtils2.getDrawableSafe(this, R.drawable.ic_play_arrow_white_24dp));
            // 等待2秒再恢复
            BitBlocklyActivity me = this;
            // The run button is re-enabled 2000 ms after stopping.
            blocklyWebHost.getHandler().postDelayed(me::enableRunButton, 2000);
        }

        // Acquire and release run only when the mode actually changes, so calls to acquire and
        // release stay paired.
        if (isLogExpanded != runMode) {
            isLogExpanded = runMode;
            if (runMode) {
                blocklyEditor.onResume();
                configStore.acquire();
            } else {
                blocklyEditor.setSensorPanelVisible(showMiniSensorPanel);
                configStore.release();
            }
        }
    }

    //获取当前连接图标id
    public int getConnectionIconRes() {
        if (localService == null) {
            return R.drawable.ic_disconnect_white_24dp;
        } else {
            DeviceConnector connector = localService.getConnection();
            int iconId;
            if (isConnected()) {
                iconId = R.drawable.ic_disconnect_white_24dp; // not Connected
                // Device modes 0–3 map to Wi-Fi, XMPP, Bluetooth and USB. Any other mode keeps the
                // disconnected icon.
                switch (connector.getDeviceMode()) {
                    case 0:
                        iconId = R.drawable.ic_baseline_wifi_24;
                        break;
                    case 1:
                        iconId = R.drawable.ic_baseline_xmpp_24;
                        break;
                    case 2:
                        iconId = R.drawable.ic_baseline_bluetooth_24;
                        break;
                    case 3:
                        iconId = R.drawable.ic_baseline_usb_24;
                        break;
                }
            } else {
                iconId = R.drawable.ic_disconnect_white_24dp; // not Connected
                // A connection state of 1 is shown as "connecting".
                if (connector.getConnState() == 1) {
                    iconId = R.drawable.ic_connecting_white_24dp; // Connecting
                }
            }
            return iconId;
        }
    }


    public SensorRegistry getBlocklyConfig() {
        return blockEditorHelper;
    }


    public void addSensorListener(OrientationDetector.OrientationListener l) {
        if (deviceDataHelper != null) deviceDataHelper.setOrientationListener(l);
    }

    @Override
    public ArrayList<VoiceController.AsrCommand> getAsrCmds() {
        return asrCommands;
    }

    @Override
    protected List<String> getBlockDefinitionsJsonPaths() {
        ArrayList<String> paths = BoardManager.getBlockScripts();
        // Board-specific block scripts are added after the base definitions in a new list, so the
        // base list is left unchanged.
        if (paths != null && paths.size() > 0) {
            ArrayList<String> files = new ArrayList<>();
            files.addAll(blockDefinitionsJsonPaths);
            files.addAll(paths);
            return files;
        } else {
            return blockDefinitionsJsonPaths;
        }
    }

    @Override
    protected CodeGenerationRequest.CodeGeneratorCallback getCodeGenerationCallback() {
        // The callback is created once and the same instance is reused for every request.
        if (codeCallback == null) {
            codeCallback = new CodeGenCallback(this);
        }
        return codeCallback;
    }

    @Override
    protected List<String> getGeneratorsJsPaths() {
        ArrayList<String> paths = BoardManager.getGeneratorScripts();
        // Board-specific generators are added after the base generators in a new list, so the base
        // list is left unchanged.
        if (paths != null && paths.size() > 0) {
            ArrayList<String> files = new ArrayList<>();
            files.addAll(generatorScriptPaths);
            files.addAll(paths);
            return files;
        } else {
            return generatorScriptPaths;
        }
    }


    @Override
    protected String getToolboxContentsXmlPath() {
        return toolboxPath;
    }

    public ImageView getRunButton() {
        return operationButton;
    }

    public void removeSensorListener(OrientationDetector.ShakeListener l) {
        if (deviceDataHelper != null) deviceDataHelper.setShakeListener(l);
    }

    public boolean isRunning2() {
        return isLogExpanded;
    }

    public void setScreenLocked(boolean screenLocked) {
        this.screenLocked = screenLocked;
    }

    public JSParser getJsParser() {
        return jsParser;
    }

    public void showConnectionMenu() {
        if (AppUtils2.isDoubleClick()) return;
        ArrayList<PopupMenuItem> menus = new ArrayList<>();
        menus.add(new PopupMenuItem(getString(R.string.config_connection))); // 手动配置连接方式

        if (isConnected()) {
            Map<String, BitFrameDecoder> map = localService.getMonitor().getDevices();
            List<BitFrameDecoder> decs = new ArrayList<>();
            for (BitFrameDecoder dec : map.values()) {
                // Ready decoders count only on a BitMaker board. Decoders that are not ready count
                // only when their frame type matches the board (241 balance car, 19 piano mini, 17
                // piano).
                if (dec.isReady()) {
                    if (BoardManager.getBoardType() == BoardManager.BoardType.eBitMaker) {
                        decs.add(dec);
                    }
                } else {
                    int type = dec.getFrame().getType();
                    if ((type == 241 && BoardManager.getBoardType() == BoardManager.BoardType.eBalanceCar) ||
                            (type == 19 && BoardManager.getBoardType() == BoardManager.BoardType.ePianoMini) ||
                            (type == 17 && BoardManager.getBoardType() == BoardManager.BoardType.ePiano)) {
                        decs.add(dec);
                    }
                }
            }
            // With more than one candidate device a menu is shown. Otherwise the connection screen
            // opens with request code 22 and closes itself when done.
            if (decs.size() > 1) {
                menus.add(new PopupMenuItem("发现多个可编程设备..."));
                me.kareluo.ui.a_2 popupMenu = new me.kareluo.ui.a_2(BitBlocklyActivity.this);
                popupMenu.u(1);
                popupMenu.s(menus);
                // 菜单激活动作
                popupMenu.t((position, item) -> onConnectionMenuSelected(position, item));
                if (anchorView != null) {
                    popupMenu.j(anchorView);
                }
                return;
            }
        }
        Intent intent = new Intent(this, ConnectionActivity.class);
        intent.putExtra("autoClose", true);
        startActivityForResult(intent, 22);
    }

    public ViewGroup getRootView() {
        return rootLayout;
    }


    public void showHelp() {
        if (webView == null) return;
        webView.clearHistory();
        ArticleDocument doc = getProgramDocument();
        String content = doc.getArticleText().trim();
        // An empty article still posts a placeholder, so the help page never gets empty content.
        if (content.length() == 0) {
            if (AppConfig.isEnglish()) {
                content = "<center><i>Click the Edit button in the upper right corner to edit</i></center>";
            } else {
                content = "<center><i>请编辑内容</i></center>";
            }
        }
        String title = "<font color=#AAAAAA><small><b>keywords:</b> " + doc.getKeywords() + "</small></font>";
        // Base64 padding '=' is replaced with '{' so the encoded values hold no '=', which
        // separates keys from values in form data. For example, "ab" becomes "YWI=" and is sent as
        // "YWI{". The receiving page has to map it back.
        String postData = "title=" + Base64.encodeToString(title.getBytes(), Base64.NO_WRAP).replaceAll("=", "{") + "&content=" + Base64.encodeToString(content.getBytes(), Base64.NO_WRAP).replaceAll("=", "{").replaceAll("\n", "}");
        webView.postUrl("https://help.example/Student/BitAppHelpN.aspx", postData.getBytes());

        final View hlp = findViewById(R.id.layoutHelp);
        if (hlp.getVisibility() != View.VISIBLE) {
            ViewAnimator2.fadeIn(hlp, View.VISIBLE, 500, new AccelerateInterpolator());
        }
    }


    /**
     * 程序保存到设备的结果
     */
    @Override
    public void onResult(boolean result, int status, int requestCode) {
        // Status -1 is ignored. Only request code 242 (saving a program to the device) is handled.
        if (status == -1) {
            return;
        }
        if (requestCode == 242) {
            if (result) {
                Handler handler = blocklyWebHost.getHandler();
                boolean scanning = connectedDevice != null && connectedDevice.getSending();
                BitBlocklyActivity me = this;
                // The refresh is sent after 100 ms. The code package is saved after 1000 ms, and
                // only when the sending flag is not set.
                handler.postDelayed(me::sendRefreshAllMessage, 100);
                if (!scanning)
                    handler.postDelayed(() -> saveCodePackage(status, handler), 1000);
            } else {
                // On failure, the device is still told to refresh everything, with the shoot sound
                // turned off.
                localService.sendMessage(SensorMessage.getRefreshAllMessage().setShootSound(false));
                DialogHelper.showTextMessage(this, "程序保存到设备中失败,请重试!\n检查网络是否正常,代码长度是否过长!");
            }
        }
    }


    public View getAnchorView() {
        return anchorView;
    }

    public void showMessageOnUi(String msg) {
        BitBlocklyActivity me = this;
        runOnUiThread(() -> me.showHtmlMessage(msg));
    }



    public WakeLockHolder getRunController() {
        return configStore;
    }

    public void showHackOverlay(boolean zShow) {
        if (blocklyWebHost == null) {
            return;
        }
        // The popup is inflated once and reused. With clipping off, it may extend past the screen
        // bounds.
        if (hackViewPopup == null) {
            View layout = getLayoutInflater().inflate(R.layout.layout_hackview, null);
            hackViewPopup = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);
            hackViewPopup.setClippingEnabled(false);
            hackViewPopup.setAnimationStyle(R.style.fade_anim_style);
        }
        Handler handler = blocklyWebHost.getHandler();
        if (zShow) {
            loadingLayout.setVisibility(View.VISIBLE);
            hackViewPopup.showAtLocation(rootLayout, Gravity.NO_GRAVITY, 0, 0);
            BitBlocklyActivity me = this;
            // Showing schedules dismissPopup after 2000 ms. Hiding schedules dismissMenu after 500
            // ms.
            handler.postDelayed(me::dismissPopup, 2000);
        } else {
            BitBlocklyActivity me = this;
            handler.postDelayed(me::dismissMenu, 500);
            loadingLayout.setVisibility(View.GONE);
        }
    }

    //获取到本地服务---------------------------
    public LocalService getLocalService() {
        return localService;
    }

}
