/*
 * Hosts a two-page editor for one device program: page 0 edits sensors, page 1 edits program
 * lines, and the result is saved to a file, to the history space or to the connected device.
 * onCreate binds BitMakeService; once it connects, a DeviceProgrammer is created with this
 * activity as its listener and reports upload results through onResult, onSuccess and onFailure.
 * Code enters through loadCode, whether from the temporary store, a QR scan via QrCodeHandler,
 * undo/redo history or the share flag read in onResume. buildDeviceCode joins the exported program
 * text with the sensor page's DeviceUI, and each change pushes a header-prefixed snapshot into a
 * NavHistory built with 10. The loading flag blocks leaving while a delayed load is queued, and
 * codeModified decides whether leaving first saves or asks for a file.
 */
package com.daltavex.bitsensorctrlcenter.bitbasic.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.daltavex.bitblockly.BoardManager;
import com.daltavex.bitcore.AppConfig;
import com.daltavex.bitcore.LocalService;
import com.daltavex.bitcore.deviceui.DeviceUI;
import com.daltavex.bitcore.deviceui.SensorUIItem;
import com.daltavex.bitcore.sensormessage.SensorMessage;
import com.daltavex.bitmaker.R;
import com.daltavex.bitsensorctrlcenter.BitMakeService;
import com.daltavex.bitsensorctrlcenter.FileBrowserActivity;
import com.daltavex.bitsensorctrlcenter.device.DeviceProgrammer;
import com.daltavex.bitsensorctrlcenter.device.custom.BitSensorMessageCustom;
import com.daltavex.bitsensorctrlcenter.device.DeviceView;
import com.daltavex.bitsensorctrlcenter.utils.ui.NoSlideViewPager;
import com.daltavex.zxing.ScanQRCodeActivity;
import com.github.lzyzsd.circleprogress.CircleProgress;
import com.hjq.toast.ToastUtils;

import app.article.ProgramSerializer;
import app.block.pin.BaseBlock;
import app.block.pin.ModuleManager;
import app.device2.BitFrameDecoder;
import app.device2.DeviceConnector;
import app.scan.ServiceBoundActivity;
import app.util.AppUtils2;
import app.util.DialogHelper;
import app.util.FileUtils;
import app.util.NavHistory;
import app.util.SnackbarHelper;
import app.util2.QrCodeHandler;

import host.ProgramHost;



import menu.PopupMenuItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Timer;

import me.kareluo.ui.PopupMenuView;

/**
 * Serves as the ProgramHost for SensorPage and ProgramPage, giving them the shared ModuleManager,
 * ProgramSerializer, main handler and each other, and receives upload outcomes as a
 * ProgramListener.
 */
public class BitBasicActivity extends ServiceBoundActivity implements ProgramHost, DeviceProgrammer.ProgramListener {
    private View rootLayout;
    private NoSlideViewPager viewPager;

    /**
     * Its onSend result is fed into onProgramReceived; in onActivityResult, any request code other
     * than 103 and 17 is offered to it first, and super only sees codes it does not claim.
     */
    private QrCodeHandler loadHelper;


    private SensorPage sensorPage;
    private ProgramPage programPage;

    private Button sensorTabButton;
    private Button programTabButton;


    /**
     * 0 is the sensor page and 1 is the program page; it is restored from saved state or the
     * "defaultIndex" extra and then kept current by updatePageTabs.
     */
    private int currentPage;
    private ImageView editModeIcon;
    private View progressBar;

    private ModuleManager settings;

    private ProgramSerializer programEditor;
    /**
     * Set true after every load and by setCodeModified(true), and cleared by a save; when true,
     * onBackPressed saves or asks for a file before leaving.
     */
    private boolean codeModified = false;
    /**
     * Starts false so that setEditMode(true) in onCreate gets past its early return and actually
     * applies the icon and drag state.
     */
    private boolean editMode = false;

    private final NavHistory history= new NavHistory(10);//撤销/重做所使用的代码历史记录。
    private String filePath = null;//文件路径
    /**
     * -1 counts as offline: the save paths then keep the code local and skip sending it to the
     * device.
     */
    private int deviceAddr;
    /**
     * 4294967295L is treated as an unregistered device: UI upload is refused, and sendDeviceName
     * does not adopt that value.
     */
    private long deviceId;
    /**
     * Chooses the code header from buildHeaderForLevel and which sub-sensor configurations
     * sendCode allows.
     */
    private int deviceLevel;


    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Stays null until the service connection is established, because it needs the LocalService.
     */
    private DeviceProgrammer deviceClient =null;

    private PopupWindow loadingPopup;


    /**
     * Created in onCreate and purged and cancelled in onDestroy.
     */
    private Timer timer =null;
    /**
     * True while a delayed load is queued; onBackPressed refuses to leave while it is set.
     */
    public boolean loading=false;

    /**
     * 服务相关
     */
    private LocalService localService =null;
    /**
     * On connect, the binder is cast to LocalBinder, the service is kept, and a DeviceProgrammer
     * is built with this activity registered as its listener; disconnect clears only localService.
     */
    private ServiceConnection serviceConnection2 = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            LocalService.LocalBinder localBinder = (LocalService.LocalBinder) iBinder;
            localService = localBinder.getService();
            deviceClient = new DeviceProgrammer(localService, BitBasicActivity.this);
            deviceClient.addListener(BitBasicActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            localService = null;
        }
    };

    /**
     * 隐藏加载动画
     */
    private void hideLoadingPopup() {
        // Posted 2 s after showLoadingPopup(true) shows the popup.
        loadingPopup.dismiss();
    }


    @Override
    public boolean onMenuOpened(int featureId, final Menu menu) {
        AppUtils2.showOverflowIcons(menu);
        return super.onMenuOpened(featureId, menu);
    }

    /**
     * Forwards a changed program index to the program page, which opens that line for editing.
     */
    public void onProgramIndexChanged(final int index) {
        programPage.editLine(index);
    }

    @Override
    public BitBasicActivity getActivity() {
        return this;
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public BitBasicActivity getBitBasicActivity() {
        return this;
    }

    /**
     * Re-hides the system UI on each landscape ACTION_DOWN and still passes the event on, so the
     * bars stay hidden after a touch.
     */
    @Override
    public boolean dispatchTouchEvent(final MotionEvent ev) {
        //保持隐藏导航栏
        if ((ev.getAction() == MotionEvent.ACTION_DOWN) && isLandscape()) {
            hideSystemUi();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public ModuleManager getSettings() {
        return settings;
    }

    @Override
    public Handler getHandler() {
        return mainHandler;
    }

    @Override
    public void onSensorSelected(final int position) {
        // Selection on the sensor page deletes the sensor at that position.
        sensorPage.deleteSensor(position);
    }

    public void onProgramSelected(final int position) {
        programPage.showHint(position);
    }

    /**
     * Routes a palette click by page: page 0 adds a sensor at position, page 1 inserts new lines
     * there, and any other page value does nothing.
     */
    @Override
    public void onItemClicked(int position) { // 传感器或者编程界面点击事件
        if (currentPage == 0)
            sensorPage.addSensor(position);
        else if (currentPage == 1)
            programPage.insertNewLinesAt(position);
    }

    @Override
    public boolean isEditMode() {
        return editMode;
    }

    @Override
    public void queryEnterEditable(View anchor) {
        showEditModePopup(anchor, true);
    }

    @Override
    public SensorPage getSensorPage() {
        return sensorPage;
    }

    /**
     * When marked modified, snapshots the full header-prefixed code into history for undo; if
     * buildDeviceCode returns null because of an export error, no snapshot is pushed but the flag
     * still stays true. Passing false only clears the flag.
     */
    @Override
    public void setCodeModified(boolean modified) {
        this.codeModified = modified;
        if (codeModified) {
            String code = buildDeviceCode();
            if (code != null) {
                code = programEditor.buildHeaderForLevel(deviceLevel) + code;
                history.push(code);
            }
        }
    }

    @Override
    public ProgramSerializer getCodeEditor() {
        return programEditor;
    }

    @Override
    public String getFilePath() {
        return filePath;
    }

    @Override
    public long getDeviceUid() {
        return deviceId;
    }

    public View getRootView() {
        return rootLayout;
    }

    @Override
    public ProgramPage getProgramPage() {
        return programPage;
    }

    @Override
    public int getCurrentPage() {
        return currentPage;
    }

    @Override
    public int getDeviceLevel() {
        return deviceLevel;
    }

    @Override
    public void onIfItemCreated() {
        // The if editors announce themselves; the statement dialog offers the matching endif.
    }

    public boolean isReadOnly() {
        return false;
    }



    /**
     * Classifies incoming code by prefix: "#program" is a fragment (1), "#BitMakerUI>>" or "#0@"
     * is a sensor UI (2), and anything else, including null, is a full program (0). For example,
     * "#0@..." gives 2, so the current sensors are not cleared before it loads.
     */
    public void onProgramReceived(String code) {

        //判断是程序片段还是传感器界面，都不是则是程序
        // 0：程序，1：程序片段，2：传感器界面
        int modelType = 0;
        if (code != null)
            if (code.startsWith("#program")) modelType = 1;
            else if (code.startsWith("#BitMakerUI>>") || code.startsWith("#0@")) modelType = 2;

        // Only a full program replacing modified code asks first. Fragments are appended after the
        // existing program, and UIs load without a prompt.
        if (BitBasicActivity.this.codeModified && modelType == 0) {
            //已经修改过，但加载的是程序
            String msg = "程序已修改, 确定要用新程序覆盖吗?\n";
            DialogHelper.showConfirmDialog(BitBasicActivity.this, msg, "询问",
                    target -> {
                        // Confirmed overwrite; cancelling the dialog only shows the "no new
                        // program" toast.
                        loadCodeWithProgress(code, target);
                    }, BitBasicActivity::showNoNewProgram);
        } else {
            // Unconfirmed path: shows progress, clears the sensors only for a full program, sets
            // loading, and runs onNewCodeLoaded 100 ms later on the main handler.
            setProgressVisible(true);
            //加载提示，准备载入程序

            //如果是程序，则清除界面
            if (modelType == 0) sensorPage.clearSensors();
            loading = true;
            mainHandler.postDelayed(() -> {
                //加载主要代码过程

                onNewCodeLoaded(code);
            }, 100);
        }
    }

    /**
     * Used after the overwrite confirmation. Unlike the unconfirmed branch, the loading flag stays
     * false here.
     */
    private void loadCodeWithProgress(String code, View view) {
        setProgressVisible(true);
        mainHandler.postDelayed(() -> {
            onCodeLoaded(code);
        }, 100);
    }


    private static void showNoNewProgram(View view) {
        DialogHelper.showToastTextWithDuration("未加载新程序", 3);
    }

    /**
     * Pushes a snapshot rebuilt from the editor state rather than the received text, so history
     * holds the merged result, such as a fragment appended to the old program. With null input,
     * loadCode has already reset the history from the saved program.
     */
    private void onNewCodeLoaded(String code){
        loadCode(code);
        if (code != null) {
            //保存到历史记录
            code = programEditor.buildHeaderForLevel(deviceLevel) + buildDeviceCode();
            history.push(code);
        }
        codeModified = true;
        loading = false;

    }

    /**
     * Clears the sensors itself because the confirmation branch skipped that step before the
     * delay.
     */
    private void onCodeLoaded(String code) {

        sensorPage.clearSensors();
        loadCode(code);
        if (code != null) {
            //保存到历史记录
            code = buildDeviceCode();

            history.push(programEditor.buildHeaderForLevel(deviceLevel) + code);
        }
        codeModified = true;
    }

    /**
     * The save item, disabled by saveCode, is enabled again once the upload fails.
     */
    @Override
    public void onFailure() {
        if (saveMenuItem!=null) saveMenuItem.setEnabled(true);
    }

    /**
     * Same as onFailure: a finished upload enables the save item again.
     */
    @Override
    public void onSuccess() {
        if (saveMenuItem!=null) saveMenuItem.setEnabled(true);
    }

    /**
     * The activity listens for upload results as long as it lives, so it is never dropped from
     * the programmer's listeners.
     */
    @Override
    public boolean isFinished() {
        return false;
    }

    /**
     * Reacts only to results that carry a package index and command 242. On success it refreshes
     * all sensors at 200 ms and then, at 1000 ms, makes the package permanent and resends the
     * device name. On failure it still sends the refresh message and shows the error.
     */
    @Override
    public void onResult(boolean success, int packageIndex, int command) {
        if (packageIndex != -1 && command == 242) {
            if (success) {
                mainHandler.postDelayed(this::refreshAllSensors, 200);
                mainHandler.postDelayed(() -> saveCodePackage(packageIndex), 1000);
            } else {
                localService.enqueueSensorMessage(SensorMessage.getRefreshAllMessage().setShootSound(false));
                DialogHelper.showTextMessage(this, "保存到设备中失败,请重试!\n检查网络是否正常,代码长度是否过长!");
            }
        }
    }

    /**
     * The refresh message is sent with its shoot sound turned off.
     */
    private void refreshAllSensors() {
        localService.enqueueSensorMessage(SensorMessage.getRefreshAllMessage().setShootSound(false));
    }

    /**
     * Asks the device to keep the uploaded package, confirms with a toast and then pushes the
     * program name to the device.
     */
    private void saveCodePackage(int packageIndex) {
        localService.enqueueSensorMessage(BitSensorMessageCustom.getSaveCodePackageMessage(packageIndex));
        DialogHelper.showToastTextWithLength("\ud83d\ude00 \ud83d\ude00 \ud83d\ude00\n\n程序已永久保存到设备", 1, 1);
        sendDeviceName();
    }

    /**
     * 刷新页面，显示最新数据
     */
    private void refreshPages() {
        // Redraws the sensor list, board icon and program comments after a load.
        sensorPage.getAdapter().notifyDataSetChanged();
        sensorPage.updateBoardIcon(false);
        programPage.getAdapter().refreshComments();
    }

    /**
     * 加载代码，为null时加载临时保存的代码
     */
    public void loadCode(String code) {
        if (code == null) {
            String temp = ProgramSerializer.readSavedProgram();
            if (temp == null) {
                programEditor.resetState(true);
                history.reset("");
            } else if (programEditor.loadProgram(temp)) {
                history.reset(temp);
            } else {
                history.reset("");
            }
        } else if (code.length() == 0) {
            programEditor.resetState(true);
        } else if (programEditor.loadProgram(code)) {
            if (code.startsWith("#program")) {
                DialogHelper.showToastTextWithDuration("程序片段已添加到现有程序之后", 1);
            } else if (!code.startsWith("#BitMakerUI>>") && !code.startsWith("#0@")) {
                DialogHelper.showToastTextWithDuration("程序已加载", 1);
            } else {
                DialogHelper.showToastTextWithDuration("界面已加载", 1);
            }
        }
        // The refresh is queued on the main handler, so it runs after the current message, while
        // the progress bar is hidden at once.
        mainHandler.post(this::refreshPages);
        setProgressVisible(false);
    }


    /**
     * 隐藏加载动画,稍快速度
     */
    private void hideLoadingPopupDelayed() {
        loadingPopup.dismiss();

    }


    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    private void showProgramPage(View view) {
        viewPager.setCurrentItem(1, true);

    }

    /**
     * Cancels any running animation on the icon before toggling, so the hint stops once the user
     * has used the control.
     */
    private void onEditModeClick(View view) {
        Animation anim = editModeIcon.getAnimation();
        if (anim != null) {
            anim.cancel();
            editModeIcon.setAnimation(null);
        }
        setEditMode(!editMode);
    }


    /**
     * 上传本地设备界面到服务器
     *
     * @param currUI   界面
     * @param anchor 点击的视图
     */
    private void uploadDeviceUI(DeviceUI currUI, View anchor) {
        // A false result means the locally built UI was rejected, and the user is told so.
        boolean ok = DeviceView.uploadLocalDeviceUI(this, currUI, false);
        if (!ok) DialogHelper.showTextMessage(this, "本地界面无效，上传失败!");
    }

    /**
     * The UI is built from the sensor adapter. Registered devices get a confirmation and the
     * upload dialog closes; for an unregistered device only a message is shown and the dialog
     * stays open.
     */
    private void confirmUploadUI(AlertDialog dia, View anchor) {
        DeviceUI currUI = sensorPage.getAdapter().buildDeviceUI();

        if (deviceId != 4294967295L) {
            DialogHelper.showQueryDialog(this, "确定要上传当前界面到服务器吗？", t -> {
                uploadDeviceUI(currUI, t);
            });
            dia.dismiss();
        } else {
            DialogHelper.showTextMessage(this, "设备未注册无法上传界面！");
        }
    }

    /**
     * loc is the line count computed by showUploadDialog. The length counts bytes in the default
     * charset, which is UTF-8 on Android, so one Chinese character counts 3 bytes.
     */
    private void showCodeInfo(int loc, View target) {
        String strCode = programEditor.exportText(false, true);
        if (strCode == null) {
            DialogHelper.showToastTextWithDuration("代码中有错误，无法保存!", 3);
            return;
        }

        int nFileLen = strCode.getBytes().length; //客户端指令字节数
        DialogHelper.showTextMessage(this,
                "程序名称:\n" + programEditor.getDeviceName()
                        + "\n\n当前代码长度: " + nFileLen + " 字节" +
                        "\n最大代码长度: " + programEditor.getMaxChars() + " 字节" +
                        "\n\n当前代码行数: " + loc + " 行" +
                        "\n最大代码行数: " + programEditor.getMaxLines() + " 行" +
                        "\n\n由于设备内存有限，为保证可靠运行，代码占用建议不超过80%。"
        );

    }

    /**
     * With deviceAddr -1 the code is still saved, to the open file or the history space, and a
     * toast says it stayed local. Custom UI items on an unregistered device only produce a
     * warning, and the save goes ahead.
     */
    private void saveToDevice(AlertDialog dia, View anchor) {
        int nDevice = deviceAddr;
        boolean ok = nDevice != -1;

        //如果有自定义界面，但设备没注册，则警告！
        DeviceUI currUI = sensorPage.getAdapter().buildDeviceUI();
        ArrayList<SensorUIItem> sensorUIs = currUI.getSensorUIs();

        if (deviceId == 4294967295L && sensorUIs != null && sensorUIs.size() > 0) {
            SnackbarHelper.makeShort(rootLayout, "设备未注册，自定义界面不会生效")
                    .setAlertStyle().show();
        }

        if (filePath != null && filePath.length() > 0) {
            saveCode(ok, filePath);
        } else saveCode(ok, null);
        dia.dismiss();
        if (!ok) {
            DialogHelper.showToastText("脱机状态只保存到本地");
        }
    }

    /**
     * Always goes to the history space and never to the device or a file.
     */
    private void saveToTempSpace(AlertDialog dia, View anchor) {
        saveCode(false, null);
        dia.dismiss();
    }

    /**
     * With a file already open it simply rewrites that file. Otherwise the file browser opens in
     * save-as mode under request 17, and onActivityResult passes the chosen path to saveCode.
     */
    private void saveAs(AlertDialog dia, View anchor) {
        if (filePath != null && filePath.length() > 0) { //已经有打开的文件，不显示文件名等输入，直接保存
            saveCode(false, filePath);
        } else {
            Intent intent = new Intent(this, FileBrowserActivity.class);
            intent.putExtra("rootPath", AppConfig.bitmakeDir);
            intent.putExtra("isSelectFile", true);
            intent.putExtra("fileExt", ".bitmaker");
            intent.putExtra("titlePrefix", "另存为比特创造程序");
            intent.putExtra("saveAsMode", true);
            intent.putExtra("showAdd", true);

            intent.putExtra("deviceAddr", deviceAddr);
            intent.putExtra("deviceLevel", deviceLevel);
            intent.putExtra("deviceId", deviceId);
            startActivityForResult(intent, 17);
        }
        dia.dismiss();
    }


    /**
     * Called from the pager listener; the unforced update skips reselection of the current page.
     */
    private void selectPage(int page) {
        updatePageTabs(page, false);
    }


    /**
     * Returns early for the current page unless forced. The active tab gets white text with a glow
     * and the other gets the light blue colour; selecting page 1 also refreshes the program
     * adapter. Any other page value only updates currentPage.
     */
    private void updatePageTabs(int page, boolean force) {
        if (currentPage == page && force == false) return;
        final int activeColor = AppUtils2.getColorSafe(this, R.color.colorPrimaryBlueLight2);
        switch (page) {
            case 0:
                programTabButton.setTextColor(activeColor);
                sensorTabButton.setTextColor(Color.WHITE);
                programTabButton.setShadowLayer(0, 0, 0, Color.TRANSPARENT);
                sensorTabButton.setShadowLayer(10, 0, 0, Color.WHITE);
                setTitle(R.string.button_sensor);
                break;

            case 1:
                sensorTabButton.setTextColor(activeColor);
                programTabButton.setTextColor(Color.WHITE);
                sensorTabButton.setShadowLayer(0, 0, 0, Color.TRANSPARENT);
                programTabButton.setShadowLayer(10, 0, 0, Color.WHITE);
                this.programPage.getAdapter().notifyDataSetChanged();
                setTitle(R.string.button_device_code);
                break;
        }
        currentPage = page;
    }


    /**
     * Null until onCreateOptionsMenu runs, so every enable or disable call checks it first.
     */
    private MenuItem saveMenuItem = null;


    /**
     * Setup order matters: the board is chosen, the device fields come from saved state or
     * BoardManager, the editor and pages are built for deviceLevel, the pager and tabs are wired,
     * the service is bound, and the first load is scheduled last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bitbasic);

        setupToolbar(true, 0);

        loading = false;
        codeModified = false;
        editMode = false;

        rootLayout = findViewById(R.id.layoutRoot);

        editModeIcon = findViewById(R.id.imageViewEditMode);
        settings = new ModuleManager();
        // A stored board that ModuleManager doesn't know (a block project's, such as cx4) gives way to the default board.
        if (!settings.setBoard(BoardManager.getMainBoardId())) {
            // The fallback is written back to BoardManager, so later reads of the main board also
            // see cx2.
            BoardManager.setMainBoardId("cx2");
            settings.setBoard("cx2");
        }

        viewPager = (NoSlideViewPager) findViewById(R.id.viewPagerContent);
        sensorTabButton = findViewById(R.id.buttonShowSensorEditor);
        programTabButton = findViewById(R.id.buttonShowProgramEditor);

        progressBar = findViewById(R.id.progressBarLoad);


        // Restored state wins over BoardManager and the intent; a missing key keeps the current
        // field value.
        if (savedInstanceState != null) {
            deviceLevel = savedInstanceState.getInt("deviceLevel", deviceLevel);
            deviceAddr = savedInstanceState.getInt("deviceAddr", deviceAddr);
            deviceId = savedInstanceState.getLong("deviceId", deviceId);

            filePath = savedInstanceState.getString("filePath");
            currentPage = savedInstanceState.getInt("currentPageIndex", 0);

        } else {//初次启动的时候
            // On a fresh start the device values come from BoardManager, and the file and start
            // page come from the launching intent.
            deviceId = BoardManager.getDeviceUid();
            deviceLevel = BoardManager.getDeviceLevel();
            deviceAddr = BoardManager.getDeviceCode();
            Intent intent = getIntent();
            if (intent != null) {
                filePath = intent.getStringExtra("filePath");
                currentPage = intent.getIntExtra("defaultIndex", 0);
            } else {
                filePath = null;
                currentPage = 0;
            }

        }


        sensorTabButton.setCompoundDrawablePadding(5);
        programTabButton.setCompoundDrawablePadding(5);
        sensorTabButton.setOnClickListener(v -> {
            viewPager.setCurrentItem(0, true);
        });

        programTabButton.setOnClickListener(this::showProgramPage);
        editModeIcon.setOnClickListener(this::onEditModeClick);

        // The serializer is built for the device level and is the one shared with both pages
        // through getCodeEditor.
        programEditor = new ProgramSerializer(this, deviceLevel);

        SharedPreferences.Editor preferences = AppConfig.getSensorPrefsEditor();
        // Records the level that was opened last in the sensor preferences.
        preferences.putInt("lastDeviceLevel", deviceLevel);
        preferences.apply();
        // A non-zero app mode hides the program tab; both branches turn swiping off, so the page
        // changes only through the tab buttons.
        if (AppConfig.getHostApp().getAppMode() != 0) {
            programTabButton.setVisibility(View.GONE);
            viewPager.setScanScroll(false);
        } else {
            viewPager.setScanScroll(false);
        }


        sensorPage = new SensorPage(getLayoutInflater(), this);
        programPage = new ProgramPage(getLayoutInflater(), this, deviceLevel);

        // The page views are long-lived and owned by SensorPage and ProgramPage: instantiateItem
        // adds the view and destroyItem removes that same view. Any position past 1 maps to the
        // program page.
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public boolean isViewFromObject(View view, Object o) {
                return view == o;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView(pageView(position));
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                final View view = pageView(position);
                container.addView(view);
                return view;
            }

            private View pageView(int position) {
                switch (position) {
                    case 0:
                        return sensorPage.getView();
                    case 1:
                        return programPage.getView();

                    default:
                        return programPage.getView();
                }
            }
        });


        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                selectPage(i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        // The tab update is forced because currentPage already equals the target page, and the
        // unforced guard would otherwise skip the styling.
        viewPager.setCurrentItem(currentPage, false);
        updatePageTabs(currentPage, true);

        //保存到sp
        SharedPreferences.Editor basic = AppConfig.getBasicPrefs().edit();
        // Clears the share flag so onResume does not treat a stale value as incoming code.
        basic.putBoolean("share_code", false);
        basic.apply();

        //绑定服务
        Intent intent2 = new Intent(this, BitMakeService.class);
        bindService(intent2, serviceConnection2, Context.BIND_AUTO_CREATE);


        loadHelper = new QrCodeHandler(this, new QrCodeHandler.ResultListener() {
            @Override
            public void onSend(int type, String result) {
                BitBasicActivity.this.onProgramReceived(result);
            }

            @Override
            public void onFailed() {

            }

            @Override
            public void onFinished() {

            }
        });

        timer =new Timer();

        // Edit mode is forced on and its toggle icon is hidden, so the user cannot switch it off
        // from here.
        setEditMode(true);
        editModeIcon.setVisibility(View.GONE);

        // On recreation, the code saved in onSaveInstanceState loads at once and is marked
        // unmodified. On a fresh start the load runs after 200 ms, with loading set so back cannot
        // leave before it finishes.
        if (savedInstanceState != null) {
            //如果程序是被回收重启的
            loadCode(null);
            setCodeModified(false);
        } else {
            loading = true;//加载完成前不能退出
            mainHandler.postDelayed(() -> {
                onInitialLoadDone();
            }, 200);

        }
    }

    /**
     * Loads the temporary program and then clears the modified flag that loading set, so an
     * untouched program does not ask to be saved on exit.
     */
    private void onInitialLoadDone() {
        loadCode(null);
        setCodeModified(false);
        loading = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.bitbasic, menu);
        // Cached so that saveCode and the upload callbacks can disable and enable saving.
        this.saveMenuItem = menu.findItem(R.id.action_save);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == R.id.action_undo) {
            // goBack returns the previous snapshot or null; the snapshot is loaded like any other
            // code.
            String last = history.goBack();
            if (last != null) {
                loadCode(last);
                DialogHelper.showToastWithDuration(R.string.undo_ok, 1);
            } else DialogHelper.showToastWithDuration(R.string.can_not_undo, 3);

        } else if (id == R.id.action_redo) {
            String next = history.goForward();
            if (next != null) {
                loadCode(next);
                DialogHelper.showToastWithDuration(R.string.redo_ok, 1);
            } else DialogHelper.showToastWithDuration(R.string.can_not_redo, 3);
        } else if (id == R.id.action_save_as) {
            showUploadDialog();
        } else if (id == R.id.help) {
            ProjectBrowserActivity.showHelp( this);
        } else if (id == R.id.action_save) {

            // Checks run in order: export error, line count, byte count, then zero length. For
            // example, with a maximum of 200 lines, 201 lines are refused before the byte count is
            // checked.
            boolean ok;
            String strCode = programEditor.exportText(false, true);
            if (strCode == null) {
                DialogHelper.showToastTextWithDuration("代码中有错误，无法保存!", 3);
                return true;
            }
            int nFileLen = strCode.getBytes().length; //客户端指令解码后字节数
            // String.split drops trailing empty strings, so "a\nb\n" counts as 2 lines.
            int nLines = strCode.split("\n").length;

            if (nLines > programEditor.getMaxLines()) {
                DialogHelper.showTextMessage(this, "无法保存代码, 当前代码行数为 " + nLines + " 行.\n代码行数必须小于等于 " + programEditor.getMaxLines() + " 行!");
                return true;
            }

            if (nFileLen > programEditor.getMaxChars()) {
                DialogHelper.showTextMessage(this, "无法保存代码, 当前代码长度为 " + nFileLen + " 字节.\n代码长度必须小于等于 " + programEditor.getMaxChars() + " 字节!");
                return true;
            }

            // Empty code gets a two-line main loop and the view moves to the program page; the
            // user must save again.
            if (nFileLen == 0) {
                programPage.getAdapter().addCode("label1:");
                programPage.getAdapter().addCode("goto label1");
                viewPager.setCurrentItem(1);
                SnackbarHelper.makeShort(rootLayout, "代码长度为0, 已在程序中自动添加主循环, 请重新保存.")
                        .setAlertStyle().show();
                return true;
            }

            // The device is included only when an address is known.
            ok = deviceAddr != -1;
            if (filePath != null && filePath.length() > 0) {
                saveCode(ok, filePath);
            } else saveCode(ok, null);

        } else if (id == android.R.id.home) {
            sendBackKey();
        } else if (id == R.id.menu_item_scan_qrcode) {
            Intent intent = new Intent(BitBasicActivity.this, ScanQRCodeActivity.class);
            // Request 111 is not matched in onActivityResult, so it reaches loadHelper through the
            // default branch.
            startActivityForResult(intent, 111);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    @SuppressLint("SourceLockedOrientationActivity")
    public void onResume() {
        super.onResume();
        // The orientation is locked to the last recorded one on every resume.
        if (getWasLandscape()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        if (isLandscape()) {
            hideSystemUi();
        }
        SharedPreferences preferences = AppConfig.getBasicPrefs();

        // The share flag is read and cleared in one pass. When set, onProgramReceived(null) leads
        // loadCode to read the temporarily saved program.
        boolean onResume = preferences.getBoolean("share_code", false);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("share_code", false);
        editor.apply();
        if (onResume) {
            onProgramReceived(null);
        }
        // Speech recognition starts on each resume and stops in onPause.
        sensorPage.startAsr();
    }

    @Override
    protected void onPause() {
        sensorPage.stopAsrListening();
        super.onPause();
    }

    public void setProgressVisible(boolean show) {
        if (show) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("deviceAddr", deviceAddr);
        outState.putInt("deviceLevel", deviceLevel);
        outState.putLong("deviceId", deviceId);
        outState.putInt("currentPageIndex", currentPage);

        outState.putString("filePath", filePath);

        // The program and the current sensor UI are written to temporary storage so loadCode(null)
        // can restore them after recreation. An export error skips this step.
        String strCode = programEditor.exportText(true, false);
        if (strCode != null) {
            DeviceUI currentUI = sensorPage.getAdapter().buildDeviceUI();
            strCode = programEditor.exportAll(currentUI, strCode);
            ProgramSerializer.saveTemporary(programEditor.buildHeaderForLevel(deviceLevel), strCode);//临时保存一下，方便回来后重新编辑
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        // Teardown: the timer, then the listener and registration on the programmer, then
        // unbinding; the unbind exception is swallowed because unbindService throws if the
        // connection is not registered. The panel state and speech recognition are released last.
        if(timer!=null){
            timer.purge();
            timer.cancel();
            timer=null;
        }

        if (deviceClient != null) {
            deviceClient.removeListener(this);
            deviceClient.unregister();
        }
        try {
            unbindService(serviceConnection2);
            Log.i("BitBasicActivity", "BitBasicActivity销毁,关闭服务...");
        } catch (Exception ex) {

        }
        localService = null;
        serviceConnection2 = null;
        PanelUtil.reset();

        sensorPage.stopAsr();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // 103 reloads when the other screen changed the file, after copying it to the temporary
        // store. 17 receives the save-as path. Everything else is passed to loadHelper first.
        switch (requestCode) {
            case 103:
                if (resultCode == Activity.RESULT_OK) {
                    boolean fileChanged = data.getBooleanExtra("fileChanged", false);
                    if (fileChanged) {
                        // The reload runs only if the copy succeeded, but the OK result is set for
                        // any reported change.
                        boolean ok = BoardManager.saveCodeToTemp(this, filePath);
                        if (ok) {
                            loadCode(null);
                            setCodeModified(false);
                        }
                        setResult(Activity.RESULT_OK);
                    }
                }
                break;
            case 17://另存为: 文件浏览器返回所选的文件路径
                if (resultCode == Activity.RESULT_OK && data != null) {
                    saveCode(false, data.getStringExtra("filePath"));
                }
                break;
            default:
                boolean ret = loadHelper.onActivityResult(requestCode, resultCode, data);
                if (!ret) {
                    super.onActivityResult(requestCode, resultCode, data);
                }
        }
    }

    @Override
    public void onBackPressed() {
        //退出时，要保存代码与退出状态
        if (sensorPage.isPending()) {
            sensorPage.cancelPending();
            return;
        }

        if (loading) {
            ToastUtils.show("加载中, 请稍后 Wait");
        } else {
            if (saved) setResult(Activity.RESULT_OK);
            else setResult(Activity.RESULT_CANCELED);

            if (codeModified) {
                if (filePath != null && filePath.length() > 0) {
                    saveCode(false, filePath);
                    setResult(Activity.RESULT_OK);
                    super.onBackPressed();
                } else {
                    Intent intent = new Intent(this, FileBrowserActivity.class);
                    intent.putExtra("rootPath", AppConfig.bitmakeDir);
                    intent.putExtra("isSelectFile", true);
                    intent.putExtra("fileExt", ".bitmaker");
                    intent.putExtra("titlePrefix", "另存为比特创造程序");
                    intent.putExtra("saveAsMode", true);
                    intent.putExtra("showAdd", true);

                    intent.putExtra("deviceAddr", deviceAddr);
                    intent.putExtra("deviceLevel", deviceLevel);
                    intent.putExtra("deviceId", deviceId);
                    startActivityForResult(intent, 17);
                }
            } else
                super.onBackPressed(); //返回键
        }
    }

    /**
     * Item 0 is cancel and item 1 enters edit mode. When the popup came from a click, that click
     * is replayed on the anchor; otherwise a toast asks the user to retry.
     */
    private boolean onEditModeMenuItem(boolean clicked, View anchor, int itemId, PopupMenuItem item) {
        switch (itemId) {
            case 0:
                return true;
            case 1:
                setEditMode(true);
                if (clicked) {
                    DialogHelper.showToastWithDuration(R.string.enter_edit_mode, 1);
                    anchor.callOnClick();
                } else {
                    DialogHelper.showToastTextWithDuration(getString(R.string.enter_edit_mode) + "\n" + getString(R.string.try_last_action), 1);
                }
                return true;
            default:
                return false;
        }
    }


    /**
     * Finds the device under the key "242," plus the address and adopts its id unless it is the
     * unregistered value. The trimmed program name is sent through the service's main-handler
     * post.
     */
    public void sendDeviceName() {
        BitFrameDecoder data = localService.getMonitor().getDevice("242," + deviceAddr);
        if (data != null) {
            long newDeviceId = data.getFrame().getDeviceId();
            if (newDeviceId != 4294967295L) deviceId = newDeviceId;
            localService.postSendName(mainHandler, deviceAddr, deviceId, programEditor.getDeviceName().trim());
        } else {
            Log.e("sendName", "No deviceData");
        }
    }

    private void onSendCodeConfirmed(View view) {
        sendCode();
    }

    /**
     * Shows the loading popup for 2 s, then checks every sensor. Below level 4, any sub-sensor
     * (configHigh > 0) is refused. From level 4 to 6, only type 27 may have one. Level 7 and above
     * skips the check. A refusal enables saving again and stops the upload.
     */
    private void sendCode() {
        showLoadingPopup(true);
        SensorListAdapter items = sensorPage.getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            BaseBlock item = items.getItem(i);
            if (getDeviceLevel() < 4) {
                if (item.getConfigHigh() > 0) {
                    String text = "在等级小于4的设备中，该传感器不支持子传感器!\n\n" + "传感器名：" + item.getSuffix() + "." + item.getDisplayName()
                            + "\n传感器类型：" + item.getFullName();
                    DialogHelper.showTextMessageWithTitle(getActivity(), text, "发送失败");
                    if (saveMenuItem!=null) saveMenuItem.setEnabled(true);
                    return;
                }
            } else if (getDeviceLevel() < 7) {
                if (item.getConfigHigh() > 0 && item.getTypeId() != 27) {
                    String text = "在等级小于7的设备中，该传感器不支持子传感器！\n\n" + "传感器名：" + item.getSuffix() + "." + item.getDisplayName()
                            + "\n传感器类型：" + item.getFullName();
                    DialogHelper.showTextMessageWithTitle(getActivity(), text, "发送失败");
                    if (saveMenuItem!=null) saveMenuItem.setEnabled(true);
                    return;
                }
            }
        }
        //判断结束
        DialogHelper.showToastText("正在发送代码，请等待");
        DeviceUI currUI = sensorPage.getAdapter().buildDeviceUI();
        // A registered device's UI is stored in the app DAO with the current time before upload.
        if (currUI != null && currUI.getDeviceId() != 4294967295L) {
            AppConfig.getHostApp().getDAO().saveDeviceUi(currUI, new Date());
        }
        String code = programEditor.exportText(false, true);

        // Blockly sync is requested unless the main board is "bitai_buddy".
        boolean syncBlockly = !BoardManager.getMainBoardId().equals("bitai_buddy");
        deviceClient.startProgram(code.getBytes(), deviceAddr, syncBlockly);
    }

    /**
     * Runs the same checks as the save item, then shows usage as the larger of the line and byte
     * percentages, using integer division. For example, 60 of 200 lines gives 30 and 1800 of 2000
     * bytes gives 90, so 90 is shown.
     */
    public void showUploadDialog() {
        String strCode = programEditor.exportText(false, true);
        if (strCode == null) {
            DialogHelper.showToastTextWithDuration("代码中有错误，无法保存!", 3);
            return;
        }

        int nFileLen = strCode.getBytes().length; //客户端指令字节数
        int nLines = strCode.split("\n").length;
        if (nLines > programEditor.getMaxLines()) {
            DialogHelper.showTextMessage(this, "无法保存代码, 当前代码行数为 " + nLines + " 行.\n代码行数必须小于等于 " + programEditor.getMaxLines() + " 行!");
            return;
        }

        if (nFileLen > programEditor.getMaxChars()) {
            DialogHelper.showTextMessage(this, "无法保存代码, 当前代码长度为 " + nFileLen + " 字节.\n代码长度必须小于等于 " + programEditor.getMaxChars() + " 字节!");
            return;
        }

        if (nFileLen == 0) {
            programPage.getAdapter().addCode("label1:");
            programPage.getAdapter().addCode("goto label1");
            viewPager.setCurrentItem(1);
            DialogHelper.showTextMessage(this, "您的代码长度为0, 已在程序中自动添加主循环, 请重新保存.");
            return;
        }

        int nSize = 100 * nLines / programEditor.getMaxLines();
        int nSize2 = 100 * nFileLen / programEditor.getMaxChars();
        if (nSize2 > nSize) nSize = nSize2;

        @SuppressLint("InflateParams")
        View dlgView = getLayoutInflater().inflate(R.layout.dialog_upload_code, null);
        CircleProgress circleProgress = dlgView.findViewById(R.id.circleProgressUploadInfo);
        circleProgress.setOnClickListener(v -> {
            showCodeInfo(nLines, v);
        });
        // Three colour bands: above 80, at most 50, and the range between them.
        if (nSize > 80) {
            circleProgress.setFinishedColor(-1023904);
        } else if (nSize <= 50) {
            circleProgress.setFinishedColor(-14634976);
        } else {
            circleProgress.setFinishedColor(-10460944);
        }
        circleProgress.setProgress(nSize);


        TextView uploadToDevice = dlgView.findViewById(R.id.textViewUploadToDevice);
        View uploadToLocal = dlgView.findViewById(R.id.textViewUploadToLocal);

        AlertDialog dia = new AlertDialog.Builder(this, R.style.dialog_Translucent_NoTitle).setView(dlgView).create();
        // With a file open, the device button shows the device label text.
        if (filePath != null && filePath.length() > 0) {
            uploadToDevice.setText(R.string.device);
        }
        // Every action gets the dialog so that it can close it; confirmUploadUI keeps it open when
        // the device is unregistered.
        uploadToDevice.setOnClickListener(t -> {
            saveToDevice(dia, t);
        });
        uploadToLocal.setOnClickListener(t -> {
            saveToTempSpace(dia, t);
        });
        dlgView.findViewById(R.id.textViewSaveAs).setOnClickListener(t -> {
            saveAs(dia, t);
        });
        dlgView.findViewById(R.id.textViewUploadUI).setOnClickListener(t -> {
            confirmUploadUI(dia, t);
        });
        dia.setCanceledOnTouchOutside(true);
        dia.show();
    }

    /**
     * Cancel is listed first and entering edit mode second; the chosen item goes to
     * onEditModeMenuItem along with how the popup was opened.
     */
    @Override
    public void showEditModePopup(View anchor, boolean clicked) {
        PopupMenuView popup = new PopupMenuView(this);
        PopupMenuItem item2 = new PopupMenuItem(getString(R.string.enter_edit_mode));
        item2.setIcon(AppUtils2.getDrawableSafe( this, R.drawable.ic_edit_light_24dp));
        List<PopupMenuItem> menuList = Arrays.asList(new PopupMenuItem(getString(android.R.string.cancel)), item2);
        popup.setMenuItems(menuList);
        popup.setOnMenuClickListener((itemId, item) ->
                onEditModeMenuItem(clicked, anchor, itemId, item)
        );

        popup.show(anchor);
    }



    /**
     * Removes every carriage return, so "a\r\nb" becomes "a\nb".
     */
    public static String stripCarriageReturn(String str) {
        return str.replaceAll("\r", "");
    }






    /**
     * Set by any saveCode call that produced code, and decides whether leaving reports OK or
     * cancelled.
     */
    private boolean saved=false;

    /**
     * Saves when the code is modified, no file is open, or the file is gone. With no path,
     * saveCode writes to the history space.
     */
    public void saveIfNeeded(){
        if (codeModified || filePath == null || !(new File(filePath).exists())) {
            saveCode(false, filePath);
        }
    }


    /**
     * With a null savePath the code goes to the history space; otherwise it goes to that file. The
     * save menu item stays disabled from entry until one of the branches below re-enables it. On
     * the direct sendCode path, re-enabling waits for onSuccess.
     */
    public void saveCode(boolean save2device, String savePath) {
        if(saveMenuItem!=null){
            saveMenuItem.setEnabled(false);//防止重复保存
        }

        // Null means the program has an export error: saving is enabled again, and saved is left
        // unchanged.
        String code = buildDeviceCode();

        if (code == null){
            if(saveMenuItem!=null){
                saveMenuItem.setEnabled(true);
            }
            return;
        }

        saved=true;

        String head = programEditor.buildHeaderForLevel(deviceLevel);

        String message;

        if (savePath != null) {

            // The path is adopted as the open file even when the write fails.
            filePath = savePath;

            if (FileUtils.writeText(head + code, savePath)) {

                // The parent folder is touched after a successful write.
                File dir = new File(filePath).getParentFile();
                if (dir != null) FileUtils.touchFile(dir);

                message = "程序已保存到本地文件";
            } else {
                message = "程序保存到本地文件失败";
            }

        } else {
            ProgramSerializer.saveToHistory(this, head, code,deviceLevel, deviceId);
            message = getString(R.string.code_save_to_temp_space);
        }
        // The modified flag is cleared before the device branch, so declining the remote
        // confirmation still leaves the code counted as saved.
        setCodeModified(false);
        if (save2device) {
            DeviceConnector deviceService = localService.getConnection();
            boolean connected = deviceService != null && deviceService.isConnected();
            if (connected) {
                // An auto-reconnecting connection counts as remote mode. The upload waits for
                // confirmation, so saving is enabled again at once.
                if (deviceService.isAutoReconnect()) {//远程模式

                    DialogHelper.showQueryDialog(this, "当前处于远程模式，调试不方便，确定要保存设备程序到远程设备吗？\n\n" + message, this::onSendCodeConfirmed);
                    if(saveMenuItem!=null){
                        saveMenuItem.setEnabled(true);
                    }
                } else sendCode();
            } else {
                DialogHelper.showTextMessage(this, "未连接到设备，无法保存到设备.\n\n" + message);

                if(saveMenuItem!=null){
                    saveMenuItem.setEnabled(true);
                }

            }
        } else {
            DialogHelper.showToastText(message);

            if(saveMenuItem!=null){
                saveMenuItem.setEnabled(true);
            }

        }
    }

    /**
     * Returns null when the program text cannot be exported; otherwise it is the program text
     * combined with the sensor page's current UI.
     */
    public String buildDeviceCode() {
        String strCode = programEditor.exportText(true, true);
        if (strCode == null) return null;
        DeviceUI currentUI = sensorPage.getAdapter().buildDeviceUI();
        return programEditor.exportAll(currentUI, strCode);
    }




    /**
     * 显示加载动画
     */
    public void showLoadingPopup(boolean delay) {
        if (loadingPopup == null) {
            @SuppressLint("InflateParams") View popupView = getLayoutInflater().inflate(R.layout.layout_hackview, null);
            // Creating the PopupWindow
            loadingPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
            //定义显示和隐藏时候的动画
            loadingPopup.setAnimationStyle(R.style.fade_anim_style);

        }

        if (delay) {
            loadingPopup.showAtLocation(rootLayout, Gravity.NO_GRAVITY, 0, 0);
            mainHandler.postDelayed(this::hideLoadingPopup, 2000);
        } else {//快速关闭
            mainHandler.postDelayed(this::hideLoadingPopupDelayed, 500);
        }
    }

    /**
     * Does nothing when the mode is unchanged; otherwise it swaps the icon and turns dragging on
     * or off on both pages together.
     */
    public void setEditMode(boolean editMode2) {
        if (editMode == editMode2) return;
        editMode = editMode2;
        editModeIcon.setImageResource(editMode2 ? R.drawable.ic_edit_light_24dp : R.drawable.ic_editor_mode_edit);
        programPage.setDragEnabled(editMode2);
        sensorPage.setDragEnabled(editMode2);
    }
}
