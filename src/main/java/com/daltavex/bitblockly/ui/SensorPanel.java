/*
 * Floating, draggable overlay that lists live sensor values and lets the user push a new value
 * into the running simulation. The constructor binds the views, the buttons and the list adapter,
 * and registers on EventBus; release() undoes that registration. The panel view's tag is the
 * expanded flag: togglePanel clears it to collapse, and updatePanelLayout sets it again at full
 * size. Row i is drawn from the adapter value at i and BoardManager.getParamItems().valueAt(i), so
 * both must stay in the same order. A row click checks the simulation link, then sends the new
 * value through the activity's JSParser.
 */
package com.daltavex.bitblockly.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.daltavex.bitblockly.BoardManager;
import com.daltavex.bitblockly.JSParser;
import com.daltavex.bitmaker.R;
import com.daltavex.bitsensorctrlcenter.utils.ui.BlurImageView;
import com.daltavex.bitsensorctrlcenter.utils.ui.DraggableView;
import com.flask.colorpicker.ColorPickerView;

import adapter.ItemAdapter;
import adapter.ItemViewHolder;
import app.block.pin.ModuleFactory;
import app.colorpicker.ColorPickerBuilder;
import app.util.AppUtils2;
import app.util.DialogHelper;
import app.util.ViewSizeUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

import ui.control.ControlPanel;
import ui.control.SensorInfoPage;

import view.Field2;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SensorPanel {
    /**
     * Width in dp; stays 150 until the first measured layout replaces it with the list's real
     * width.
     */
    private int panelWidth = 150;
    /**
     * Full height in dp; -1 means not yet measured, which makes showPanel schedule
     * layoutPanelAfterMeasure.
     */
    private int panelHeight;
    /**
     * Collapsed height in dp, the drag bar alone; 30 until measured.
     */
    private int collapsedHeight;
    /**
     * Visibility that applyVisibility restores; updated on every show, close and temporary hide.
     */
    private int panelVisibility = View.GONE;
    private View sensorPanelView;
    private View overlayView;
    private ListView sensorListView;
    private DraggableView dragPanel;
    private final ItemAdapter<Double> sensorAdapter;
    /**
     * Weak so the panel does not keep the activity reachable; each user of it returns early once
     * it is gone.
     */
    private final WeakReference<BitBlocklyActivity> activityRef;

    public SensorPanel(final BitBlocklyActivity activity, ArrayList<Double> data) {
        panelHeight = -1;
        collapsedHeight = 30;
        activityRef = new WeakReference<>(activity);
        overlayView = activity.findViewById(R.id.layoutTopOverlay);
        sensorPanelView = overlayView.findViewById(R.id.layoutSensorPanel);
        // Starts expanded: togglePanel reads a non-null tag as expanded.
        sensorPanelView.setTag(1);

        sensorListView = (ListView) overlayView.findViewById(R.id.listViewSensorPanel);
        dragPanel = (DraggableView) overlayView.findViewById(R.id.viewDragSensorPanel);
        dragPanel.setParentView(sensorPanelView); // 拖动
        dragPanel.setEnableMessage(false);
        dragPanel.setMoveMode(3);

        overlayView.findViewById(R.id.imageViewSensorPanelClose).setOnClickListener(this::onCloseSensorPanel);
        overlayView.findViewById(R.id.imageViewToggleSensorPanel).setOnClickListener(this::onToggleSensorPanel);

        sensorAdapter = new ItemAdapter<Double>(activity, R.layout.item_sensor_panel, data) {
            @Override
            protected void convert(ItemViewHolder holder, Double item, int position) {
                bindSensorItem(holder, item, position);
            }
        };
        sensorListView.setAdapter(sensorAdapter);
        sensorListView.setOnItemClickListener(this::onSensorItemClick);

        // Must be undone by release(), the only place that unregisters.
        EventBus.getDefault().register(this);
    }

    /**
     * Returns true only when the remote panel can send. If that panel exists but cannot send, a
     * five-second popup appears whose tap starts simulation. A gone activity or a missing remote
     * panel also gives false, but without the popup.
     */
    private boolean ensureSimulationConnected() {
        BitBlocklyActivity activity = activityRef.get();
        if (activity == null) return false;
        SensorInfoPage sensorPage = activity.getBlocklyUiController().getRemotePanel();
        if (sensorPage != null) {
            boolean connected = sensorPage.canSend(false);
            if (!connected) {
                DialogHelper.showPopupMenu(activity, sensorPanelView, "点击开启仿真", R.drawable.connection, false, 5000,
                        (View v) -> startSimulation(sensorPage, activity, v));
            }
            return connected;
        } else {
            return false;
        }
    }

    /**
     * Picks the icon by the param item's prefix from ModuleFactory.iconByCode, falling back to the
     * generic sensor icon. SensorInfoPage formats the value and is also handed the image view. A
     * missing param item only logs and leaves the row untouched.
     */
    private void bindSensorItem(ItemViewHolder holder, Double item, int position) {
        SparseArray<Field2> sensorItems = BoardManager.getParamItems();
        Field2 sensorItem = sensorItems.valueAt(position);
        if (sensorItem == null) {
            Log.e("sensorItems", sensorItems.toString());
            return;
        }
        String prefix = sensorItem.getPrefix();
        Integer icon = ModuleFactory.iconByCode.get(prefix);
        if (icon == null) {
            icon = R.drawable.mod_sensor;
        }
        BlurImageView imageViewSensor = (BlurImageView) holder.getView(R.id.imageViewSensor);
        imageViewSensor.setImageResource(icon);
        String text = SensorInfoPage.formatSensorValue(sensorItem, item, imageViewSensor);
        holder.setText(R.id.textViewSensorName, sensorItem.getShortLabel());
        holder.setText(R.id.textViewValue, text);
    }

    /**
     * Returns pixels for at most 8 rows in landscape or 12 in portrait, all assumed as tall as row
     * 0, plus 20. Example: 40 px rows, 15 rows, portrait gives 12 * 40 + 20 = 500. An empty list
     * gives 50 and a gone activity 0.
     */
    private int measureListHeight(ListView listView) {
        BitBlocklyActivity activity = activityRef.get();
        if (activity == null) return 0;
        int totalHeight = 0;
        int count = sensorAdapter.getCount();
        if (count <= 0) return 50;
        View listItem = sensorAdapter.getView(0, null, listView);
        listItem.measure(0, 0);
        int itemHeight = listItem.getMeasuredHeight();
        int displayLimit = activity.isLandscape() ? 8 : 12;
        totalHeight = itemHeight * (count > displayLimit ? displayLimit : count);
        totalHeight += 20;
        return totalHeight;
    }

    private static void startSimulation(SensorInfoPage sensorPage, BitBlocklyActivity activity, View v) {
        sensorPage.enableSimulation(activity);
    }

    private void onCloseSensorPanel(View v) {
        // Records GONE, unlike hidePanelTemporarily, so a later applyVisibility keeps the panel
        // hidden.
        overlayView.setVisibility(View.GONE);
        panelVisibility = View.GONE;
    }

    private void onToggleSensorPanel(View v) {
        togglePanel();
    }

    private static void onColorDialogClosed(DialogInterface dialogInterface, int which, Integer[] colors) {
    }

    private static void sendColorSensor(JSParser jsParser, int sensorType, int deviceIndex, int color) {
        String rgb = String.format(Locale.CHINA, "%d,%d,%d", Color.red(color), Color.green(color), Color.blue(color));
        Log.e("rgb:", rgb);
        jsParser.SetSensor(sensorType, color, deviceIndex, 0.02d);
    }

    /**
     * Restores immersive mode in landscape after the picker closes, pairing with the flags set on
     * its window.
     */
    private static void onColorDialogDismissed(BitBlocklyActivity activity, DialogInterface dialogInterface) {
        if (activity.isLandscape()) {
            AppUtils2.enterImmersiveMode(activity);
        }
    }

    private static void sendSensorValue(JSParser jsParser, int sensorType, int deviceIndex, String value) {
        try {
            // Text that does not parse as a number is reported with a toast instead of being sent.
            jsParser.SendSensor(sensorType, Double.parseDouble(value), deviceIndex, 0.02d);
        } catch (Exception e) {
            DialogHelper.showToastText("输入无效");
        }
    }

    private void onSensorItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        final BitBlocklyActivity activity = activityRef.get();
        if (activity == null) return;

        // 检查仿真
        if (!ensureSimulationConnected()) {
            return;
        }

        SparseArray<Field2> sensorItems = BoardManager.getParamItems();
        Field2 sensorItem = sensorItems.valueAt(position);
        final JSParser jsParser = activity.getJsParser();
        if (sensorItem == null || jsParser == null) {
            Log.e("sensorItems", sensorItems.toString());
            return;
        }
        int unit = sensorItem.getUnitIndex();
        final int sensorType = sensorItem.getType();
        final int deviceIndex = BoardManager.getDeviceCode();
        final Double item = sensorAdapter.getItem(position);
        // Values with unit index 42 are edited in a colour picker; every other unit gets a numeric
        // input dialog.
        if (unit == 42) {
            int color = item.intValue();
            // Forces the colour opaque, e.g. 0x00FF00 becomes 0xFF00FF00. A stored 0 turns into
            // opaque black, which is replaced by white as the starting colour.
            color = color | 0xFF000000;
            if (color == Color.BLACK) {
                color = Color.WHITE;
            }
            // Each colour change is sent at once; the close button sends nothing more.
            ColorPickerBuilder builder = ColorPickerBuilder.with(activity)
                    .setTitle(R.string.choose_color)
                    .initialColor(color)
                    .wheelType(ColorPickerView.WHEEL_TYPE.FLOWER)
                    .density(12)
                    .setOnColorChangedListener((int selectedColor) -> sendColorSensor(jsParser, sensorType, deviceIndex, selectedColor))
                    .setPositiveButton(R.string.close, (DialogInterface dialogInterface, int which, Integer[] allSelectedColors) -> onColorDialogClosed(dialogInterface, which, allSelectedColors));
            builder.noSliders();
            Dialog dialog = builder.build();
            if (activity.isLandscape()) {
                Window window = dialog.getWindow();
                if (window != null) {
                    // These flags keep the landscape dialog from showing the navigation bar. The
                    // dismiss listener restores full screen.
                    window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                }
            }
            dialog.setOnDismissListener((DialogInterface dialogInterface) -> onColorDialogDismissed(activity, dialogInterface));
            dialog.show();
        } else {
            new BlocklyInputDialog(activity, "", "number", (String text) -> sendSensorValue(jsParser, sensorType, deviceIndex, text))
                    .show(view);
        }
    }

    /**
     * Runs after layout, so the list and drag bar report real pixel sizes. Converts these to dp
     * and sets panelHeight to bar plus list, e.g. 30 + 250 = 280 dp, then applies the full size.
     */
    private void layoutPanelAfterMeasure(BitBlocklyActivity activity) {
        panelWidth = AppUtils2.pxToDp(activity, sensorListView.getWidth());
        collapsedHeight = AppUtils2.pxToDp(activity, dragPanel.getHeight());
        int listHeightPx = measureListHeight(sensorListView);
        listHeightPx = AppUtils2.pxToDp(activity, listHeightPx);
        panelHeight = collapsedHeight + listHeightPx;
        ViewSizeUtils.setSizeDp(sensorPanelView, panelWidth, panelHeight);
        updatePanelLayout();
    }

    public void applyVisibility() {
        overlayView.setVisibility(panelVisibility);
    }

    public void togglePanel() {
        boolean expanded = false;
        if (sensorPanelView.getTag() != null) {
            expanded = true;
        }
        if (expanded) {
            ViewSizeUtils.setSizeDp(sensorPanelView, panelWidth, collapsedHeight);
            sensorPanelView.setTag(null);
        } else {
            updatePanelLayout();
        }
    }

    /**
     * If the overlay is already visible, a call without forceShow hides it and a forced call
     * leaves it as is. Otherwise it is shown, unless there are no param items, which gives a toast
     * and keeps it hidden.
     */
    public void showPanel(boolean forceShow) {
        BitBlocklyActivity activity = activityRef.get();
        if (activity == null) {
            return;
        }
        if (overlayView.getVisibility() == View.VISIBLE) {
            if (!forceShow) {
                overlayView.setVisibility(View.GONE);
                panelVisibility = View.GONE;
            }
            return;
        }
        SparseArray<Field2> sensorItems = BoardManager.getParamItems();
        if (sensorItems.size() == 0) {
            DialogHelper.showToastText("没有传感器");
            overlayView.setVisibility(View.GONE);
            panelVisibility = View.GONE;
            return;
        }

        overlayView.setVisibility(View.VISIBLE);
        panelVisibility = View.VISIBLE;

        // 第一次显示, 初始化位置
        if (panelHeight <= 0) {
            // Posting defers sizing until the overlay has been laid out, since view sizes read
            // before that are zero.
            overlayView.post(() -> layoutPanelAfterMeasure(activity));
        } else {
            updatePanelLayout();
        }
        sensorListView.scrollTo(0, 0);
        // 延迟检查仿真
        overlayView.postDelayed(() -> ensureSimulationConnected(), 200);
    }

    /**
     * Rebinds only a row now on screen; the child index counts from the first visible row, e.g.
     * first visible 3 and position 5 gives child 2.
     */
    public void refreshItem(int position, Double value) {
        int firstVisiblePosition = sensorListView.getFirstVisiblePosition();
        int lastVisiblePosition = sensorListView.getLastVisiblePosition();
        int relativePos = position - firstVisiblePosition;
        if (relativePos >= 0 && position <= lastVisiblePosition) {
            View view = sensorListView.getChildAt(relativePos);
            ItemViewHolder holder = (ItemViewHolder) view.getTag();
            bindSensorItem(holder, value, position);
        }
    }

    /**
     * With no measured height, still -1, the panel falls back to a square of panelWidth, e.g. 150
     * x 150 dp.
     */
    public void updatePanelLayout() {
        if (panelHeight < 0) {
            panelHeight = panelWidth;
        }
        ViewSizeUtils.setSizeDp(sensorPanelView, panelWidth, panelHeight);
        sensorPanelView.setTag(1);
    }

    /**
     * Touches views, hence the main thread; a negative index redraws every row.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ControlPanel.SensorEvent2 event) {
        int index = event.index;
        if (index >= 0) {
            refreshItem(index, event.value);
        } else {
            sensorAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Saves the current visibility first, so applyVisibility can later bring back whatever was
     * showing.
     */
    public void hidePanelTemporarily() {
        panelVisibility = overlayView.getVisibility();
        overlayView.setVisibility(View.GONE);
    }

    /**
     * Unregisters only when registered, so a repeated call leaves the bus alone, then drops the
     * view references.
     */
    public void release() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        sensorListView = null;
        overlayView = null;
        sensorPanelView = null;
        dragPanel = null;
    }
}
