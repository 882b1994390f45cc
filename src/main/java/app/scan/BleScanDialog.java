/*
 * Shows a progress dialog that runs a repeating Bluetooth LE scan and picks the strongest device
 * matching the scan rule, handing it to a caller's callback. show() opens the dialog, and its show
 * listener schedules restartScanTask; that task and onScanFinished keep scans cycling until a
 * device is chosen or the dialog is cancelled. Scan callbacks track the strongest signal in
 * bestDevice/bestRssi. A device is selected automatically at -50 dBm or stronger, or by the
 * connect button; stopping the scan then lets onScanFinished deliver it and dismiss the dialog.
 * The dismissed flag is set by cancelScanning and cleared only in show(), and it turns later scan
 * callbacks and button clicks into no-ops.
 */
package app.scan;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.daltavex.bitcore.AppConfig;
import com.daltavex.bitmaker.R;
import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.data.BleScanState;
import com.clj.fastble.scan.BleScanRuleConfig;

import java.util.List;

import app.util.AudioHelper;
import app.util.DialogHelper;
import app.util.AppUtils2;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BleScanDialog {

    private final Activity activity; // Activity环境

    private final BleManager bleManager; // 蓝牙管理工具

    private final ProgressDialog progressDialog; // 扫描 + 显示交互界面

    /**
     * Main-looper handler: postMessage and the restart task run through it, so dialog updates
     * happen on the UI thread and cancelScanning can withdraw the pending restart with
     * removeCallbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private BleDevice selectedDevice; // 选中的蓝牙设备，点连接按钮或信号足够强时赋值
    private BleDevice bestDevice; // 信号最强的蓝牙设备
    /**
     * Starts at -1000, below any real RSSI reading, so the first named advertisement always
     * becomes bestDevice; startScan resets it to this value each cycle.
     */
    private int bestRssi = -1000; // 记录最强信号设备的强度

    /**
     * Set only when an advertisement becomes the new strongest device, not on every advertisement;
     * restartScanTask reads and clears it every 3 seconds to judge whether the current scan is
     * still producing results.
     */
    private boolean deviceFound = false;

    private BleConnectCallback connectCallback = null; // 选中设备或取消时的回调

    public interface BleConnectCallback { // 设备选择的回调
        void onDeviceSelected(BleDevice deviceClicked);
        void onCancelled();
    }

    /**
     * Replaces the scan rule on the BleManager singleton, so it affects every scan made through
     * it, not just this dialog's; the rule keeps only devices matching the two listed names.
     * startScan calls it with -1 before each scan.
     */
    public static void setScanTimeout(int timeoutMilliseconds) { // 设置扫描超时时间
        BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder()
                .setDeviceName(true, "Bit4_", "Bit5_")
                .setScanTimeOut(timeoutMilliseconds)
                .build();
        BleManager.getInstance().initScanRule(scanRuleConfig);
    }

    private final BleScanCallback scanCallback = new BleScanCallback() {
        @Override
        public void onLeScan(BleDevice bleDevice) {
            // Skips nameless advertisements. Once cancelScanning has set dismissed, it skips
            // everything, so late results cannot change the selection.
            if (bleDevice.getName() == null || dismissed) return;

            Log.d("onLeScan", "device: " + bleDevice.getName() + "  mac: " + bleDevice.getMac() + "  rssi: " + bleDevice.getRssi());

            // Keeps the strongest reading of the current scan cycle. Example: readings of -72 then
            // -80 leave bestRssi at -72; a later -48 replaces it and, being at or above -50, is
            // selected just below.
            if (bestDevice == null || bestRssi < bleDevice.getRssi()) {
                deviceFound = true;
                bestRssi = bleDevice.getRssi();
                bestDevice = bleDevice;
            }

            if (bestRssi >= -50) { // 信号足够强，直接选中并停止扫描
                selectedDevice = bestDevice;
                // Stopping the scan is what triggers onScanFinished, which hands selectedDevice to
                // the callback.
                stopScan();
            } else {
                // Below the threshold nothing is selected. The dialog shows the current best name
                // and signal, or a prompt to move closer when no device has been seen.
                selectedDevice = null;
                String message;
                if (bestDevice != null)
                    message = AppConfig.isEnglish() ?
                            "<font color=red><big>" + bestDevice.getName() + "</big></font> (" + bestRssi + "dbm)<br><small>Signal stronger than <font color=yellow>-50dbm</font> will be auto connected.</small>"
                            :
                            "<font color=yellow><big>" + bestDevice.getName() + "</big></font>（" + bestRssi + "dbm）<br><small>信号强度大于<font color=yellow>-50dbm</font>才会自动连接.</small>";
                else
                    message = AppConfig.isEnglish() ?
                            "<font color=#3f2222>Please close to Bit4 or Bit5 bluetooth devices</font>"
                            :
                            "<font color=#3f2222>请贴近 Bit4|Bit5 蓝牙设备</font>";

                postMessage(message);
            }
        }

        @Override
        public void onScanFinished(List<BleDevice> scanResultList) {
            try {
                // Ignores finishes after the dialog has closed or been cancelled; restarting here
                // would keep scanning behind a closed dialog.
                if (!progressDialog.isShowing() || dismissed) return;

                if (selectedDevice != null) {
                    AudioHelper.vibrate(activity, 200L);
                    AppConfig.getHostApp().shootSound();
                    if (connectCallback != null) {
                        connectCallback.onDeviceSelected(selectedDevice);
                    }

                    // Dismissing fires onDialogDismiss, whose cancelScanning stops the restart
                    // task and sets dismissed. Clearing selectedDevice lets a reopened dialog
                    // start with no choice.
                    progressDialog.dismiss();
                    selectedDevice = null;
                } else {
                    // With no selection, a finished scan starts the next one at once; together
                    // with restartScanTask this keeps scanning until a choice or a cancel.
                    startScan();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onScanning(BleDevice result) {
        }

        @Override
        public void onScanStarted(boolean success) {
            // A failed start clears any selection and reports the failure in the dialog. Retrying
            // is left to restartScanTask.
            if (!success) {
                selectedDevice = null;
                postMessage("<font color=red>启动扫描失败</font>");
            }
        }
    };

    public BleScanDialog(Activity activity) {
        this.activity = activity;

        bleManager = BleManager.getInstance();

        progressDialog = new ProgressDialog(activity);
        if (AppConfig.isEnglish())
            progressDialog.setTitle("Close to Bluetooth Device");
        else
            progressDialog.setTitle("请贴近 Bit4|Bit5 蓝牙设备");
        progressDialog.setCanceledOnTouchOutside(false);
        // The listeners given here do nothing. show() later replaces the buttons' click listeners,
        // so a press neither reaches these nor closes the dialog.
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.cancel), BleScanDialog::onCancelButton);
        progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.connect_now), BleScanDialog::onConnectButton);
        progressDialog.setOnShowListener(this::onDialogShow);
        progressDialog.setOnDismissListener(this::onDialogDismiss);
        progressDialog.setOnCancelListener(dialog -> {
            // Stopped before the callback, so a scan the caller restarts is not cancelled by the
            // dismiss listener that follows.
            cancelScanning();
            if (connectCallback != null)
                connectCallback.onCancelled();
        });
    }

    private static void onCancelButton(DialogInterface dialog, int which) {
    }

    private static void onConnectButton(DialogInterface dialog, int which) {
    }

    /**
     * Runs each time the dialog appears. It clears any previous selection and stops a scan left
     * running. It delays the first scan by 500 ms through restartScanTask, which then reschedules
     * itself every 3 seconds.
     */
    private void onDialogShow(DialogInterface dialog) {
        selectedDevice = null;
        if (AppConfig.isEnglish())
            postMessage("<font color=yellow>Searching Bit4 or Bit5 bluetooth devices...</font>");
        else
            postMessage("<font color=yellow>搜索 Bit4|Bit5 蓝牙设备...</font>");

        stopScan();
        deviceFound = false;
        handler.postDelayed(restartScanTask, 500);

        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Keep the dialog fullscreen in landscape.
            Window window = progressDialog.getWindow();
            if (window != null) {
                window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            }
        }
    }

    private void onDialogDismiss(DialogInterface dialog) {
        cancelScanning();
    }

    /**
     * Appends a fixed note about already-connected devices to every message and renders the result
     * as HTML. It must run on the UI thread, which postMessage ensures.
     */
    private void showMessage(String message) {
        if (AppConfig.isEnglish())
            message += "<br><br>Note: Connected bluetooth will not be searchable!";
        else
            message += "<br><br>注意：已连接的蓝牙将无法被搜到！";

        progressDialog.setMessage(Html.fromHtml(message));
    }

    /**
     * Manually selects the strongest device seen so far, whatever its signal. Stopping the scan
     * lets onScanFinished deliver it, just as for an automatic pick.
     */
    private void onConnectClicked(View v) {
        if (dismissed)
            return;

        if (bestDevice == null) {
            DialogHelper.showToastText("未搜到设备");
            return;
        }

        selectedDevice = bestDevice;
        stopScan();
    }

    private void notifyCancelled() {
        progressDialog.dismiss();
        if (connectCallback != null)
            connectCallback.onCancelled();
    }

    /**
     * Stops scanning at once, which sets dismissed so scan callbacks stop acting, and shows a
     * waiting message. After one second notifyCancelled dismisses the dialog and reports
     * onCancelled; the dismiss listener's cancelScanning then returns early.
     */
    private void onCancelClicked(View v) {
        if (dismissed)
            return;

        postMessage("正在取消，请等待...");
        cancelScanning();
        handler.postDelayed(this::notifyCancelled, 1000);
    }

    private void postMessage(String message) {
        handler.post(() -> showMessage(message));
    }

    /**
     * Each scan cycle starts with no best device, so a device seen in earlier cycles must
     * advertise again to be chosen.
     */
    private void startScan() {
        bestDevice = null;
        bestRssi = -1000;

        setScanTimeout(-1);

        bleManager.scan(scanCallback);
    }

    /**
     * Cancels only while the manager reports an active scan. Library exceptions are swallowed, so
     * callers can invoke it in any state without handling errors.
     */
    private void stopScan() {
        try {
            if (bleManager.getScanSate() == BleScanState.STATE_SCANNING) {
                bleManager.cancelScan();
            }
        } catch (Exception ignored) {
        }
    }

    private boolean dismissed = false;

    /**
     * Runs its body at most once per show(): it removes the pending restart, stops the scan and
     * re-enters immersive mode in landscape. Then it sets dismissed, so scan callbacks, button
     * clicks and repeat calls from the cancel and dismiss listeners do nothing.
     */
    private void cancelScanning() {
        if (dismissed)
            return;

        handler.removeCallbacks(restartScanTask);
        stopScan();

        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            AppUtils2.enterImmersiveMode(activity);
        dismissed = true;
    }

    /**
     * Resets dismissed and stores the callback before anything else. Without BLE support it only
     * shows a toast and returns, so neither callback ever fires. A disabled adapter triggers the
     * system enable request, but the dialog is still shown.
     */
    public void show(BleConnectCallback callback) {
        dismissed = false;
        this.connectCallback = callback;
        if (!bleManager.isSupportBle()) {
            DialogHelper.showToastTextWithDuration("本设备不支持蓝牙BLE", 3);
            return;
        }

        if (!bleManager.isBlueEnable()) {
            DialogHelper.showToastText("请允许启用蓝牙");
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            activity.startActivityForResult(enableBtIntent, 4);
        }

        progressDialog.show();

        // The buttons exist only after show(), so their listeners are set here. These listeners
        // replace the default handlers, so a click leaves the dialog open.
        Button connectButton = progressDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        Button cancelButton = progressDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        connectButton.setOnClickListener(this::onConnectClicked);
        cancelButton.setOnClickListener(this::onCancelClicked);
    }

    /**
     * Watchdog run every 3 seconds. A new best result since the last run means the scan is alive,
     * so it is left alone. Otherwise a running scan is stopped so that onScanFinished restarts it,
     * and an idle one is started.
     */
    private final Runnable restartScanTask = new Runnable() {
        @Override
        public void run() {
            if (deviceFound) { // 如果仍然持续收到广播信号，就不用重新启动扫描了
                deviceFound = false;
            } else if (bleManager.getScanSate() == BleScanState.STATE_SCANNING) {
                // onScanFinished starts the new scan once this one has stopped.
                stopScan();
            } else {
                startScan();
            }
            // Reschedules itself until cancelScanning removes it.
            handler.postDelayed(restartScanTask, 3000);
        }
    };
}
