/*
 * Links MainActivity's device cards with the bound LocalService. It binds the service, listens for
 * a local new-device broadcast, and turns each announcement into a DeviceView card inserted into
 * the activity's container on the main thread. The activity is held weakly, so most methods return
 * early or null once it is gone. service is null until onServiceConnected and again after
 * disconnect or destroy. Card lookups walk the container's children and read each child's tag as a
 * DeviceView. Commands go out through the service's message queue, and teardown destroys every
 * card before removing the views.
 */
package com.daltavex.bitsensorctrlcenter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.daltavex.bitblockly.AppSettings;
import com.daltavex.bitcore.AppConfig;
import com.daltavex.bitcore.LocalService;
import com.daltavex.bitcore.sensormessage.SensorMessage;
import com.daltavex.bitmaker.R;
import com.daltavex.bitsensorctrlcenter.chart.SensorFileActivity;
import com.daltavex.bitsensorctrlcenter.device.DeviceRegistry;
import com.daltavex.bitsensorctrlcenter.device.DeviceView;
import com.daltavex.bitsensorctrlcenter.device.camera_car.DeviceViewCameraCar;
import com.daltavex.bitsensorctrlcenter.device.custom.DeviceViewCustom;

import speech2.VoiceController;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;

import app.device2.BitFrameDecoder;
import app.device2.DeviceConnector;
import app.device2.DeviceDataProcessor;
import app.device2.DeviceInfo;
import app.device2.LabeledItem;
import app.gateway.IotGatewayMode;
import app.gateway.WifiGatewayDevice;
import app.util.DialogHelper;
import view.Field2;

public class UIOperation {

    /**
     * Runs AddDeviceTask, the delayed layout pass and restartConnection on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Weak so this object does not keep a finished activity alive; every use must handle null.
     */
    private final WeakReference<MainActivity> activityRef;
    private VoiceController sensorView;
    private LocalService service = null;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The cast requires the bound service to return a LocalService.LocalBinder.
            LocalService.LocalBinder localBinder = (LocalService.LocalBinder) binder;
            service = localBinder.getService();
            // The cards are built from what the devices report on this refresh.
            MainActivity activity = activityRef.get();
            if (activity != null) activity.requestRefresh();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            service = null;
        }
    };
    /**
     * Payload from the last announcement with a matching sender, or null when the extras were
     * incomplete or the monitor had no frame for the id; exposed through getLastBytes.
     */
    private byte[] lastBytes = null;
    private BroadcastReceiver receiver;

    public UIOperation(MainActivity activity) {
        MainActivity activity1;
        this.activityRef = new WeakReference<>(activity);
        activity1 = activityRef.get();
        // Static hook through which every DeviceView reaches this instance; a newer UIOperation
        // replaces it.
        DeviceView.uiOperation = this;
        //创建BroadcastReceiver-接收新设备消息
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent data) {
                // Announcements that arrive before the service is bound are dropped, since the
                // payload lookup needs the monitor.
                if (service == null) return;
                String s = data.getStringExtra("senderName");

                // Only broadcasts whose senderName extra equals the app's package name are
                // handled.
                if (s != null && s.contentEquals("com.daltavex.bitmaker")) {
                    String deviceIdString = data.getStringExtra("deviceIdString");
                    int type = data.getIntExtra("deviceType", 0);
                    byte[] bytes = null;
                    // A missing deviceType extra defaults to 0 and, like a null id, is ignored.
                    if (deviceIdString != null && type > 0) {
                        BitFrameDecoder deviceData = getDeviceData(deviceIdString);
                        if (deviceData != null)
                            bytes = deviceData.getFrame().getPayload();
                        // The payload is read now from the monitor and handed to the task; the
                        // card itself is built later on the main thread.
                        mainHandler.post(new AddDeviceTask(deviceIdString, type, bytes));
                    }
                    lastBytes = bytes;
                }
            }
        };
        IntentFilter newDeviceFilter = new IntentFilter("BITSENSOR_NEW_DEVICE_VIEW");
        // On Android 13 and later the receiver is registered as not exported, so only this app's
        // broadcasts reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            activity1.registerReceiver(receiver, newDeviceFilter, Context.RECEIVER_NOT_EXPORTED);
        else
            activity1.registerReceiver(receiver, newDeviceFilter);
    }

    /**
     * Each card gets onDestroy and has its tag cleared before the views are removed, so a
     * destroyed card cannot be found by a later lookup. The container then scrolls to the top and
     * the voice controller is detached.
     */
    void clearDeviceViews() {
        MainActivity activity = activityRef.get();
        if (activity == null) return;

        activity.setCtrlPanelVisible(false, true);

        ViewGroup deviceContainer = activity.getDeviceContainer();
        for (int i = 0; i < deviceContainer.getChildCount(); i++) {
            View deviceView = deviceContainer.getChildAt(i);
            try {
                DeviceView dv = (DeviceView) deviceView.getTag();
                if (dv != null) {
                    dv.onDestroy();
                    deviceView.setTag(null);
                }
            } catch (Exception ignored) {
            }
        }
        deviceContainer.removeAllViews();
        activity.getScrollView().scrollTo(0, 0);//移动到顶部
        if (sensorView != null)
            sensorView.detachTarget();
    }

    /**
     * Runs from disconnect after a delay. It drops the monitored devices and cards, then passes a
     * null device to the connector.
     */
    private void restartConnection() {
        disconnectDevices();
        DeviceConnector connector = service.getConnection();
        if (connector != null)
            connector.setDevice(null, getActivity());
    }

    /**
     * Unregisters the receiver and unbinds the service before clearing the cards. unbindService is
     * wrapped because it throws when the connection was not bound. The fields are nulled last, so
     * later calls see no service.
     */
    public void destroy() {
        if (sensorView != null)
            sensorView.release();
        MainActivity activity = activityRef.get();

        if (activity != null) {
            if (receiver != null) activity.unregisterReceiver(receiver);
            try {
                activity.unbindService(serviceConnection);
                Log.i("UIOperation", "MainActivity销毁,关闭服务...");
            } catch (Exception ignored) {
            }
        }
        //删除所有界面
        clearDeviceViews();

        receiver = null;
        service = null;
        serviceConnection = null;
    }

    public void onPause() {
        if (sensorView != null)
            sensorView.startListening(false);
    }

    /**
     * Removes the device from the service monitor, then its card from the container, then destroys
     * the card; the service must be bound.
     */
    public void removeDevice(String key, DeviceView newView) {
        service.getMonitor().removeDevice(key);
        MainActivity activity = activityRef.get();
        if (activity != null) {
            ViewGroup deviceContainer = activity.getDeviceContainer();
            deviceContainer.removeView(newView.getMyView());
        }
        newView.onDestroy();
    }

    void stopCurrentTask() {
        if (service != null) service.getMessageHandler().stop();
    }

    public void refreshView() {
        if (sensorView != null)
            sensorView.resumeListening();
    }

    /**
     * 向所有设备发送刷新消息
     */
    void sendRefreshAll() {
        refreshAllDevices(true);
    }

    /**
     * 向所有设备发送刷新消息
     */
    void refreshAllDevices(boolean shootSound) {
        if (service == null) return;
        if (isConnected()) {
            // Two refresh-all messages are queued, and only the first carries the caller's
            // shoot-sound flag. The connector type then decides the extra query: a
            // WifiGatewayDevice queries device info, and an IotGatewayMode queries remote devices
            // only when its current server is online.
            sendMessage(SensorMessage.getRefreshAllMessage().setShootSound(shootSound));
            sendMessage(SensorMessage.getRefreshAllMessage().setShootSound(false));
            DeviceConnector connection = service.getConnection();
            if (connection != null) {
                if (connection instanceof WifiGatewayDevice)
                    ((WifiGatewayDevice) connection).queryDeviceInfo();
                else if (connection instanceof IotGatewayMode) {
                    IotGatewayMode mode = (IotGatewayMode) connection;
                    if (mode.isCurrentServerOnline()) {
                        mode.queryRemoteDevices();
                    } else {
                        // With no server chosen, the user is asked to pick one. With an offline
                        // server, the item's prefix is reset and the server selection cleared.
                        if (mode.getCurrentServer() == null) {
                            showErrorToast("请选择远程设备网关");
                        } else {
                            showErrorToast("选择的远程设备网关不在线");
                            LabeledItem item = (LabeledItem) mode.getCurrentDevice();
                            if (item != null) item.setPrefix("");
                            mode.setCurrentServer(null);
                        }
                    }
                }
            }
        } else {
            showToastRes(R.string.device_not_connected);
        }
    }

    public void showMessage(String message) {
        MainActivity activity = activityRef.get();
        if (activity == null) return;
        DialogHelper.showTextMessage(activity, message);
    }

    public void openChartActivity(DeviceView dv) {
        // Needs mounted external storage. It builds the device directory from name, type, serial
        // number and address, creates it if missing, and opens the chart file screen with the
        // field keys and chart count.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            BitFrameDecoder deviceData = dv.getData();
            // Without decoded data, the serial number falls back to 0xFFFFFFFF.
            long serialNumber = deviceData != null ? deviceData.getFrame().getDeviceId() : 0xFFFFFFFFL;
            String fileName = AppConfig.makeFileName(dv.getDeviceName(), dv.getDeviceType(), serialNumber);
            String deviceDir = AppConfig.getDeviceDir(fileName, dv.getAddr());
            File f = new File(deviceDir);
            if (!f.exists()) //若不存在，创建目录
                f.mkdirs();
            if (f.exists()) {
                MainActivity activity = activityRef.get();
                if (activity == null) return;
                Intent intent = new Intent(activity, SensorFileActivity.class);
                ArrayList<String> shownList = new ArrayList<>();
                // 传递数据项列表
                SparseArray<Field2> sensorItems = getSensorItemsByAddr(dv.getAddr());
                if (sensorItems != null) for (int i = 0; i < sensorItems.size(); i++) {
                    Field2 item = sensorItems.valueAt(i);
                    // Each key is the field's short label followed by its type, e.g. label T and
                    // type 1 give T1.
                    if (item.isHidden()) shownList.add(item.getShortLabel() + item.getType());
                }
                intent.putStringArrayListExtra("sensorNameIds", shownList);
                // File name and address joined by a comma, e.g. a file name then ",3" for address
                // 3.
                intent.putExtra("deviceDirName", fileName + "," + dv.getAddr());
                intent.putExtra("sensorChartCount", dv.getSensorChartCount());
                intent.putExtra("deviceDir", deviceDir);

                intent.addCategory(Intent.CATEGORY_OPENABLE);
                activity.startActivity(intent);
            } else showErrorToast("图表目录不存在！");
        } else showErrorToast("SD卡不能使用！");
    }

    public void showToastRes(int m1) {
        MainActivity activity = activityRef.get();
        if (activity == null) return;
        // The activity check only guards against a finished activity; DialogHelper shows the toast
        // without it.
        DialogHelper.showToast(m1);
    }

    public void showErrorToast(String content) {
        MainActivity activity = activityRef.get();
        if (activity == null) return;
        DialogHelper.showToastText(content);
    }

    public void sendMessage(SensorMessage message) {
        // Messages sent while unbound are dropped without notice.
        if (service != null) service.enqueueSensorMessage(message);
    }

    void bindLocalService() {
        Activity activity = activityRef.get();

        if (activity != null) {
            Intent intent = new Intent(activity, BitMakeService.class);
            // BIND_AUTO_CREATE creates the service if needed; the service field is filled later in
            // onServiceConnected, not here.
            activity.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    public boolean hasDeviceAt(int addr) {
        DeviceView dv = findDeviceByAddr(addr);
        return dv != null;
    }

    /**
     * Stops the message handler, empties the monitor and clears the cards; needs a bound service.
     */
    void disconnectDevices() {
        stopCurrentTask();
        service.getMonitor().clearDevices();
        clearDeviceViews();
    }

    public void disconnect() {
        DeviceConnector connection = service.getConnection();
        DeviceInfo currentDevice = connection != null ? connection.getCurrentDevice() : null;
        // Only a connection with a current device is torn down: the device is renamed, a toast
        // shown, and restartConnection runs 100 ms later on the main thread. Otherwise only a
        // repeat-disconnect toast is shown.
        if (currentDevice != null) {
            currentDevice.setName("断开连接");
            DialogHelper.showToastText("正在断开连接");
            mainHandler.postDelayed(this::restartConnection, 100);
        } else
            DialogHelper.showToastTextWithDuration("已断开,不可重复操作", 3);
    }

    public Map<String, BitFrameDecoder> getDeviceMap() {
        // Null while unbound, so callers must check.
        return service != null ? service.getMonitor().getDevices() : null;
    }

    public VoiceController getSensorView() {
        // Lazily creates the voice controller and adds its popup to layoutRoot at full size; the
        // activity must still exist on the first call.
        if (sensorView == null) {
            MainActivity activity = activityRef.get();
            sensorView = new VoiceController(activity);
            ViewGroup rootLayout = activity.findViewById(R.id.layoutRoot);
            rootLayout.addView(sensorView.createPopupView(), new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }

        return sensorView;
    }

    public Context getContext() {
        return activityRef.get();
    }

    public BitFrameDecoder getDeviceData(String key) {
        return service != null ? service.getMonitor().getDevice(key) : null;
    }

    public DeviceConnector getCurrentTask() {
        return service != null ? service.getConnection() : null;
    }

    /**
     * Linear scan of the cards; returns the first card with the address, or null.
     */
    public DeviceView findDeviceByAddr(int addr) {
        MainActivity activity = activityRef.get();
        if (activity == null) return null;
        ViewGroup deviceContainer = activity.getDeviceContainer();

        for (int i = 0; i < deviceContainer.getChildCount(); i++) {
            View v = deviceContainer.getChildAt(i);
            try {
                DeviceView dv = (DeviceView) v.getTag();
                if (dv != null && dv.getAddr() == addr)
                    return dv;
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    int getDeviceCount() {
        MainActivity activity = activityRef.get();
        // Counts every child of the container, including any whose tag is not a DeviceView.
        return activity != null ? activity.getDeviceContainer().getChildCount() : 0;
    }

    byte[] getLastBytes() {
        return lastBytes;
    }

    public LocalService getService() {
        return service;
    }

    public MainActivity getActivity() {
        return activityRef.get();
    }

    /**
     * Same scan as findDeviceByAddr, but returns that card's sensor fields.
     */
    SparseArray<Field2> getSensorItemsByAddr(int addr) {
        MainActivity activity = activityRef.get();
        if (activity == null) return null;
        ViewGroup deviceContainer = activity.getDeviceContainer();
        for (int i = 0; i < deviceContainer.getChildCount(); i++) {
            View v = deviceContainer.getChildAt(i);
            try {
                DeviceView dv = (DeviceView) v.getTag();
                if (dv != null && dv.getAddr() == addr)
                    return dv.getSensorItems();
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    boolean isBusy() {
        if (service == null) return false;
        DeviceConnector connector = service.getConnection();
        // False while unbound or without a connector; otherwise whatever the connector's
        // takeDataFlag returns.
        return connector != null && connector.takeDataFlag();
    }

    public boolean isConnected() {
        if (service == null) return false;
        DeviceConnector connector = service.getConnection();
        return connector != null && connector.isConnected();
    }

    /**
     * 通知所有设备主连接状态已改变
     */
    void notifyConnectionChanged(boolean isConnected) {
        // After each card is told, the options menu is rebuilt only when the activity reports the
        // connect icon changed.
        MainActivity activity = activityRef.get();
        if (activity == null) return;
        ViewGroup deviceContainer = activity.getDeviceContainer();

        for (int i = 0; i < deviceContainer.getChildCount(); i++) {
            View v = deviceContainer.getChildAt(i);
            try {
                DeviceView dv = (DeviceView) v.getTag();
                if (dv != null) {
                    dv.onServerConnectionChanged(isConnected);
                }
            } catch (Exception ignored) {
            }
        }
        if (activity.isConnectIconChanged()) {
            activity.invalidateOptionsMenu();
        }
    }

    /**
     * Builds one card from an announced id, type and payload, inserts it into the container, then
     * schedules a layout pass.
     */
    private class AddDeviceTask implements Runnable {
        private final String taskDeviceId;
        private final int taskType;
        private final byte[] taskData;

        AddDeviceTask(String dataDeviceId, int dataType, byte[] data) {
            this.taskDeviceId = dataDeviceId;
            this.taskType = dataType;
            this.taskData = data;
        }

        /**
         * With five or more cards, each gets expandView(false, false, false). With exactly one
         * card, it gets expandView(true, true, false) only if it is a DeviceViewCameraCar. Two to
         * four cards are left as they are.
         */
        private void layoutDevices() {
            MainActivity activity = activityRef.get();
            if (activity == null) return;
            ViewGroup deviceContainer = activity.getDeviceContainer();

            int count = deviceContainer.getChildCount();
            if (count >= 5) {
                for (int i = 0; i < count; i++) {
                    View deviceView = deviceContainer.getChildAt(i);
                    DeviceView dv = (DeviceView) deviceView.getTag();
                    if (dv != null)
                        dv.expandView(false, false, false);
                }
            } else if (count == 1) {
                View deviceView = deviceContainer.getChildAt(0);
                DeviceView dv = (DeviceView) deviceView.getTag();
                if (dv instanceof DeviceViewCameraCar)
                    dv.expandView(true, true, false);

            }
        }

        @Override
        public void run() {
            // Repeats the receiver's checks, since the task itself does not enforce them.
            if (taskDeviceId == null || taskType <= 0) return;
            MainActivity activity = activityRef.get();
            if (activity == null) return;
            ViewGroup deviceContainer = activity.getDeviceContainer();
            int newAddr = DeviceView.getAddrFromDeviceIdString(taskDeviceId);
            int insertAt = 0;
            DeviceView dv;
            boolean hasCarView = false;
            // 未找到更大的地址时插入到末尾
            for (; insertAt < deviceContainer.getChildCount(); insertAt++) {
                View v = deviceContainer.getChildAt(insertAt);
                try {
                    dv = (DeviceView) v.getTag();
                    if (dv != null) {
                        int addr = dv.getAddr();
                        if (newAddr == addr) return; //地址已存在无需添加
                        int type = dv.getDeviceType();
                        // hasCarView is set only when the first card has type 241.
                        if (insertAt == 0 && type == 241) hasCarView = true;
                        if (newAddr < addr) {
                            if (type == 241 || type == 242)
                                continue;
                            break;
                        }
                    }
                } catch (Exception ignored) {
                }
            }

            switch (taskType) {
                // Types 241 and 242 override the scan: 241 goes to the front, and 242 goes right
                // after a leading 241 card or otherwise to the front.
                case 241 -> insertAt = 0;
                case 242 ->
                //自定义插入Camera_car后面
                        insertAt = hasCarView ? 1 : 0;
            }
            dv = DeviceRegistry.createView(taskType, taskDeviceId);
            // A type the registry cannot build gives no view, and the announcement is dropped.
            if (dv == null) return;
            View newView = dv.getMyView();
            // Type 242 cards rebuild their sensor layout from the payload the receiver captured.
            if (taskType == 242 && taskData != null) {
                ((DeviceViewCustom) dv).recreateSensorView(taskData);
            }
            // Type 241 follows the auto-expand setting; every other type starts expanded.
            if (taskType == 241)
                dv.expandView(AppSettings.getInstance().isAutoExpand(), false, false);
            else
                dv.expandView(true, false, false);
            // The layout pass waits 700 ms, or 2500 ms when the connector reports device mode 1.
            // It reads the card count when it runs, so cards added in that window are counted.
            int delay = 700;
            DeviceConnector connector = service.getConnection();
            if (connector != null && connector.getDeviceMode() == 1)
                delay = 2500;
            mainHandler.postDelayed(this::layoutDevices, delay);
            //添加到布局
            deviceContainer.addView(newView, insertAt);
            // Announces the new card's id through DeviceDataProcessor once it is in the container.
            DeviceDataProcessor.sendSensorBroadcast(getContext(), taskDeviceId, -1);
        }
    }

}
