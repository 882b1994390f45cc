/*
 * Runs the control overlay above the block editor. It drives the tab bar, a three-page ViewPager
 * of sensor info, custom control and device pages, and the popup menus opened from the tabs.
 * Sensor broadcasts for the bound device arrive in deviceReceiver. It fires host callbacks,
 * forwards values to the HTTP service's virtual device, updates sensorValues and posts
 * SensorEvent2 on EventBus for the panels to redraw. Each menu builder pairs with a handler that
 * dispatches on item position, so item order and handler branches must change together. bindDevice
 * registers the receiver. release unregisters it and clears host and the page references, so it
 * must come last.
 */
package ui.control;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.daltavex.bitblockly.BoardManager;
import com.daltavex.bitblockly.JSParser;
import com.daltavex.bitblockly.ui.BitBlocklyActivity;
import com.daltavex.bitblockly.ui.BitBlocklyPreferenceActivity;
import com.daltavex.bitblockly.ui.SensorPanel;
import com.daltavex.bitcore.AppConfig;
import com.daltavex.bitmaker.R;
import com.daltavex.bitsensorctrlcenter.FileBrowserActivity;
import com.daltavex.bitsensorctrlcenter.bitbasic.ui.ProjectBrowserActivity;
import com.daltavex.bitsensorctrlcenter.dialog.QrBrightnessDialog;
import com.daltavex.bitsensorctrlcenter.dialog.WebViewDialog;
import com.daltavex.bitsensorctrlcenter.httpserver.HttpServerService;
import com.daltavex.bitsensorctrlcenter.httpserver.VirtualDeviceBitMAKE;
import com.daltavex.zxing.ScanQRCodePortraitActivity;
import com.cpiz.android.bubbleview.BubbleTextView;
import com.google.blockly.android.control.BlocklyController;
import com.google.blockly.android.ui.BlockView;
import com.google.blockly.android.ui.BlockViewFactory;
import com.google.blockly.model.Block;
import com.google.blockly.model.FieldDropdown;
import com.hjq.toast.ToastUtils;

import org.greenrobot.eventbus.EventBus;

import app.control.button.CameraController;
import app.article.ArticleDocument;
import app.dornevia.web.Downloader;
import app.dornevia.web.UserSession;
import app.device2.BitFrameDecoder;
import app.device2.DeviceDataProcessor;
import app.util.AppUtils;
import app.util.AppUtils2;
import app.util.DialogHelper;
import app.util.DisplayUtils;
import me.kareluo.ui.PopupMenuView;
import dialogs.AppDialog;
import view.Field2;
import menu.PopupMenuItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ControlPanel {

    /**
     * Event posted on the default EventBus. index is a position in BoardManager's param item list,
     * which is also the position in sensorValues, not a port number; index -1 with value 0 means
     * every value may have changed.
     */
    public static class SensorEvent2 {
        public int index;
        public double value;
        public SensorEvent2(int index, double value) {
            this.index = index;
            this.value = value;
        }
    }

    /**
     * Registered by bindDevice for the action "DU_" plus the device address. Each broadcast passes
     * a chain of checks (host, activity, device code, id string, decoder, sensor number, value)
     * and is dropped silently at the first one that fails.
     */
    private final BroadcastReceiver deviceReceiver = new BroadcastReceiver() {

        // Runs on the host handler so the info page's battery indicator is updated from that
        // handler's thread, not directly from the broadcast callback.
        private void updateBattery(int status) {
            remotePanel.updateBatteryStatus(status);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (host == null) {
                return ;
            }
            BitBlocklyActivity activity = host.getActivity();
            if (activity == null) {
                return;
            }
            // Only broadcasts whose deviceAddr matches the currently selected board's device code
            // are processed; broadcasts from other boards are ignored.
            int deviceAddr = intent.getIntExtra("deviceAddr", -1);
            if (deviceAddr != BoardManager.getDeviceCode()) {
                return ;
            }
            // The id string selects which frame decoder the host holds for this stream; without it
            // the value cannot be read.
            String deviceIdString = intent.getStringExtra("deviceIdString");
            if (deviceIdString == null) {
                return ;
            }
            // A null decoder means the host has no command registered for this id, so there is
            // nothing to read the value from.
            BitFrameDecoder decoder = host.findCommand(deviceIdString);
            if (decoder == null) {
                return ;
            }
            // A missing sensorNo extra defaults to -1 and is rejected here, so later code can use
            // index as a port key.
            int index = intent.getIntExtra("sensorNo", -1);
            if (index < 0) {
                return;
            }
            // Sensor number 62 is taken out of the normal sensor path: its decoder data is turned
            // into a device status for the info page, and no sensor events or value updates are
            // produced for it.
            if (index == 62) {
                int status = DeviceDataProcessor.getDeviceStatus(decoder);
                host.getHandler().post(() -> updateBattery(status));
                return;
            }
            // getIntValue returns a boxed Integer; null means the decoder has no value for this
            // port, and then no callbacks fire.
            Integer value = decoder.getIntValue(index);
            if (value == null) {
                return;
            }

            // 处理触发事件，事件名称为action:port
            String sensorAction = intent.getAction();
            // Both event names start with the broadcast action, which is "DU_" plus the address
            // because that is the only action registered. Example: action DU_3, port 2, value 120
            // fires "DU_3:2" with argument "2", then "DU_3:2,120" with argument "2,120".
            String evtName = sensorAction + ":" + index;
            host.notifyCallback(evtName, index + "");
            // 处理触发事件，事件名称为action:port,sensorValue
            evtName = sensorAction + ":" + index + "," + value;
            host.notifyCallback(evtName, index + "," + value);
            HttpServerService service = activity.getService2();
            // As in bindDevice, the shared virtual device is only there while the HTTP service is bound.
            VirtualDeviceBitMAKE deviceObj = service == null ? null : service.getInfoHandler().getVirtualDeviceBitMAKE();
            if (deviceObj != null) {
                deviceObj.setSensorValue(index, value);
            }
            // The stored value is re-read through the JS parser rather than taken from the
            // decoder's Integer, so sensorValues holds whatever GetSensor reports for this port.
            updateSensorValues(activity, index);
        }

    };


    /**
     * Set to null by release; the receiver and bindDevice test it so they do nothing after
     * release.
     */
    private CameraController host;
    private final PanelPagerAdapter panelAdapter;

    /**
     * One entry per BoardManager param item, in the SparseArray's index order. The same list
     * object is handed to SensorPanel and returned by getSensorValues; refreshSensorNames clears
     * and refills it in place instead of assigning a new list.
     */
    private final ArrayList<Double> sensorValues;
    private SensorPanel listAdapter;
    private ViewGroup layoutCtrl;
    private CustomControlPage ctrlPanel;
    private SensorInfoPage remotePanel;
    private AccelerometerPage devicePanel;
    private ViewPager viewPager;

    private TextView tabInfo;
    private TextView tabUi;
    private TextView tabProgram;
    private TextView tabCtrl;

    /**
     * The constructor looks up the overlay views on the activity, builds the three pages and wires
     * the tabs. The final mode check decides whether the app opens on the control overlay or on
     * the editor.
     */
    @SuppressLint("ClickableViewAccessibility")
    public ControlPanel(CameraController host) {
        this.host = host;

        panelAdapter = new PanelPagerAdapter();
        sensorValues = new ArrayList<>();

        BitBlocklyActivity activity = host.getActivity();
        if (activity == null) {
            return;
        }

        // Names and zero values are set up before SensorPanel is created, so the panel receives a
        // list already sized to the current param items.
        refreshSensorNames();
        listAdapter = new SensorPanel(activity, sensorValues);

        // Controller Panel
        layoutCtrl = activity.findViewById(R.id.layoutCtrl);
        layoutCtrl.setVisibility(View.INVISIBLE);

        // 各页面（注意顺序，决定 Panel 索引）
        ctrlPanel = new CustomControlPage(host, this);
        remotePanel = new SensorInfoPage(host, this);
        devicePanel = new AccelerometerPage(host, this);
        panelAdapter.addPanel(remotePanel); // Panel index 0
        panelAdapter.addPanel(ctrlPanel);   // Panel index 1
        panelAdapter.addPanel(devicePanel); // Panel index 2

        viewPager = activity.findViewById(R.id.viewPagerCtrl);
        viewPager.setAdapter(panelAdapter);
        // Keeps tab colours and the adapter's currentIndex in step when the user swipes between
        // pages instead of tapping a tab.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int i) {
                panelAdapter.selectPanel(i, false);
                Log.d("onPageScrolled", "" + i);
            }
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }
            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        // Tabs
        tabInfo = activity.findViewById(R.id.textViewTabInfo);
        tabUi = activity.findViewById(R.id.textViewTabUI);
        tabProgram = activity.findViewById(R.id.textViewTabProgram);
        // Tab wiring: info opens the main menu, UI the sensor menu, program the edit menu, article
        // the program menu, and ctrl jumps to the device page. Long clicks pass forceShow=true so
        // the menu opens whatever page is showing.
        tabInfo.setOnClickListener((v)->onInfoTabClick(v));
        tabInfo.setOnLongClickListener((v)->onInfoTabLongClick(v));
        tabUi.setOnClickListener((v)->onUiTabClick(v));
        tabUi.setOnLongClickListener((v)->onUiTabLongClick(v));
        tabProgram.setOnClickListener((v)->onProgramTabClick(v));
        TextView tabArticle = activity.findViewById(R.id.textViewTabArticle);
        tabArticle.setOnClickListener((v)->onArticleTabClick(v));
        tabArticle.setOnLongClickListener((v)->onArticleTabLongClick(v));
        tabCtrl = activity.findViewById(R.id.textViewTabCtrl);
        tabCtrl.setOnClickListener((v)->onCtrlTabClick(v));
        // App mode 1 is control mode: the overlay opens on the UI page. Any other mode starts in
        // the block editor with the overlay hidden.
        if (AppConfig.getHostApp().getAppMode() == 1) {
            showControlLayout(true);
        } else {
            hideControlLayout();
        }
    }

    /**
     * With index >= 0, index is a port key; indexOfKey turns it into a list position. Example:
     * keys {1, 4, 7} and index 4 give position 1, so sensorValues[1] is set and SensorEvent2(1, v)
     * is posted. A port not in the items gives a negative position and nothing changes. A negative
     * index refreshes every item and posts SensorEvent2(-1, 0) once.
     */
    private void updateSensorValues(BitBlocklyActivity activity, int index) {
        JSParser parser = activity.getJsParser();
        // Without a JS parser no value can be read, so neither the list nor any listener is
        // updated.
        if (parser == null) {
            return;
        }

        SparseArray<Field2> items = BoardManager.getParamItems();
        // The bound check also covers a list that is shorter than the item set, for example before
        // refreshSensorNames has run.
        if (index >= 0) {
            int idx = items.indexOfKey(index);
            if (idx >= 0 && idx < sensorValues.size()) {
                double v = parser.GetSensor(index, BoardManager.getDeviceCode());
                sensorValues.set(idx, v);
                EventBus.getDefault().post(new ControlPanel.SensorEvent2(idx, v));
            }
        } else {
            // The device code is read once so every item in this pass is read from the same
            // device.
            int devAddr = BoardManager.getDeviceCode();
            for (int i = 0; i < items.size(); i++) {
                int index2 = items.valueAt(i).getType();
                double v = parser.GetSensor(index2, devAddr);
                sensorValues.set(items.indexOfKey(index2), v);
            }
            EventBus.getDefault().post(new ControlPanel.SensorEvent2(-1, 0));
        }
    }

    /**
     * Rebuilds the port display names shared through FieldDropdown's static maps and resets
     * sensorValues to one 0.0 per param item.
     */
    private void refreshSensorNames() {
        SparseArray<Field2> items = BoardManager.getParamItems();

        // Both static maps are cleared first so no entry from an earlier item set survives into
        // the new one.
        FieldDropdown.displayNameMap.clear();
        FieldDropdown.motorMap.clear();

        // Capacity is reserved for the new item count before clear; the list is then refilled with
        // 0.0 in item order, one entry per item.
        sensorValues.ensureCapacity(items.size());
        sensorValues.clear();
        for (int i = 0; i < items.size(); i++) {
            sensorValues.add(0.0);
            Field2 item = items.valueAt(i);
            // Port letters follow the item type: type 0 is 'a', type 1 is 'b', and so on.
            char portIndex = (char) (item.getType() + 'a');
            String sensorName = item.getShortLabel();
            // A label of the form "x.name" loses its first two characters only when x matches the
            // port letter, case-insensitively. Example: port 'b' with label "B.Wheel" becomes
            // "Wheel[b]", while label "c.Wheel" on port 'b' stays as "c.Wheel[b]".
            if (sensorName.length() >= 2 && sensorName.startsWith(".", 1) && sensorName.substring(0, 1).compareToIgnoreCase("" + portIndex) == 0) {
                sensorName = sensorName.substring(2); // “.b 灰色车轮”转为“灰色车轮”
            }
            String portPrefix = "[" + portIndex + "]"; // 显示的端口字符例如“[b]”
            sensorName += portPrefix;

            // 缓存传感器端口显示字符
            String sensorKey = "$v$" + portIndex;
            // Key "$v$b" maps to the display name built above, for example "Wheel[b]".
            FieldDropdown.displayNameMap.put(sensorKey, sensorName);

            int storageUnit = item.getUnitIndex(); // 类型为13的端口记入电机表
            if (storageUnit == 13) {
                FieldDropdown.motorMap.put(item.getType(), sensorName);
            }
        }
    }

    /**
     * Short taps go through the touch-rate check inside the menu method. The long-click variants
     * force the menu and return true so the long press is consumed and no click follows.
     */
    private void onInfoTabClick(View v) {
        showMainMenu(v, false);
    }
    private boolean onInfoTabLongClick(View v) {
        showMainMenu(v, true);
        return true;
    }
    private void onProgramTabClick(View v) {
        showEditMenu(v, false);
    }

    private void onUiTabClick(View v) {
        showSensorMenu(v, false);
    }
    private boolean onUiTabLongClick(View v) {
        showSensorMenu(v, true);
        return true;
    }

    private void onArticleTabClick(View v) {
        showProgramMenu(v, false);
    }
    private boolean onArticleTabLongClick(View v) {
        showProgramMenu(v, true);
        return true;
    }

    /**
     * showControlLayout(false) first selects the info page; the device page (index 2) is then
     * selected, so the overlay opens on the device page with its tab highlighted.
     */
    private void onCtrlTabClick(View v) {
        AppConfig.getHostApp().playShowSound(0.3f);
        showControlLayout(false);
        panelAdapter.selectPanel(2, false);
    }

    // 显示运行（控制）面板
    public void showControlLayout(boolean isControlModeMenuSelected) {
        // Without an activity nothing changes, not even the overlay's visibility.
        BitBlocklyActivity activity = host.getActivity();
        if (activity == null) {
            return;
        }

        // --- 运行（控制）页面处理 ---
        layoutCtrl.setVisibility(View.VISIBLE); // 显示运行（控制）页面容器
        // The container is made visible before selectPanel runs, because selectPanel recolours the
        // tabs only while the container is visible.
        if (isControlModeMenuSelected) {
            // 选择控制模式，显示UI页面！
            listAdapter.applyVisibility();
            panelAdapter.selectPanel(1, false);
        } else {
            listAdapter.hidePanelTemporarily();
            panelAdapter.selectPanel(0, false);
        }
        // Editing views are hidden whichever page is chosen; the zoom and centre buttons below are
        // hidden too, and hideControlLayout brings them back.
        activity.hideModifyViews();

        // 隐藏积木编缩放按钮
        View zoomOutButton = activity.findViewById(R.id.blockly_zoom_out_button);
        // The zoom and centre buttons are made invisible rather than gone, so the layout keeps
        // their space.
        zoomOutButton.setVisibility(View.INVISIBLE);
        View zommInButton = activity.findViewById(R.id.blockly_zoom_in_button);
        zommInButton.setVisibility(View.INVISIBLE);
        View zoomCenterButton = activity.findViewById(R.id.blockly_center_view_button);
        zoomCenterButton.setVisibility(View.INVISIBLE);
    }

    // 隐藏运行页面，显示编程页面
    public void hideControlLayout() {
        // --- 运行（控制）页面处理 ---
        layoutCtrl.setVisibility(View.INVISIBLE); // 隐藏运行（控制）页面容器

        // --- 工具栏处理 ---
        BitBlocklyActivity activity = host.getActivity();
        // The overlay is already hidden at this point, even if the activity is gone and the rest
        // is skipped.
        if (activity == null) {
            return;
        }
        activity.hideModifyViews();

        // Tab highlighting is done here because selectPanel skips recolouring while the overlay is
        // hidden; the program tab gets white text and a 10-pixel white glow, the others blue text
        // with the shadow cleared.
        int blueColor = AppUtils2.getColorSafe(host.getAppContext(), R.color.colorPrimaryBlueLight2);
        tabProgram.setTextColor(Color.WHITE);
        tabInfo.setTextColor(blueColor);
        tabUi.setTextColor(blueColor);
        tabCtrl.setTextColor(blueColor);

        tabProgram.setShadowLayer(10f, 0f, 0f, Color.WHITE);
        tabInfo.setShadowLayer(0f, 0f, 0f, 0);
        tabUi.setShadowLayer(0f, 0f, 0f, 0);
        tabCtrl.setShadowLayer(0f, 0f, 0f, 0);

        // 恢复工具栏
        View zoomOutButton = activity.findViewById(R.id.blockly_zoom_out_button);
        zoomOutButton.setVisibility(View.VISIBLE);
        View zommInButton = activity.findViewById(R.id.blockly_zoom_in_button);
        zommInButton.setVisibility(View.VISIBLE);
        View zoomCenterButton = activity.findViewById(R.id.blockly_center_view_button);
        zoomCenterButton.setVisibility(View.VISIBLE);

    }

    // 显示主菜单，例如：设置 等
    public void showMainMenu(View v, boolean forceShow) {
        // A tap on the info tab opens the main menu only when the overlay is already showing the
        // info page; otherwise the first tap opens the overlay on that page.
        BitBlocklyActivity activity = host.getActivity();
        if (activity == null) {
            return;
        }
        // Unless forced, a false result from checkTouchRate(v, 800) drops the tap.
        if (!activity.checkTouchRate(v, 800) && !forceShow) {
            return;
        }
        // Precedence is (visible and page 0) or forceShow, so a long press opens the menu even
        // from the editor view.
        if (layoutCtrl.getVisibility() == View.VISIBLE && panelAdapter.currentIndex == 0 || forceShow) {

            if (layoutCtrl.getVisibility() == View.VISIBLE || forceShow) {
                PopupMenuView popupMenu = new PopupMenuView(activity);
                popupMenu.setOrientation(1);
                // Item positions 0 remote control, 1 settings, 2 help and an optional 3 must match
                // the branches in onRemoteMenuSelected.
                ArrayList<PopupMenuItem> arrayList = new ArrayList<>();
                PopupMenuItem item = new PopupMenuItem(activity.getString(R.string.remote_control));
                item.setIcon(AppUtils2.getDrawableSafe(activity, R.drawable.ic_settings_white_24dp));
                arrayList.add(item);
                item = new PopupMenuItem(R.string.action_settings);
                item.setIcon(AppUtils2.getDrawableSafe(activity, R.drawable.ic_settings_white_24dp));
                arrayList.add(item);
                item = new PopupMenuItem(R.string.help);
                item.setIcon(AppUtils2.getDrawableSafe(activity, R.drawable.ic_help_outline_white_24dp));
                arrayList.add(item);

                // 如果当前项目不是远程控制项目，则显示“远程定制的控制界面”菜单
                ArticleDocument article = activity.getProgramDocument();
                // An empty remote project id marks this project as the controlled side, so only
                // then is the QR item for its own id offered, at position 3.
                if (article.getRemoteProjectId().length() == 0) {
                    item = new PopupMenuItem(activity.getString(R.string.rm_ctrl_qrcode));
                    item.setIcon(AppUtils2.getDrawableSafe(activity, R.drawable.ic_image_white_24dp));
                    arrayList.add(item);
                }

                // The article captured here is the one used later by the QR branch, even if the
                // document changes before an item is picked.
                popupMenu.setMenuItems(arrayList);
                popupMenu.setOnMenuClickListener((position, item2) -> onRemoteMenuSelected(activity, v, article, position, item2));
                popupMenu.show(v);
            }
        } else {
            AppConfig.getHostApp().playShowSound(0.1f);
            showControlLayout(false);
        }
    }

    // 编程界面菜单，例如：积木导航、旋转屏幕 等
    public void showEditMenu(View v, boolean forceShow) {
        // Opens the editor menu when the editor is showing; a tap while the overlay is visible
        // returns to the editor instead.
        BitBlocklyActivity activity = host.getActivity();
        if (activity == null) {
            return;
        }

        // In control mode the toast says the program cannot be modified, and nothing else happens.
        if (AppConfig.getHostApp().getAppMode() == 1) {
            DialogHelper.showToastText("控制模式下不可修改程序！");
            return;
        }
        // Unless forced, a false result from checkTouchRate(v, 800) drops the tap; when it passes,
        // the three steps below run even if the menu itself is not shown.
        if (!activity.checkTouchRate(v, 800) && !forceShow) {
            return;
        }

        // Flyouts are closed and the sensor panel's visibility and project name refreshed before
        // deciding between menu and view switch.
        activity.getController().closeFlyouts();
        listAdapter.applyVisibility();
        activity.updateProjectName();

        // Positions 0 navigation and 1 rotate are fixed; position 2, the template loader, exists
        // only for a specific brand id outside control mode, matching onSettingsMenuSelected.
        if (layoutCtrl.getVisibility() != View.VISIBLE || forceShow) {
            PopupMenuView popupMenu = new PopupMenuView(activity);
            popupMenu.setOrientation(1);
            ArrayList<PopupMenuItem> arrayList = new ArrayList<>();
            PopupMenuItem item = new PopupMenuItem(activity.getString(R.string.event_navigation));
            item.setIcon(AppUtils2.getDrawableSafe(activity, R.drawable.ic_search_white_24dp));
            arrayList.add(item);
            item = new PopupMenuItem(R.string.menu_item_rotate);
            item.setIcon(AppUtils2.getDrawableSafe(activity, R.drawable.ic_screen_rotation_white_24dp));
            arrayList.add(item);

            if ("BitMake".equals(AppConfig.brandIdName) && AppConfig.getHostApp().getAppMode() != 1)
                arrayList.add(new PopupMenuItem(R.string.menu_item_load_template_file));

            popupMenu.setMenuItems(arrayList);
            popupMenu.setOnMenuClickListener((position, item2) -> onSettingsMenuSelected(activity, position, item2));
            popupMenu.show(v);
        } else {
            AppConfig.getHostApp().playShowSound(0.1f);
            hideControlLayout();
        }
    }

    /**
     * On resume the custom control page is locked again.
     */
    public void onResume() {
        ctrlPanel.lockPage();
    }

    /**
     * Passes the flag to the custom control page's setActive.
     */
    public void setSensorPanelVisible(boolean show) {
        ctrlPanel.setActive(show);
    }

    // 显示运行界面的菜单，例如：展开传感器面板、收起传感器面板 等
    public void showSensorMenu(View v, boolean forceShow) {
        // Opens the run menu when the overlay shows the UI page; otherwise the tap switches the
        // overlay to the UI page.
        BitBlocklyActivity activity = host.getActivity();
        if (activity == null) {
            return;
        }

        // The result is ignored and the limit is 0, so this tab is not held back by the touch-rate
        // check.
        activity.checkTouchRate(v, 0);
        // Same precedence as the main menu: (visible and page 1) or forceShow.
        if (layoutCtrl.getVisibility() == View.VISIBLE && panelAdapter.currentIndex == 1 || forceShow) {

            if (layoutCtrl.getVisibility() == View.VISIBLE || forceShow) {
                PopupMenuView popupMenu = new PopupMenuView(activity);
                popupMenu.setOrientation(1);
                // Positions 0 sensor panel, 1 photos, 2 lock buttons, 3 keep screen on;
                // onSensorMenuSelected dispatches on these numbers.
                ArrayList<PopupMenuItem> arrayList = new ArrayList<>();
                PopupMenuItem item = new PopupMenuItem(activity.getString(R.string.sensor_panel));
                item.setIcon(AppUtils2.getDrawableSafe(activity, R.drawable.ic_unfold_more_white_24dp));
                arrayList.add(item);
                item = new PopupMenuItem(R.string.show_bitmake_photo);
                item.setIcon(AppUtils2.getDrawableSafe(activity, R.drawable.ic_image_white_24dp));
                arrayList.add(item);

                // The lock item's check mark comes from isStopPending(), the same state
                // onSensorMenuSelected tests at position 2.
                item = new PopupMenuItem(activity.getString(R.string.lock_buttons_while_running));
                item.setCheckable(true);
                item.setChecked(activity.isStopPending());
                arrayList.add(item);

                item = new PopupMenuItem(R.string.keep_screen_on);
                item.setCheckable(true);
                item.setChecked(activity.isScreenKeepOn());
                arrayList.add(item);

                popupMenu.setMenuItems(arrayList);
                popupMenu.setOnMenuClickListener((position, item2) -> onSensorMenuSelected(activity, position, item2));
                popupMenu.show(v);
            }
        } else {
            AppConfig.getHostApp().playShowSound(0.1f);
            showControlLayout(true);
        }
    }

    /**
     * Used when the board or device changes; pass true when the param items may differ so names
     * and the value list are rebuilt first.
     */
    public void refreshPanels(boolean updateSensorNames) {
        if (updateSensorNames) {
            refreshSensorNames();
        }
        // A -1 event tells listeners that all values may have changed.
        EventBus.getDefault().post(new SensorEvent2(-1, 0));
        // 更新传感器信息界面
        remotePanel.refresh(false);
    }

    /**
     * Binding order: the host stream first, then a single receiver registration for this address,
     * then the virtual device link, and finally a redraw of the panels.
     */
    public void bindDevice(int deviceAddr) {
        if (host == null) {
            return;
        }
        BitBlocklyActivity activity = host.getActivity();
        if (activity == null) {
            return;
        }

        // The stream is bound before the receiver is registered for this address.
        host.bindStream();
        // Unregistering first keeps a single registration when bindDevice is called again for
        // another address; the exception raised when it is not registered yet is ignored.
        try {
            activity.unregisterReceiver(deviceReceiver);
        } catch (Exception e) {
            // 接收器未注册时忽略
        }
        // RECEIVER_NOT_EXPORTED limits this receiver to broadcasts sent from within the app.
        activity.registerReceiver(deviceReceiver, new IntentFilter("DU_" + deviceAddr),
                Context.RECEIVER_NOT_EXPORTED);
        // The virtual device is linked only while the HTTP service is bound; otherwise the link is
        // skipped and no error is raised.
        HttpServerService service = activity.getService2();
        if (service != null) {
            VirtualDeviceBitMAKE virtualDeviceBitMAKE = service.getInfoHandler().getVirtualDeviceBitMAKE();
            if (virtualDeviceBitMAKE != null) {
                virtualDeviceBitMAKE.setLocalService(host.getService(), deviceAddr);
            }
        }

        refreshPanels(false);
    }

    // 运行界面是否显示在UI页
    public boolean isRemoteLocked() {
        // True only while the overlay is visible on the UI page (index 1).
        return isLayoutVisible() && (panelAdapter.currentIndex == 1);
    }

    // 运行界面是否显示
    public boolean isLayoutVisible() {
        // Several menus use this visibility, not the current page, to tell overlay from editor.
        return layoutCtrl.getVisibility() == View.VISIBLE;
    }

    // 显示传感器面板
    public void enableRemoteMode() {
        // Asks the sensor panel to show itself.
        listAdapter.showPanel(true);
    }

    public SensorInfoPage getRemotePanel() {
        return remotePanel;
    }

    // 远程控制菜单，例如：属性、设置
    private boolean onRemoteMenuSelected(BitBlocklyActivity activity, View v, ArticleDocument articleDocument, int position, PopupMenuItem item) {
        // Every branch returns true; positions follow the order built in showMainMenu.
        boolean result = true;
        if (position == 0) { // 远程项目属性
            // Both choices open the same dialog. Confirming also stops the running program first.
            // Whether the question is shown depends on isProgramRunning().
            DialogHelper.showYesNoDialog(activity, v, R.string.program_stop_query, activity.isProgramRunning(),
            new DialogHelper.ChoiceListener() {
                @Override
                public void onConfirm() {
                    activity.stopProgram();
                    showRemoteControlDialog(activity, false);
                }
                @Override
                public void onCancel() {
                    showRemoteControlDialog(activity, false);
                }
            });
        } else if (position == 1) { // 设置
            // Settings opens the preference screen with the workspace file path as "prjPath";
            // confirming stops the running program first, cancelling opens it anyway.
            DialogHelper.showYesNoDialog(activity, v, R.string.program_stop_query, activity.isProgramRunning(),
                    new DialogHelper.ChoiceListener() {
                        @Override
                        public void onConfirm() {
                            activity.stopProgram();
                            Intent intent = new Intent(activity, BitBlocklyPreferenceActivity.class);
                            intent.putExtra("prjPath", activity.getWorkspaceFilePath());
                            activity.startActivity(intent);
                        }

                        @Override
                        public void onCancel() {
                            Intent intent = new Intent(activity, BitBlocklyPreferenceActivity.class);
                            intent.putExtra("prjPath", activity.getWorkspaceFilePath());
                            activity.startActivity(intent);
                        }
                    });
        } else if (position == 2) { // 帮助
            // Help is shown directly, with no running-program query.
            ProjectBrowserActivity.showHelp(activity);
        } else if (position == 3) { // 远程控制定制项目ID，生成二维码
            // Without a parser the MQTT client is unreachable, so no id or QR is shown, but the
            // menu still reports the click as handled.
            JSParser parser = activity.getJsParser();
            if (parser == null) {
                return true;
            }
            String rmid = "rmid://" + parser.getMqttClient().buildRmid(articleDocument.getName());

            Spanned message = Html.fromHtml("在控制端的<font color=yellow>远程控制</font>设置中扫描");

            QrBrightnessDialog dialog = new QrBrightnessDialog(activity);
            // The dialog is titled with the current project id and shows the message telling the
            // user to scan it in the controller's remote control settings.
            dialog.setMessage(message).show("当前项目ID", rmid, false, true);
        }
        return result;
    }

    // 编程界面菜单的处理：积木导航、旋转屏幕、积木模板
    private boolean onSettingsMenuSelected(BitBlocklyActivity activity, int position, PopupMenuItem item) {
        // Positions match showEditMenu: 0 navigation, 1 rotate, 2 template browser.
        boolean result = true;
        if (position == 1) { // 屏幕方向调整
            // Wide low-density screens and TVs are refused with a message before the mode is
            // checked.
            if (DisplayUtils.hasWideLowDensityDisplay(activity) || DisplayUtils.isTelevision(activity)) {
                DialogHelper.showTextMessage(activity, "当前设备不支持旋转屏幕！");
                return true;
            }
            // Outside control mode rotation asks for confirmation in English or Chinese depending
            // on AppConfig.isEnglish(); in control mode a toast refuses it.
            if (AppConfig.getHostApp().getAppMode() != 1) { // 非控制模式，才能调整屏幕方向
                String message = AppConfig.isEnglish() ?
                        "Are you sure you want to rotate the screen?\n\nThe position and size of the interface elements may be changed."
                        : "确定要旋转屏幕吗？\n\n旋转屏幕会影响界面元素的位置和尺寸。";
                DialogHelper.showQueryDialog(activity, message, v2 -> rotateScreen(activity, v2));
            } else {
                ToastUtils.show(activity.getString(R.string.ctrl_mode_could_not_rotate_screen));
            }
        } else if (position == 0) { // 积木导航
            showBlockNavigator(activity);
        } else if (position == 2) { // 积木模板
            activity.openTemplateBrowser();
        }
        return result;
    }

    // 旋转屏幕
    private static void rotateScreen(BitBlocklyActivity activity, View v) {
        // Rotation is carried out by restarting the program through the activity.
        activity.restartProgram();
    }

    // 是否锁定屏幕 -------------------------------
    // 显示密码解锁对话框
    private void showPasswordUnlockDialog(BitBlocklyActivity activity, View v) {
        // The answer decides the unlock method: input matching the session's phone, email or user
        // name, after trimming, turns on password unlock via setScreenLocked(true); a mismatch or
        // cancel falls back to double-click unlock.
        DialogHelper.showInputDialog(activity, "验证", "请输入当前用户的手机号、邮箱或用户名", "", new DialogHelper.InputListener() {
            @Override
            public void onCancel() {
                activity.setScreenLocked(false);
                DialogHelper.showToastText("已启用双击解锁");
            }

            @Override
            public void onInput(String userName) {
                // The session is loaded when the answer arrives, so it reflects the user signed in
                // at that moment.
                UserSession session = UserSession.load(activity);
                String phone = session.getPhone();
                String email = session.getEmail();
                String userName2 = session.getUserName();
                userName = userName.trim();
                // Any one of the three session values is accepted.
                if (userName.equals(phone) || userName.equals(email) || userName.equals(userName2)) {
                    activity.setScreenLocked(true);
                    DialogHelper.showToastText("已启用密码解锁");
                } else {
                    activity.setScreenLocked(false);
                    DialogHelper.showToastText("输入错误，已改用双击解锁");
                }
            }
        });
    }
    // 双击解锁屏幕
    private static void unlockByDoubleClick(BitBlocklyActivity activity, View v) {
        // Double-click unlock is stored as screen-locked false.
        activity.setScreenLocked(false);
        DialogHelper.showToastText("已启用双击解锁");
    }

    // 运行界面的工作区右键菜单，例如：关闭传感器面板、锁定屏幕 等
    private boolean onSensorMenuSelected(BitBlocklyActivity activity, int position, PopupMenuItem item) {
        // Positions follow showSensorMenu; every branch returns true.
        boolean result = true;
        if (position == 0) { // 关闭传感器面板
            listAdapter.showPanel(false);
        } else if (position == 3) { // 保持屏幕常亮
            activity.toggleKeepScreenOn();
        } else if (position == 2) { // 停止运行后锁定按钮
            // Three states: not pending locks the buttons and asks which unlock method to use;
            // pending with screen lock asks for the identity; pending without screen lock unlocks
            // at once.
            if (!activity.isStopPending()) { // 停止运行后锁定按钮
                DialogHelper.showTwoButtonDialog(activity,
                    "是否要把当前用户手机号、邮箱或用户名作为解锁密码？否则采用双击解锁。",
                    "解锁方式", "密码解锁", v -> showPasswordUnlockDialog(activity, v),
                    "双击解锁", v -> unlockByDoubleClick(activity, v));
                // The buttons are locked in this call, right after the dialog is requested; the
                // dialog only chooses how they will be unlocked later.
                activity.setButtonsLocked(true);
            } else if (activity.isScreenLocked()) { // 停止运行后解锁按钮
                DialogHelper.showInputDialog(activity, "解锁", "请输入当前用户的手机号、邮箱或用户名", "", new DialogHelper.InputListener() {
                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onInput(String userName) {
                        UserSession session = UserSession.load(activity);
                        String phone = session.getPhone();
                        String email = session.getEmail();
                        String userName2 = session.getUserName();
                        userName = userName.trim();
                        if (userName.equals(phone) || userName.equals(email) || userName.equals(userName2)) {
                            activity.setButtonsLocked(false);
                            activity.setScreenLocked(false);
                            DialogHelper.showToastText("已解锁");
                        } else {
                            DialogHelper.showToastText("输入错误，无法解锁");
                        }
                    }
                });
            } else {
                // Without screen lock, selecting the item again is enough to unlock.
                activity.setButtonsLocked(false);  // 双击解锁
                DialogHelper.showToastText("已解锁");
            }
        } else if (position == 1) { // 显示照片
            FileBrowserActivity.openPhotos(activity);
        }
        return result;
    }

    // 显示远程控制定制项目ID对话框
    public void showRemoteControlDialog(BitBlocklyActivity activity, boolean showCtrlPage) {
        // Without a parser no id can be built and the dialog is not shown.
        JSParser parser = activity.getJsParser();
        if (parser == null) {
            return;
        }

        ArticleDocument article = activity.getProgramDocument();
        // rmID is this project's own id, shown in device mode and shared from the QR menu; the id
        // of the project to control is stored separately on the article.
        String rmID = parser.getMqttClient().buildRmid(article.getName());

        // The content view is inflated with no parent because the dialog helper places it.
        View contentView = LayoutInflater.from(activity).inflate(R.layout.dialog_project_rmid, null);
        BubbleTextView textDeviceMode = contentView.findViewById(R.id.textViewDevice);
        BubbleTextView textControlMode = contentView.findViewById(R.id.textViewCtrl);
        ViewGroup layoutDeviceMode = contentView.findViewById(R.id.layoutDevice);
        ViewGroup layoutControlMode = contentView.findViewById(R.id.layoutCtrl);

        TextView textRmID = contentView.findViewById(R.id.textViewRmID);
        TextView textMyID = contentView.findViewById(R.id.textViewMyID);
        TextView textShowQR = contentView.findViewById(R.id.textViewShareQRCode);
        TextView textScanQR = contentView.findViewById(R.id.textViewStartScan);

        // 显示项目ID对话框
        AppDialog dialog = DialogHelper.buildDialog(activity, contentView,
                AppConfig.isEnglish() ? "Choose Mode" : "选择当前项目模式",
                (_a, _b) -> confirmRemoteId(activity, layoutControlMode, _a, _b),
                null, false);

        // 我的设备
        textDeviceMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switching to device mode clears the stored remote id; when one is set,
                // programming mode first asks for confirmation and control mode refuses with a
                // message.
                if (activity.getProgramDocument().getRemoteProjectId().length() > 0) {
                    if (AppConfig.getHostApp().getAppMode() != 1) {
                        DialogHelper.showQueryDialog(activity, "设为受控端会清空 远程项目ID，确定吗？", v2 -> handleClick(v2));
                    } else {
                        DialogHelper.showTextMessage(activity, "只有在编程模式下才能执行该操作！");
                    }
                } else {
                    selectDevice();
                }
            }
            private void handleClick(View v) {
                selectDevice();
            }
            // Highlights the device tab, shows this project's own id masked, swaps the layouts and
            // clears the remote id.
            private void selectDevice() {
                ArticleDocument articleDocument = activity.getProgramDocument();
                textDeviceMode.setArrowTo(R.id.layoutBottom);
                textDeviceMode.setBorderColor(AppUtils2.getColorSafe(activity, R.color.colorPrimaryBlue));
                textDeviceMode.setTextColor(AppUtils2.getColorSafe(activity, R.color.colorPrimaryBlue));
                textControlMode.setArrowTo(0);
                textControlMode.setBorderColor(AppUtils2.getColorSafe(activity, R.color.colorPrimaryBlueLight));
                textControlMode.setTextColor(AppUtils2.getColorSafe(activity, R.color.colorText));

                // The own id is shown as "***" followed by the characters from index 10 on.
                textMyID.setText("***" + rmID.substring(10));

                layoutDeviceMode.setVisibility(View.VISIBLE);
                layoutControlMode.setVisibility(View.GONE);

                // Clearing happens on every selection; during setup it only runs when the article
                // had no remote id, so opening the dialog leaves a stored id alone.
                articleDocument.setRemoteProjectId("");
            }
        });

        // 指定远程控制
        textControlMode.setOnClickListener((v) -> {
            // Control mode only changes the display; the stored remote id is left as it is.
            showRemoteIdPanel(textControlMode, activity, textDeviceMode, textRmID, layoutControlMode, layoutDeviceMode, v);
        });

        // 显示二维码
        textShowQR.setOnClickListener(v -> {showShareMenu(activity, rmID, dialog, v);});

        // 扫描二维码
        textScanQR.setOnClickListener(v -> showRemoteIdMenu(activity, dialog, article, textRmID, v));

        // callOnClick runs the chosen listener right away, so the dialog opens already in the
        // correct mode: control when a remote id is stored or showCtrlPage is true, otherwise
        // device.
        if (article.getRemoteProjectId().length() > 0 || showCtrlPage) {
            textControlMode.callOnClick();
        } else {
            textDeviceMode.callOnClick();
        }
        // The dialog is shown after its mode is set.
        dialog.show();
    }

    // 显示远程控制设置菜单（扫一扫、粘贴、转发）
    private void showRemoteIdMenu(BitBlocklyActivity activity, AppDialog dialog, ArticleDocument articleDocument, TextView textRmID, View v) {
        // Changing the remote id is only allowed in programming mode.
        if (AppConfig.getHostApp().getAppMode() == 1) {
            DialogHelper.showTextMessage(activity, "只有在编程模式下才能执行该操作！");
            return;
        }

        // The id read here is captured by the share branch, so sharing uses the value from when
        // the menu was opened.
        String rmIdString = activity.getProgramDocument().getRemoteProjectId();
        PopupMenuView popupMenu = new PopupMenuView(activity);
        popupMenu.setOrientation(1);
        ArrayList<PopupMenuItem> arrayList = new ArrayList<>();
        PopupMenuItem item = new PopupMenuItem(activity.getString(R.string.scan_qrcode));
        item.setIcon(AppUtils2.getDrawableSafe(activity, R.drawable.ic_scan_qrcode_white_24dp));
        arrayList.add(item);
        item = new PopupMenuItem(activity.getString(R.string.paste_from_clipboard));
        item.setIcon(AppUtils2.getDrawableSafe(activity, R.drawable.ic_settings_white_24dp));
        arrayList.add(item);
        // Share is offered only when a remote id already exists, at position 2.
        if (rmIdString.length() > 0) {
            item = new PopupMenuItem(activity.getString(R.string.share));
            item.setIcon(AppUtils2.getDrawableSafe(activity, R.drawable.ic_share_white_24dp));
            arrayList.add(item);
        }

        popupMenu.setMenuItems(arrayList);
        // setSites(0, 3) receives fixed arguments, the same as in showShareMenu.
        popupMenu.setOnMenuClickListener((position, item2) -> onRemoteIdMenuSelected(activity, dialog, articleDocument, textRmID, rmIdString, position, item2));
        popupMenu.setSites(0, 3);
        popupMenu.show(v);
    }

    // 远程控制设置菜单，选中后的处理（扫一扫、粘贴、转发）
    private boolean onRemoteIdMenuSelected(BitBlocklyActivity activity, AppDialog dialog, ArticleDocument articleDocument, TextView textRmID, String rmIdString, int position, PopupMenuItem item) {
        boolean result = true;
        // Positions follow showRemoteIdMenu: 0 scan, 1 paste, 2 share.
        if (position == 0) { // 扫一扫
            DialogHelper.showToastText(activity.getString(R.string.starting_scan));
            // The scanner starts 200 ms after the toast and the dialog closes at 1000 ms, both on
            // the host handler.
            host.getHandler().postDelayed(() -> startQrScan(activity), 200);
            // 稍后关闭对话框
            host.getHandler().postDelayed(() -> dialog.dismiss(), 1000);
        } else if (position == 1) { // 粘贴
            String clipString = AppUtils.getClipboardText(AppUtils.getClipboardManager(activity));
            if (clipString != null && clipString.startsWith("rmid://")) {
                clipString = clipString.substring(7);
                articleDocument.setRemoteProjectId(clipString);
                // Only the characters from index 10 on are shown after "***". For example,
                // "abcdefghij1234" is displayed as "***1234"; a shorter ID shows only "***".
                textRmID.setText("***" + clipString.substring(Math.min(10, clipString.length())));
                textRmID.setTextColor(AppUtils2.getColorSafe(activity, R.color.colorText));
                DialogHelper.showToastText("成功设置 远程控制项目ID");
            } else {
                DialogHelper.showToastText("剪贴板中不包含 远程控制项目ID！");
            }
        } else if (position == 2) { // 转发
            // Shares the captured id with the scheme added back and the same scan hint used for
            // the QR code.
            WebViewDialog.shareText(activity, "rmid://" + rmIdString, "受控端项目ID", Html.fromHtml("在控制端的<font color=yellow>远程控制</font>设置中扫描"));
        }
        return result;
    }

    // 启动扫描二维码
    private static void startQrScan(BitBlocklyActivity activity) {
        // Request code 114 marks the scan result when it returns to the activity's
        // onActivityResult.
        Intent intent2 = new Intent(activity, ScanQRCodePortraitActivity.class);
        activity.startActivityForResult(intent2, 114);
    }

    // 显示分享二维码信息的菜单
    private static void showShareMenu(BitBlocklyActivity activity, String rmID, AppDialog dialog, View v) {
        // Positions 0 share to app, 1 QR code, 2 copy to clipboard, handled by
        // onShareMenuSelected.
        PopupMenuView popupMenu = new PopupMenuView(activity);
        popupMenu.setOrientation(1);
        ArrayList<PopupMenuItem> arrayList = new ArrayList<>();
        PopupMenuItem item = new PopupMenuItem(activity.getString(R.string.share_to_app));
        arrayList.add(item);
        item = new PopupMenuItem(activity.getString(R.string.share_qrcode));
        arrayList.add(item);
        item = new PopupMenuItem(activity.getString(R.string.copy_to_clipboard));
        arrayList.add(item);

        popupMenu.setMenuItems(arrayList);

        String rmidString = "rmid://" + rmID;

        Spanned message = Html.fromHtml("在控制端的<font color=yellow>远程控制</font>设置中扫描");
        // The title string is used both as the share subject and as the QR dialog title.
        popupMenu.setOnMenuClickListener((position, item2) -> onShareMenuSelected(activity, "当前项目ID",
                rmidString, dialog, message, position, item2));
        popupMenu.setSites(0, 3);
        popupMenu.show(v);
    }

    // 选中分享二维码后的处理
    private static boolean onShareMenuSelected(BitBlocklyActivity activity, String title, String uri, AppDialog dialog,
                                               CharSequence message, int position, PopupMenuItem item) {
        boolean result = true;
        // Sharing and the QR dialog close the id dialog; copying leaves it open so the user can
        // continue.
        if (position == 0) {
            AppUtils2.shareText(activity, title, title, uri, null);
            dialog.dismiss();
        } else if (position == 1) {
            QrBrightnessDialog qrDialog = new QrBrightnessDialog(activity);
            qrDialog.setMessage(message).show(title, uri, false, true);
            dialog.dismiss();
        } else if (position == 2) {
            // A false return from copyToClipboard shows a longer message that the system does not
            // support the clipboard.
            if (AppUtils.copyToClipboard(activity, uri)) {
                DialogHelper.showToastWithDuration(R.string.copied_to_clipboard, 1);
            } else {
                DialogHelper.showToastTextWithDuration("当前系统不支持操作剪贴板!", 3);
            }
        }
        return result;
    }

    // 确认远程控制的项目ID
    private static void confirmRemoteId(BitBlocklyActivity activity, ViewGroup layoutControlMode,
                                        DialogInterface dialogInterface, int which) {
        // Confirm handler: control mode needs a non-empty remote id, device mode passes always.
        ArticleDocument articleDocument = activity.getProgramDocument();
        // With an empty id in control mode only a message is shown and dismiss is not called here.
        if (layoutControlMode.getVisibility() == View.VISIBLE && articleDocument.getRemoteProjectId().length() == 0) {
            DialogHelper.showTextMessage(activity, "控制端的远程项目ID不可为空");
        } else {
            activity.stopProgram();
            dialogInterface.dismiss();
        }
    }

    // 显示远程控制的项目ID
    private static void showRemoteIdPanel(BubbleTextView textControlMode, BitBlocklyActivity activity, BubbleTextView textDeviceMode,
                                          TextView textRmID, ViewGroup layoutControlMode, ViewGroup layoutDeviceMode, View v) {
        // Mirrors selectDevice with the roles swapped, but changes no stored data.
        textControlMode.setArrowTo(R.id.layoutBottom);
        textControlMode.setBorderColor(AppUtils2.getColorSafe(activity, R.color.colorPrimaryBlue));
        textControlMode.setTextColor(AppUtils2.getColorSafe(activity, R.color.colorPrimaryBlue));
        textDeviceMode.setArrowTo(0);
        textDeviceMode.setBorderColor(AppUtils2.getColorSafe(activity, R.color.colorPrimaryBlueLight));
        textDeviceMode.setTextColor(AppUtils2.getColorSafe(activity, R.color.colorText));

        // An empty id shows a red prompt to scan the controlled side's QR code; otherwise "***"
        // plus the characters from index 10, or just "***" for a shorter id.
        String remoteId = activity.getProgramDocument().getRemoteProjectId();
        if (remoteId.length() == 0) {
            textRmID.setText("请扫描受控端的项目ID二维码");
            textRmID.setTextColor(Color.RED);
        } else {
            textRmID.setText("***" + remoteId.substring(Math.min(10, remoteId.length())));
            textRmID.setTextColor(AppUtils2.getColorSafe(activity, R.color.colorText));
        }

        layoutControlMode.setVisibility(View.VISIBLE);
        layoutDeviceMode.setVisibility(View.GONE);
    }

    // --- 积木缩略图 -------------------------

    private static void setDrawableBelow(CheckedTextView textView, Drawable drawable) {
        // The drawable goes into the top slot of the compound drawables, so it is drawn above the
        // text at its intrinsic size.
        textView.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
    }

    // 后台加载积木的图像
    private void loadBlockThumbnail(BlockView blockView, CheckedTextView checkedTextView) {
        // Renders a 600 x 150 drawable of the block view on the calling thread, then posts the
        // assignment to the host handler so the text view is touched from that handler's thread.
        Drawable drawable = BlocklyController.getBlockSimpleDrawable((View) blockView, 600, 150);
        // The captured drawable is applied later on the handler, after this method has returned.
        host.getHandler().post(()->setDrawableBelow(checkedTextView, drawable));
    }
    private void loadBlockThumbnailAsync(BlockView blockView, CheckedTextView checkedTextView) {
        // One new thread per menu item view, started when the popup asks for that item's view.
        new Thread(() -> {
            loadBlockThumbnail(blockView, checkedTextView);
        }).start();
    }

    private static void setDrawableBelowAlt(CheckedTextView textView, Drawable drawable) {
        textView.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
    }

    // 后台加载积木的图像
    private void loadBlockThumbnailAlt(BlockView blockView, CheckedTextView checkedTextView) {
        // Same rendering as loadBlockThumbnail, used for the list built after a run.
        Drawable drawable = BlocklyController.getBlockSimpleDrawable((View) blockView, 600, 150);
        host.getHandler().post(()->setDrawableBelowAlt(checkedTextView, drawable));
    }
    private void loadBlockThumbnailAltAsync(BlockView blockView, CheckedTextView checkedTextView) {
        new Thread(() -> {
            loadBlockThumbnailAlt(blockView, checkedTextView);
        }).start();
    }
    // -----------------------------------------------

    // 显示代码导航的相关信息
    public void showBlockNavigator(BitBlocklyActivity activity) {
        // Without a parser there is no id map and no menu.
        JSParser parser = activity.getJsParser();
        if (parser == null) {
            return;
        }
        // blockIdMap is empty before a run; that emptiness picks both the menu title and how the
        // items are built.
        Set<String> blockTypes = parser.blockIdMap.keySet();

        // The workspace is recentred before the menu is built.
        activity.getController().recenterWorkspace();

        PopupMenuView popupMenu = new PopupMenuView(activity);
        popupMenu.setOrientation(1);
        ArrayList<PopupMenuItem> arrayList = new ArrayList<>();
        PopupMenuItem item;
        String title2 = activity.getString(R.string.event_navigation);
        // The disabled header at position 0 says to show details after running when the map is
        // empty.
        if (blockTypes.size() == 0) {
            title2 = activity.getString(R.string.show_detail_after_run);
        }
        item = new PopupMenuItem(title2);
        item.setIcon(AppUtils2.getDrawableSafe(activity, R.drawable.ic_search_white_24dp));
        // The header is disabled and occupies position 0, so block items start at position 1.
        item.setEnabled(false);
        arrayList.add(item);

        // Before a run, items are the workspace's root blocks titled by block type; blocks without
        // a view are skipped.
        List<Block> rootBlocks = activity.getController().getWorkspace().getRootBlocks();

        BlockViewFactory blockViewFactory = activity.getController().getWorkspaceHelper().getBlockViewFactory();
        // Before a run there is no id map, so items come from the root blocks instead.
        if (blockTypes.size() == 0) { // before run, use this
            for (Block block : rootBlocks) {
                BlockView blockView = blockViewFactory.getView(block);
                if (blockView == null) {
                    continue;
                }

                String title = block.getType();
                item = new PopupMenuItem(title);
                item.setViewCallback(taskView -> loadBlockThumbnailAsync(blockView, taskView));
                arrayList.add(item);
            }
        } else { // after run, use this
            // After a run, each map key becomes an item title and its mapped id finds the block
            // view; keys without a view are skipped.
            for (String blockId : blockTypes) {

                String id = parser.blockIdMap.get(blockId);
                BlockView blockView = blockViewFactory.getViewById(id);
                if (blockView == null) {
                    continue;
                }

                item = new PopupMenuItem(blockId);
                item.setViewCallback(taskView -> loadBlockThumbnailAltAsync(blockView, taskView));
                arrayList.add(item);
            }
        }

        popupMenu.setMenuItems(arrayList);
        // The handler gets the same key set, root block list and parser used to build the items.
        popupMenu.setOnMenuClickListener((position, item2) -> onBlockNavigateSelected(blockTypes, rootBlocks, parser, activity, position, item2));
        popupMenu.m(activity.getRunButton(), new Point(0, 0), 50, 0);
    }

    public ArrayList<Double> getSensorValues() {
        return sensorValues;
    }

    private boolean onBlockNavigateSelected(Set<String> blockTypes, List<Block> rootBlocks, JSParser parser,
                                            BitBlocklyActivity activity,
                                            int position, PopupMenuItem item2) {
        // The overlay is closed so the editor is visible when scrolling to the block.
        if (layoutCtrl.getVisibility() == View.VISIBLE) {
            hideControlLayout();
        }
        Block targetBlock;
        // The key set is the same one used to build the menu, so both sides agree on which mode
        // applies.
        if (blockTypes.size() == 0) { // before run, use this
            // Subtracting one skips the header; example: position 1 selects rootBlocks[0].
            targetBlock = rootBlocks.get(position - 1);
        } else {// after run, use this
            // After a run the item title is the map key, looked up again to find the block view.
            String type = item2.getTitle().toString();
            String blockId = parser.blockIdMap.get(type);
            BlockView blockView = activity.getController().getWorkspaceHelper().getBlockViewFactory().getViewById(blockId);
            if (blockView == null) {
                return false;
            }
            targetBlock = blockView.getBlock();
        }
        // Scrolls the editor to the chosen block; the handler then returns false.
        activity.getController().getVirtualWorkspaceView().scrollToBlock(targetBlock);
        return false;
    }

    private boolean onArticleMenuSelected(ArrayList<PopupMenuItem> arrayList, BitBlocklyActivity activity, View v,
                                          int position, PopupMenuItem item2) {
        // The last item, close, is tested first; with five items it is position 4 and clears the
        // help page.
        if (position == arrayList.size() - 1) {
            activity.clearHelpPage();
        } else if (position == 3) {
            Downloader.openWebPage(activity, "https://m.maker-site.example/Student/NmyArticle.aspx");
        } else if (position == 2) {
            if (remotePanel != null) {
                remotePanel.showShareMenu(v);
            }
        } else if (position == 0) {
            activity.showHelp();
        } else if (position == 1) {
            if (remotePanel != null) {
                return remotePanel.publishWork(activity);
            }
        }
        return true;
    }

    public void showProgramMenu(View v, boolean forceShow) {
        // Opens the article menu only when the app help page is showing; otherwise the tap shows
        // help.
        BitBlocklyActivity activity = host.getActivity();
        if (activity == null) {
            return;
        }

        // Unless forced, a false result from checkTouchRate(v, 800) drops the tap.
        if (!activity.checkTouchRate(v, 800) && !forceShow) {
            return;
        }

        // Precedence is (help visible and app help page) or forceShow.
        if (activity.isHelpVisible() && activity.isAppHelpPage() || forceShow) {
            PopupMenuView popupMenu = new PopupMenuView(activity);
            popupMenu.setOrientation(1);
            // Positions 0 refresh, 1 publish, 2 share, 3 my works page, 4 close, matching
            // onArticleMenuSelected; refresh reloads help through showHelp.
            ArrayList<PopupMenuItem> arrayList = new ArrayList<>();
            PopupMenuItem item = new PopupMenuItem(R.string.refresh);
            item.setIcon(AppUtils2.getDrawableSafe(activity, R.drawable.ic_refresh_white_24dp));
            arrayList.add(item);
            item = new PopupMenuItem(activity.getString(R.string.publish));
            item.setIcon(AppUtils2.getDrawableSafe(activity, R.drawable.ic_file_upload_white_24dp));
            arrayList.add(item);
            item = new PopupMenuItem(R.string.share);
            item.setIcon(AppUtils2.getDrawableSafe(activity, R.drawable.ic_share_white_24dp));
            arrayList.add(item);
            item = new PopupMenuItem(R.string.my_works_page);
            item.setIcon(AppUtils2.getDrawableSafe(activity, R.drawable.ic_article_white_24dp));
            arrayList.add(item);
            item = new PopupMenuItem(R.string.close);
            arrayList.add(item);

            popupMenu.setMenuItems(arrayList);
            // The item list is passed to the handler so it can find the close item by list size.
            popupMenu.setOnMenuClickListener((position, item2) -> onArticleMenuSelected(arrayList, activity, v,
                    position, item2));
            popupMenu.show(v);
        } else {
            // With help not yet showing, the first tap opens it instead of the menu.
            activity.showHelp();
        }
    }

    public TextView getTabUi() {
        return tabUi;
    }

    public AccelerometerPage getDevicePanel() {
        return devicePanel;
    }

    public CustomControlPage getCtrlPanel() {
        return ctrlPanel;
    }

    public void release() {
        // 释放分页的资源
        try {
            // Pages, sensor panel and receiver are released in one try, so an exception skips the
            // rest of these steps; it is printed and the fields below are still cleared.
            remotePanel.release();
            ctrlPanel.release();
            devicePanel.release();

            listAdapter.release();

            // The receiver is unregistered only while an activity is available.
            Activity activity = host.getActivity();
            if (activity != null)
                activity.unregisterReceiver(deviceReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // With host null, the receiver and bindDevice return early from here on.
        remotePanel = null;
        ctrlPanel = null;
        devicePanel = null;
        listAdapter = null;
        host = null;
    }

    public void onSensorDataChanged() {
        // Like refreshPanels(false), but the info page refresh receives true.
        EventBus.getDefault().post(new SensorEvent2(-1, 0));
        // 更新传感器信息界面
        remotePanel.refresh(true);
    }


    /**
     * Pager adapter over the page objects in the order they were added; it tracks the selected
     * page for the tab bar and the menus.
     */
    private class PanelPagerAdapter extends PagerAdapter {

        /**
         * List positions are the page indices used everywhere else in the panel.
         */
        private final ArrayList<BasePage> panels; // 各个Panel

        /**
         * Read directly by the outer class to tell which page the overlay shows.
         */
        private int currentIndex = 0; // 当前Panel
        /**
         * Starts at -1 so the first selectPanel call for any valid index performs a switch.
         */
        private int lastIndex = -1; // 上次选中的索引

        public PanelPagerAdapter() {
            panels = new ArrayList<>();
        }

        /**
         * Recolours the tabs while the overlay is visible, then switches pages when the index
         * differs from the last request or force is true and the index is within range.
         */
        private void selectPanel(int panelIndex, boolean force) { // 选中Panel
            PagerAdapter adapter = viewPager.getAdapter();
            if (adapter == null) {
                return;
            }

            // Example: panelIndex 2 gives the ctrl tab white text with a 10-pixel white glow; the
            // other three get blue text and no shadow.
            if (layoutCtrl.getVisibility() == View.VISIBLE) {
                int blueColor = AppUtils2.getColorSafe(host.getAppContext(), R.color.colorPrimaryBlueLight2);
                switch (panelIndex) {
                    case 0:
                        tabProgram.setTextColor(blueColor);
                        tabInfo.setTextColor(Color.WHITE);
                        tabUi.setTextColor(blueColor);
                        tabCtrl.setTextColor(blueColor);
                        tabProgram.setShadowLayer(0f, 0f, 0f, 0);
                        tabInfo.setShadowLayer(10f, 0f, 0f, Color.WHITE);
                        tabUi.setShadowLayer(0f, 0f, 0f, 0);
                        tabCtrl.setShadowLayer(0f, 0f, 0f, 0);
                        break;
                    case 1:
                        tabProgram.setTextColor(blueColor);
                        tabInfo.setTextColor(blueColor);
                        tabUi.setTextColor(Color.WHITE);
                        tabCtrl.setTextColor(blueColor);
                        tabProgram.setShadowLayer(0f, 0f, 0f, 0);
                        tabInfo.setShadowLayer(0f, 0f, 0f, 0);
                        tabUi.setShadowLayer(10f, 0f, 0f, Color.WHITE);
                        tabCtrl.setShadowLayer(0f, 0f, 0f, 0);
                        break;
                    case 2:
                        tabProgram.setTextColor(blueColor);
                        tabInfo.setTextColor(blueColor);
                        tabUi.setTextColor(blueColor);
                        tabCtrl.setTextColor(Color.WHITE);
                        tabProgram.setShadowLayer(0f, 0f, 0f, 0);
                        tabInfo.setShadowLayer(0f, 0f, 0f, 0);
                        tabUi.setShadowLayer(0f, 0f, 0f, 0);
                        tabCtrl.setShadowLayer(10f, 0f, 0f, Color.WHITE);
                        break;
                }
            }

            // 切换到有效的新Panel
            if ((lastIndex != panelIndex || force) && panelIndex >= 0 && panelIndex < adapter.getCount()) {
                hideCurrentPanel();
                currentIndex = panelIndex;
                viewPager.setCurrentItem(panelIndex, false);
                BasePage panel = currentPanel();
                if (panel != null) {
                    panel.onHide();
                }
            }
            // The request is recorded even when no switch happened, including an out-of-range
            // index.
            lastIndex = panelIndex;
        }

        private void hideCurrentPanel() { // 隐藏当前Panel
            BasePage panel = currentPanel();
            if (panel != null) {
                panel.onShow();
            }
        }

        /**
         * Each page keeps one root view, so destroyItem removes exactly the view instantiateItem
         * added.
         */
        private View getPanelView(int panelIndex) {
            return panels.get(panelIndex).getRoot();
        }

        /**
         * Null pages are skipped, which would move every later page down one index.
         */
        void addPanel(BasePage panel) {
            if (panel != null)
                panels.add(panel);
        }

        /**
         * Requires at least one page; currentIndex is only set to indices checked against
         * getCount.
         */
        BasePage currentPanel() {
            return panels.get(currentIndex);
        }

        @Override
        public int getCount() {
            return panels.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // instantiateItem returns the view itself as the key, so identity is the match.
            return view == o;
        }

        /**
         * The page's root view is added to the container and returned as the page key.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = getPanelView(position);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the same root view that instantiateItem added for this position.
            container.removeView(getPanelView(position));
        }
    }

}
