/*
 * Builds and shows the data-collection options dialog. show() inflates the layout, lists the
 * device cards from the activity's container that have at least one sensor chart, and wires up the
 * interval picker. Each row's checkbox writes straight into its DeviceView's need-collect flag. On
 * confirm, onCollectConfirmed reads those flags back into selectedDeviceIds and then fires the
 * callback, after which the caller reads the IDs, interval and collect-on-change flag through the
 * getters. The interval and minimum can be set before show(); the label is written once it exists.
 */
package com.daltavex.bitsensorctrlcenter;

import android.content.DialogInterface;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.daltavex.bitcore.AppConfig;
import com.daltavex.bitmaker.R;
import com.daltavex.bitsensorctrlcenter.device.DeviceView;

import java.util.ArrayList;
import java.util.Locale;

import app.gateway.IotGatewayMode;
import app.ui.NumberInputDialog;
import app.util.DialogHelper;

public class CollectOptionsDialog {

    private final MainActivity activity;
    /**
     * Filled only on confirm. getSelectedDeviceIds returns this same list, which is cleared and
     * refilled on each confirm, so a caller holding it sees later changes.
     */
    private final ArrayList<String> selectedDeviceIds = new ArrayList<>();
    private TextView remoteAlertText;
    private ListView deviceList;
    private TextView intervalText;
    private CheckBox collectOnChangeBox;
    private ImageView setValueButton;
    private DeviceAdapter adapter;
    private View dialogView;
    private CollectCallback callback = null;
    /**
     * Starts at 30 s; setMinInterval pulls it up when it falls below the minimum.
     */
    private int interval = 30; // In seconds
    private int minInterval = 1; // In seconds

    public CollectOptionsDialog(MainActivity activity, CollectCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * Opens a number picker seeded with the current interval, passing 1800 and minInterval
     * alongside it; the chosen value comes back through setInterval.
     */
    private void showIntervalDialog(View v) {
        new NumberInputDialog(activity, "设置: 采集间隔(秒)", interval,
                1800, minInterval, 1, this::setInterval).show(true, false, false);
    }

    /**
     * Reads the choices from the DeviceView flags rather than from list rows, so devices scrolled
     * out of view still count. Clearing first keeps a second confirm from doubling the IDs.
     */
    private void onCollectConfirmed(DialogInterface dialog, int id) {
        selectedDeviceIds.clear();
        for (int i = 0; i < adapter.getCount(); i++) {
            DeviceView dv = adapter.getItem(i);
            if (dv.getNeedCollect()) {
                selectedDeviceIds.add(dv.getDeviceIdString());
            }
        }
        if (callback != null)
            callback.onConfirmed();
    }

    /**
     * Rebuilds the adapter in container order, keeping only cards whose tag is a DeviceView with
     * at least one sensor chart. A tag that is not a DeviceView throws on the cast and is skipped.
     */
    private void refreshDeviceList() {
        ViewGroup deviceContainer = activity.getDeviceContainer();
        adapter.clearDevices();
        for (int i = 0; i < deviceContainer.getChildCount(); i++) {
            View deviceView = deviceContainer.getChildAt(i);
            try {
                DeviceView dv = (DeviceView) deviceView.getTag();
                if (dv != null) {
                    if (dv.getSensorChartCount() > 0) {
                        adapter.addDevice(dv);
                    }
                }
            } catch (Exception ignored) {
            }
        }
        adapter.notifyDataSetChanged();
    }

    private void setInterval(int newInterval) {
        interval = newInterval;
        // Before show() has inflated intervalText, only the value is stored; show() writes the label.
        if (intervalText != null)
            intervalText.setText("采集间隔: " + interval + "秒");
    }

    public ArrayList<String> getSelectedDeviceIds() {
        return selectedDeviceIds;
    }

    public int getInterval() {
        return interval;
    }

    /**
     * Reads the live checkbox, so it is usable only after show() has inflated it.
     */
    public boolean isCollectOnChange() {
        return collectOnChangeBox.isChecked();
    }

    /**
     * Raising the minimum above the current interval pulls the interval up: interval 30 with
     * setMinInterval(60) becomes 60. Lowering the minimum leaves the interval alone.
     */
    public void setMinInterval(int minInterval) {
        this.minInterval = minInterval;
        if (this.interval < minInterval) {
            setInterval(minInterval);
        }
    }

    public void show() {
        dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_collect_options, null);
        deviceList = dialogView.findViewById(R.id.listViewDevices);
        remoteAlertText = dialogView.findViewById(R.id.textViewRemoteAlert);
        intervalText = dialogView.findViewById(R.id.textViewInterval);
        setValueButton = dialogView.findViewById(R.id.imageViewSetValue);
        collectOnChangeBox = dialogView.findViewById(R.id.checkBoxCollectOnChange);
        setValueButton.setOnClickListener(this::showIntervalDialog);

        adapter = new DeviceAdapter();
        deviceList.setAdapter(adapter);

        // Writes the label now that intervalText exists, covering a value stored before show().
        setInterval(interval);
        refreshDeviceList();
        DialogHelper.buildDialog(activity, dialogView, "采集数据",
                this::onCollectConfirmed, CollectOptionsDialog::ignoreClick, true)
                .setNegativeText(activity.getString(android.R.string.cancel))
                .setPositiveText("开始采集")
                .withCancelable(false).show();
        // The layout is inflated fresh on each show(), so collect-on-change is reset to the
        // native-ready flag every time and the previous choice is not kept.
        collectOnChangeBox.setChecked(AppConfig.nativeReady);
        // The remote alert shows only while the current connector is an IotGatewayMode.
        if (activity.getDeviceManager().getCurrentTask() instanceof IotGatewayMode)
            remoteAlertText.setVisibility(View.VISIBLE);
        else
            remoteAlertText.setVisibility(View.GONE);
    }

    private static void ignoreClick(DialogInterface dialog, int which) {
    }

    public interface CollectCallback {
        void onConfirmed();
    }

    private class DeviceAdapter extends BaseAdapter {
        private final ArrayList<DeviceView> devices = new ArrayList<>();

        public DeviceAdapter() {
        }


        /**
         * The checkbox's tag holds the DeviceView bound in getView, so a click updates that
         * device's flag directly.
         */
        private static void applyNeedCollect(View checkBoxView) {
            DeviceView dv = (DeviceView) checkBoxView.getTag();
            CheckBox checkBox = (CheckBox) checkBoxView;
            dv.setNeedCollect(checkBox.isChecked());
        }

        public void addDevice(DeviceView view) {
            devices.add(view);
        }

        public void clearDevices() {
            devices.clear();
        }

        // 适配器方法
        @Override
        public DeviceView getItem(int position) {
            return devices.get(position);
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows keep their CheckBox in the row tag. The checkbox's own tag is rebound
            // to the current DeviceView on every call, so a click on a recycled row updates the
            // device now shown, not the one the row was first built for.
            View v = convertView;
            CheckBox checkBox;
            if (v == null) {
                v = activity.getLayoutInflater().inflate(R.layout.item_device, null);
                checkBox = v.findViewById(R.id.checkBoxNeedCollect);
                v.setTag(checkBox);
                checkBox.setOnClickListener(DeviceAdapter::applyNeedCollect);
            } else {
                checkBox = (CheckBox) v.getTag();
            }

            DeviceView dv = getItem(position);
            checkBox.setTag(dv);
            checkBox.setChecked(dv.getNeedCollect());

            // Shows the address zero-padded to three digits in grey, then the name; address 7
            // shows as 007.
            checkBox.setText(Html.fromHtml("<font color=#AAAAAA>"
                    + String.format(Locale.getDefault(), "%03d", dv.getAddr()) + "</font> " + dv.getDeviceName()));
            return v;
        }
    }
}
