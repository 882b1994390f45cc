package com.daltavex.bitblockly.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Size;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.daltavex.bitblockly.AppSettings;
import com.daltavex.bitblockly.BoardManager;
import com.daltavex.bitblockly.JSParser;
import com.daltavex.bitcore.AppConfig;
import com.daltavex.bitcore.LocalService;
import com.daltavex.bitcore.sensormessage.SensorMessage;
import com.daltavex.bitmaker.R;
import com.daltavex.bitsensorctrlcenter.bitbasic.ui.ProjectBrowserActivity;
import com.daltavex.bitsensorctrlcenter.device.DeviceProgrammer;
import com.daltavex.bitsensorctrlcenter.device.custom.BitSensorMessageCustom;
import com.daltavex.bitsensorctrlcenter.dialog.WebViewDialog;
import com.google.blockly.model.BlocklySerializerException;
import com.hjq.toast.ToastUtils;

import org.greenrobot.eventbus.EventBus;

import app.dornevia.web.UserSession;
import app.article.ArticleDocument;
import connection.ConnectionHandle;
import app.control.button.CameraController;
import app.control.button.ComponentView;
import app.device2.BitFrameDecoder;
import menu.PopupMenuItem;
import ui.control.ControlPanel;
import speech2.AsrPanel;
import speech2.VoiceController;
import app.util2.UriPathResolver;
import app.util.AppUtils2;
import app.util.BitmapUtils;
import app.util.DialogHelper;
import app.util.FileUtils;
import app.util.NavHistory;
import app.util.OrientationDetector;
import app.util.WakeLockHolder;
import app.web.CookieHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BitBlocklyActivity extends BaseActivity implements SharedPreferences.OnSharedPreferenceChangeListener, AsrPanel, DeviceProgrammer.ProgramListener {
    private static String pendingFilePath;

    private WakeLockHolder configStore;

    private ViewGroup loadingLayout;

    private boolean isWorkspaceDirty = false;
    private boolean isFirstLoad;

    private boolean autoConnectEnabled = true;

    private boolean destroyed = false;


    private ArticleDocument currentProject;
    private ArrayList<VoiceController.AsrCommand> asrCommands;
    private VoiceController blockPalette;
    private CameraController blocklyWebHost;

    private List<String> blockDefinitionsJsonPaths;
    private List<String> generatorScriptPaths;
    public String currentToolboxPath;
    private String toolboxPath;

    private ViewGroup rootLayout;
    private TextView progressText;
    private TextView messageText;

    private ImageView operationButton;
    private ImageView imageViewStop;
    private ImageView deviceStatusIcon;
    private ImageView audioIndicator;

    private ControlPanel blocklyEditor;

    private String currentFilePath;
    private ArrayList<File> projectFiles;
    private int currentFileIndex;
    private boolean autoRunRequested;

    private JSParser jsParser;

    private float scaleX = 1.0F;
    private float scaleY = 1.0F;

    private ArrayList<String> pendingItemNames = new ArrayList<>();

    private Runnable pauseTask = this::doPauseTask;

    private LocalService localService = null;
    private CodeGenCallback codeCallback = null;
    private long lastRunClickTime = 0;
    private long lastSaveTime = 0;
    private long lastScanTime = 0;
    
    
    private int retryCount = 0;
    
    private NavHistory codeWriter;

    private View lastTouchedView = null;
    
    private boolean buttonsLocked = false;
    private boolean screenLocked = false;

    private boolean connectPrompted = false;
    
    private boolean isLogExpanded = false;
    
    private me.kareluo.ui.a_2 popupMenu = null;
    
    
    private ConnectionHandle bluetoothConnection = null;
    private DeviceProgrammer connectedDevice = null;
    private int connectionRetries = 0;
    
    private long lastLoadTime = 0;
    
    
    private String appVersion = "";
    
    private boolean autoSaveEnabled = true;
    private boolean forceRefresh = false;
    
    private View anchorView = null;
    private WebView webView = null;
    private OrientationDetector deviceDataHelper;

    /**
     * 设置积木定义、代码生成器和工具箱的资源路径，按界面语言区分。
     */
    private void loadBlockAssetPaths() {
        // Generator scripts are the same for every language. Only block definitions and the
        // toolbox switch to the English paths.
        generatorScriptPaths = Arrays.asList(
                "bitblockly/bitmake/generators.js",
                "bitblockly/generators.js"
        );

        if (AppConfig.isEnglish()) {
            blockDefinitionsJsonPaths = Arrays.asList(
                    "bitblockly/en/bitmake/bitmake_blocks.json",
                    "bitblockly/en/bitmake/bitmake_blocks_legacy.json",
                    "bitblockly/en/bitmake/piano_blocks.json",
                    "bitblockly/en/bitmake/piano_blocks_mini.json",
                    "bitblockly/en/level0/logic_blocks.json",
                    "bitblockly/en/level0/loop_blocks.json",
                    "bitblockly/en/level0/math_blocks.json",
                    "bitblockly/en/level0/control_blocks.json",
                    "bitblockly/en/level0/variable_blocks.json",
                    "bitblockly/en/level0/text_blocks.json",
                    "bitblockly/en/level0/audio_blocks.json",
                    "bitblockly/en/level1/list_blocks.json"
            );
            currentToolboxPath = "bitblockly/en/bitmake/bitmake_toolbox.xml";
        } else {
            blockDefinitionsJsonPaths = Arrays.asList(
                    "bitblockly/bitmake/bitmake_blocks.json",
                    "bitblockly/bitmake/bitmake_blocks_legacy.json",
                    "bitblockly/bitmake/piano_blocks.json",
                    "bitblockly/bitmake/piano_blocks_mini.json",
                    "bitblockly/level0/logic_blocks.json",
                    "bitblockly/level0/loop_blocks.json",
                    "bitblockly/level0/math_blocks.json",
                    "bitblockly/level0/control_blocks.json",
                    "bitblockly/level0/variable_blocks.json",
                    "bitblockly/level0/text_blocks.json",
                    "bitblockly/level0/audio_blocks.json",
                    "bitblockly/level1/list_blocks.json"
            );
            currentToolboxPath = "bitblockly/bitmake/bitmake_toolbox.xml";
        }
    }

    /**
     * Level is applied only when positive, and the UID only when it is not the 0xFFFFFFFF "no ID"
     * value. Device code and UI binding are always updated.
     */
    private void applyLayoutSettings(int productType, int productLevel, long productId) {
        if (productLevel > 0) {
            BoardManager.setDeviceLevel(productLevel);
        }
        // 4294967295L (0xFFFFFFFF) 表示没有设备 ID
        if (productId != 4294967295L) {
            BoardManager.setDeviceUid(productId);
        }
        BoardManager.setDeviceCode(productType);
        getBlocklyUiController().bindDevice(productType);
    }

    /**
     * 打开项目中的图片资源目录
     */
    public static void openImageManager(Context ac, String dirPath){
        Intent intent = new Intent(ac.getString(R.string.filebrowser_show_action));
        intent.putExtra("rootPath", dirPath);
        intent.putExtra("isSelectFile", false);
        // Extensions are concatenated glob patterns with no separator between them.
        intent.putExtra("fileExt", "*.png*.jpg*.bmp*.jpeg*.gif*.svg*.mp4*.3gp*.mov*.bitlnk*.html");
        intent.putExtra("titlePrefix", ac.getString(R.string.image_manage));
        intent.putExtra("showAdd",true);
        ac.startActivity(intent);
    }

    private void startDeviceScan() {
        if (destroyed) {
            return;
        }
        BoardManager.pickDevice(anchorView, localService, (productType, productLevel, productId) -> applyLayoutSettings(productType, productLevel, productId));
        getBlocklyUiController().onSensorDataChanged();
    }

    /**
     * 打开项目文件
     */
    private void openProjectFile(String filePath, boolean reloadEditor) {
        if (blocklyWebHost == null) {
            return;
        }
        // Remote mode is on in app mode 1, or whenever the caller asks for an editor reload.
        boolean isRemoteMode = AppConfig.getInstance().getAppMode() == 1 || reloadEditor;
        // The match ignores case, so a path differing only in letter case counts as the file
        // already open and is not reloaded.
        if (!filePath.equalsIgnoreCase(currentFilePath)) {
            // While a program runs, switching files waits until the operation button is enabled
            // again. Otherwise the toast is shown and the call does nothing.
            if (isRunning2()) {
                // 如果程序正在运行
                if (!operationButton.isEnabled()) {
                    // ui 还未解锁，提示等待
                    DialogHelper.showToastText("操作太快，请稍后重试");
                    return;
                }
            } else if (!isFirstLoad) {
                // 程序未运行，但不是首次加载
                reloadCurrentProgram();
            }
            // A negative device level means it is unknown. It is read from the file, and if still
            // negative the editor is reloaded instead of opening the file.
            if (BoardManager.getDeviceLevel() < 0) {
                int deviceLevel = ProjectBrowserActivity.readProjectVersion(filePath);
                if (deviceLevel < 0) {
                    reloadEditor();
                    return;
                }
                BoardManager.setDeviceLevel(deviceLevel);
            }
            showStatusText("正在加载新程序文件...");
            loadingLayout.setVisibility(View.VISIBLE);
            if (!isRemoteMode && blocklyEditor != null) {
                blocklyEditor.hideControlLayout();
            }
            // currentFilePath is set before the delayed open, so a repeated call with the same
            // path takes the same-file branch below.
            currentFilePath = filePath;
            // The delay is 100 ms while the control panel width is still 0 or 1, which gives
            // layout a chance to run. Once the panel is wider, the file opens with no delay.
            long delay = 100;
            if (blocklyEditor != null && blocklyEditor.getCtrlPanel().getSize().getWidth() > 1) {
                delay = 0;
            }
            boolean finalIsRemoteMode = isRemoteMode;
            blocklyWebHost.getHandler().postDelayed(() -> openFileAtPath(filePath, finalIsRemoteMode), delay);
        } else if (!isRunning2() && blocklyWebHost != null && isRemoteMode) {
            connectPrompted = false;
            blocklyWebHost.getHandler().post(this::reloadIfIdle);
        }
    }

    private static void showQrCancelledToast() {
        DialogHelper.showToastText("您取消了扫描二维码");
    }

    /**
     * 打开项目中的音频资源目录
     */
    public static void openAudioManager(Context appCtx, String dirPath) {
        Intent intent = new Intent(appCtx.getString(R.string.filebrowser_show_action));
        intent.putExtra("rootPath", dirPath);
        intent.putExtra("isSelectFile", false);
        intent.putExtra("fileExt", "*.wav*.mp3*.m4a");
        intent.putExtra("titlePrefix", appCtx.getString(R.string.audio_manage));
        intent.putExtra("audioRecordMode", true);
        intent.putExtra("showAdd",true);
        appCtx.startActivity(intent);
    }

    private static void showQrCancelledToastAlt() {
        DialogHelper.showToastText("您取消了扫描二维码");
    }

    /**
     * 将照片添加到项目图片资源目录下
     */
    private void importImageFile(Uri uri) {
        // A null result means the Uri could not be resolved and keeps the default "invalid image"
        // message.
        String filePath = UriPathResolver.resolveFile(this, uri, AppConfig.getImageDir());
        String msg = "无效的图片";
        if(filePath != null) {
            boolean isBitImage = true;
            int resultCode = 0;

            File imgFile = new File(filePath);
            String fName = imgFile.getName();
            // GIFs and uncompressible files are kept as they are and only size-checked. The limit
            // is 5*1000*1024 = 5,120,000 bytes, and anything larger sets resultCode 1.
            if(fName.endsWith(".gif") || AppConfig.isUncompressible(fName)) {
                //不能压缩GIF
                if(imgFile.length() > 5*1000*1024) {
                    resultCode = 1;//图片文件太大
                }
            }else {
                UserSession session = UserSession.load(this);
                // The compressed copy goes into the image dir with user name and millis appended.
                // For example, "cat.png" by user "u" at 1700000000000 becomes
                // "cat$u_1700000000000.png".
                String dstImg = AppConfig.getImageDir()+"/"+ FileUtils.getBaseName(fName);
                dstImg += "$"+session.getUserName()+"_"+System.currentTimeMillis();
                dstImg += "."+FileUtils.getFileExtension(fName);

                // If compression fails, isBitImage is false and the "invalid image" toast is
                // shown.
                isBitImage = BitmapUtils.compress(filePath, BitmapUtils.Quality.high, dstImg);
                imgFile = new File(dstImg);
            }
            if(isBitImage) {
                if(resultCode == 0) {
                    final String url = "https://www.share.example/2/?m=BitAppShare&a=viewfile&name=" + imgFile.getName();
                    // The upload path returns early, and both callbacks clear the edit-text
                    // waiting state.
                    ProjectBrowserActivity.uploadFile(this, imgFile, loadingLayout,
                            new CookieHelper.ActionCallback() {
                                @Override
                                public void onSuccess() {
                                    getJsParser().setEditTextWaiting(false);
                                }

                                @Override
                                public void onFailure() {
                                    JSParser jsParser = getJsParser();
                                    jsParser.setVarValueInJS(jsParser.waitingVarName, url, false);
                                    getJsParser().setEditTextWaiting(false);
                                }
                            });
                    return;
                }
                msg = "选择图片大小超过5MB，不可分享";
            }
        }
        // 一些提示信息
        getJsParser().setEditTextWaiting(false);
        DialogHelper.showToastTextWithDuration(msg,3);
        loadingLayout.setVisibility(View.GONE);
    }

    private boolean onRetryClicked(int position, PopupMenuItem item) {
        // Position 0 is not handled and returns false.
        if (position == 0) {
            return false;
        }
        stopProgram();
        // The reload waits 600 ms after stopping the program.
        blocklyWebHost.getHandler().postDelayed(this::reloadEditor, 600);
        return true;
    }
    private void onSaveRetryClick(Bundle savedInstanceState, View view) {
        initActivity(savedInstanceState);
    }

    /**
     * 退出当前 Activity
     */
    private void onExitClick(View view) {
        exitActivity();
    }
    private void scheduleDeviceCheck() {
        if (BoardManager.getBoardType() == BoardManager.BoardType.eBitMaker) {
            // The mismatch check runs only for eBitMaker boards, 1 s later.
            blocklyWebHost.getHandler().postDelayed(this::checkDeviceMismatch, 1000);
        }
    }
    private void onAutoScaleAll(View view) {
        // 同步所有块尺寸
        for (String blockId : pendingItemNames) {
            applyBlockSizeFields(blockId);
        }
        resetScale();

        // 解除只读锁定
        setReadOnlyMode(false);

        if (isBlockChanged()) {
            runProgram(false);
        }

        //弹出提示气泡
        DialogHelper.showToastRes(R.string.auto_scale_done);
    }

    private void onImportClick(View view) {
        String defaultXmlPath = ComponentView.defaultWorkspaceXml(this);
        loadWorkspace(defaultXmlPath, true);
        // The loaded default path is pushed onto the history after loading.
        codeWriter.push(defaultXmlPath);
    }
    private void scheduleRefreshBlocks() {
        blocklyWebHost.getHandler().postDelayed(() ->
                saveWorkspaceSnapshot(), 100);
    }
    private void promptConnectDevice() {
        SparseArray parameterItems = BoardManager.getParamItems();
        // Nothing is shown while the log is collapsed or when there are no parameter items.
        if (!isLogExpanded || parameterItems.size() <= 0) {
            return;
        }
        // The two-button dialog is used only in app mode 1 with a device that is not sending.
        // Otherwise a popup shows for 2000.
        if (AppConfig.getInstance().getAppMode() == 1 && connectedDevice != null && !connectedDevice.getSending()) {
            DialogHelper.showTwoButtonDialog(this, Html.fromHtml(getString(R.string.ctrl_mode_need_to_connect_device_message)),
                    getString(R.string.query), getString(R.string.connect_device), view -> {
                        onConnectClick(view);
                    },
                    getString(R.string.cancel), view -> {
                        onCancelConnectClick(view);
                    });
        } else {
            DialogHelper.showPopupMenuWithIcon(this, anchorView, getString(R.string.click_to_connect_device), null, false, 2000, view -> {
                        onConnectRetry(view);
                    }
            );
        }
    }

    private void checkDeviceMismatch() {
        if (destroyed) {
            return;
        }
        BitFrameDecoder deviceMessage = localService.getMonitor().getDecoder("242," + BoardManager.getDeviceCode());
        // When the project name differs from the device frame's name, ignoring case, the program
        // is saved to the device.
        if (deviceMessage != null && !currentProject.getName().equalsIgnoreCase(deviceMessage.getFrame().getName())) {
            saveToDevice();
        }
    }

    private void onRefreshRequest(View view) {
        stopProgram();
        reloadWorkspace();
        autoRunRequested = false;
    }

    private void onConnectClick(View view) {
        stopProgram();
        connectDevice();
    }

    private void showRefreshedToast() {
        stopProgram();
        DialogHelper.showToastText("已刷新界面");
    }

    // 在程序列表中找到当前文件的位置
    private void updateCurrentFileIndex() {
        // When currentFilePath is not in the list, the index stays 0. This match is
        // case-sensitive, unlike the one in openProjectFile.
        currentFileIndex = 0;
        for (int i = 0; i < projectFiles.size(); i++) {
            if (projectFiles.get(i).getAbsolutePath().equals(currentFilePath)) {
                currentFileIndex = i;
                break;
            }
        }
    }

    private void onRetryConnect(View view) {
        checkBeforeConnect();
    }

    private void sendRefreshAllMessage() {
        localService.sendMessage(SensorMessage.getRefreshAllMessage().setShootSound(false));
    }

    private void onCancelConnectClick(View view) {
        DialogHelper.showPopupMenuWithIcon(this, anchorView, getString(R.string.click_to_connect_device), null, false, 2000, view2 -> {
                    onRetryConnect(view2);
                }
        );
    }

    private void showSavedToast() {
        sendDeviceName();
        DialogHelper.showToastTextWithLength("\uD83D\uDE00 \uD83D\uDE00 \uD83D\uDE00\n\n程序已永久保存到设备",1,1);
    }

    private void onConnectRetry(View view) {
        checkBeforeConnect();
    }

    private void saveCodePackage(int codeIndex, Handler handler) {
        localService.sendMessage(BitSensorMessageCustom.getSaveCodePackageMessage(codeIndex).setShootSound(false));
        // The toast follows 200 ms after the save message is sent.
        handler.postDelayed(this::showSavedToast, 200);
    }

    private void initActivity(final Bundle savedInstanceState) {

        // Project config must be loaded before the views and toolbox are set up, since both read
        // BoardManager.
        BoardManager.loadProjectConfig(currentFilePath);


        blocklyWebHost = new CameraController(this);
        setupContentView(savedInstanceState);

        // Fullscreen applies only in landscape.
        if (isLandscape()) {
            // 全屏
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        }

        rootLayout = (ViewGroup) findViewById(R.id.layoutRoot);
        progressText = (TextView) findViewById(R.id.textViewProgress);
        loadingLayout = (ViewGroup) findViewById(R.id.progressView);
        loadingLayout.setVisibility(View.VISIBLE);

        int mode = AppConfig.getInstance().getAppMode();
        switch (mode) {
            case 1:
                setupToolbar(true, R.drawable.ic_mode_app_white_24dp);
                break;
            case 2:
                setupToolbar(true, R.drawable.ic_mode_beginner_white_24dp);
                break;
            default:
                setupToolbar(true, R.drawable.ic_mode_expert_white_24dp);
                break;
        }
        setTitle("");

        String toolboxConfigPath =null;
        // Toolbox path priority is saved instance state, then BoardManager, then a mode default.
        // Modes other than 2 use currentToolboxPath, which is null until assigned, for example by
        // loadBlockAssetPaths.
        if (savedInstanceState != null) {
            toolboxConfigPath = savedInstanceState.getString("toolboxXMLPath");
        } else {
            toolboxConfigPath = BoardManager.getToolboxPath();
        }
        if (toolboxConfigPath != null) {
            toolboxPath = toolboxConfigPath;
        } else {
            switch (mode) {
                case 2:
                    // 新手
                    toolboxPath = AppConfig.isEnglish()
                            ? "bitblockly/en/level0/toolbox.xml"
                            : "bitblockly/level0/toolbox.xml";
                    break;
                case 1:
                    // 软件
                    toolboxPath = currentToolboxPath;
                    break;
                default:
                    // 专家
                    toolboxPath = currentToolboxPath;
                    break;
            }
        }

        AppSettings settings = AppSettings.getInstance();
        if (settings != null) {
            settings.registerListener(this);
        }

        asrCommands = new ArrayList<>();

        blockPalette = new VoiceController(this);

        ArrayList callbackProcessors = new ArrayList<>();

        blocklyWebHost.setProcessors(callbackProcessors);


        // A shortcut launch whose target file is missing exits at once.
        if (getIntent().getBooleanExtra("shortcut", false)) {
            if (!new File(currentFilePath).exists()) {
                ToastUtils.show(AppConfig.isEnglish()
                        ? "The file the shortcut points to does not exist"
                        : "快捷方式指向的文件不存在！");
                exitActivity();
                return;
            }
        }
        // An unknown level is read from the file. Only eBitMaker boards exit on a negative result;
        // other boards store it as is.
        if (BoardManager.getDeviceLevel() < 0) {
            int productType = ProjectBrowserActivity.readProjectVersion(currentFilePath);
            if (productType < 0 && (BoardManager.getBoardType() == BoardManager.BoardType.eBitMaker)) {
                ToastUtils.show("设备等级不存在！");
                exitActivity();
                return;
            } else {
                BoardManager.setDeviceLevel(productType);
            }
        }
        // An existing project is kept. Only a missing one is created at the current device level.
        if(currentProject == null) {
            currentProject = new ArticleDocument(BoardManager.getDeviceLevel());
        }
        jsParser = new JSParser(blocklyWebHost);
        blocklyEditor = new ControlPanel(blocklyWebHost);
        setupViews(savedInstanceState);
    }

    private void resetWorkspaceIfNotMain() {
        stopProgram();
        // Requires currentFileIndex to be within projectFiles.
        if(!(projectFiles.get(currentFileIndex).getAbsolutePath().equals(currentFilePath))) {
            blocklyEditor.getCtrlPanel().clear();
            DialogHelper.showToastText("运行的不是主程序，已清空界面");
        }
    }

    private boolean onLoadedItemClicked(String[] names, int position, PopupMenuItem item) {
        // Menu positions are one ahead of the names array, so position 0 would index -1.
        int index = position - 1;
        switchToolbox(index);
        DialogHelper.showToastTextWithDuration("已加载" + names[index], 1);
        return true;
    }
    private void openProjectAt(int index) {
        // Out-of-range indexes are ignored. Valid ones always open with an editor reload.
        if (index < 0 || index >= projectFiles.size()) {
            return;
        }
        currentFileIndex = index;
        openProjectFile(projectFiles.get(index).getAbsolutePath(), true);
    }

    private void copyTemplateMedia(File templateFile, String savePath, View view2) {
        // 复制资源文件
        ProjectBrowserActivity.importProjectFiles(this, templateFile, savePath);
    }

    private void showWebviewDialogFor(String url) {
        WebViewDialog.showWebviewDialog(this, url, false, true, null, null, true);
    }
    private void loadTemplateAsync(File templateFile, String savePath, ArticleDocument template) {
        loadingLayout.setVisibility(View.VISIBLE);
        runOnUiThread(() -> applyTemplate(template, templateFile, savePath));
    }
    private void onTemplateLoaded() {
        loadingLayout.setVisibility(View.GONE);
        // The loading view is hidden even when the activity is already destroyed.
        if (destroyed) {
            return;
        }
        // 复位一次
        try {
            // History restarts from the template's workspace. A serialization failure is only
            // printed, and the success toast still shows.
            codeWriter.reset(serializeWorkspace());
        } catch (BlocklySerializerException e) {
            e.printStackTrace();
        }
        DialogHelper.showToastTextWithDuration("模板加载成功！", 1);
        autoRunRequested = false;
    }
    private void startAfterLoad() {
        startProgram();
    }
    private void onTemplateLoadRetry(View view) {
        exitActivity();
    }
    /**
     * If the file's orientation differs from the screen, only the path and config are stored and
     * the orientation is locked, and loading stops here. An unreadable file skips this check and
     * loads normally.
     */
    private void openFileAtPath(String filePath, boolean reloadEditor) {
        String fileContent = FileUtils.readTextFile(filePath);
        if (fileContent != null) {
            ArticleDocument temp = new ArticleDocument();
            temp.parse(fileContent);
            // True when exactly one of the file and the screen is landscape.
            if ((temp.isLandscape() && !isLandscape() ||
                    !temp.isLandscape() && isLandscape())) {
                if (EventBus.getDefault().isRegistered(this)) {
                    EventBus.getDefault().unregister(this);
                }
                // 文件的横竖屏与当前不一致，切换屏幕方向
                currentFilePath = filePath;
                BoardManager.loadProjectConfig(currentFilePath);
                lockOrientation(temp.isLandscape());
                return;
            }
        }
        stopProgramInternal(false);
        // The control panel keeps its content when the editor is being reloaded.
        if (blocklyWebHost != null && !reloadEditor) {
            blocklyEditor.getCtrlPanel().clear();
        }
        currentFilePath = filePath;
        BoardManager.loadProjectConfig(currentFilePath);
        openProject(reloadEditor);
        showStatusText("BIT AI");
        // Only a reload starts the program, posted so it runs after openProject.
        if (reloadEditor) {
            blocklyWebHost.getHandler().post(this::startAfterLoad);
        }
    }
    private void applyTemplate(ArticleDocument template, File templateFile, String savePath) {
        // Scale maps template coordinates onto this canvas. For example, a 1280x720 panel and a
        // 640x360 template give scaleX = scaleY = 2.0. A zero or negative template dimension falls
        // back to resetScale.
        Size expectSize = blocklyEditor.getCtrlPanel().getSize();
        Size templateSize = template.getCanvasSize();
        if(expectSize.equals(templateSize)) {
            scaleX = 1f;
            scaleY = 1f;
        }else if(templateSize.getHeight()>0&&templateSize.getWidth()>0) {
            scaleX = ((float)expectSize.getWidth())/((float)templateSize.getWidth());
            scaleY = ((float)expectSize.getHeight())/((float)templateSize.getHeight());
        }else {
            resetScale();
        }
        // The project takes the template's canvas size, even when that size is zero.
        currentProject.setCanvasSize(templateSize.getWidth(), templateSize.getHeight());
        if (loadWorkspace(template.getBlocks(), true)) {
            // Media copying is offered only when the template lives outside the save directory.
            if(!templateFile.getParent().equals(savePath)) {
                DialogHelper.showQueryDialog(this,
                        "要复制模板中相关的图片和声音等媒体文件吗？",
                        view2 -> {
                            copyTemplateMedia(templateFile, savePath, view2);
                        });
            }
            Handler handler = blocklyWebHost.getHandler();
            // Without a host handler, a Handler on the current thread's looper is used.
            if (handler == null) {
                handler = new Handler();
            }
            handler.postDelayed(this::onTemplateLoaded, 200);
        } else {
            loadingLayout.setVisibility(View.GONE);
            DialogHelper.showQueryDialog(this,
                    Html.fromHtml("模板加载失败！请重新打开程序！"),
                    view2 -> {
                        onTemplateLoadRetry(view2);
                    });
        }
    }
    private void reloadIfIdle() {
        if(!isRunning2()) {
            startProgram();
        }
    }

    /**
     * App回退
     */
    private void finishBackPressed(){
        // This goes straight to BaseActivity's back handling.
        super.onBackPressed();
    }

    private void openWithSystemApp(String url) {
        AppUtils2.openTaobaoShop(this, url);
    }
    private void openWithBrowser(String url) {
        AppUtils2.openTaobaoGoods(this, url);
    }

    private static boolean isValidProjectPath(final File file, final String filePath) {
        return ProjectBrowserActivity.isProjectFile(filePath);
    }
    // 项目有改动时写回项目文件
    public static void saveProjectIfValid(ArticleDocument currentProject, String currentFilePath) {
        if (ProjectBrowserActivity.isProjectFile(currentFilePath)) {
            if (currentProject != null && currentProject.isModified()) {
                currentProject.setUpdateTime(null);
                currentProject.setModified(false);
                FileUtils.writeText(currentProject.toString(), currentFilePath);
                File dir = new File(currentFilePath).getParentFile();
                if (dir != null) {
                    FileUtils.touchFile(dir);
                }
            }
        }
    }
    private static int compareFileNames(File file1, File file2) {
        // Case-insensitive name order, for sorting project files.
        return file1.getName().compareToIgnoreCase(file2.getName());
    }


    private static void showRemoteIdSetToast() {
        DialogHelper.showToastText("成功设置 远程控制项目ID");
    }
}
