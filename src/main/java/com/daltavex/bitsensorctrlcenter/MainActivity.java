package com.daltavex.bitsensorctrlcenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.widget.NestedScrollView;

import com.daltavex.bitcore.deviceui.DeviceUI;
import com.daltavex.bitmaker.R;
import com.daltavex.bitsensorctrlcenter.device.DeviceProgrammer;
import com.daltavex.bitsensorctrlcenter.device.DeviceView;
import com.daltavex.bitsensorctrlcenter.device.custom.ControlPanel;
import com.daltavex.bitsensorctrlcenter.device.custom.SensorControlPanel;
import com.daltavex.bitsensorctrlcenter.device.piano_guide.DeviceViewPianoGuide;
import com.daltavex.bitsensorctrlcenter.dialog.QrShareDialog;

import java.util.ArrayList;
import java.util.Date;

import app.article.ProgramSerializer;
import app.device2.BitFrameDecoder;
import app.scan.ServiceBoundActivity;
import app.ui.ViewAnimator2;
import app.util.DialogHelper;
import app.util.FileUtils;
import app.util.OrientationDetector;
import app.util.WakeLockHolder;

/**
 * Device control center: one card per device found on the current connection, the car control
 * panel (BitmakePanel) under the cards, a full screen layer for video, data collection and the
 * voice button. UIOperation does the device work; this screen holds the views it works on.
 */
public class MainActivity extends ServiceBoundActivity {

    /**
     * Told when the screen is resumed (1) or paused (2).
     */
    public interface StateListener {
        void onStateChange(int state);
    }

    /**
     * True while the screen is in the foreground; DeviceViewPianoMini plays key sounds only then.
     */
    public boolean rootPath = false;

    private UIOperation uiOperation;
    private DataCollector dataCollector;
    private ControlPanel bitmakePanel;
    private DeviceProgrammer codeUploader = null;
    private QrShareDialog shareHelper;
    private WakeLockHolder wakeLockHolder;
    private OrientationDetector orientationDetector;
    private boolean orientationActive = false;
    private final ToolPanel toolPanel = new ToolPanel();
    private final ArrayList<StateListener> stateListeners = new ArrayList<>();

    private ViewGroup deviceContainer;
    private NestedScrollView scrollView;
    private ViewGroup fullScreenLayout;
    private View ctrlPanelView;
    private View ctrlPagesView;
    private View fabVoice;
    private boolean connectIconShown = false;
    private int lastConnState = -1;
    private int systemUiBeforeFullScreen = 0;
    // Drag of the control panel title in portrait, which resizes the panel pages.
    private float dragStartY;
    private int dragStartHeight;
    private boolean dragging = false;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("ACTION_TOGGLE_CTRL_PANEL".equals(intent.getAction())) {
                setCtrlPanelVisible(ctrlPanelView.getVisibility() != View.VISIBLE, true);
                return;
            }
            // BITSENSOR_CONN_STATE: 2 is connected, every other state is not. Repeats are dropped.
            int state = intent.getIntExtra("serverConnState", -1);
            if (state < 0 || state == lastConnState) return;
            lastConnState = state;
            uiOperation.notifyConnectionChanged(state == 2);
            if (state == 2) requestRefresh();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setupToolbar(true, 0);

        deviceContainer = findViewById(R.id.devices);
        scrollView = findViewById(R.id.scrollViewContent);
        fullScreenLayout = findViewById(R.id.layoutFullScreenVideo);
        ctrlPanelView = findViewById(R.id.viewCtrl);
        ctrlPagesView = findViewById(R.id.layoutCtrl);
        fabVoice = findViewById(R.id.fabVoice);
        fabVoice.setOnClickListener(v -> uiOperation.getSensorView().showAndStart());

        wakeLockHolder = new WakeLockHolder(this, "bitmaker:control");
        orientationDetector = new OrientationDetector(this);
        shareHelper = new QrShareDialog(this);

        uiOperation = new UIOperation(this);
        uiOperation.bindLocalService();
        bitmakePanel = new ControlPanel(this);

        dataCollector = new DataCollector(uiOperation);
        ImageView cloudIcon = findViewById(R.id.viewShowCollection);
        dataCollector.setCloudIcon(cloudIcon);
        cloudIcon.setOnClickListener(v -> dataCollector.onCollectClick());

        IntentFilter filter = new IntentFilter("BITSENSOR_CONN_STATE");
        filter.addAction("ACTION_TOGGLE_CTRL_PANEL");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        rootPath = true;
        uiOperation.refreshView();
        if (orientationActive) orientationDetector.start();
        for (StateListener listener : new ArrayList<>(stateListeners)) listener.onStateChange(1);
    }

    @Override
    protected void onPause() {
        rootPath = false;
        uiOperation.onPause();
        orientationDetector.stop();
        for (StateListener listener : new ArrayList<>(stateListeners)) listener.onStateChange(2);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        if (dataCollector.isCollecting()) dataCollector.stopCollecting();
        if (codeUploader != null) codeUploader.unregister();
        uiOperation.destroy();
        orientationDetector.stop();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        connectIconShown = uiOperation.isConnected();
        menu.findItem(R.id.menu_item_connect).setIcon(connectIconShown
                ? R.drawable.ic_connecting_white_24dp : R.drawable.ic_disconnect_white_24dp);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_item_refresh) {
            requestRefresh();
            return true;
        } else if (item.getItemId() == R.id.menu_item_connect) {
            if (uiOperation.isConnected()) uiOperation.disconnect();
            else startActivity(new Intent(this, ConnectionActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Results of the screens the device cards open: 13 a piano score (DeviceViewPianoGuide), 18 a
     * program file and 112 a program QR code (the device config dialog), 111 a device UI QR code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null) return;
        int addr = data.getIntExtra("deviceAddr", -1);
        switch (requestCode) {
            case 13:
                sendBroadcast(new Intent(DeviceViewPianoGuide.ACTION_SEND_GUIDE_FILE)
                        .putExtra("filePath", data.getStringExtra("filePath")));
                break;
            case 18:
            case 112:
                String rawCode = requestCode == 18
                        ? FileUtils.readTextFile(data.getStringExtra("filePath")) : data.getStringExtra("result");
                sendBroadcast(new Intent(DeviceView.CodeBroadcast_ACTION)
                        .putExtra("deviceAddr", addr).putExtra("rawCode", rawCode));
                break;
            case 111:
                loadDeviceUi(addr, data.getStringExtra("result"));
                break;
        }
    }

    /**
     * A UI QR code is the compact form ProgramSerializer.encodeUiTokens writes. It replaces the
     * stored UI of the device at addr, and the cards are rebuilt with it.
     */
    private void loadDeviceUi(int addr, String text) {
        DeviceView dv = uiOperation.findDeviceByAddr(addr);
        BitFrameDecoder data = dv != null ? dv.getData() : null;
        DeviceUI deviceUI = null;
        if (data != null && text != null && text.startsWith("#0@\n")) {
            StringBuilder json = new StringBuilder();
            for (String line : text.substring(4).split("\n")) {
                line = ProgramSerializer.decodeUiTokens(line);
                json.append(line.startsWith("#") ? line.substring(1) : line).append('\n');
            }
            deviceUI = DeviceUI.createDeviceUIFromJson(json.toString());
        }
        if (deviceUI == null) {
            DialogHelper.showTextMessage(this, "界面二维码无效, 加载界面失败!");
            return;
        }
        deviceUI.setDeviceId(data.getFrame().getDeviceId());
        data.getFrame().saveDevice(deviceUI, new Date());
        requestRefresh();
    }

    /**
     * Drops every card and decoded device, then asks all devices to report again, so the cards are
     * built anew from their current UI.
     */
    public void requestRefresh() {
        if (uiOperation.getService() == null) return;
        uiOperation.getService().getMonitor().clearDevices();
        uiOperation.clearDeviceViews();
        uiOperation.sendRefreshAll();
    }

    public void setCtrlPanelVisible(boolean visible, boolean animate) {
        ctrlPanelView.animate().cancel();
        if (ctrlPanelView.getVisibility() != View.VISIBLE) {
            if (!visible) return;
            ctrlPanelView.setAlpha(0f);
            ctrlPanelView.setVisibility(View.VISIBLE);
        }
        ctrlPanelView.animate().alpha(visible ? 1f : 0f).setDuration(animate ? 300 : 0)
                .withEndAction(() -> ctrlPanelView.setVisibility(visible ? View.VISIBLE : View.GONE));
    }

    /**
     * Dragging the panel title up or down resizes the panel pages; a tap still opens the page menu.
     */
    public boolean onCtrlPanelTouch(View v, MotionEvent event) {
        if (ctrlPagesView.getVisibility() != View.VISIBLE) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragStartY = event.getRawY();
                dragStartHeight = ctrlPagesView.getHeight();
                dragging = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                float dy = dragStartY - event.getRawY();
                if (!dragging && Math.abs(dy) < ViewConfiguration.get(this).getScaledTouchSlop()) return false;
                dragging = true;
                ViewGroup.LayoutParams lp = ctrlPagesView.getLayoutParams();
                lp.height = Math.max(v.getHeight(), Math.min(scrollView.getHeight() + dragStartHeight, dragStartHeight + (int) dy));
                ctrlPagesView.setLayoutParams(lp);
                return true;
            default:
                return dragging;
        }
    }

    public boolean isConnectIconChanged() {
        return uiOperation.isConnected() != connectIconShown;
    }

    public void showAsrPanel(boolean show, boolean animate) {
        if (show) ViewAnimator2.fadeIn(fabVoice, 0, animate ? 300 : 0, null);
        else fabVoice.setVisibility(View.GONE);
    }

    public void enterFullScreen() {
        systemUiBeforeFullScreen = getWindow().getDecorView().getSystemUiVisibility();
        fullScreenLayout.setVisibility(View.VISIBLE);
        hideSystemUi();
    }

    public void exitFullScreen() {
        fullScreenLayout.setVisibility(View.GONE);
        getWindow().getDecorView().setSystemUiVisibility(systemUiBeforeFullScreen);
    }

    /**
     * Hands the phone's tilt to a camera car controller, or stops it with null.
     */
    public void registerSessionCallback(OrientationDetector.OrientationListener callback) {
        orientationDetector.setOrientationListener(callback);
        orientationActive = callback != null;
        if (orientationActive) orientationDetector.start();
        else orientationDetector.stop();
    }

    /**
     * The control panel page whose gravity switch is on gets the phone's tilt.
     */
    public void setActiveControlPanel(SensorControlPanel panel) {
        registerSessionCallback(panel);
    }

    public void addStateListener(StateListener listener) {
        stateListeners.add(listener);
    }

    public void removeStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }

    public UIOperation getDeviceManager() {
        return uiOperation;
    }

    public ViewGroup getDeviceContainer() {
        return deviceContainer;
    }

    public NestedScrollView getScrollView() {
        return scrollView;
    }

    public ViewGroup getFullScreenContainer() {
        return fullScreenLayout;
    }

    public ViewGroup getFullScreenLayout() {
        return fullScreenLayout;
    }

    public View getSnackbarView() {
        return findViewById(R.id.layoutRoot);
    }

    public ControlPanel getBitmakePanel() {
        return bitmakePanel;
    }

    public ToolPanel getToolPanel() {
        return toolPanel;
    }

    public WakeLockHolder getWakeLockHolder() {
        return wakeLockHolder;
    }

    public QrShareDialog getShareHelper() {
        return shareHelper;
    }

    /**
     * One uploader serves all cards; it is made once the device service is bound.
     */
    public DeviceProgrammer getCodeUploader() {
        if (codeUploader == null) codeUploader = new DeviceProgrammer(uiOperation.getService(), this);
        return codeUploader;
    }

    public DeviceProgrammer getDeviceUiHelper() {
        return getCodeUploader();
    }

    /**
     * The tool panel under the device cards.
     */
    public class ToolPanel {
        private final ChannelSelector channelSelector = new ChannelSelector();

        public ChannelSelector getChannelSelector() {
            return channelSelector;
        }
    }

    /**
     * Gives a channel picked on a device card a role on the car control panel: pulse as the
     * speaker, servo for the camera, motor and 360 degree servo as left or right wheel.
     */
    public class ChannelSelector {
        private SensorControlPanel showPanel() {
            setCtrlPanelVisible(true, true);
            return bitmakePanel.getCurrentPage();
        }

        public void selectPulseChannel(int channel, int addr) {
            showPanel().showSpeakerMenuDelayed(channel, addr);
        }

        public void selectServoChannel(int channel, int addr) {
            showPanel().showServoMenuDelayed(channel, addr);
        }

        public void selectMotorChannel(int channel, int addr) {
            showPanel().showMotorPairMenuDelayed(channel, addr);
        }

        public void selectServo360Channel(int channel, int addr) {
            showPanel().showServoPairMenuDelayed(channel, addr);
        }
    }
}
