package com.daltavex.bitblockly.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;

import com.daltavex.bitblockly.AppSettings;
import com.daltavex.bitblockly.JSParser;
import com.daltavex.bitblockly.SensorRegistry;
import com.daltavex.bitcore.AppConfig;
import com.daltavex.bitcore.LocalService;
import com.daltavex.bitcore.ai.YOLOv4;
import com.daltavex.bitmaker.R;
import com.daltavex.bitsensorctrlcenter.bitbasic.ui.ProjectBrowserActivity;
import com.daltavex.bitsensorctrlcenter.device.DeviceProgrammer;
import com.daltavex.bitsensorctrlcenter.dialog.RecyclerDialogFactory;
import com.daltavex.bittoy.ToyProjectsActivity;
import com.foamtrace.photopicker.ImageConfig;
import com.foamtrace.photopicker.PhotoPickerPortraitActivity;
import com.foamtrace.photopicker.SelectModel;
import com.foamtrace.photopicker.intent.PhotoPickerIntent;
import com.google.blockly.model.BlocklySerializerException;
import com.hjq.toast.ToastUtils;

import speech2.VoiceController;
import speech2.AsrPanel;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;

import app.util.DialogHelper;
import app.util.FileUtils;
import app.util.AppUtils2;
import app.util.NavHistory;
import app.util.WakeLockHolder;
import app.util.DisplayUtils;
import app.util.OrientationDetector;

import dialog.AppDialog;

import app.article.ArticleDocument;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ui.control.CustomControlPage;
import ui.control.ControlPanel;
import ui.control.SensorInfoPage;

import app.control.button.CameraController;

import app.util2.QrCodeHandler;
import app.util2.UriPathResolver;

import bitlnk.BitlnkDevice;
import bitlnk.BitlnkInfo;

/**
 * BitBlockly积木编程界面(Activity)
 */
public class BitBlocklyActivity extends BaseActivity implements SharedPreferences.OnSharedPreferenceChangeListener, AsrPanel, DeviceProgrammer.ProgramListener {
    //打开的程序与当前界面方向不一致
    private boolean suppressRefresh;
    private ControlPanel blocklyEditor;
    private WakeLockHolder configStore;
    private SensorRegistry blockEditorHelper;
    private JSParser jsParser;
    private VoiceController blockPalette;
    private ArrayList<VoiceController.AsrCommand> asrCommands;
    private OrientationDetector deviceDataHelper;
    private String toolboxPath;
    private View bottomBar;
    private DeviceProgrammer connectedDevice;
    private NavHistory codeWriter;
    //当前正在编辑的文件
    private String currentFilePath;
    private WebView webView;
    private PopupWindow hackViewPopup;
    private ViewGroup loadingLayout;
    private ImageView imageViewStop;
    private Timer autoSaveTimer;
    private TextView progressText;
    private ImageView audioIndicator;
    private ImageView deviceStatusIcon;
    private EditText editText = null;
    private boolean autoSaveEnabled;
    private String appVersion;
    private CameraController blocklyWebHost;
    private ArticleDocument currentProject;
    private volatile boolean hasScheduledTasks = false;
    private boolean destroyed = false;
    private LocalService localService = null;
    private ServiceConnection serviceConnection = new LocalServiceConnection(this);

    private long lastSaveTime = 0;
    private boolean connectPrompted = false;

    private boolean programRunning = false;
    private me.kareluo.ui.a_2 popupMenu = null;

    /**
     * 显示当前所有排程计划
     */
    public void showScheduledTasks() {
        // Keys are times in milliseconds, shown in each row with the yyyy-MM-dd HH:mm:ss pattern.
        // An empty map shows a toast instead of the dialog.
        ConcurrentHashMap<Long, VoiceController.MatchResult> tasks = jsParser.getScheduleTasks();
        if (tasks.size() == 0) {
            DialogHelper.showToastText("没有任务计划");
            return;
        }

        // Both lists are filled in the same loop, so a row index in the dialog maps to its task's
        // time key.
        ArrayList<Long> keys = new ArrayList<>();
        ArrayList<RecyclerDialogFactory.TextItem> items = new ArrayList<>();

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        for (Long time : tasks.keySet()) {
            VoiceController.MatchResult mr = tasks.get(time);
            keys.add(time);
            Spanned s1 = Html.fromHtml(mr.text);
            Spanned s2 = Html.fromHtml("<small><font color=yellow>" + simpleDateFormat.format(new Date(time)) + "</font></small>");
            items.add(new RecyclerDialogFactory.TextItem(s1, s2));
        }

        RecyclerDialogFactory factory = new RecyclerDialogFactory(this);
        AppDialog dlg = factory.createTextDialog("任务计划管理", "点击任务项可以删除任务", items, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, final int which) {
                // With no program running the tasks are already cleared, so the list is stale and
                // nothing is deleted.
                if (!programRunning) {
                    DialogHelper.showTextMessageDismiss(BitBlocklyActivity.this, "程序停止了，任务已被清空", getString(R.string.message), new DialogInterface.OnDismissListener() {
                        public void onDismiss(DialogInterface dialog) {
                            dialog.dismiss();
                        }
                    });
                    return;
                }

                final RecyclerDialogFactory.TextItem item = items.get(which);
                DialogHelper.showQueryDialog(BitBlocklyActivity.this, "确定要删除该任务吗？\n\n" + item.content, view -> {
                    // Checked again because the program may have stopped, clearing the tasks,
                    // while the confirmation dialog was open.
                    if (!programRunning) {
                        DialogHelper.showTextMessageDismiss(BitBlocklyActivity.this, "程序停止了，任务已被清空", getString(R.string.message), new DialogInterface.OnDismissListener() {
                            public void onDismiss(DialogInterface dialog) {
                                dialog.dismiss();
                            }
                        });
                        return;
                    }

                    //删除排程任务
                    Long key = keys.remove(which);
                    // Because which is an int, keys.remove(which) and this call both remove by
                    // position. That keeps the two lists aligned with the dialog rows, and the
                    // Long taken from keys then deletes the entry from the live task map.
                    items.remove(which);
                    tasks.remove(key);
                    DialogHelper.showToastText(items.size() + " 项任务计划");

                    Object adapter = ((AppDialog) dialog).getAdapter();
                    if(adapter instanceof RecyclerView.Adapter){
                        ((RecyclerView.Adapter)adapter).notifyDataSetChanged();
                    }

                    hasScheduledTasks = true;
                });
            }
        });

        if (dlg != null) {
            dlg.show();
        }
    }

    public OrientationDetector getDeviceDataHelper() {
        return deviceDataHelper;
    }

    /**
     * May be called from any thread, and the status text is always set on the UI thread.
     */
    public void showTipMessage(String msg) {
        Log.d("showTipMessage", msg);

        runOnUiThread(() -> setStatusText(msg));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 121:
                if (resultCode == RESULT_OK) {
                    Uri uri = data.getData();
                    if (uri != null) {
                        loadingLayout.setVisibility(View.VISIBLE);
                        // Posting with a 100 ms delay lets the UI thread draw the loading layout
                        // before the import runs.
                        blocklyWebHost.getHandler().postDelayed(() -> importImageFile(uri), 100);
                    } else {
                        // Clears the waiting state of the edit text when no usable image comes
                        // back.
                        getJsParser().setEditTextWaiting(false);
                        DialogHelper.showToastTextWithDuration("无效的图片",3);
                    }
                } else {
                    //图片取消选择后的提示
                    getJsParser().setEditTextWaiting(false);
                    DialogHelper.showToastTextWithDuration("未选择图片",2);
                }
                break;
            case 102:
                if (resultCode == RESULT_OK && data != null) {
                    String filePath = data.getStringExtra("filePath");
                    if (filePath != null && currentFilePath != null) {
                        // The file being edited cannot be its own template.
                        if (filePath.equals(currentFilePath)) {
                            DialogHelper.showTextMessage(this, "不可选择自身作为模板文件");
                            return;
                        }

                        final File template = new File(filePath);
                        final File out = new File(currentFilePath);
                        String code = FileUtils.readTextFile(template);
                        if (code == null) {
                            DialogHelper.showMessage(this, R.string.load_file_error);
                            return;
                        }

                        final ArticleDocument loader = new ArticleDocument(-1);

                        switch (loader.parse(code)) {
                            case tooOld:
                                DialogHelper.showQueryDialog(this, getString(R.string.project_new_app_old), view -> openUpdatePage2(view));
                                break;
                            case ok: {
                                // The template is loaded into the directory of the file being
                                // edited.
                                String newDir = out.getParent();
                                if (loader.isLandscape() != isLandscapeMode()) {
                                    DialogHelper.showQueryDialog(this, Html.fromHtml("模板中的界面方向跟当前程序界面<font color=yellow>方向不一致</font>，加载后界面元素的<font color=yellow>尺寸和位置可能不正常</font>，建议先<font color=yellow>旋转屏幕</font>再重新加载该模板文件。<br><br>确定仍要加载该模板文件吗？"), view -> onTemplateOrientationConfirm(template, out, loader, view));
                                } else {
                                    loadTemplateAsync(template, newDir, loader);
                                }
                                break;
                            }
                            case fail:
                                DialogHelper.showMessage(this, R.string.load_file_error);
                                break;
                        }
                    }
                }
                break;
            case 22:
                if (localService != null) {
                    // Scanning starts 500 ms later, and only while the local service is bound.
                    // Otherwise the result is only logged.
                    blocklyWebHost.getHandler().postDelayed(() -> {
                        startDeviceScan();
                    }, 500);
                } else {
                    Log.d("null", "AppConfig.BITMAKE_CHANGE_CONNECTION_REQUESTCODE  serviceBinder is null");
                }
                break;
            case 106:
                if (resultCode == RESULT_OK) {
                    loadProject();
                    invalidateOptionsMenu();
                }
                break;
            //二维码扫描结果
            case 10:
                if (resultCode == RESULT_OK) {
                    QrCodeHandler qrCodeHandler = new QrCodeHandler(this, new QrCodeHandler.ResultListener() {
                        @Override
                        public void onFinished() {

                        }

                        @Override
                        public void onSend(int sendWhat, String result) {
                            handleScanResult(result);
                        }

                        @Override
                        public void onFailed() {
                            // On failure or cancel, the remote control dialog is reopened and the
                            // toast follows 500 ms later.
                            blocklyEditor.showRemoteControlDialog(BitBlocklyActivity.this, true);
                            blocklyWebHost.getHandler().postDelayed(() -> showScanFailedToast(), 500);
                        }

                        private void showScanFailedToast() {
                            DialogHelper.showToastText("扫描二维码失败");
                        }

                    });

                    qrCodeHandler.setSendToDevice(true);
                    qrCodeHandler.onActivityResult(requestCode, resultCode, data);
                } else {
                    blocklyEditor.showRemoteControlDialog(BitBlocklyActivity.this, true);
                    blocklyWebHost.getHandler().postDelayed(() -> showQrCancelledToast(), 500);
                }
                break;
            case 101:
                if (resultCode == RESULT_OK) {
                    // A publish extra publishes the work through the remote panel when one exists,
                    // and the panels are refreshed either way. On cancel, help is shown unless it
                    // is already visible.
                    if (data != null && data.getBooleanExtra("publish",false)) {
                        final SensorInfoPage mpage = blocklyEditor.getRemotePanel();
                        if (mpage != null) {
                            mpage.publishWork(this);
                        }
                    }
                    refreshPanels(true);
                }else{
                    if(findViewById(R.id.layoutHelp).getVisibility() != View.VISIBLE){
                        showHelp();
                    }
                }
                break;
            //插入文本到等待输入的编辑框
            case 113: {
                if (resultCode == RESULT_OK) {
                    String result = data.getStringExtra("result");
                    if (result != null && editText != null) {
                        editText.getText().insert(editText.getSelectionStart(), result);
                    }
                }
                // Cleared on every outcome so a later result never inserts into a field that is no
                // longer waiting.
                editText = null;
                break;
            }
            case 114: {
                if (resultCode == RESULT_OK && data != null) {
                    if (data.getBooleanExtra("pickimage", false)) {
                        //改为从相册选择图片
                        ImageConfig config = new ImageConfig();
                        // Only a single JPEG or PNG image can be picked, and minSize limits which
                        // images are listed.
                        config.minSize = 2048L;
                        config.mimeType = new String[]{"image/jpeg", "image/png"};
                        PhotoPickerIntent pickerIntent = new PhotoPickerIntent(this, PhotoPickerPortraitActivity.class);
                        pickerIntent.setSelectModel(SelectModel.SINGLE);
                        pickerIntent.setImageConfig(config);
                        // The picked image comes back under request code 10, so it goes through
                        // the same QR handling as a camera scan.
                        startActivityForResult(pickerIntent, 10);
                    } else {
                        handleScanResult(data.getStringExtra("result"));
                    }
                } else {
                    blocklyEditor.showRemoteControlDialog(this, true);
                    blocklyWebHost.getHandler().postDelayed(() -> showQrCancelledToastAlt(), 500);
                }
                break;
            }

            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        handleBackPressed(false);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onDestroy unregisters this listener and calls AppSettings.reset.
        AppSettings.initialize(this);

        loadBlockAssetPaths();

        resetState();

        String filePath = null;

        if (savedInstanceState != null) {
            // The saved "isRunning" flag is restored into connectPrompted.
            connectPrompted = savedInstanceState.getBoolean("isRunning");

            //来自onSaveInstanceState的当前文件路径
            filePath = savedInstanceState.getString("workspaceFilePath");
        } else {
            Intent startIntent = getIntent();
            if (startIntent.getData() != null) {
                // A URI is resolved to a file in the temp directory. If that is not a project
                // file, the filePath extra is used instead.
                filePath = UriPathResolver.resolveFile(this, startIntent.getData(), AppConfig.getTmpDir());
                if (!ProjectBrowserActivity.isProjectFile(filePath)) {
                    filePath = startIntent.getStringExtra("filePath");
                }
            } else {
                filePath = startIntent.getStringExtra("filePath");
            }
        }

        // Without a file the activity exits and opens a project list. That is the brand's toy list
        // when a brand other than BitMake is set, and the project browser otherwise.
        if (filePath == null) {
            ToastUtils.show("未指定文件");
            exitActivity();

            if (AppConfig.brandIdName != null && !"BitMake".equals(AppConfig.brandIdName)) {
                Intent intent = new Intent(this, ToyProjectsActivity.class);
                intent.putExtra("brandIdName", AppConfig.brandIdName);
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, ProjectBrowserActivity.class);
                startActivity(intent);
            }
            return;
        }

        currentFilePath = filePath;
        String content = FileUtils.readTextFileByPath(currentFilePath);
        if (content != null) {
            //提取文件以获取界面方向
            ArticleDocument p = new ArticleDocument();
            p.parse(content);
            // True when the file's saved orientation differs from the screen's. In that case
            // onCreate returns before initActivity, and onDestroy checks this flag to skip tearing
            // down parts that were never set up.
            suppressRefresh = (p.isLandscape() && !isLandscapeMode() || (!p.isLandscape() && isLandscapeMode()));
            if (suppressRefresh) {
                // Devices reported as wide low-density or as televisions are not rotated. The user
                // instead chooses between opening in the current orientation and closing.
                if (!DisplayUtils.hasWideLowDensityDisplay(this) && !DisplayUtils.isTelevision(this)) {
                    //重新设置方向
                    if (EventBus.getDefault().isRegistered(this)) {
                        EventBus.getDefault().unregister(this);
                    }
                    // This instance returns without calling initActivity, so EventBus is
                    // unregistered first and the instance receives no events.
                    lockOrientation(p.isLandscape());
                } else {
                    String m = p.isLandscape() ? "当前设备只支持 竖屏，要打开的程序是 横屏，是否要以 竖屏 的方式打开程序吗？" : "当前设备只支持 横屏，要打开的程序是 竖屏，是否要以 横屏 的方式打开程序吗？";
                    DialogHelper.showTwoButtonDialog(this, m, "屏幕不可旋转", "继续打开", view -> onSaveRetryClick(savedInstanceState, view), "关闭程序", view -> onExitClick(view));
                }
                return;
            }
        }

        initActivity(savedInstanceState);
    }

    @SuppressLint("InflateParams")
    @Override
    protected View onCreateContentView(int i) {
        return getLayoutInflater().inflate(R.layout.activity_bitblockly, null);
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        return super.onCreateDialog(id, args);
    }

    @Override
    protected void onDestroy() {
        destroyed = true;

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        DialogHelper.resetShowing();

        if (hackViewPopup != null) {
            hackViewPopup.dismiss();
        }

        if (popupMenu != null) {
            popupMenu.dismiss();
        }

        // Nothing below was initialised when onCreate returned early on an orientation mismatch,
        // so only the popups, dialogs and EventBus are released.
        if (suppressRefresh) {
            super.onDestroy();
            return;
        }

        // A running program is stopped before the parser is destroyed.
        if (jsParser != null) {
            if (jsParser.isBusy()) {
                stopProgram();
            }
            jsParser.onDestroy();
        }

        if (autoSaveTimer != null) {
            autoSaveTimer.purge();
            autoSaveTimer.cancel();
            autoSaveTimer = null;
        }

        if (blockPalette != null) {
            blockPalette.release();
            blockPalette = null;
        }

        if (deviceDataHelper != null) {
            deviceDataHelper.stop();
            deviceDataHelper = null;
        }

        AppSettings appSettings = AppSettings.getInstance();
        if (appSettings != null) {
            appSettings.unregisterListener(this);
        }

        if (blocklyEditor != null) {
            CustomControlPage controlPanel = blocklyEditor.getCtrlPanel();
            if (controlPanel != null) {
                controlPanel.stopUpdateTimer();
            }
        }

        if (stateReceiver != null) {
            try {
                unregisterReceiver(stateReceiver);
            } catch (Exception e) {
            }
            stateReceiver = null;
        }

        if (blocklyWebHost != null) {
            blocklyWebHost.destroy();
        }

        if (webView != null) {
            webView.stopLoading();
            // The WebView is detached from its container before it is destroyed.
            ViewGroup container = (ViewGroup) findViewById(R.id.layoutHelp);
            container.removeView(webView);
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }

        if (configStore != null) {
            configStore.destroy();
            configStore = null;
        }


        // unbindService throws when the service is not bound, and that failure is ignored.
        try {
            unbindService(serviceConnection);
            Log.i("BitBlockly", "BitBlocklyActivity销毁,关闭服务...");
        } catch (Exception e) {

        }

        if (connectedDevice != null) {
            connectedDevice.removeListener(this);
            connectedDevice.unregister();
            connectedDevice = null;
        }

        AppSettings.reset();

        YOLOv4.release();

        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final VoiceController.StateEvent event) {
        // Runs on the main thread. The handler registered under 1000 is cast to BitlnkInfo, so it
        // must be that type. A state of 0 may activate it, and any other state deactivates it.
        BitlnkDevice hostHandler = blockEditorHelper.getHandler(1000);
        if (event.state == 0) {
            if (hostHandler != null) {
                BitlnkInfo info = (BitlnkInfo) hostHandler;
                if (info.isActive()) {
                    info.activate();
                }
            }
        } else {
            if (hostHandler != null) {
                ((BitlnkInfo) hostHandler).deactivate();
            }
        }
    }

    @Override
    protected void onInitBlankWorkspace() {
        // autoSaveEnabled acts as a one-shot skip: when set, this call only clears it and updates
        // the name, leaving the workspace as it is.
        if (autoSaveEnabled) {
            autoSaveEnabled = false;
        } else {
            loadWorkspace(appVersion, true);
            //增加一个全局变量
            getController().addVariable("n");
            //加载完成后,存储到undo
            try {
                // The serialized blank workspace, holding the global variable n, becomes both the
                // project's blocks and the undo baseline. If serialization fails, both keep their
                // earlier state.
                String content = serializeWorkspace();
                currentProject.setBlocks(content);
                codeWriter.reset(content);
            } catch (BlocklySerializerException e) {
                e.printStackTrace();
            }
        }
        updateProjectName();
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        AppUtils2.showOverflowIcons(menu);
        return super.onMenuOpened(featureId, menu);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        //两秒内重复的请求忽略
        if (System.currentTimeMillis() - lastSaveTime < 2000) {
            return;
        }

        // Intents arriving within 2000 ms of the last accepted one are dropped by the check above.
        // The time is recorded before the checks below, so an intent rejected there still starts a
        // new 2000 ms window.
        lastSaveTime = System.currentTimeMillis();
        if (blockly == null) {
            Log.i("blkrun", "onNewIntent mBlockly == null");
            return;
        }

        // Path priority is the filePath extra first, then a data URI resolved into the temp
        // directory if it is a project file, and otherwise the file already open. With neither an
        // extra nor a URI, the panels are also refreshed.
        String output = intent.getStringExtra("filePath");
        if (output == null) {
            Uri data = intent.getData();
            if (data != null) {
                output = UriPathResolver.resolveFile(this, data, AppConfig.getTmpDir());
                if (!ProjectBrowserActivity.isProjectFile(output)) {
                    output = currentFilePath;
                }
            } else {
                output = currentFilePath;
                refreshPanels(false);
            }
        }

        // Reached only when no file is open. The exit is delayed by 1000 ms on the host handler,
        // and without a host the activity stays open.
        if (output == null) {
            ToastUtils.show(R.string.file_does_not_exist);
            if (blocklyWebHost != null) {
                blocklyWebHost.getHandler().postDelayed(() -> {
                    exitActivity();
                }, 1000);
            }

            return;
        }

        //文件有效性检测
        if (!new File(output).exists()) {
            ToastUtils.show(R.string.file_does_not_exist);
            return;
        }

        if (connectedDevice != null) {
            // Clears the device's sending state before another project is opened.
            connectedDevice.setSending(false);
        }

        openProjectFile(output, intent.getBooleanExtra("shortcut", false));
    }

}
