package com.daltavex.bitblockly.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.daltavex.bitblockly.JSParser;
import com.daltavex.bitblockly.SensorRegistry;
import com.daltavex.bitblockly.BoardManager;
import com.daltavex.bitcore.AppConfig;
import com.daltavex.bitcore.LocalService;
import com.daltavex.bitmaker.R;
import com.daltavex.bitsensorctrlcenter.ArticlePreviewActivity;
import com.daltavex.bitsensorctrlcenter.BitMakeService;
import com.daltavex.bitsensorctrlcenter.BitSensorApplication;
import com.daltavex.bitsensorctrlcenter.device.DeviceProgrammer;
import com.daltavex.bitsensorctrlcenter.utils.ui.DraggableView;
import com.google.blockly.android.codegen.CodeGenerationRequest;
import com.google.blockly.android.control.BlocklyController;
import com.google.blockly.android.ui.BlockView;
import com.google.blockly.android.ui.VirtualWorkspaceView;
import com.google.blockly.android.ui.fieldview.FieldView;
import com.google.blockly.model.Block;
import com.google.blockly.model.BlocklyEvent;
import com.google.blockly.model.Field;
import com.google.blockly.model.FieldNumber;
import com.google.blockly.model.Input;
import com.hjq.toast.ToastUtils;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.frame.FrameProcessor;

import speech2.AsrPanel;
import speech2.VoiceController;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import app.util.DialogHelper;
import app.util.NavHistory;
import app.util.WakeLockHolder;
import app.util.AudioHelper;
import app.util.OrientationDetector;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import tyrantgit.explosionfield.ExplosionField;

import app.control.button.ComponentView;
import app.control.button.CameraController;
import ui.control.ControlPanel;
import app.article.ArticleDocument;
import app.ui.ViewAnimator2;

import location.ItemController;

public class BitBlocklyActivity extends BaseActivity implements SharedPreferences.OnSharedPreferenceChangeListener, AsrPanel, DeviceProgrammer.ProgramListener {
    private boolean deviceInfoChanged;
    private int currentFileIndex;
    private String currentFilePath;
    private String toolboxPath;
    private ControlPanel blocklyEditor;
    private CameraController blocklyWebHost;
    private NavHistory codeWriter;
    private JSParser jsParser;

    private WakeLockHolder configStore;
    private ArticleDocument currentProject;
    private TextView messageText;

    private boolean isFirstLoad;
    private boolean destroyed = false;
    private boolean isWorkspaceDirty;

    private LocalService localService = null;
    private ServiceConnection serviceConnection = new LocalServiceConnection(this);

    private ImageView imageViewStop;
    private ViewGroup rootLayout;
    private TextView progressText;
    private ViewGroup loadingLayout;
    private ImageView imageViewRun;
    private ImageView operationButton;
    private ImageView audioIndicator;
    private ImageView deviceStatusIcon;
    private View helpPanel;
    private ImageView addButton;
    private long lastSaveTime = 0;
    private SensorRegistry blockEditorHelper;
    private boolean isLogExpanded = false;
    private View bottomBar;
    private OrientationDetector deviceDataHelper;
    private Timer autoSaveTimer;
    private VoiceController blockPalette;
    private View anchorView;
    private String appVersion;
    private volatile boolean hasScheduledTasks = false;
    private boolean forceRefresh;
    private DeviceProgrammer connectedDevice;
    private static String audioDirPath;

    @Override
    public void deselectForAsr() {
    }

    public static class RefreshEvent {
    }

    protected void setupViews(Bundle savedInstanceState) {
        // EventBus throws if the same subscriber is registered twice, so registration is guarded.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        initHelpWebView();

        bottomBar = findViewById(R.id.layoutReadOnly);
        addButton = findViewById(R.id.imageViewSave);
        addButton.setOnClickListener(new View.OnClickListener() {
            long lastClickMs = 0;

            @Override
            public void onClick(View v) {

                // Saving is refused while isLogExpanded is true.
                if (isLogExpanded) {
                    DialogHelper.showPopupMenuWithIcon(BitBlocklyActivity.this, v, "停止程序后才能保存", null, false, 2000, null);
                    return;
                }
                // Saves are throttled to one per 2 seconds. lastClickMs belongs to this listener
                // only and is updated only when a save goes ahead.
                if (System.currentTimeMillis() - lastClickMs < 2000) {
                    DialogHelper.showPopupMenuWithIcon(BitBlocklyActivity.this, v, "点击间隔要大于2秒", null, false, 1500, null);
                    return;
                }
                lastClickMs = System.currentTimeMillis();

                reloadCurrentProgram();

                // Only the eBitMaker board also saves to the device, and every save ends in
                // read-only mode.
                if (BoardManager.getBoardType() == BoardManager.BoardType.eBitMaker) {
                    saveToDevice();
                }
                setReadOnlyMode(true);
            }
        });
        TextView view = findViewById(R.id.textViewTabProgram);

        view.setOnLongClickListener(v -> showProjectPopup(v));
        imageViewStop = findViewById(R.id.imageViewTaskInfo);
        imageViewStop.setOnClickListener(v ->
                reloadPage(v)
        );
        audioIndicator = findViewById(R.id.imageViewMessageAlert);
        audioIndicator.setOnClickListener(v -> {
            openFileBrowser(v);
        });
        deviceStatusIcon = findViewById(R.id.imageViewGpsStatus);
        deviceStatusIcon.setOnClickListener(v -> {
            showGpsSignal(v);
        });
        imageViewRun = findViewById(R.id.imageViewStartNext);
        imageViewRun.setOnLongClickListener(v -> showProjectMenu(v));
        imageViewRun.setOnClickListener(v -> onRunThrottled(v));

        operationButton = findViewById(R.id.imageViewStart);
        operationButton.setOnClickListener(v -> {
            onUploadClicked(v);
        });
        operationButton.setOnLongClickListener(v -> confirmRestartOrRefresh(v));

        messageText = findViewById(R.id.textViewTipMessage);
        messageText.setOnClickListener(v -> copyLogOnEllipsis(v));

        ImageButton undoBtn = findViewById(R.id.buttonUndo);
        ImageButton redoBtn = findViewById(R.id.buttonRedo);

        redoBtn.setOnClickListener(v -> onRedoClicked(v));
        undoBtn.setOnClickListener(v -> onUndoClicked(v));


        // The zoom buttons are hidden on devices where the workspace cannot zoom.
        if (!VirtualWorkspaceView.canZoom(this)) {
            findViewById(R.id.blockly_zoom_buttons).setVisibility(View.GONE);
        }

        helpPanel = findViewById(R.id.fabVoice);
        helpPanel.setOnClickListener(v -> onRefreshClicked(v));

        // The palette panel fills the whole root layout.
        rootLayout.addView(blockPalette.getPanelView(), new CoordinatorLayout.LayoutParams(
                CoordinatorLayout.LayoutParams.MATCH_PARENT, CoordinatorLayout.LayoutParams.MATCH_PARENT));


        appVersion = ComponentView.defaultWorkspaceXml(this);
        // isFirstLoad is true only when the activity is restored from saved state.
        isFirstLoad = savedInstanceState != null;
        localService = null;
        configStore = new WakeLockHolder(this, "BitBlocklyActivity");
        deviceDataHelper = new OrientationDetector(this);
        deviceDataHelper.start();
        blockEditorHelper = new SensorRegistry(this);
        // Every change to the workspace marks it dirty and stops the running program. A menu
        // refresh is scheduled only when the group holds event type 2 or 8.
        getController().addCallback(new BlocklyController.EventsCallback() {
            // 工作区发生变化事件
            @Override
            public void onEventGroup(List<BlocklyEvent> events) {
                isWorkspaceDirty = true;
                boolean updateMenus = false;
                for (BlocklyEvent event : events) {
                    // One matching event is enough, so the loop stops at the first match.
                    if (event.getTypeId() == 2 ||
                            event.getTypeId() == 8) {
                        updateMenus = true;
                        break;
                    }
                }
                stopProgram(); //程序一旦发生变化，立即终止运行
                if (updateMenus)
                    scheduleRefreshBlocks();
            }

            @Override
            public int getTypesBitmask() {
                return 31;
            }
        });

        WeakReference<BitBlocklyActivity> activityRef = new WeakReference<>(this);
        getController().setOnBlockSoundEffectListener(new BlocklyController.OnBlockSoundEffectListener() {
            @Override
            public void onBlockConnected() {
                AppConfig.getInstance().playClickSound();
            }

            @Override
            public void onBlockTrashed(boolean showAnimation) {
                BitBlocklyActivity activity = activityRef.get();
                // The sound callback may outlive the activity, so it does nothing once the
                // activity is gone.
                if (activity == null) return;
                if (showAnimation) {
                    View view = BitBlocklyActivity.this.findViewById(R.id.imageViewTrashExplode);
                    view.post(() -> explodeView(activity, view));
                } else {
                    DialogHelper.showToastTextWithDuration("回收失败", 3);
                }
            }

            private static void explodeView(BitBlocklyActivity activity, View view) {
                ExplosionField.attach2Window(activity).explode(view);
                AppConfig.getInstance().playTrashSound();
            }
        });

        IntentFilter filter = new IntentFilter();// 创建IntentFilter对象
        filter.addAction("BIT_BLOCK_SHOW_INPUT_METHOD");
        filter.addAction("TRASHCAN_ACTION_STATE_CHANGED");
        filter.addAction("TOGGLE_COMPONENT_MODIFIER");
        filter.addAction("BITSENSOR_CONN_STATE");//跟硬件连接状态有关
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(actionReceiver, filter); // 注册Broadcast Receiver

        switch (BoardManager.getBoardType()) {
            case ePianoMini:
                setProgramName("彩虹音乐家");
                break;
            case eBalanceCar:
                setProgramName("平衡车");
                break;
            case ePiano:
                setProgramName("火星乐队");
                break;
            case eBitMaker:
                setProgramName("BIT AI");
                break;
            default:

        }

        // This timer thread never touches views. It posts to the main handler, and destroyed is
        // checked again there because the activity can be destroyed between the post and the run.
        // It first fires after 200 ms, then every 1000 ms.
        autoSaveTimer = new Timer();
        autoSaveTimer.schedule(new TimerTask() {
            public void run() {
                if (destroyed) return;
                blocklyWebHost.getMainHandler().post(() -> {
                    if (destroyed) return;
                    refreshOptionsMenuIfChanged();
                    // hasScheduledTasks is read and cleared here. The indicator is refreshed at
                    // most once per tick, and only after a task was scheduled.
                    if (hasScheduledTasks) {
                        hasScheduledTasks = false;
                        updateScheduleIndicator(false);
                    }
                });
            }
        }, 200, 1000);

        Intent intent = new Intent(this, BitMakeService.class);
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        lastSaveTime = System.currentTimeMillis();

        // Startup continues 300 ms later on the main handler, with the saved state passed through.
        blocklyWebHost.getMainHandler().postDelayed(()->onStartupComplete(savedInstanceState), 300);

    }

    /**
     * While a program runs, the stop icon is hidden. Otherwise it shows only when the parser holds
     * at least one scheduled task.
     */
    public void updateScheduleIndicator(boolean running) {
        if (running) {
            imageViewStop.setVisibility(View.INVISIBLE);
        } else {
            ConcurrentHashMap<Long, VoiceController.MatchResult> tasks = jsParser.getScheduleTasks();
            imageViewStop.setVisibility(tasks.size() > 0 ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public void hidePanel() {
        loadingLayout.setVisibility(View.GONE);
        // forceRefresh is a one-shot flag. It is cleared before the toast is posted 500 ms later,
        // so one forced refresh gives one toast.
        if (forceRefresh) {
            forceRefresh = false;
            blocklyWebHost.getMainHandler().postDelayed(() -> showRefreshedToast(), 500);
        }
    }


    @Override
    public boolean isAsrEnabled() {
        return false;
    }

    @Override
    protected int getActionBarMenuResId() {
        return R.menu.bitblockly_online;
    }

    @Override
    public void doCommand(int nCommand) {
        doCommand(new VoiceController.MatchResult(nCommand));
    }

    @Override
    public void onAsrShow() {
    }

    @Override
    public void onAsrHide() {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ItemController.GpsStatusEvent event) {
        switch (event.state) {
            case update:
                // Level 1 shows the not-fixed icon, level 2 shows the fixed icon, and any other
                // level shows the off icon at low alpha.
                switch (event.level) {
                    case 1:
                        deviceStatusIcon.setAlpha(0.8f);
                        deviceStatusIcon.setImageResource(R.drawable.ic_baseline_gps_not_fixed_24);
                        break;
                    case 2:
                        deviceStatusIcon.setAlpha(0.95f);
                        deviceStatusIcon.setImageResource(R.drawable.ic_baseline_gps_fixed_24);
                        break;
                    default:
                        deviceStatusIcon.setAlpha(0.4f);
                        deviceStatusIcon.setImageResource(R.drawable.ic_baseline_gps_off_24);
                        break;
                }
                break;
            case disabled:
                deviceStatusIcon.setVisibility(View.INVISIBLE);
                deviceStatusIcon.setAlpha(0.4f);
                deviceStatusIcon.setImageResource(R.drawable.ic_baseline_gps_off_24);
                break;
            // Enabling shows the icon in the off state until the first update event arrives.
            case enabled:
                deviceStatusIcon.setVisibility(View.VISIBLE);
                deviceStatusIcon.setAlpha(0.4f);
                deviceStatusIcon.setImageResource(R.drawable.ic_baseline_gps_off_24);
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ArticlePreviewActivity.ArticleDraft event) {
        // Drafts that arrive while no project is open are ignored.
        if (currentProject == null) return;
        currentProject.setKeywords(event.key);
        currentProject.setName(event.name);
        currentProject.setGroup(event.group);
        currentProject.setArticleText(event.text);

        // The program is reloaded so the new name, group, keywords and text take effect.
        reloadCurrentProgram();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DraggableView.PositionMessage event) {
        // In read-only mode, drag or resize results from the screen are dropped and never written
        // back to blocks.
        if (isBottomBarVisible()) {
            //只读模式
            ToastUtils.show("只读模式，界面修改无效");
            return;
        }

        BlocklyController ctrl = getController();
        BlockView cmpView = ctrl.getWorkspaceHelper().getBlockViewFactory().getViewById(event.getBlockId2());

        if (cmpView == null) {
            return;
        }

        Block container = cmpView.getBlock();
        String layoutButtonType = container.getType();
        boolean dirty = false;

        // The "_n" blocks keep position in shadow blocks wired to the LEFT and TOP inputs, inside
        // their NUM field. The plain blocks keep LEFT and TOP as their own fields. A non-shadow
        // block plugged into an input is never overwritten.
        if (layoutButtonType.equals("uicmp_create_n") || layoutButtonType.equals("uibtn_create_n")) { //控件
            Input inputRows = container.getInputByName("LEFT");
            if (event.hasX() && inputRows != null) {
                Block shadow = inputRows.getConnectedBlock();
                if (shadow != null && shadow.isShadow()) {
                    Field field = shadow.getFieldByName("NUM");
                    // Casting null gives null, so the null check that follows still works. A field
                    // of another type would throw ClassCastException.
                    FieldNumber field2 = (FieldNumber) field;
                    if (field2 != null) {
                        double a = event.getX();
                        field2.setValue(a);
                        dirty = true;
                    }
                }
            }

            inputRows = container.getInputByName("TOP");
            if (event.hasY() && inputRows != null) {
                Block shadow = inputRows.getConnectedBlock();
                if (shadow != null && shadow.isShadow()) {
                    Field field = shadow.getFieldByName("NUM");
                    FieldNumber field2 = (FieldNumber) field;
                    if (field2 != null) {
                        double a = event.getY();
                        field2.setValue(a);
                        dirty = true;
                    }
                }
            }

            if (event.hasWidth() || event.hasHeight()) {
                inputRows = container.getInputByName("TEXT");
                String shape = "";
                Block shadow = inputRows.getConnectedBlock();
                if (shadow != null) {
                    shape = shadow.getType();
                }

                // Width and height are written only for these component types. When no block is
                // connected, shape stays "" and nothing is written.
                if (shape.equals("uicmp_imgfile") || shape.equals("uicmp_qrcode") ||
                        shape.equals("uicmp_camera") || shape.equals("uicmp_shape_n") ||
                        shape.equals("uicmp_shape") || shape.equals("uicmp_dotscr")) {
                    if (event.hasWidth()) {
                        Field field = shadow.getFieldByName("WIDTH");
                        FieldNumber field2 = (FieldNumber) field;
                        if (field2 != null) {
                            double a = event.getWidth2();
                            field2.setValue(a);
                            dirty = true;
                        }
                    }
                    if (event.hasHeight()) {
                        Field field = shadow.getFieldByName("HEIGHT");
                        FieldNumber field2 = (FieldNumber) field;
                        if (field2 != null) {
                            double a = event.getHeight2();
                            field2.setValue(a);
                            dirty = true;
                        }
                    }
                }
            }

        } else if (layoutButtonType.equals("uicmp_create") || layoutButtonType.equals("uibtn_create")) { //控件
            Field field = container.getFieldByName("LEFT");
            FieldNumber field2 = (FieldNumber) field;
            if (event.hasX() && field2 != null) {
                double a = event.getX();
                field2.setValue(a);
                dirty = true;
            }

            field = container.getFieldByName("TOP");
            field2 = (FieldNumber) field;
            if (event.hasY() && field2 != null) {
                double a = event.getY();
                field2.setValue(a);
                dirty = true;
            }

            if (event.hasWidth() || event.hasHeight()) {
                Block input2 = container.getInputByName("TEXT").getConnectedBlock();
                String shape = "";
                if (input2 != null) {
                    shape = input2.getType();
                }

                if (shape.equals("uicmp_imgfile") || shape.equals("uicmp_qrcode") ||
                        shape.equals("uicmp_camera") || shape.equals("uicmp_shape_n") ||
                        shape.equals("uicmp_shape") || shape.equals("uicmp_dotscr")) {
                    if (event.hasWidth()) {
                        field = input2.getFieldByName("WIDTH");
                        field2 = (FieldNumber) field;
                        if (field2 != null) {
                            double a = event.getWidth2();
                            field2.setValue(a);
                            dirty = true;
                        }
                    }
                    if (event.hasHeight()) {
                        field = input2.getFieldByName("HEIGHT");
                        field2 = (FieldNumber) field;
                        if (field2 != null) {
                            double a = event.getHeight2();
                            field2.setValue(a);
                            dirty = true;
                        }
                    }
                }
            }
        }

        // The workspace is marked dirty only if at least one field was actually written.
        if (dirty) {
            isWorkspaceDirty = true;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(FieldView.AlertReadonlyMessageEvent event) {
        AppConfig.getInstance().playCloseSound(0.3f);
        ViewAnimator2.shake(bottomBar, 5);
        AudioHelper.vibrate(this, 100L);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RefreshEvent event) {
        EventBus.getDefault().post(new BitSensorApplication.BitBlocklyMessageEvent(0));
    }

    /**
     * 程序加载进度变化
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BlocklyController.UpdateWaitMessageEvent event) {
        // A null message falls back to the default wait text.
        progressText.setText(event.message == null ? getString(R.string.please_wait) : event.message);
    }


    /**
     * This connection is static and holds the activity only weakly, so a pending bind or callback
     * does not keep a finished activity alive. Every callback returns early once the reference is
     * cleared.
     */
    private static class LocalServiceConnection implements ServiceConnection {
        private WeakReference<BitBlocklyActivity> activityRef;

        LocalServiceConnection(BitBlocklyActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            BitBlocklyActivity activity = activityRef.get();
            if (activity == null) return;

            CameraController handlerProvider = activity.blocklyWebHost;

            activity.localService = ((LocalService.LocalBinder) iBinder).getService();

            activity.blocklyWebHost.setService(activity.localService);

            JSParser parser = activity.getJsParser();
            if (parser != null) {
                parser.onServiceConnected(activity.localService);
                handlerProvider.setListener(parser.getEventListener());
            }

            // Startup after binding is a chain on the main handler: 500 ms later the camera frame
            // processor is attached, 500 ms after that the monitor may be released, and then the
            // device is picked. Each step checks the activity state again before it acts.
            handlerProvider.getMainHandler().postDelayed(() -> attachCamera(handlerProvider, activity), 500);

            // A new DeviceProgrammer is created on every connect, and the activity listens to it
            // for program events.
            activity.connectedDevice = new DeviceProgrammer(activity.localService, activity);
            activity.connectedDevice.addListener(activity);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            BitBlocklyActivity activity = activityRef.get();
            if (activity == null) return;
            activity.localService = null;
        }

        private static void attachCamera(CameraController handlerProvider, BitBlocklyActivity activity) {
            // The activity may have been destroyed during the 500 ms delay, so the camera is not
            // attached after destroy.
            if (handlerProvider == null || activity.destroyed) return;
            activity.invalidateOptionsMenu();

            FrameProcessor cameraFrameProcessor = activity.getService2().getCameraFrameProcessor();

            CameraView cameraView = handlerProvider.getCameraView();
            if (cameraView != null) cameraView.addFrameProcessor(cameraFrameProcessor);

            // 异步调度
            handlerProvider.getMainHandler().postDelayed(() -> onServiceReady(activity, handlerProvider), 500);
        }

        private static void onServiceReady(BitBlocklyActivity activity, CameraController handlerProvider) {
            // The monitor is released only when no program is running.
            if (!activity.isRunning()) {
                activity.localService.getMonitor().release();
            }
            if (handlerProvider == null) return;
            handlerProvider.getMainHandler().post(() -> syncDevice(activity));
        }

        private static void syncDevice(BitBlocklyActivity activity) {
            BoardManager.pickDevice(activity.anchorView, activity.localService, (code, level, uid) -> applyServiceConfig(activity, code, level, uid));
        }

        private static void applyServiceConfig(BitBlocklyActivity activity, int code, int level, long uid) {
            activity.deviceInfoChanged = false;
            if (level > 0) {
                BoardManager.setDeviceLevel(level);
                activity.deviceInfoChanged = true;
            }
            // 0xFFFFFFFFL means no uid was reported, so the stored uid is kept. Each of level, uid
            // and code is written only when it is valid (level above 0, code 0 or more), and
            // deviceInfoChanged ends true if any one of them was written. For example, level 0,
            // uid 0xFFFFFFFF and code 5 update only the code.
            if (uid != 0xFFFFFFFFL) {
                BoardManager.setDeviceUid(uid);
                activity.deviceInfoChanged = true;
            }
            if (code >= 0) {
                BoardManager.setDeviceCode(code);
                activity.deviceInfoChanged = true;
            }

            // bindDevice runs even when nothing changed, using the code already stored in
            // BoardManager.
            activity.getBlocklyUiController().bindDevice(BoardManager.getDeviceCode());

        }
    }

    /**
     * A code generation run that does not finish within 20 seconds shows a dialog to restart the
     * project or close the screen, unless isRunning2 is already true by then.
     */
    private static class CodeGenCallback implements CodeGenerationRequest.CodeGeneratorCallback {
        private WeakReference<BitBlocklyActivity> activityRef;
        CodeGenCallback(BitBlocklyActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onCodeGenerationBegin() {
            BitBlocklyActivity  activity = activityRef.get();
            if (activity == null) return;
            JSParser parser = activity.getJsParser();
            if (parser != null) {
                parser.setPreparing(true);
            }

            // Any earlier timer is cancelled first, so at most one timeout is pending for this
            // callback.
            cancelTimeout();
            timeoutTimer = new Timer();
            timeoutTimer.schedule(new TimerTask() {
                public void run() {
                    // The field is cleared on the timer thread, so a later cancelTimeout has
                    // nothing left to cancel.
                    timeoutTimer = null;
                    BitBlocklyActivity activity = activityRef.get();
                    if (activity == null || activity.isRunning2()) return;

                    activity.getHandlerProvider().getMainHandler().post(() -> showTimeoutDialog(activity));
                }

                private void showTimeoutDialog(BitBlocklyActivity activity) {
                    DialogHelper.showTwoButtonDialog(activity,
                            "启动超时，请选择 重启程序 或 关闭界面再手动重新打开！", "运行失败",
                            "重启程序", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    activity.openProjectAt(activity.currentFileIndex);
                                }
                            },
                            "关闭界面", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    activity.exitActivity();
                                }
                            });
                }
            }, 20000);
        }

        private Timer timeoutTimer = null;

        @Override
        public void onFinishCodeGeneration(String code) {
            cancelTimeout();
            BitBlocklyActivity  activity = activityRef.get();
            if (activity == null) return;
            // The workspace is saved with the generated code before that code is sent, so the file
            // on disk matches what runs.
            activity.saveWorkspaceToFile(activity.currentFilePath, false, code);

            activity.sendProgramCode(code);
        }

        /**
         * Cancel and purge errors are ignored, and the field is always cleared, so this can be
         * called repeatedly and from both the begin and finish paths.
         */
        public void cancelTimeout() {
            if (timeoutTimer != null) {
                try {
                    timeoutTimer.cancel();
                    timeoutTimer.purge();
                } catch (Exception e) {
                }
                timeoutTimer = null;
            }
        }
    }



}
