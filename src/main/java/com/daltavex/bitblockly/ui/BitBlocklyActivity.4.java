package com.daltavex.bitblockly.ui;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.daltavex.bitblockly.BoardManager;
import com.daltavex.bitblockly.JSParser;
import com.daltavex.bitcore.AppConfig;
import com.daltavex.bitcore.LocalService;
import com.daltavex.bitmaker.R;
import com.daltavex.bitsensorctrlcenter.bitbasic.ui.ProjectBrowserActivity;
import com.daltavex.bitsensorctrlcenter.device.DeviceProgrammer;
import com.daltavex.bitsensorctrlcenter.dialog.WebViewDialog;
import com.google.blockly.android.control.BlocklyController;
import com.google.blockly.android.ui.BlockView;
import com.google.blockly.android.ui.BlockViewFactory;
import com.google.blockly.model.Block;
import com.google.blockly.model.FieldDropdown;
import com.google.blockly.model.FieldNumber;
import com.google.blockly.model.Input;

import app.article.ArticleDocument;
import app.control.button.CameraController;
import app.control.button.ComponentView;
import app.device2.DeviceConnector;
import menu.PopupMenuItem;
import ui.control.ControlPanel;
import schedule.ConnectionHandle;
import schedule.ScheduleEntry;
import speech2.AsrPanel;
import speech2.VoiceController;
import app.util.DialogHelper;
import web.SiteApi;
import app.dornevia.web.WebViewChromeClient;

import me.kareluo.ui.a_2;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class BitBlocklyActivity extends BaseActivity implements SharedPreferences.OnSharedPreferenceChangeListener,
        AsrPanel, DeviceProgrammer.ProgramListener {
    private static String audioDirPath;
    private static String recordDirPath;
    private static String deviceModel;

    private String toolboxPath;
    private boolean isUseSafeBlocks;

    private WebViewChromeClient helpChromeClient;

    private ArticleDocument currentProject;

    private String currentFilePath;
    private ArrayList<File> projectFiles;

    private ViewGroup rootLayout;

    private ControlPanel blocklyEditor;

    private CameraController blocklyWebHost;
    private ImageView addButton;

    private volatile boolean hasScheduledTasks = false;

    private boolean autoConnectEnabled=true;

    private float scaleX=1,scaleY=1;
    private ArrayList<String> pendingItemNames=new ArrayList<>();

    private ImageView operationButton;
    private ImageView imageViewStop,imageViewRun;
    private VoiceController blockPalette;
    private LocalService localService=null;

    // true:一旦没有成功停止，会阻止返回
    private boolean buttonsLocked=false;
    private ArrayList<VoiceController.AsrCommand> asrCommands;
    private JSParser jsParser;
    private ArrayList<String> parseOutput;
    private ViewGroup loadingLayout;
    private a_2 popupMenu=null;
    private ConnectionHandle bluetoothConnection;
    private WebView webView;
    private boolean autoRunRequested;

    private void recenterWorkspace2() {
        BlocklyController controller = getController();
        if(controller != null) {
            controller.recenterWorkspace();
        }
    }

    private void openProject(boolean dlgLoadflag) {
        File f0 = new File(currentFilePath);
        String projPath = f0.getParent();
        if (projPath == null)projPath = "";
        File f1 = new File(projPath);
        // 保存项目目录的修改时间
        long the_time = f1.lastModified();
        audioDirPath = projPath + "/blkAudio";
        recordDirPath = audioDirPath + "/blkRecord";
        deviceModel = projPath + "/blkImage";
        new File(recordDirPath).mkdirs();
        new File(deviceModel).mkdirs();
        // 恢复项目目录的时间
        f1.setLastModified(the_time);

        File[] files = f1.listFiles((File dir, String filename) -> {
            return isValidProjectPath(dir, filename);
        });
        projectFiles.clear();
        if (files != null) {
            Collections.addAll(projectFiles, files);
            Collections.sort(projectFiles, (File f, File g) -> compareFileNames(f, g));
        }
        if (!f0.exists()) {
            // Add page for current file, which will initialize to an empty workspace.
            projectFiles.add(0, f0);
        }

        // Set the index of the current file on the pager.
        updateCurrentFileIndex();
        if (f0.exists()) {
            // Read data from the file.
            loadProject();
            setReadOnlyMode(true);
        } else {
            if (ProjectBrowserActivity.isProjectFile(currentFilePath)) {
                currentProject = new ArticleDocument(BoardManager.getDeviceLevel());
                currentProject.reset(new File(currentFilePath).getName().split("\\.", 2)[0]);
            }
            // Create a new empty workspace.
            onInitBlankWorkspace();
            resetScale();
            blocklyEditor.refreshPanels(true);
            setReadOnlyMode(false);
        }
        // 隐藏加载视图
        if (!dlgLoadflag)
            loadingLayout.setVisibility(View.GONE);
    }

    private void resetTaskState() {
        if (blocklyWebHost != null) {
            blocklyWebHost.onPause();
        }
        setSchedulerActive(false);
    }

    private boolean loadWorkspace(String xml, boolean clear) {
        if (AppConfig.getHostApp().getAppMode() == 1 && currentProject.getOnlineJs().length() > 0)
            return true;

        if (xml == null || xml.length() == 0 || !xml.contains("id=\"startblock\"")) {
            xml = ComponentView.defaultWorkspaceXml(this);
        }
        try {
            boolean autoZoom = scaleX != 1 || scaleY != 1;
            BlocklyController controller = getController();
            if (autoZoom) {
                pendingItemNames.clear();
                controller.setOnBuildBlockListener(new BlockViewFactory.OnBuildBlockListener() {
                    @Override
                    public void onBuildBlock(Block block) {
                        String blockType = block.getType();
                        // 记录需要调整尺寸及位置的积木
                        boolean isOpType = blockType.equals("uicmp_create_n") || blockType.equals("uibtn_create_n")
                                || blockType.equals("uicmp_create") || blockType.equals("uibtn_create")
                                || blockType.equals("uicmp_setwidth") || blockType.equals("uibtn_setval")
                                || blockType.equals("uibtn_setval_n") || blockType.equals("uicmp_html_font");
                        if (isOpType) {
                            pendingItemNames.add(block.getId());
                            Log.d("onBuildBlock", blockType);
                        }
                    }
                });
            }
            controller.loadWorkspaceContents(xml);
            if (autoZoom) {
                controller.setOnBuildBlockListener(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        if (clear) {
            blocklyWebHost.getHandler().postDelayed(() -> recenterWorkspace2(), 500);
        }
        return true;
    }

    private void openUpdatePage2(View v) {
        DialogHelper.showToastText("正在访问软件更新页面");
        SiteApi.openWebPage(this, SiteApi.getAppDownloadUrl());
        exitActivity();
    }

    private void handleBackPressed(boolean isToolbar) {
        // notify web view to close full_screen
        if (helpChromeClient != null && helpChromeClient.getCustomView() != null) {
            helpChromeClient.onHideCustomView();
            return;
        }
        boolean isDlgClose = autoConnectEnabled || (popupMenuOrNull() != null && getController().closeFlyouts());
        if (!isDlgClose) {
            if (jsParser == null) {
                // In case it was not yet initialized.
                Log.d("bitblock", "mParser == null ,exit");
                if (EventBus.getDefault().isRegistered(this)) {
                    EventBus.getDefault().unregister(this);
                }
                finish();
            } else if (jsParser.isBusy()) {
                // 已经启动程序或动作
                if (getBlocklyUiController().isRemoteLocked() && buttonsLocked) {
                    if (isToolbar)
                        DialogHelper.showPopupAt(this, findViewById(R.id.toolbar), "停止程序后再退出", null, false, 1000,
                                null, new Point(0, 0));
                    else
                        DialogHelper.showPopupMenu(this, operationButton, "停止程序后再退出", 0, false,
                            1000, null);
                } else {
                    if (popupMenu != null) {
                        popupMenu.dismiss();
                    }
                    popupMenu = new a_2(this);
                    popupMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            popupMenu = null;
                        }
                    });
                    popupMenu.u(1);
                    popupMenu.s(Arrays.asList(
                            new PopupMenuItem(this.getString(R.string.program_stop_query)),
                            new PopupMenuItem(this.getString(R.string.yes))
                    ));
                    popupMenu.t((position, menuItem) -> onRetryClicked(position, menuItem));

                    if (isToolbar)
                        popupMenu.k(findViewById(R.id.toolbar), new Point(0, 0));
                    else
                        popupMenu.j(operationButton);
                }
            } else
                reloadEditor();
        }
    }

    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
    private void initHelpWebView() {
        findViewById(R.id.imageViewCloseHelp).setOnClickListener(v -> this.onHelpOpened(v));
        webView = (WebView) findViewById(R.id.webViewHelp);
        WebSettings webSettings = webView.getSettings();
        // 不保存表单数据
        webSettings.setSaveFormData(false);
        webView.clearFormData();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.addJavascriptInterface(this, "bitmakerWebView");
        webSettings.setUserAgentString(WebViewDialog.getUserAgentForIPadWechat());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        helpChromeClient = new WebViewChromeClient(this, webView, rootLayout);
        webView.setWebChromeClient(helpChromeClient);
        webView.setWebViewClient(new WebViewClient() {
            private String failingUrl = "";
            private void showLoginInvalid() {
                DialogHelper.showMessage(BitBlocklyActivity.this, R.string.alert_login_info_invalid);
            }

            private void checkLoginResult(WebView view, String html) {
                // 判断返回码
                if (html.equals("\"{\\\"r\\\":\\\"0\\\"}\"")) {
                    view.post(() -> showLoginInvalid());
                }
            }

            private FileInputStream openModuleFile(String baseDir, String path) throws FileNotFoundException {
                File file = new File(baseDir + path);
                boolean inside;
                try {
                    String basePath = new File(baseDir).getCanonicalPath();
                    String filePath = file.getCanonicalPath();
                    String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
                    inside = filePath.equals(basePath) || filePath.startsWith(prefix);
                } catch (IOException e) {
                    inside = false;
                }
                if (!inside) {
                    throw new FileNotFoundException(path);
                }
                return new FileInputStream(file);
            }

            private void showErrorPage(WebView view) {
                view.stopLoading();
                // 加载本地错误页面
                view.loadUrl("file:///android_asset/error.htm");
            }

            private void handleLoadError(WebView view, int errorCode, String failedUrl) {
                // failedUrl 是错误对应的url， errorCode对应错误码
                // 只对网络类错误显示本地错误页面
                if (errorCode == ERROR_IO || errorCode == ERROR_CONNECT || errorCode == ERROR_HOST_LOOKUP || errorCode == ERROR_UNKNOWN) {
                    failingUrl = failedUrl;
                    showErrorPage(view);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                view.loadUrl("javascript:var v=document.getElementsByTagName('iframe');\n" +
                        "if (v && v[0]){v=v[0];var src=v.getAttribute('src');if(src.indexOf('youku')>0){v.setAttribute('width','100%');v.setAttribute('height',v.offsetWidth*0.8);}}\n");

                // 当用户在错误页按刷新按钮时，采用上次加载失败的地址重新加载
                if (url.startsWith("file:///android_asset/error.htm")) {
                    if (failingUrl.contains("BitAppHelpN.aspx"))
                        view.loadUrl("javascript:setRefreshAction('bitmakerWebView.showBitAppHelp();');");
                    else
                        view.evaluateJavascript("setRefreshHref('" + failingUrl + "');",null);
                } else if (url.startsWith("https://m.maker-site.example/api/SignIn.aspx")) {
                    view.evaluateJavascript("document.body?document.body.innerText:''", html -> checkLoginResult(view, html));
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                handleLoadError(view, errorCode, failingUrl);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // 证书无效时不继续加载
                handler.cancel();
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                String host = uri.getHost();
                if ("bitapppi".equals(host)) {
                    // Load image from module path. 从模块路径加载图片
                    try {
                        String path = uri.getPath();
                        String imagePath = "/__cover__".equals(path)
                                ? "/" + ProjectBrowserActivity.getProjectCover(BitBlocklyActivity.getImagePath())
                                : path;
                        return new WebResourceResponse("image/*", "UTF-8",
                                openModuleFile(BitBlocklyActivity.getImagePath(), imagePath));
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                } else if ("bitapppa".equals(host)) {
                    // Load audio from module path. 从模块路径加载音频
                    try {
                        String path = uri.getPath();
                        return new WebResourceResponse("audio/*", "UTF-8",
                                openModuleFile(BitBlocklyActivity.getWorkspaceTitle(), path));
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                } else if ("bitapppv".equals(host)) {
                    // Load video from module path. 从模块路径加载视频
                    try {
                        String path = uri.getPath();
                        return new WebResourceResponse("video/*", "UTF-8",
                                openModuleFile(BitBlocklyActivity.getImagePath(), path));
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                if (url.contains("//m.maker-site.example/?app=1") || url.contains("m=Bitmaker&a=download") || url.endsWith(".bitapp")) {
                    SiteApi.openWebPage(BitBlocklyActivity.this, url);
                    return true;
                }

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    webView.loadUrl(url);
                    return true;
                }
                return false;
            }
        });
    }

    private void openProjectFile(File f0, File tagFile, ArticleDocument prj, View v) {
        loadTemplateAsync(f0, tagFile.getParent(), prj);
    }

    public boolean isRunning() {
        DeviceConnector connector = (localService == null) ? null : localService.getConnector();
        return connector != null && connector.isConnected();
    }
    public boolean isHelpVisible() {
        return findViewById(R.id.layoutHelp).getVisibility()==View.VISIBLE;
    }

    public boolean isScreenKeepOn() {
        return rootLayout.getKeepScreenOn();
    }

    public void parseCode(String code) {
        jsParser.parseCode(code, parseOutput);
    }

    public boolean isStopPending() {
        return buttonsLocked;
    }

    public void setSchedulerActive(boolean isOn) {
        if(blockPalette!=null)
            blockPalette.setScheduleActive(isOn);
    }

    public void applyBlockSizeFields(String blockId) {
        BlockViewFactory fc = getController().getWorkspaceHelper().getBlockViewFactory();
        BlockView bv = fc.getViewById(blockId);
        if (bv == null)return;
        Block block = bv.getBlock();
        String blockType = block.getType();
        boolean resizeRequired=false;
        if(blockType.equals("uicmp_create_n") || blockType.equals("uibtn_create_n")) {
            Input input=block.getInputByName("LEFT");
            Block block2=input==null?null:input.getConnectedBlock();
            if (block2 != null && block2.isShadow()) {
                FieldNumber field = (FieldNumber) block2.getFieldByName("NUM");
                scaleNumberField(field, true);
                resizeRequired=true;
            }
            input=block.getInputByName("TOP");
            block2=input==null?null:input.getConnectedBlock();
            if (block2 != null && block2.isShadow()) {
                FieldNumber field = (FieldNumber) block2.getFieldByName("NUM");
                scaleNumberField(field, false);
                resizeRequired=true;
            }

            block2=block.getInputByName("TEXT").getConnectedBlock();
            String connblType=block2==null?"":block2.getType();
            if(connblType.equals("uicmp_imgfile")||connblType.equals("uicmp_qrcode")
                    ||connblType.equals("uicmp_camera")||connblType.equals("uicmp_shape_n")||connblType.equals("uicmp_shape")||connblType.equals("uicmp_dotscr")) {
                FieldNumber field = (FieldNumber) block2.getFieldByName("WIDTH");
                scaleNumberField(field, true);
                field = (FieldNumber) block2.getFieldByName("HEIGHT");
                scaleNumberField(field, false);
                resizeRequired=true;
            }
        }else if(blockType.equals("uicmp_create") || blockType.equals("uibtn_create")) {
            FieldNumber fieldNum = (FieldNumber) block.getFieldByName("LEFT");
            scaleNumberField(fieldNum, true);
            fieldNum = (FieldNumber) block.getFieldByName("TOP");
            scaleNumberField(fieldNum, false);

            Block connblock=block.getInputByName("TEXT").getConnectedBlock();
            String connblType=connblock==null?"":connblock.getType();
            if(connblType.equals("uicmp_imgfile")||connblType.equals("uicmp_qrcode")
                    || connblType.equals("uicmp_camera")||connblType.equals("uicmp_shape_n") || connblType.equals("uicmp_shape")||connblType.equals("uicmp_dotscr")) {
                FieldNumber field = (FieldNumber) connblock.getFieldByName("WIDTH");
                scaleNumberField(field, true);
                field = (FieldNumber) connblock.getFieldByName("HEIGHT");
                scaleNumberField(field, false);
            }

            resizeRequired=true;
        }else if(blockType.equals("uicmp_setwidth")){
            Input input = block.getInputByName("WIDTH");
            Block block2=input==null?null:input.getConnectedBlock();
            if (block2 != null && block2.isShadow()) {
                FieldNumber field = (FieldNumber) block2.getFieldByName("NUM");
                scaleNumberField(field, true);
                resizeRequired=true;
            }
        }else if(blockType.equals("uibtn_setval")||blockType.equals("uibtn_setval_n")){
            Block block2=block.getInputByName("TEXT").getConnectedBlock();
            String connblType=block2==null?"":block2.getType();
            switch (connblType){
                case "uicmp_btnpos":
                case "uicmp_btnsize": {
                    Input input = block2.getInputByName("X");
                    if(input==null)input = block2.getInputByName("WIDTH");
                    Block valueBlock = input == null ? null : input.getConnectedBlock();
                    if (valueBlock != null && valueBlock.isShadow()) {
                        FieldNumber field = (FieldNumber) valueBlock.getFieldByName("NUM");
                        scaleNumberField(field, true);
                        resizeRequired = true;
                    }
                    input = block2.getInputByName("Y");
                    if(input==null)input = block2.getInputByName("HEIGHT");
                    valueBlock = input == null ? null : input.getConnectedBlock();
                    if (valueBlock != null && valueBlock.isShadow()) {
                        FieldNumber field = (FieldNumber) valueBlock.getFieldByName("NUM");
                        scaleNumberField(field, false);
                        resizeRequired = true;
                    }
                    break;
                }
                case "uicmp_shape":
                case "uicmp_imgfile":
                case "uicmp_shape_n":
                case "uicmp_camera": {
                    FieldNumber field = (FieldNumber) block2.getFieldByName("WIDTH");
                    scaleNumberField(field, true);
                    field = (FieldNumber) block2.getFieldByName("HEIGHT");
                    scaleNumberField(field, false);
                    resizeRequired = true;
                    break;
                }
                case "uicmp_btnmove": {
                    FieldDropdown field1=(FieldDropdown)block2.getFieldByName("AXIS");
                    Input input1 = block2.getInputByName("VALUE");
                    block2 = input1 == null ? null : input1.getConnectedBlock();
                    if (block2 != null && block2.isShadow()) {
                        int m = field1.getSelectedIndex();
                        if(m>=0 && m<=2) {
                            FieldNumber field = (FieldNumber) block2.getFieldByName("NUM");
                            if(m==2)
                                scaleNumberFieldAverage(field);
                            else
                                scaleNumberField(field, m == 0);
                            resizeRequired = true;
                        }
                    }
                    break;
                }
            }

        }else if(blockType.equals("uicmp_html_font")){
            Input input = block.getInputByName("SIZE");
            Block block2=input==null?null:input.getConnectedBlock();
            if (block2 != null && block2.isShadow()) {
                FieldNumber field = (FieldNumber) block2.getFieldByName("NUM");
                scaleNumberField(field, true);
                resizeRequired=true;
            }
        }

        if(resizeRequired)
            autoRunRequested =true;
    }

    public boolean isBlockChanged() {
        return autoRunRequested;
    }

    public String scheduleTask(VoiceController.MatchResult value, boolean bateOnce) {

        if(value==null){
            return "任务未识别";
        }
        boolean isSchedule=value.fuzzy;
        if(isSchedule){
            ScheduleEntry[] schedules=bluetoothConnection.findSchedules(value.text);
            if(schedules.length>0){
                long time=schedules[0].getRunDate().getTime();
                if(time>=System.currentTimeMillis()){
                    jsParser.getScheduleTasks().put(time,value);
                } else {
                    if(bateOnce)
                        blocklyWebHost.postMessageObj(11,"任务添加失败，请添加未来的时间");
                    return "过期任务计划";
                }
                if(bateOnce && (time-System.currentTimeMillis())>3000) {
                    blocklyWebHost.postMessageObj(11, schedules[0].name + " 的计划添加成功");
                }
                hasScheduledTasks =true;
                return value.value.toString();
            }else {
                if (bateOnce) {
                    blocklyWebHost.postMessageObj(11, "任务添加失败，请告知任务执行时间");
                }
            }
            return "无任务计划时间";
        }else{
            String cmdName=asrCommands.get(value.index).getText();
            if(cmdName.endsWith("*"))cmdName=cmdName.substring(0,cmdName.length()-1);
            String itemName;
            if(value.value==null)
                itemName=cmdName+":::"+cmdName;
            else
                itemName=cmdName+":::"+value.value;
            blocklyWebHost.getJsBridge().sendEvent("asr:"+value.index,itemName);
        }
        return "任务执行完毕";
    }
}
