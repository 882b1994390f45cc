/*
 * Shows a dialog listing nearby Wi-Fi scan results and lets the user pick one, either handing the
 * SSID to a caller-supplied listener or starting a connect-or-edit activity with the chosen
 * ScanResult. The constructor builds the views, an adapter that renders each row as HTML, and the
 * dialog. Showing the dialog registers a BroadcastReceiver for scan, Wi-Fi state, network state
 * and supplicant broadcasts, and dismissing it unregisters that receiver. The receiver posts its
 * work to a main-looper Handler, which rebuilds the shared scanResults list, refreshes
 * connectedSsid and, while autoScanEnabled is true, starts the next scan, so scanning repeats
 * until a row is tapped or Wi-Fi turns off.
 */
package app.scan;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.daltavex.bitmaker.R;

import java.util.ArrayList;
import java.util.List;

import app.util.AppUtils;
import app.util.AppUtils2;
import app.util.DialogHelper;
import app.wifi.WifiScanUtil;

import dialogs.AppDialog;

import adapter.ItemAdapter;
import adapter.ItemViewHolder;

public class ListSelectDialog {

    private final Activity activity;
    private ListView listView;
    private AppDialog dialog;
    /**
     * When true, updateResults keeps only SSIDs starting with "bitwifi"; changing it does not
     * re-filter the current list.
     */
    private boolean bitWifiOnly = false;
    private TextView messageView;
    private TextView bestChannelView;
    private ItemAdapter<ScanResult> resultAdapter;
    private WifiManager wifiManager;

    private TextView startScanView;
    private DialogInterface.OnDismissListener dismissListener = null;

    /**
     * Receiver work is posted here so list and view updates run on the main thread and can be
     * delayed.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ProgressBar progressBar;

    /**
     * While true, recordScanTime starts another scan after each result and showProgress may show
     * the spinner; a row tap or Wi-Fi turning off clears it, and the start-scan label or Wi-Fi
     * turning on sets it again.
     */
    private boolean autoScanEnabled = true;
    /**
     * Stays -1 until the first scan results are processed.
     */
    private int bestChannel = -1;
    /**
     * Unquoted SSID of the current connection, used to tag, pin and scroll to its row; being empty
     * at first, it matches no row until updateConnectedSsid runs.
     */
    private String connectedSsid = "";
    /**
     * Backing list handed to the adapter; it is mutated in place so notifyDataSetChanged picks up
     * the changes.
     */
    private final ArrayList<ScanResult> scanResults;
    /**
     * Static, so it is shared by every instance: set when any dialog shows and cleared when one is
     * dismissed.
     */
    public static boolean isShowing = false;

    /**
     * A null listener switches tap handling to the activity intent and adds reachability hints to
     * each row.
     */
    public ListSelectDialog(Activity activity, final OnWifiSelectedListener onWifiSelectedListener) {
        this.activity = activity;
        View contentView = View.inflate(activity, R.layout.dialog_smart_wifi_connector, null);
        startScanView = contentView.findViewById(R.id.textViewStartScan);
        progressBar = contentView.findViewById(R.id.progressBar);
        startScanView.setOnClickListener(this::onStartScanClick);
        messageView = contentView.findViewById(R.id.textViewMessage);
        bestChannelView = contentView.findViewById(R.id.textViewBestChannel);

        listView = contentView.findViewById(R.id.listViewContent);
        CheckBox checkBox = contentView.findViewById(R.id.checkboxShowBitWifiOnly);
        checkBox.setOnCheckedChangeListener(this::onBitWifiOnlyChanged);

        scanResults = new ArrayList<>();
        resultAdapter = new ItemAdapter<ScanResult>(activity, android.R.layout.simple_list_item_1, scanResults) {

            @SuppressLint("DefaultLocale")
            @Override
            protected void convert(ItemViewHolder vh, ScanResult item, int position) {


                // Tags are appended to this string and the whole string is parsed by Html.fromHtml
                // at the end of convert.
                String info1 = "<B>" + item.SSID + "</B>";

                // Connection info is read on every bind, so rows reflect the supplicant state at
                // the time of the latest notifyDataSetChanged.
                WifiInfo info = wifiManager.getConnectionInfo();
                if (connectedSsid != null && info != null) {
                    // Only the row matching connectedSsid gets a status tag; supplicant states not
                    // listed here, such as DISCONNECTED, add nothing.
                    if (connectedSsid.equals(item.SSID)) {
                        if (info.getSupplicantState() == SupplicantState.COMPLETED) {
                            info1 += " <small><font color=green>[" + activity.getString(R.string.connected) + "]</font></small>";
                        } else if (info.getSupplicantState() == SupplicantState.AUTHENTICATING) {
                            info1 += " <small><font color=yellow>[" + "验证中" + "]</font></small>";
                        } else if (
                                info.getSupplicantState() == SupplicantState.ASSOCIATING ||
                                        info.getSupplicantState() == SupplicantState.FOUR_WAY_HANDSHAKE ||
                                        info.getSupplicantState() == SupplicantState.GROUP_HANDSHAKE) {
                            info1 += " <small><font color=yellow>[" + activity.getString(R.string.connecting) + "]</font></small>";
                        } else if (info.getSupplicantState() == SupplicantState.ASSOCIATED) {
                            info1 += " <small><font color=yellow>[" + "已关联" + "]</font></small>";
                        }
                    } else {
                        // Rows other than the connected one are checked against saved networks,
                        // whose SSIDs are stored quoted and so are stripped before comparing; the
                        // first match adds the tag and ends the loop.
                        List<WifiConfiguration> configuredNetworks;
                        try {
                            // A failure here is treated like having no saved networks.
                            configuredNetworks = wifiManager.getConfiguredNetworks();
                        } catch (Exception e) {
                            e.printStackTrace();
                            configuredNetworks = null;
                        }
                        // Without saved networks the row still gets its text below.
                        if (configuredNetworks != null)
                        for (WifiConfiguration configuredNetwork : configuredNetworks) {

                            String ssid = configuredNetwork.SSID;

                            if (item.SSID.equals(WifiScanUtil.stripQuotes(ssid))) {
                                info1 += " <small><font color=#FFA000>[" + "已保存" + "]</font></small>";
                                break;
                            }
                        }
                    }
                }

                int channel = WifiScanUtil.frequencyToChannel(item.frequency);
                info1 += "<br><small>通道" + String.format("%2d", channel);


                info1 += ", 信号强度" + String.format("%4d", item.level) + "dbm " + signalStars(item.level);

                // Hints appear only in intent mode. Example: -18 dBm gets the first hint, -30 gets
                // the second, and -35 or lower gets none because the second test is strict.
                if (onWifiSelectedListener == null) {
                    if (item.level >= -20) {
                        info1 += " <font color=#FF7925>可连接</font>";
                    } else if (item.level > -35) {
                        info1 += " <font color=#FFD242>可尝试连接</font>";
                    }
                }
                TextView textView = (TextView) vh.getView(android.R.id.text1);
                textView.setText(Html.fromHtml(info1));
                vh.setTextColor(android.R.id.text1, Color.WHITE);
            }

        };
        listView.setAdapter(resultAdapter);
        // Any tap stops the repeating scan, with the toast shown only on the first tap that does
        // so.
        listView.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> {
            ScanResult item = resultAdapter.getItem(position);
            if (item != null) {
                if (autoScanEnabled) {
                    autoScanEnabled = false;
                    DialogHelper.showToastText("已关闭循环扫描");
                }
                if (onWifiSelectedListener != null) {
                    // In listener mode an SSID containing a space or Chinese characters is
                    // rejected with a message, the listener is not called and the dialog stays
                    // open.
                    if (item.SSID.contains(" ") || AppUtils.containsChinese(item.SSID)) {
                        DialogHelper.showTextMessage(activity, "选择的SSID不能包含中文和空格！");
                        return;
                    }
                    onWifiSelectedListener.onWifiSelected(ListSelectDialog.this, item.SSID);
                } else {
                    // ScanResult is Parcelable, so the whole scan entry travels in the intent.
                    Intent intent = new Intent("com.daltavex.wificonnector.action.CONNECT_OR_EDIT");
                    intent.putExtra("com.daltavex.wificonnector.extra.HOTSPOT", item);
                    activity.startActivity(intent);
                }
            } else {
                DialogHelper.showToastTextWithDuration("该项无效，请重试", 3);
            }
        });

        // The adapter only reads wifiManager when rows are bound, which happens after this
        // assignment.
        wifiManager = WifiScanUtil.getWifiManager(activity);

        dialog = DialogHelper.buildDialog(activity, contentView, activity.getString(R.string.popup_item_smart_connect_bitwifi),
                null, ListSelectDialog::onDialogButtonClick, true);

        dialog.withPositiveText("关闭");

        // Tying receiver registration to show and dismiss keeps the receiver active only while the
        // dialog is visible.
        dialog.setOnShowListener(this::onDialogShow);
        dialog.setOnDismissListener(this::onDialogDismiss);
    }

    private void enableWifi() {
        wifiManager.setWifiEnabled(true);
    }

    /**
     * Turns looping back on; if Wi-Fi is off it only asks to enable it after 500 ms, and the
     * WIFI_STATE_ENABLED broadcast then starts the scan.
     */
    private void onStartScanClick(View view) {
        if (wifiManager != null) {
            autoScanEnabled = true;
            showProgress(true);
            if (!wifiManager.isWifiEnabled()) {
                DialogHelper.showToastTextWithLength("请允许启用Wi-Fi", 2, 1);
                mainHandler.postDelayed(this::enableWifi, 500);
            } else {
                wifiManager.startScan();
                DialogHelper.showToastText("启动循环扫描");
            }
        }
    }

    /**
     * Only stores the flag; the list is filtered on the next scan-results refresh.
     */
    private void onBitWifiOnlyChanged(CompoundButton buttonView, boolean isChecked) {
        bitWifiOnly = isChecked;
        DialogHelper.showToastText("等待下次刷新列表");
    }

    public void setMessage(CharSequence message) {
        this.messageView.setText(message);
    }

    public void setTitle(CharSequence message) {
        dialog.withTitle(message);
    }

    private static void onDialogButtonClick(DialogInterface dialog, int wich) {

    }

    /**
     * The first scan is started here; its results return as SCAN_RESULTS_AVAILABLE_ACTION to the
     * receiver just registered.
     */
    private void onDialogShow(DialogInterface dialog) {
        isShowing = true;
        IntentFilter filter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        activity.registerReceiver(scanReceiver, filter);
        wifiManager.startScan();
    }

    /**
     * Unregistering pairs with the registration in onDialogShow; the caller's listener runs before
     * isShowing is cleared, so it still sees true.
     */
    private void onDialogDismiss(DialogInterface dialog) {
        activity.unregisterReceiver(scanReceiver);
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
        isShowing = false;
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            AppUtils2.enterImmersiveMode(activity);
        }
    }

    private void enableWifiDelayed() {
        wifiManager.setWifiEnabled(true);
    }

    /**
     * The spinner needs both show and autoScanEnabled; otherwise the start-scan label is shown, so
     * after a row tap showProgress(true) still leaves the label visible.
     */
    private void showProgress(boolean show) {
        if (show && autoScanEnabled) {
            progressBar.setVisibility(View.VISIBLE);
            startScanView.setVisibility(View.INVISIBLE);
        } else {
            progressBar.setVisibility(View.INVISIBLE);
            startScanView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * If no connection info is returned the previous value is kept; the reported SSID is quoted,
     * so the quotes are stripped.
     */
    private void updateConnectedSsid() {
        WifiInfo info = wifiManager.getConnectionInfo();
        if (info != null) {
            connectedSsid = WifiScanUtil.stripQuotes(info.getSSID());
        }
    }

    // Maps a signal level in dBm to a five-star rating string
    private String signalStars(int dbm) {
        // The offset makes -100 dBm zero, the clamp keeps it in 0..99 and pos / 20 gives 0..4;
        // because stars up to and including that index are filled, at least one star is always
        // filled. Example: -65 gives 35, then 1, so two filled and three empty; -20 or stronger
        // gives five filled.
        int pos = dbm + 100;
        if (pos < 0) {
            pos = 0;
        } else if (pos >= 100) {
            pos = 99;
        }
        int result = pos / 20;

        StringBuilder strStar = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            if (i <= result) {
                strStar.append("★");
            } else {
                strStar.append("☆");
            }
        }
        return strStar.toString();
    }

    /**
     * Its helper methods run from mainHandler, not directly inside onReceive.
     */
    private final BroadcastReceiver scanReceiver = new BroadcastReceiver() {

        // Time of the last recordScanTime; starting at 0 makes the first delay 550 ms.
        private long lastScanTime = 0;

        // With Wi-Fi off it returns at once, leaving the list and spinner as they were.
        private void updateResults() {
            if (!wifiManager.isWifiEnabled()) {
                return;
            }
            ArrayList<ScanResult> scanResultList = (ArrayList<ScanResult>) wifiManager.getScanResults();
            WifiScanUtil.filterAndSort(scanResultList);
            scanResults.clear();
            ScanResult connectedScanResult = null;
            // The connected network is held aside and reinserted at index 0 so it stays on top; if
            // several results share that SSID, only the last one is kept and the others are not
            // listed.
            for (ScanResult config : scanResultList) {
                if (bitWifiOnly && !config.SSID.startsWith("bitwifi"))
                    continue;
                if (connectedSsid != null && connectedSsid.equals(config.SSID)) {
                    connectedScanResult = config;
                } else {
                    scanResults.add(config);
                }
            }
            if (connectedScanResult != null) {
                scanResults.add(0, connectedScanResult);
            }

            // The best channel is computed from the already filtered list.
            bestChannel = WifiScanUtil.pickBestChannel(false, scanResults, connectedSsid);
            bestChannelView.setText("最佳网络通道：通道" + bestChannel);

            // connectedSsid is refreshed after the list is built, so pinning used the previous
            // value while the row tags use the new one.
            updateConnectedSsid();
            resultAdapter.notifyDataSetChanged();
            showProgress(false);
        }

        // Runs 500 ms after results to show the spinner while the next scan is pending, only if
        // looping is still on.
        private void refreshAfterScan() {
            showProgress(true);
        }

        // The next scan starts only while looping is enabled; the time is recorded either way.
        private void recordScanTime() {
            lastScanTime = System.currentTimeMillis();
            if (autoScanEnabled) {
                wifiManager.startScan();
            }
        }

        private void onWifiEnabled() {
            updateConnectedSsid();
            resultAdapter.notifyDataSetChanged();
            showProgress(true);
            wifiManager.startScan();
        }

        private void onWifiDisabled() {
            updateConnectedSsid();
            scanResults.clear();
            resultAdapter.notifyDataSetChanged();
            showProgress(false);
        }

        private void onWifiStateRefresh() {
            updateConnectedSsid();
            resultAdapter.notifyDataSetChanged();
        }

        private void onSupplicantRefresh() {
            updateConnectedSsid();
            resultAdapter.notifyDataSetChanged();
        }

        private void scrollToConnected() {
            // Each row whose SSID matches is scrolled to in turn, and scroll failures are ignored.
            if (scanResults == null || connectedSsid == null) return;
            for (int i = 0; i < scanResults.size(); i++) {
                ScanResult scanResult = scanResults.get(i);
                if (connectedSsid.equals(scanResult.SSID)) {
                    try {
                        listView.smoothScrollToPosition(i);
                    } catch (Exception ignored) {
                    }
                }
            }
        }

        @Override
        public void onReceive(Context c, Intent intent) {

            String action = intent.getAction();
            if (action == null)
                return;
            if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                Log.d("SCAN_RESULTS", "接收到 SCAN_RESULTS_AVAILABLE_ACTION");
                mainHandler.post(this::updateResults);
                mainHandler.postDelayed(this::refreshAfterScan, 500);
                // Keeps recordScanTime runs at least 2500 ms apart: if the last one was 800 ms ago
                // the delay is 2000 - 800 + 500 = 1700 ms, and after 2000 ms or more it is 550 ms.
                int delay = 550;
                long duration = System.currentTimeMillis() - lastScanTime;
                if (duration < 2000) {
                    delay = (int) (2000 - duration) + 500;
                }
                mainHandler.postDelayed(this::recordScanTime, delay);
            } else if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                // A missing extra defaults to DISABLING, which falls through to the plain refresh.
                int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLING);
                switch (state) {
                    // Enabled resumes looping and scans after 500 ms; disabled stops looping and
                    // clears the list after 100 ms.
                    case WifiManager.WIFI_STATE_ENABLED:
                        autoScanEnabled = true;
                        mainHandler.postDelayed(this::onWifiEnabled, 500);
                        break;
                    case WifiManager.WIFI_STATE_DISABLED:
                        autoScanEnabled = false;
                        mainHandler.postDelayed(this::onWifiDisabled, 100);
                        break;
                    default:
                        mainHandler.postDelayed(this::onWifiStateRefresh, 50);
                }
            } else {
                // Network and supplicant broadcasts both refresh the row tags after 50 ms.
                mainHandler.postDelayed(this::onSupplicantRefresh, 50);
                if (action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
                    // 123 is only the fallback when no error extra is present; an authentication
                    // error shows a message and disconnects.
                    int supl_err = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, 123);
                    if (supl_err == WifiManager.ERROR_AUTHENTICATING) {
                        DialogHelper.showTextMessage(activity, "您刚才配置的Wi-Fi密码错误, 请重新配置");
                        wifiManager.disconnect();
                    } else {
                        SupplicantState state = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                        if (state == SupplicantState.COMPLETED) {
                            // Once the connection completes, the list scrolls to the connected
                            // row.
                            mainHandler.post(this::scrollToConnected);
                        }
                    }
                }
                try {
                    // Any failure, including missing connection info, is swallowed so logging
                    // cannot break the receiver.
                    System.out.println(wifiManager.getConnectionInfo().getSupplicantState().toString());
                } catch (Exception ignored) {
                }
            }
        }
    };

    public void show() {
        showWithDismissListener(null);
    }

    /**
     * The listener is stored before showing so onDialogDismiss can call it; if Wi-Fi is off,
     * enabling is requested 500 ms later while the dialog opens at once.
     */
    public void showWithDismissListener(DialogInterface.OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
        if (!wifiManager.isWifiEnabled()) {
            DialogHelper.showToastTextWithLength("请允许启用Wi-Fi", 2, 1);
            mainHandler.postDelayed(this::enableWifiDelayed, 500);
        }
        dialog.show();
    }

    /**
     * Exceptions from dismissing are swallowed, so calling this when the dialog cannot be
     * dismissed is harmless.
     */
    public void dismiss() {
        try {
            dialog.dismiss();
        } catch (Exception ignored) {

        }
    }

    /**
     * The dialog is passed back so the callback can dismiss it or update its message.
     */
    public interface OnWifiSelectedListener {
        void onWifiSelected(ListSelectDialog selectDialog1, String ssid);
    }
}
