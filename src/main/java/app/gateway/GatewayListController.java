/*
 * Keeps a list of device gateways, each a HashMap with keys such as name, addr, deviceId and
 * password plus the runtime marks online and locked, and shows it through a SimpleAdapter bound to
 * the shared gateways list. Every operation re-reads the connector from
 * host.getService3().getConnection() and branches on its device mode, which picks the preferences
 * key, the edit fields and the connect path. Clicks turn an entry into a DeviceInfo subtype and
 * pass it to connect, which debounces and then runs connectInternal; mode 2 entries may first be
 * checked against a server lock list. reloadGateways fills the list from preferences, and
 * persistGateways writes it back after each change.
 */
package app.gateway;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.daltavex.bitcore.AppConfig;
import com.daltavex.bitcore.LocalService;
import com.daltavex.bitmaker.R;
import com.daltavex.bitsensorctrlcenter.ConnectionHost;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nhaarman.listviewanimations.BaseAdapterDecorator;
import com.nhaarman.listviewanimations.appearance.AnimationAdapter;
import com.nhaarman.listviewanimations.appearance.ViewAnimator;
import com.nhaarman.listviewanimations.appearance.simple.SwingLeftInAnimationAdapter;
import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;

import app.messaging.BitMessageAddress;

import app.dornevia.web.Downloader;
import app.dornevia.web.UserSession;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import app.util.AppUtils2;
import app.util.DialogHelper;
import app.util.FileUtils;

import dialogs.AppDialog;

import app.device2.DeviceConnector;
import app.device2.DeviceInfo;
import app.device2.Dimensions;
import app.device2.LabeledItem;

import httpclient.HttpCallback;

import access.AccessCodes;

/**
 * All UI, service and busy-state access goes through the ConnectionHost, and no method keeps the
 * connector between calls, so each one returns early when getService3 or getConnection yields
 * null.
 */
public class GatewayListController {

    /**
     * Backing list shared by the adapter, the dialogs and persistence; code changes the maps or
     * the list in place and then calls notifyDataSetChanged, since the adapter holds this same
     * list. The online and locked keys are runtime marks that reloadGateways strips after reading
     * from preferences.
     */
    private final List<HashMap<String, Object>> gateways = new ArrayList<>();
    private final Activity activity;

    /**
     * Main-looper handler for the delayed second step of reconnects (500 ms), the deferred
     * connectInternal (100 ms) and clearing the connecting flag (2000 ms).
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SimpleAdapter adapter;
    private final ListView listView;

    /**
     * Access code tried by the verification callback before the user is prompted; verifyAccessCode
     * replaces it with the last typed code that passed matchesAccessCode, so one correct entry
     * also opens later devices sharing that code.
     */
    private String accessCode = "1111111111";
    private final ConnectionHost host;
    /**
     * Debounce flag: connect sets it and refuses new requests while it is true; it is cleared on
     * connect's early returns or 2000 ms after connectInternal runs.
     */
    private boolean connecting = false;
    /**
     * At most one connect-watch timer exists; startConnectTimer cancels the previous one before
     * scheduling, and the task clears this field when it stops.
     */
    private Timer timer = null;

    /**
     * Builds the adapter that maps each entry's name and addr into the row's two text views,
     * installs it (wrapped in a swing-in animation decorator for a DynamicListView), and wires
     * item click to connecting, long click to the option menu and the add button to an empty edit
     * dialog.
     */
    public GatewayListController(ConnectionHost host, ListView listView, View addButton) {
        this.host = host;
        this.activity = host.getActivity();
        this.adapter = new SimpleAdapter(activity, gateways, R.layout.item_gateway,
                new String[]{"name", "addr"}, new int[]{R.id.textViewName, R.id.textViewAddr}) {

            // The lock icon's tag holds the row position set in getView, so the menu opens for the
            // row currently bound to that view.
            private void onLockClick(View v) {
                showItemOptions((int) v.getTag());
            }

            // Binds one row: the base adapter fills name and addr, then the online label, locked
            // label and current-device indicator are set from the entry's marks and from the live
            // connector, whose mode decides how a row is matched to the connected device.
            public View getView(int position, View convertView, ViewGroup parent) {
                boolean isNewView = (convertView == null);
                View v = super.getView(position, convertView, parent);
                ImageView imageView = v.findViewById(R.id.imageViewNo);
                View onlineText = v.findViewById(R.id.textViewOnline);
                View textLocked = v.findViewById(R.id.textViewLocked);
                View indicator = v.findViewById(R.id.viewCurGatewayIndicator);
                // The click listener is attached only to freshly inflated rows because recycled
                // rows already carry it; the tag is refreshed on every bind so a recycled row
                // reports its new position.
                if (isNewView) {
                    imageView.setImageResource(R.drawable.lock);
                    imageView.setOnClickListener(v17 -> onLockClick(v17));
                }
                imageView.setTag(position);
                HashMap<String, Object> itemInfo = gateways.get(position);
                int f = itemInfo.get("online") != null ? View.VISIBLE : View.GONE;
                onlineText.setVisibility(f);
                textLocked.setVisibility(itemInfo.get("locked") != null ? View.VISIBLE : View.GONE);
                // Rows are recycled, so the indicator is reset here and turned on below only for
                // the row matching the connected device.
                indicator.setVisibility(View.GONE);

                DeviceConnector conn = null;
                LocalService service = host.getService3();
                if(service != null)
                    conn = service.getConnection();
                if (conn != null) {
                    if (conn.getDeviceMode() == 0) {
                        if (conn.isConnected()) {
                            DeviceInfo cur = conn.getCurrentDevice();
                            if (cur != null) {
                                Object addr = itemInfo.get("addr");
                                // The cast expects a Dimensions as current device in mode 0; when
                                // its describe() string equals the stored addr (saveDevice stores
                                // ip:port:videoPort), this row is the connected one and gets the
                                // indicator and online label.
                                if (((Dimensions) cur).describe().equals(addr)) {
                                    indicator.setVisibility(View.VISIBLE);
                                    onlineText.setVisibility(View.VISIBLE);
                                    String name = cur.getName();
                                    // When the live device name differs from the stored one, the
                                    // live name goes to host.translate and host.showMessage; this
                                    // happens on every bind of that row.
                                    if(!name.equals(itemInfo.get("name"))){
                                        host.translate(name);
                                        host.showMessage(name);
                                    }
                                }
                            }
                        }
                    }
                    else if (conn.getDeviceMode() == 2) {
                        String addr = (String) itemInfo.get("addr");
                        String oriName = (String) itemInfo.get("name");
                        TextView textView = v.findViewById(R.id.textViewName);
                        // In mode 2 the row text is replaced by displayName, so a saved alias
                        // shows as "alias (original)" while the entry's own name stays unchanged;
                        // the match then uses getAddress().
                        textView.setText(displayName(addr, oriName));
                        if (conn.isConnected()) {
                            DeviceInfo cur = conn.getCurrentDevice();
                            if (cur != null) {
                                if (cur.getAddress().equals(addr)) {
                                    indicator.setVisibility(View.VISIBLE);
                                    onlineText.setVisibility(View.VISIBLE);
                                    String name = cur.getName();
                                    if(!name.equals(oriName)) {
                                        host.translate(name);
                                        host.showMessage(name);
                                    }
                                }
                            }
                        }
                    }
                }
                return v;
            }
        };
        this.listView = listView;
        // Only a DynamicListView gets the animation decorator; setAnimationsEnabled depends on
        // this, since it acts only when the installed adapter is an AnimationAdapter.
        if (listView instanceof DynamicListView) {
            BaseAdapterDecorator decoratedAdapter = new SwingLeftInAnimationAdapter(adapter);
            decoratedAdapter.setAbsListView(listView);
            listView.setAdapter(decoratedAdapter);
        } else {
            listView.setAdapter(adapter);
        }
        listView.setOnItemClickListener((parent, view, position, id) ->
                onItemClick(parent, view, position, id));
        listView.setOnItemLongClickListener((parent, view, position, id) ->
                onItemLongClick(parent, view, position, id));
        addButton.setOnClickListener(v -> onAddClicked(v));
    }

    /**
     * Shown when the server's MAC check returns an empty or unparsable reply; the text says this
     * list needs online verification while the locked list does not.
     */
    private void showVerifyFailure() {
        String info = "蓝牙网络验证失败!\n点击该列表中的蓝牙必须联网验证!\n" +
                "请检查网络是否正常!\n\n";
        info += "连接 已锁定蓝牙列表 中的设备不需要联网验证.";
        DialogHelper.showTextMessage(activity, info);
    }

    /**
     * Opens the per-row menu from a long click or the lock icon. Item 0 and item 1 mean rename and
     * unlock in mode 2, edit and delete otherwise; onItemOptionSelected keys only on the index, so
     * both arrays must keep this order.
     */
    private void showItemOptions(int position) {
        LocalService service = host.getService3();
        if (service == null)
            return;
        HashMap<String, Object> device = gateways.get(position);
        DeviceConnector DeviceConn = service.getConnection();
        if (DeviceConn == null)
            return;
        String[] items = DeviceConn.getDeviceMode() == 2 ?
                new String[]{"修改蓝牙设备显示名称", "解锁蓝牙"} : new String[]{"编辑选定项", "删除选定项"};
        String s = activity.getString(R.string.please_choose_operation);
        String cancelButton = activity.getString(android.R.string.cancel);
        DialogInterface.OnClickListener selectListener = (dialog, which) ->
                onItemOptionSelected(DeviceConn, position, device, dialog, which);
        DialogHelper.createSimpleChoiceDialog(activity, s, items, selectListener, cancelButton, null).show();
    }

    /**
     * Extracts the numeric id from a device name and compares AccessCodes.forDeviceId(id) with the
     * given code. Examples: "Bit4_123)" loses the ")" and its prefix, giving 123; "Bit5_77A" ends
     * in a letter, so that character is also dropped, giving 77; "Kitchen (BitBT_12)" gives 12. A
     * name without any of the three prefixes is parsed whole, and a non-numeric remainder throws
     * NumberFormatException, which callers answer with the device-name message.
     */
    private boolean matchesAccessCode(String name, String accessCode) throws Exception {
        // 从设备名中取出数字Id, 与其对应的访问密码比较
        if (name.endsWith(")"))
            name = name.substring(0, name.length() - 1);
        // 6 is the length of "BitBT_"; everything after that prefix must be digits, since no
        // trailing letter is dropped on this path.
        int n = name.indexOf("BitBT_");
        if (n >= 0) {
            name = name.substring(n + 6);
        } else {
            n = name.indexOf("Bit4_");
            if (n < 0)
                n = name.indexOf("Bit5_");
            if (n >= 0) {
                // 5 is the length of "Bit4_" and "Bit5_"; only one trailing non-digit is removed,
                // so "Bit4_12AB" becomes "12A" and fails to parse.
                if (!Character.isDigit(name.charAt(name.length() - 1)))
                    name = name.substring(n + 5, name.length() - 1);
                else
                    name = name.substring(n + 5);
            }
        }
        int id = Integer.parseInt(name);
        String password = AccessCodes.forDeviceId(id);
        return accessCode.equals(password);
    }

    /**
     * Lets the user set a display alias for a Bluetooth address; saveRename stores it in sensor
     * preferences under the address itself as key, which displayName later reads.
     */
    private void showRenameDialog(String addr) {
        final EditText editText = new EditText(activity);
        editText.setTextColor(AppUtils2.getColorSafe(activity, R.color.colorText));
        DialogInterface.OnClickListener okListener = (dialog, which) ->
                saveRename(editText, addr, dialog, which);
        String title = "请输入显示名称";
        DialogInterface.OnClickListener cancelNoop = GatewayListController::onCancelNoop;
        AppDialog dlg = DialogHelper.buildDialog(activity, editText, title, okListener, cancelNoop, true);
        dlg.withDismissListener(di -> hideKeyboardOnDismiss(editText, di));
        dlg.setPositiveText(activity.getString(R.string.save)).show();
    }

    /**
     * Asks the server to drop the lock that userName holds on addr. The reply is a JSON object
     * whose boolean result and optional URL-encoded info give the toast text; a null, unparsable
     * or wrongly typed reply shows a verification failure, and a transport failure a network
     * message.
     */
    private void unlockRemote(String addr, String userName) {
        HttpCallback callback = new HttpCallback() {
            @Override
            public void onSuccess(final String response) {
                Gson gson = new Gson();
                try {
                    HashMap<String, Object> retMap = gson.fromJson(response,
                            new TypeToken<HashMap<String, Object>>() {
                            }.getType());
                    if (retMap == null) {
                        String info = "验证失败";
                        DialogHelper.showTextMessage(activity, info);
                        return;
                    }
                    Object ob = retMap.get("result");
                    // A non-boolean result makes the cast throw ClassCastException, which the
                    // catch below turns into the failure dialog.
                    boolean result = (ob != null) ? (boolean) ob : false;
                    String info = (String) retMap.get("info");
                    if (result) {
                        if (info == null)
                            info = "解锁成功!";
                    } else {
                        if (info == null)
                            info = "非法操作!";
                    }
                    // Server text arrives URL-encoded; the built-in defaults pass through decode
                    // unchanged because they contain no '%' or '+'.
                    info = URLDecoder.decode(info, "UTF-8");
                    DialogHelper.showToastText(info);
                } catch (Exception e) {
                    String info = "验证失败";
                    DialogHelper.showTextMessage(activity, info);
                }
            }

            @Override
            public void onFailure(int errno, final String errmsg) {
                String info = "网络通信失败!\n解锁的蓝牙必须联网!";
                DialogHelper.showTextMessage(activity, info);
            }
        };
        Downloader.removeBluetoothDeviceForUser(addr, userName, callback);
    }

    /**
     * Updates the stored password of every remote-account entry whose addr equals addr, always
     * under the XMPPDeviceGatewayList key whatever the current mode, then writes the list back and
     * broadcasts BITSENSOR_GATEWAY_ACTION with cmd chPasswd. Nothing is written or broadcast when
     * the stored list is empty, parses to null or has no match; duplicates with the same addr are
     * all updated.
     */
    public static void updateSavedPassword(Context context, String addr, String password) {
        SharedPreferences prefs = AppConfig.getSensorPrefs();
        String json = prefs.getString("XMPPDeviceGatewayList", "");
        List<HashMap<String, Object>> gateways;
        Gson gson = new Gson();
        if (json.length() > 0) {
            gateways = gson.fromJson(json,
                    new TypeToken<List<HashMap<String, Object>>>() {
                    }.getType());
            if (gateways == null)
                return;
        } else
            return;
        boolean found = false;
        for (HashMap<String, Object> device : gateways) {
            Object o = device.get("addr");
            if (o != null && o.equals(addr)) {
                device.put("password", password);
                found = true;
            }
        }
        if (found) {
            SharedPreferences.Editor editor = AppConfig.getSensorPrefsEditor();
            editor.putString("XMPPDeviceGatewayList", gson.toJson(gateways));
            editor.apply();
            //更新服务中的设备口令
            Intent intent = new Intent("BITSENSOR_GATEWAY_ACTION");
            intent.putExtra("cmd", "chPasswd");
            context.sendBroadcast(intent);
        }
    }

    /**
     * Returns "alias (original)" when an alias is saved under addr, else the original name; e.g.
     * alias "Kitchen" and name "BitBT_12" give "Kitchen (BitBT_12)". connectItem passes this
     * combined string as the mode 2 device name.
     */
    private String displayName(String addr, String originalName) {
        SharedPreferences prefs = AppConfig.getSensorPrefs();
        String name = prefs.getString(addr, "");
        if (name.length() > 0)
            return name + " (" + originalName + ")";
        else
            return originalName;
    }

    /**
     * Maps the device mode to the preferences key of its list; an empty result (no service, no
     * connector, or another mode such as 3) makes persistGateways skip saving.
     */
    private String storageKey() {
        LocalService service = host.getService3();
        if (service == null)
            return "";
        DeviceConnector conn = service.getConnection();
        if (conn == null)
            return "";
        // 0: 局域网, 1: 远程(XMPP), 2: 蓝牙
        switch (conn.getDeviceMode()) {
            case 0:
                return "LanDeviceGatewayList";
            case 1:
                return "XMPPDeviceGatewayList";
            case 2:
                return "BluetoothDeviceGatewayList";
            default:
                return "";
        }
    }

    /**
     * Second half of startConnectTimer's reconnect; the connector is fetched again because the
     * service may have changed during the 500 ms delay.
     */
    private void connectAfterDelay(DeviceInfo deviceInfo) {
        LocalService service = host.getService3();
        if (service == null)
            return;
        DeviceConnector conn = service.getConnection();
        if (conn != null)
            conn.setDevice(deviceInfo, activity);
    }

    /**
     * Refreshes the host before turning the clicked entry into a connect request.
     */
    private void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        host.refresh();
        connectItem(position);
    }

    /**
     * Returning true consumes the long press so the item click does not also fire.
     */
    private boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        showItemOptions(position);
        return true;
    }

    private void onAddClicked(View view) {
        showEditDialog(null, true);
    }

    /**
     * Delayed second step of the unverified mode 2 reconnect in connectInternal, run after the
     * connector was given a null device.
     */
    private void connectOnService(LocalService service, DeviceInfo deviceInfo) {
        service.getConnection().setDevice(deviceInfo, activity);
    }

    /**
     * Delayed second step of the mode 0 reconnect; the SSID refresh on WifiGatewayDevice comes
     * before setDevice, as on the direct path, and the cast is reached only while the mode is 0.
     */
    private void resetAndConnect(LocalService service, DeviceInfo deviceInfo) {
        DeviceConnector conn = service.getConnection();
        if (conn.getDeviceMode() == 0) {
            ((WifiGatewayDevice) conn).refreshSsid();
        }
        conn.setDevice(deviceInfo, activity);
    }

    /**
     * Delayed second step of the mode 3 reconnect, with no SSID refresh or pairing.
     */
    private void connectOnServiceRetry(LocalService service, DeviceInfo deviceInfo) {
        service.getConnection().setDevice(deviceInfo, activity);
    }

    private void clearConnecting() {
        connecting = false;
    }

    /**
     * Applies a connect request: first clears host state when switching to another address, then
     * follows the mode's connect path, and finally schedules the debounce flag to clear after 2000
     * ms. In modes 0, 2 (unverified) and 3, a connector in state 1 or 2 is first given a null
     * device and the real device is set 500 ms later through a posted step; in other states the
     * device is set at once.
     */
    private void connectInternal(LocalService service, final DeviceInfo deviceInfo, boolean isVerifyDevice) {
        DeviceConnector connector = service.getConnection();
        if (connector == null)
            return;

        DeviceInfo curDevice = connector.getCurrentDevice();
        boolean reset = false;
        if (curDevice != null) {
            String addr = curDevice.getAddress();
            // Any address mismatch, including a current device with no address, counts as a
            // switch; e.g. moving from "AA" to "BB" clears the host's device state, while clicking
            // "AA" again only clears the service's message handler.
            if (addr == null || addr.compareTo(deviceInfo.getAddress()) != 0)
                reset = true;
        } else
            reset = true;

        if(reset)
            host.clearDeviceState();
        else
            service.getMessageHandler().clear();

        switch (connector.getDeviceMode()) {
            case 0: {
                if (connector.getConnState() == 2 ||
                        connector.getConnState() == 1) {
                    connector.setDevice(null, activity);
                    handler.postDelayed(() -> resetAndConnect(service, deviceInfo), 500);
                } else {
                    if (connector.getDeviceMode() == 0) {
                        ((WifiGatewayDevice) connector).refreshSsid();
                    }
                    connector.setDevice(deviceInfo, activity);
                }
                break;
            }
            // A LabeledItem with both getTitle() and getDetail() null is handled as choosing a
            // server under the currently connected account: the address "current/selected" is
            // built, e.g. "A" and "B" give "A/B", and becomes the current server if isServerOnline
            // confirms it. Otherwise the prefix is cleared, the current server is set to null and
            // the host is marked busy. Any other item goes straight to setDevice.
            case 1: {
                LabeledItem item = (LabeledItem) deviceInfo;
                if (item.getTitle() == null && item.getDetail() == null) {
                    IotGatewayMode iotGatewayMode = (IotGatewayMode) connector;
                    LabeledItem deviceTo = (LabeledItem) connector.getCurrentDevice();
                    if (deviceTo != null) {
                        String server = deviceTo.getAddress() + "/" + deviceInfo.getAddress();
                        BitMessageAddress serverAddress = new BitMessageAddress(server);
                        if (iotGatewayMode.isServerOnline(serverAddress)) {
                            deviceTo.setPrefix(deviceInfo.getName());
                            deviceTo.setExtra(server);
                            iotGatewayMode.setCurrentServer(serverAddress);
                        } else {
                            DialogHelper.showToastText("选择的远程设备网关不在线");
                            deviceTo.setPrefix("");
                            iotGatewayMode.setCurrentServer(null);
                            host.setBusy(true);
                        }
                    } else {
                        DialogHelper.showToastText("选择的远程设备网关不在线");
                        iotGatewayMode.setCurrentServer(null);
                        host.setBusy(true);
                    }
                } else {
                    connector.setDevice(deviceInfo, activity);
                }
                break;
            }
            case 2: {
                // With verification nothing connects yet: Downloader.checkBluetoothMac asks the
                // server about this MAC, and the callback decides between connecting through
                // startConnectTimer, asking for an access code, or offering an offline lock when
                // the network call fails.
                if (isVerifyDevice) {
                    HttpCallback callback = new HttpCallback() {

                        private void showPasswordDialog(DeviceInfo deviceInfo1) {
                            showPasswordDialogFor(deviceInfo1);
                        }

                        private void showRemoteLockPrompt(DeviceInfo deviceInfo1) {
                            String message = "网络通信失败！无法验证蓝牙！";
                            Spanned htmlMessage = Html.fromHtml("<font color=yellow>" + message + "</font>" +
                                    "<br><br>可以通过<font color=yellow>离线锁定</font>来连接蓝牙模块，要进行离线锁定吗？");
                            DialogHelper.showQueryDialog(activity, htmlMessage,
                                    v -> showPasswordDialog(deviceInfo1));
                        }

                        @Override
                        public void onSuccess(final String response) {
                            // DialogHelper.cancelToast runs as soon as any reply arrives, before
                            // the reply is read.
                            DialogHelper.cancelToast();
                            Gson gson = new Gson();
                            try {
                                HashMap<String, Object> retMap = gson.fromJson(response,
                                        new TypeToken<HashMap<String, Object>>() {
                                        }.getType());
                                if (retMap == null) {
                                    showVerifyFailure();
                                    return;
                                }
                                Object ob = retMap.get("result");
                                boolean result = (ob != null) ? (boolean) ob : false;
                                // A true result carries the locking user's name and email. The
                                // current user, compared ignoring case, connects directly; anyone
                                // else first gets a silent try with the remembered accessCode and,
                                // failing that, a locked-device dialog.
                                if (result) {
                                    // A missing username makes decode throw, which lands in the
                                    // outer catch and shows the verification failure.
                                    String strUserName = URLDecoder.decode((String) retMap.get("username"), "UTF-8");
                                    UserSession session = UserSession.load(activity);
                                    if (session.getUserName().equalsIgnoreCase(strUserName)) {
                                        startConnectTimer(deviceInfo);
                                    } else {
                                        String name = deviceInfo.getName();
                                        try {
                                            if (matchesAccessCode(name, accessCode)) {
                                                startConnectTimer(deviceInfo);
                                                return;
                                            }
                                        } catch (Exception e) {
                                            DialogHelper.showTextMessage(activity, "蓝牙设备名必须包含BitBT_或者Bit4_、Bit5_!");
                                            return;
                                        }
                                        String strEmail = URLDecoder.decode((String) retMap.get("email"), "UTF-8");
                                        String message;
                                        AppDialog dlg;
                                        message = "本蓝牙被其他用户锁定:\n" +
                                                "蓝牙MAC: " + deviceInfo.getAddress() + "\n" +
                                                "锁定者: " + strUserName + "\n" +
                                                "邮  箱: " + strEmail + "\n" +
                                                "\n请联系锁定者解锁! \n或者截取当前屏幕发给云帆科技客服人员解锁.\n";
                                        // Names accepted by BluetoothGateway.isOpenDeviceName get
                                        // a plain information dialog; all others get an input
                                        // field whose OK button checks the typed code through
                                        // verifyAccessCode.
                                        if (BluetoothGateway.isOpenDeviceName(name)) {
                                            dlg = AppDialog.create(activity);
                                            dlg.setTitleText("云帆蓝牙被锁定");
                                            dlg.setMessageText(message);
                                            dlg.setPositiveText(activity.getString(R.string.ok));
                                            dlg.show();
                                        } else {
                                            message += "或者输入控制模块上的访问密码进行连接!";
                                            LayoutInflater inflater = activity.getLayoutInflater();
                                            View v = inflater.inflate(R.layout.dialog_input_text, null);
                                            TextView textView = v.findViewById(R.id.textViewInfo);
                                            final EditText editText = v.findViewById(R.id.editTextValue);
                                            textView.setText(message);
                                            DialogInterface.OnClickListener listener = (dialog, which) ->
                                                    verifyAccessCode(editText, deviceInfo, dialog, which);
                                            dlg = DialogHelper.buildDialog(activity, v, "请输入访问密码", listener, null, true);
                                            dlg.withDismissListener(di -> dismissKeyboard(editText, di));
                                        }
                                        // Only the session user named supportadmin, compared in
                                        // lower case, gets a neutral unlock button, which asks for
                                        // confirmation and then calls unlockRemote for the locking
                                        // user.
                                        if(session.getUserName().toLowerCase().equals("supportadmin")) {
                                            dlg.withNeutralText("解锁").setNeutralClick(v -> confirmUnlock(deviceInfo, strUserName, v));
                                        }
                                        dlg.show();
                                    }
                                } else {
                                    // A false result means no lock applies: server text is shown
                                    // if present, otherwise the device is connected.
                                    String info = (String) retMap.get("info");
                                    if (info != null) {
                                        info = URLDecoder.decode(info, "UTF-8");
                                        DialogHelper.showTextMessage(activity, info);
                                    } else
                                        startConnectTimer(deviceInfo);
                                }
                            } catch (Exception e) {
                                showVerifyFailure();
                            }
                        }

                        // OK handler of the access-code dialog: a matching code is remembered in
                        // accessCode for later devices and starts the connection, a wrong code
                        // shows a hint, and an unparsable device name shows the device-name
                        // message.
                        private void verifyAccessCode(EditText editText, DeviceInfo deviceInfo1,
                                                       DialogInterface dialog, int which) {
                            AppUtils2.hideKeyboardForView(editText);
                            String code = editText.getText().toString();
                            String name = deviceInfo1.getName();
                            try {
                                if (matchesAccessCode(name, code)) {
                                    accessCode = code;
                                    startConnectTimer(deviceInfo1);
                                } else {
                                    String info = "访问密码输入错误!\n注意:不是配对密码, 访问密码贴于控制模块上!";
                                    DialogHelper.showTextMessage(activity, info);
                                }
                            } catch (Exception e) {
                                DialogHelper.showTextMessage(activity, "蓝牙设备名必须包含BitBT_或者Bit4_、Bit5_!");
                            }
                        }

                        private void dismissKeyboard(EditText editText, DialogInterface di1) {
                            AppUtils2.hideKeyboardForView(editText);
                        }

                        private void confirmUnlock(DeviceInfo deviceInfo1, String userName, View v) {
                            String message = "确定要解锁吗？";
                            DialogHelper.showQueryDialog(activity, message, v1 -> doUnlock(deviceInfo1, userName, v1));
                        }

                        private void doUnlock(DeviceInfo deviceInfo1, String userName, View v) {
                            String addr = deviceInfo1.getAddress();
                            unlockRemote(addr, userName);
                        }

                        // A network failure does not block the user: the query dialog offers an
                        // offline lock, which opens showPasswordDialogFor for this device.
                        @Override
                        public void onFailure(int errno, final String errmsg) {
                            showRemoteLockPrompt(deviceInfo);
                        }

                    };
                    Downloader.checkBluetoothMac(deviceInfo.getAddress(), callback);
                    break;
                } else {
                    // Devices not yet enabled are paired by address before connecting; the toast
                    // chosen in connect already told the user so.
                    if (!deviceInfo.isEnabled())
                        ((BluetoothGateway) connector).pairDevice(deviceInfo.getAddress());
                    if (connector.getConnState() == 2 ||
                            connector.getConnState() == 1) {
                        connector.setDevice(null, activity);
                        handler.postDelayed(() -> connectOnService(service, deviceInfo), 500);
                        break;
                    } else {
                        connector.setDevice(deviceInfo, activity);
                    }
                }
            }
            break;
            case 3: {
                if (connector.getConnState() == 2 ||
                        connector.getConnState() == 1) {
                    connector.setDevice(null, activity);
                    handler.postDelayed(() -> connectOnServiceRetry(service, deviceInfo), 500);
                } else {
                    connector.setDevice(deviceInfo, activity);
                }
                break;
            }
        }
        // Runs on every path that reaches the switch, including mode 1 and verification still
        // waiting on the network, so connect accepts a new request about 2.1 s after the click
        // (100 ms plus 2000 ms) however long connecting takes.
        handler.postDelayed(() -> clearConnecting(), 2000);
    }

    /**
     * Confirmation callback of the delete or unlock query; the view argument is not needed.
     */
    private void confirmRemoveItem(int position, View view) {
        deleteItem(position);
    }

    /**
     * Dispatches the menu choice. Index 0 opens the rename dialog in mode 2 or the edit dialog
     * otherwise; index 1 asks for confirmation and then calls deleteItem, which in mode 2 also
     * removes the server-side lock.
     */
    private void onItemOptionSelected(DeviceConnector DeviceConn, int position, HashMap<String, Object> device, DialogInterface dialog, int which) {

        if (which == 0) {
            if (DeviceConn.getDeviceMode() == 2)
                showRenameDialog((String) gateways.get(position).get("addr"));
            else
                showEditDialog(device, false);

        } else if (which == 1) {
            String message = DeviceConn.getDeviceMode() == 2 ?
                    "确定要解锁该蓝牙吗？" : "确定要删除选定项吗？";
            DialogHelper.showQueryDialog(activity, message, v -> confirmRemoveItem(position, v));
        }
    }

    /**
     * An empty trimmed name removes the alias so displayName falls back to the original; the host
     * is marked busy and the list reloaded so every row redraws with the new text, which in mode 2
     * also fetches the locked list again.
     */
    private void saveRename(EditText editText, String addr, DialogInterface dialog, int which) {
        SharedPreferences.Editor editor = AppConfig.getSensorPrefsEditor();
        String name = editText.getText().toString().trim();
        if (name.length() > 0)
            editor.putString(addr, name);
        else
            editor.remove(addr);
        editor.apply();

        host.setBusy(true);
        reloadGateways();
    }

    private static void hideKeyboardOnDismiss(EditText editText, DialogInterface dialog) {
        AppUtils2.hideKeyboardForView(editText);
    }

    /**
     * Fills the device id with "Bit" plus the current seconds and milliseconds, e.g. 12 s 345 ms
     * gives "Bit12345"; the result is always 8 characters, inside the 2 to 8 limit saveDevice
     * enforces.
     */
    private static void fillRandomDeviceId(EditText editTextDeviceId, View v) {
        SimpleDateFormat fmt = new SimpleDateFormat("ssSSS", Locale.getDefault());
        String text = String.format(Locale.getDefault(), "Bit%s", fmt.format(new Date()));
        editTextDeviceId.setText(text);
        DialogHelper.showToastText("随机生成设备Id");
    }

    /**
     * Validates the edit dialog and writes the entry. The dialog is dismissed only at the very
     * end, so any failed check leaves it open with its input intact. When adding, a new map is
     * appended only after all checks for the mode have passed, then the list scrolls to it and the
     * whole list is persisted.
     */
    private void saveDevice(EditText editTextName, LocalService service, EditText editTextDeviceAddr,
                             EditText editTextDataPort, EditText editTextVideoPort, boolean add,
                             HashMap<String, Object> device, EditText editTextUserName,
                             EditText editTextDeviceId, EditText editTextPassword,
                             AppDialog dialog, View v) {
        String name = editTextName.getText().toString().trim();
        // The limit counts encoded bytes, not characters: with Android's UTF-8 default, 15 CJK
        // characters at 3 bytes each reach exactly 45.
        if (name.length() == 0 || name.getBytes().length > 45) {
            DialogHelper.showMessage(activity, R.string.name_empty_len_less_45);
            return;
        }
        if (!FileUtils.isValidFileName(name)) {
            DialogHelper.showTextMessage(activity, FileUtils.buildInvalidNameInfo(activity, activity.getString(R.string.device_gateway_name)));
            return;
        }
        boolean shouldAdd = false;
        DeviceConnector conn = service.getConnection();
        if (conn == null)
            return;
        int mode = conn.getDeviceMode();
        String addr;
        if (mode == 0) {
            String ip = editTextDeviceAddr.getText().toString().trim();
            if (ip.length() == 0) {
                DialogHelper.showTextMessage(activity, "IP不可为空!");
                return;
            }
            String strPort = editTextDataPort.getText().toString().trim();
            String strVistaPort = editTextVideoPort.getText().toString().trim();
            addr = ip + ":" + (strPort.length() == 0 ? "" + AppConfig.discoveryPort : strPort) + ":"
                    + (strVistaPort.length() == 0 ? "" + AppConfig.bitPort : strVistaPort);
            for (HashMap<String, Object> it : gateways) {
                // When adding, any equal addr is a duplicate; when editing, only an equal addr on
                // a different map counts (identity comparison), so saving an entry unchanged is
                // allowed.
                if (addr.equals(it.get("addr")) && (add || device != it)) {
                    DialogHelper.showTextMessage(activity, "该项目已存在!");
                    return;
                }
            }
            if (add) {
                device = new HashMap<>();
                gateways.add(device);
                shouldAdd = true;
            }
            device.put("addr", addr);
        } else if (mode == 1) {
            String userName = editTextUserName.getText().toString().trim();
            String deviceId = editTextDeviceId.getText().toString().trim();
            String password = editTextPassword.getText().toString().trim();
            int nDev = deviceId.length();
            // Accepts 2 to 8 characters; one character, or nine and more, are rejected.
            if (nDev <= 1 || nDev > 8) {
                String info = "设备Id长度必须为2~8个任意字母或数字组合";
                DialogHelper.showTextMessage(activity, info);
                return;
            }
            if (!FileUtils.isValidFileName(deviceId)) {
                DialogHelper.showTextMessage(activity, FileUtils.buildInvalidNameInfo(activity, "设备Id"));
                return;
            }
            if (userName.length() == 0 || userName.contains("@")) {
                DialogHelper.showTextMessage(activity, "用户名不可为空,且不需要输入@后面的内容");
                return;
            }
            // The account address is the user name plus a fixed domain, which is why an '@' in the
            // user name is rejected above; prepareEditDialog splits on '@' to show the name again.
            addr = userName + "@rm.remotehub.example";
            if (password.length() == 0 || password.length() < 6) {
                DialogHelper.showTextMessage(activity, "密码长度必须>=6");
                return;
            }
            for (HashMap<String, Object> it : gateways) {
                if (addr.equals(it.get("addr")) && (add || device != it)) {
                    DialogHelper.showTextMessage(activity, "该账号已存在!");
                    return;
                }
            }
            if (add) {
                device = new HashMap<>();
                gateways.add(device);
                shouldAdd = true;
            }
            device.put("addr", addr);
            device.put("deviceId", deviceId);
            device.put("password", password);
        } else {
            String info = "不支持修改该类型设备";
            DialogHelper.showTextMessage(activity, info);
            return;
        }
        // device is non-null here: editing passes the existing map, and both add branches created
        // one.
        device.put("name", name);
        adapter.notifyDataSetChanged();
        if (shouldAdd) {
            if (listView instanceof DynamicListView) {
                // New entries go to the end, so the view moves to the last row; a DynamicListView
                // scrolls smoothly, a plain ListView jumps.
                listView.smoothScrollToPosition(adapter.getCount() - 1);
            } else {
                listView.setSelection(adapter.getCount() - 1);
            }
        }
        persistGateways();
        dialog.dismiss();
    }

    private static void dismissDialog(AppDialog dlg, View v) {
        dlg.dismiss();
    }

    /**
     * Dismiss listener of the edit dialog; hides the keyboard for every field because any of them
     * may hold focus.
     */
    private static void hideAllKeyboards(EditText editTextDataPort,
                                         EditText editTextDeviceId,
                                         EditText editTextDeviceAddr,
                                         EditText editTextName,
                                         EditText editTextPassword,
                                         EditText editTextUserName,
                                         EditText editTextVideoPort,
                                         DialogInterface di1) {
        AppUtils2.hideKeyboardForView(editTextDataPort);
        AppUtils2.hideKeyboardForView(editTextDeviceId);
        AppUtils2.hideKeyboardForView(editTextDeviceAddr);
        AppUtils2.hideKeyboardForView(editTextName);
        AppUtils2.hideKeyboardForView(editTextPassword);
        AppUtils2.hideKeyboardForView(editTextUserName);
        AppUtils2.hideKeyboardForView(editTextVideoPort);
    }

    /**
     * OnShow listener that fills the edit dialog. When adding, the device id is copied from the
     * last entry, or generated as in fillRandomDeviceId when the list is empty; when editing, the
     * stored fields replace these defaults, with nulls turned into empty strings. The mode then
     * decides the title suffix and which fields are filled.
     */
    private void prepareEditDialog(boolean add, HashMap<String, Object> device,
                                    EditText editTextName, LocalService service,
                                    EditText editTextDeviceAddr, EditText editTextDataPort,
                                    EditText editTextVideoPort, EditText editTextUserName,
                                    EditText editTextDeviceId, EditText editTextPassword,
                                    AppDialog dialog, DialogInterface di) {
        String title = activity.getString(R.string.edit);
        String name = "";
        String addr = "";
        String password = "";
        String deviceId = "";
        if (add) {
            title = activity.getString(R.string.add);
            if (adapter.getCount() > 0) {
                HashMap<String, Object> last = gateways.get(adapter.getCount() - 1);
                deviceId = (String) last.get("deviceId");
            } else {
                SimpleDateFormat fmt = new SimpleDateFormat("ssSSS", Locale.getDefault());
                deviceId = String.format("Bit%s", fmt.format(new Date()));
            }
        }
        if (device != null) {
            name = (String) device.get("name");
            addr = (String) device.get("addr");
            deviceId = (String) device.get("deviceId");
            password = (String) device.get("password");
            if (name == null)
                name = "";
            if (addr == null)
                addr = "";
            if (deviceId == null)
                deviceId = "";
            if (password == null)
                password = "";
        }
        editTextName.setText(name);
        DeviceConnector conn = service.getConnection();
        int mode = conn.getDeviceMode();
        if (mode == 0) {
            title += " " + activity.getString(R.string.lan_device_gateway);
            // Only an addr splitting into exactly three parts fills the IP and port fields;
            // anything else leaves them empty.
            String[] s = addr.split(":");
            if (s.length == 3) {
                editTextDeviceAddr.setText(s[0]);
                editTextDataPort.setText(s[1]);
                editTextVideoPort.setText(s[2]);
            }
        } else if (mode == 1) {
            title += " " + activity.getString(R.string.remote_ctrl_account);
            // "user@domain" shows "user"; an addr without '@' is shown whole.
            String[] s = addr.split("@");
            if (s.length >= 2)
                editTextUserName.setText(s[0]);
            else
                editTextUserName.setText(addr);
            editTextDeviceId.setText(deviceId);
            editTextPassword.setText(password);
        }
        dialog.setTitleText(title);
    }

    private static void hideKeyboardOnCancel(EditText editText, DialogInterface dialog) {
        AppUtils2.hideKeyboardForView(editText);
    }

    /**
     * OK handler of the lock dialog. Open names skip the code; other names have their first six
     * characters cut off and the rest parsed, e.g. "BitBT_42" gives id 42, and the typed text must
     * equal AccessCodes.forDeviceId(42). On success the entry is saved locally and connected,
     * optionally also locked on the server, and the dialog closes; a wrong code leaves it open.
     */
    private void checkAccessCodeAndSave(boolean isBTName, String name,
                                         EditText editText, HashMap<String, Object> device,
                                         boolean onlineLock, AppDialog dialog, View v) {
        boolean accessCodeOk = false;
        if (isBTName)
            accessCodeOk = true;
        else {
            int id;
            try {
                id = Integer.parseInt(name.substring(6));
            } catch (Exception e) {
                DialogHelper.showTextMessage(activity, "蓝牙设备名必须包含BitBT_!");
                return;
            }
            String strCode = AccessCodes.forDeviceId(id);
            String editCode = editText.getText().toString();
            if (editCode.equals(strCode))
                accessCodeOk = true;
        }
        if (accessCodeOk) {
            String saveName = (String) device.get("name");
            String addr = (String) device.get("addr");
            saveLockedDevice(saveName, addr);
            if (onlineLock)
                lockRemotely(saveName, addr);
            dialog.dismiss();
        } else {
            String info = "访问密码输入错误!\n注意:不是配对密码, 访问密码贴于控制模块上!";
            DialogHelper.showTextMessage(activity, info);
        }
    }

    /**
     * Turns the entry at position into a DeviceInfo for the current mode and calls connect without
     * verification; other modes such as 3 build nothing.
     */
    private void connectItem(int position) {
        Map<String, Object> device = gateways.get(position);
        LocalService service = host.getService3();
        DeviceConnector conn = null;
        if (service != null)
            conn = service.getConnection();
        if (conn == null)
            return;
        String name = (String) device.get("name");
        if (conn.getDeviceMode() == 0) {
            String addr = (String) device.get("addr");
            if (addr == null)
                return;
            String[] s = addr.split(":");
            if (s.length == 3) {
                int port = 0;
                try {
                    port = Integer.parseInt(s[1]);
                } catch (Exception ignored) {
                }
                int videoPort = 0;
                try {
                    videoPort = Integer.parseInt(s[2]);
                } catch (Exception ignored) {
                }
                String ip = s[0].trim();
                if (ip.length() > 0 && port > 0 && videoPort > 0) {
                    connect(new Dimensions(name, ip, port, videoPort));
                } else {
                    DialogHelper.showTextMessage(activity, "设备地址格式不正确");
                }
            } else {
                DialogHelper.showTextMessage(activity, "设备地址格式不正确");
            }
        } else if (conn.getDeviceMode() == 1) {
            String addr = (String) device.get("addr");
            String deviceId = (String) device.get("deviceId");
            String password = (String) device.get("password");
            connect(new LabeledItem(name, addr, deviceId, password));
        } else if (conn.getDeviceMode() == 2) {
            String addr = (String) device.get("addr");
            // Mode 2 connects with the alias form of the name; matchesAccessCode still finds the
            // id because it drops the trailing ')'.
            name = displayName(addr, name);
            connect(new DeviceInfo(name, addr));
        }
    }

    /**
     * Fetches the server's locked MAC list and merges it into the list as entries marked locked,
     * replacing an entry with the same addr in place or appending it. The merged list is persisted
     * and redrawn, and when the connector is supported a daemon thread waits 1 s and calls
     * onReady, keeping that sleep off the main thread. Success and failure toasts appear only
     * while the list view is visible.
     */
    private void loadLockedDevices() {
        HttpCallback httpCallback = new HttpCallback() {
            private void retryReady() {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                LocalService service = host.getService3();
                if (service != null) {
                    DeviceConnector conn = service.getConnection();
                    if (conn != null)
                        conn.onReady();
                }
            }

            @Override
            public void onSuccess(final String response) {
                Gson gson = new Gson();
                try {
                    HashMap<String, Object> retMap = gson.fromJson(response,
                            new TypeToken<HashMap<String, Object>>() {
                            }.getType());
                    if (retMap == null) {
                        String info = "网络验证失败1!\n请检查网络是否正常!";
                        DialogHelper.showTextMessage(activity, info);
                        return;
                    }
                    boolean result = false;
                    Object o = retMap.get("result");
                    if (o != null)
                        result = (boolean) o;
                    if (result) {
                        // Gson maps a JSON array of objects to a List of Maps when the target type
                        // is Object, so this cast holds when "macs" is such an array; any other
                        // shape throws and reaches the catch.
                        ArrayList<Map<String, Object>> macList = (ArrayList<Map<String, Object>>) retMap.get("macs");
                        if (macList != null) {
                            for (Map<String, Object> it : macList) {
                                String addr = (String) it.get("mac");
                                if (addr == null)
                                    continue;
                                String name = (String) it.get("name");
                                // A missing name makes decode throw, which aborts the whole merge
                                // through the catch below.
                                name = URLDecoder.decode(name, "UTF-8");

                                HashMap<String, Object> device = new HashMap<>();
                                device.put("name", name);
                                device.put("addr", addr);
                                device.put("locked", true);
                                // Replacing in place keeps the row position of an entry already in
                                // the list.
                                int index = indexOfAddr(addr);
                                if (index >= 0)
                                    gateways.set(index, device);
                                else
                                    gateways.add(device);
                            }

                            // Entries are persisted with locked set; reloadGateways strips that
                            // mark and then fetches this list again, so the server alone decides
                            // which rows show as locked.
                            persistGateways();
                            adapter.notifyDataSetChanged();

                            DeviceConnector conn = null;
                            LocalService service = host.getService3();
                            if (service != null)
                                conn = service.getConnection();
                            if (conn == null) {
                                DialogHelper.showToastWithDuration(R.string.refresh_failed, 3);
                                return;
                            }
                            if (conn.isSupported()) {
                                Thread thread = new Thread(() -> retryReady());
                                thread.setDaemon(true);
                                thread.start();
                            }
                        }
                        if (listView.getVisibility() == View.VISIBLE)
                            DialogHelper.showToastTextWithDuration("加载在线已锁定蓝牙列表成功", 1);
                    } else {
                        String info = (String) retMap.get("info");
                        if (info == null)
                            info = "非法操作!";
                        info = URLDecoder.decode(info, "UTF-8");
                        DialogHelper.showToastText(info);
                    }
                } catch (Exception e) {
                    String info = "网络验证失败2!\n请检查网络是否正常!";
                    DialogHelper.showTextMessage(activity, info);
                }
            }

            @Override
            public void onFailure(int errno, final String errmsg) {
                if (listView.getVisibility() == View.VISIBLE)
                    DialogHelper.showToastTextWithDuration("网络通信失败!加载在线已锁定蓝牙列表失败!", 3);
            }
        };
        Downloader.fetchBluetoothMacs(activity, httpCallback);
    }

    /**
     * Removes the entry at position. In mode 2 it is removed locally and persisted first, then the
     * server is asked to unlock the MAC; a success reloads the locked list, and a failure leaves
     * the local removal in place with a message. Other modes only remove and persist.
     */
    private void deleteItem(int position) {
        LocalService service = host.getService3();
        if (service == null)
            return;
        DeviceConnector conn = service.getConnection();
        if (conn == null)
            return;
        if (conn.getDeviceMode() == 2) {
            HashMap<String, Object> device = gateways.get(position);
            gateways.remove(position);
            adapter.notifyDataSetChanged();
            persistGateways();

            String addr = (String) device.get("addr");
            HttpCallback callback = new HttpCallback() {

                @Override
                public void onSuccess(final String response) {
                    Gson gson = new Gson();
                    try {
                        HashMap<String, Object> retMap = gson.fromJson(response,
                                new TypeToken<HashMap<String, Object>>() {
                                }.getType());
                        if (retMap == null) {
                            String info = "网络验证失败5，在线解锁失败！\n请检查网络是否正常!";
                            DialogHelper.showTextMessage(activity, info);
                            return;
                        }
                        Object ob = retMap.get("result");
                        boolean result = (ob != null) ? (boolean) ob : false;
                        String info = (String) retMap.get("info");
                        if (result) {
                            if (info == null)
                                info = "解锁成功!";
                            loadLockedDevices();
                        } else {
                            // On refusal the server's own info is replaced by a fixed explanation.
                            info = "在线解锁失败，可能该蓝牙设备未被在线锁定或者已被其他用户锁定!";
                        }
                        info = URLDecoder.decode(info, "UTF-8");
                        DialogHelper.showToastText(info);
                    } catch (Exception e) {
                        String info = "网络验证失败6，在线解锁失败！\n请检查网络是否正常!";
                        DialogHelper.showTextMessage(activity, info);
                    }
                }

                @Override
                public void onFailure(int errno, final String errmsg) {
                    String info = "网络通信失败!\n已从本地删除锁定设备，必须联网才能在线解锁蓝牙设备!";
                    DialogHelper.showTextMessage(activity, info);
                }
            };
            Downloader.removeBluetoothDevice(activity, addr, callback);

        } else {
            gateways.remove(position);
            adapter.notifyDataSetChanged();
            persistGateways();
        }
    }

    /**
     * Writes the whole list as JSON under the current mode's key, runtime marks included; nothing
     * is written when storageKey is empty.
     */
    private void persistGateways() {
        String key = storageKey();
        if (key.length() == 0)
            return;
        SharedPreferences.Editor editor = AppConfig.getSensorPrefsEditor();
        Gson gson = new Gson();
        editor.putString(key, gson.toJson(gateways));
        editor.apply();
    }

    /**
     * Marks the entry for currentAddr as online and moves it to the end of the leading run of
     * online entries. E.g. [A online, B, C] with C gives [A, C, B]: C is removed, the scan stops
     * at B (index 1) and C is inserted there. Unknown or already-online addresses change nothing.
     */
    public void markOnline(String currentAddr) {
        int index = indexOfAddr(currentAddr);
        if (index < 0)
            return;
        HashMap<String, Object> device = gateways.get(index);
        if (device.get("online") != null)
            return;
        gateways.remove(index);
        device.put("online", 1);

        int posNoOnline = 0;
        for (; posNoOnline < gateways.size(); posNoOnline++) {
            HashMap<String, Object> it = gateways.get(posNoOnline);
            Object online = it.get("online");
            // The (int) cast needs an Integer; that holds because only this method sets online and
            // reloadGateways strips the mark, so Gson's Double values never reach here.
            if (online == null || (int) online != 1)
                break;
        }
        gateways.add(posNoOnline, device);
        adapter.notifyDataSetChanged();
    }

    /**
     * Builds the add/edit dialog for modes 0 and 1 and shows only the matching field group; mode 2
     * returns silently since its entries are renamed instead, and other modes get a toast. The
     * dialog cannot be cancelled by back or outside touch; its title and fields are filled on show
     * by prepareEditDialog, and OK goes to saveDevice, which dismisses it only when the input is
     * valid.
     */
    void showEditDialog(final HashMap<String, Object> device, final boolean add) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View v = inflater.inflate(R.layout.dialog_add_gateway, null);
        ViewGroup viewGroupIPC = v.findViewById(R.id.layoutLanDeviceInfo);
        ViewGroup viewGroupXMPP = v.findViewById(R.id.layoutXMPPUserInfo);
        LocalService service = host.getService3();
        if (service == null)
            return;
        DeviceConnector conn = service.getConnection();
        if (conn == null)
            return;
        int mode = conn.getDeviceMode();
        if (mode == 0) {
            viewGroupIPC.setVisibility(View.VISIBLE);
            viewGroupXMPP.setVisibility(View.GONE);
        } else if (mode == 1) {
            viewGroupIPC.setVisibility(View.GONE);
            viewGroupXMPP.setVisibility(View.VISIBLE);
        } else if (mode == 2) {
            return;
        } else {
            String strInfo = "本模式下暂不支持该操作";
            DialogHelper.showToastText(strInfo);
            return;
        }
        final EditText editTextName = v.findViewById(R.id.editTextName);
        final EditText editTextDeviceAddr = v.findViewById(R.id.editTextIP);
        final EditText editTextDataPort = v.findViewById(R.id.editTextDataPort);
        final EditText editTextVideoPort = v.findViewById(R.id.editTextVideoPort);
        final EditText editTextUserName = v.findViewById(R.id.editTextUserName);
        final EditText editTextPassword = v.findViewById(R.id.editTextPassword);
        final EditText editTextDeviceId = v.findViewById(R.id.editTextDeviceId);
        ImageButton imageButtonGenerateDeviceId = v.findViewById(R.id.imageButtonGenerateDeviceId);
        imageButtonGenerateDeviceId.setOnClickListener(v1 -> fillRandomDeviceId(editTextDeviceId, v1));
        AppDialog dialog = DialogHelper.buildDialog(activity, v, "-", null, null, false);
        dialog.withCancelable(false).setCanceledOnTouchOutside(false);

        dialog.withIcon(0);
        dialog.setPositiveText(activity.getString(android.R.string.ok))
                .setPositiveClick(view -> saveDevice(editTextName, service, editTextDeviceAddr, editTextDataPort,
                        editTextVideoPort, add, device, editTextUserName, editTextDeviceId,
                        editTextPassword, dialog, view));
        dialog.setNegativeText(activity.getString(android.R.string.cancel)).setNegativeClick(v1 -> dismissDialog(dialog, v1));
        dialog.withDismissListener(di -> hideAllKeyboards(editTextDataPort, editTextDeviceId, editTextDeviceAddr,
                editTextName, editTextPassword, editTextUserName, editTextVideoPort, di));
        dialog.setOnShowListener(
                di -> prepareEditDialog(add, device, editTextName, service, editTextDeviceAddr,
                        editTextDataPort, editTextVideoPort, editTextUserName, editTextDeviceId,
                        editTextPassword, dialog, di)
        );
        dialog.show();
    }

    /**
     * Asks for the access code before locking a Bluetooth entry, offline or, with onlineLock, also
     * on the server. A null device only reloads the list. Open names hide the input and enlarge
     * the text, because checkAccessCodeAndSave accepts them without a code.
     */
    public void showPasswordDialog(final HashMap<String, Object> device, final boolean onlineLock) {
        if (device == null) {
            reloadGateways();
            return;
        }
        LayoutInflater inflater = activity.getLayoutInflater();
        View v = inflater.inflate(R.layout.dialog_input_text, null);
        final EditText editText = v.findViewById(R.id.editTextValue);
        editText.setHint("请输入蓝牙访问密码");
        TextView infoTextView = v.findViewById(R.id.textViewInfo);
        boolean isBTName = false;
        String name = (String) device.get("name");
        if (BluetoothGateway.isOpenDeviceName(name)) {
            editText.setVisibility(View.GONE);
            infoTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            infoTextView.setPadding(10, 10, 10, 10);
            isBTName = true;
        }
        String title;
        String info;
        if (onlineLock) {
            info = isBTName ? "如果在线锁定成功，其他用户如果未离线锁定该蓝牙则无法连接该蓝牙\n" :
                    "请输入蓝牙访问密码, 访问密码贴于蓝牙模块或蓝牙版控制模块上.\n\n如果在线锁定成功，" +
                            "其他用户必须用访问密码才能访问本蓝牙!";
            title = "在线锁定蓝牙确认";
        } else {
            info = isBTName ? "如果离线锁定成功，在已锁定列表中不需要联网就可以访问本蓝牙，" +
                    "但是不能防止其他用户连接本蓝牙.\n" :
                    "请输入蓝牙访问密码, 访问密码贴于蓝牙模块或蓝牙版控制模块上.\n\n如果离线锁定成功，" +
                            "在已锁定列表中不需要联网就可以访问本蓝牙，但是不能防止其他用户连接本蓝牙.";
            title = "离线锁定蓝牙确认";
        }

        infoTextView.setText(info);
        String ok = "锁定并连接";
        DialogInterface.OnClickListener cancelNoop = GatewayListController::onClickNoop;
        AppDialog dlg = DialogHelper.buildDialog(activity, v, title, null, cancelNoop, true);
        // The lambda needs an effectively final copy, since isBTName is reassigned above.
        boolean isBTName2 = isBTName;
        dlg.setPositiveText(ok).setPositiveClick(view -> checkAccessCodeAndSave(isBTName2, name, editText, device, onlineLock,
                dlg, view));
        dlg.withDismissListener(di -> hideKeyboardOnCancel(editText, di));
        dlg.show();
    }

    /**
     * Offers an offline lock for a device that is not in the list yet, using its display name and
     * address.
     */
    public void showPasswordDialogFor(DeviceInfo deviceInfo) {
        HashMap<String, Object> item = new HashMap<>();
        item.put("name", deviceInfo.getDisplayName());
        item.put("addr", deviceInfo.getAddress());
        showPasswordDialog(item, false);
    }

    /**
     * Strips every online mark and redraws only when at least one was removed.
     */
    public void clearOnlineMarks() {
        boolean refresh = false;
        for(int i = 0; i < gateways.size(); i++) {
            HashMap<String, Object> device = gateways.get(i);
            if(device.containsKey("online")) {
                device.remove("online");
                refresh = true;
            }
        }
        if(refresh) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Starts a Bluetooth connection and watches it. Only mode 2 goes past cancelling the old
     * timer: the device is set directly, or after 500 ms through connectAfterDelay when the
     * connector is in state 1 or 2. The task counts polls while the state is 1 or 4, stops quietly
     * once it is 2, and stops when the mode changes or the connector is gone; other states keep it
     * running without counting.
     */
    public void startConnectTimer(DeviceInfo deviceInfo) {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
        LocalService service = host.getService3();
        if (service == null)
            return;
        DeviceConnector conn = service.getConnection();
        if (conn != null) {
            if (conn.getDeviceMode() == 2) {
                if (conn.getConnState() == 2 ||
                        conn.getConnState() == 1) {
                    conn.setDevice(null, activity);
                    handler.postDelayed(() -> connectAfterDelay(deviceInfo), 500);
                } else {
                    conn.setDevice(deviceInfo, activity);
                }
                // 每500ms检查一次连接状态, 超过30次仍未连上则提示
                timer = new Timer(true);
                timer.schedule(new TimerTask() {
                    private int counter = 0;

                    // Clearing the field lets the next startConnectTimer see that no timer is
                    // running.
                    private void stopTimer() {
                        timer.cancel();
                        timer.purge();
                        timer = null;
                    }

                    @Override
                    public void run() {
                        LocalService service = host.getService3();
                        if (service == null)
                            return;
                        DeviceConnector conn = service.getConnection();
                        if (conn != null) {
                            if (conn.getDeviceMode() == 2) {
                                int connState = conn.getConnState();
                                if (connState == 1 ||
                                        connState == 4) {
                                    counter++;
                                    // 30 polls at 500 ms is about 15 s of waiting before the hint
                                    // dialog appears.
                                    if (counter >= 30) {
                                        stopTimer();
                                        String info = "请检查蓝牙是否开启 或者 蓝牙是否被其他手机连接!\n\n也可先重启手机蓝牙或者APP后重试(特别是安卓4.4的系统)。";
                                        DialogHelper.showTextMessageWithTitle(activity, info, "连接时间较长");
                                    }
                                } else if (connState == 2) {
                                    stopTimer();
                                }
                                return;
                            }
                        }
                        stopTimer();
                    }
                }, 500, 500);
            }
        }
    }

    /**
     * Has an effect only when the list was given the animation decorator in the constructor.
     */
    public void setAnimationsEnabled(boolean isEnable) {
        if(listView.getAdapter() instanceof AnimationAdapter) {
            ViewAnimator viewAnimator = ((AnimationAdapter) listView.getAdapter()).getViewAnimator();
            if(viewAnimator != null) {
                if (isEnable) {
                    viewAnimator.enableAnimations();
                } else {
                    viewAnimator.disableAnimations();
                }
            }
        }
    }

    /**
     * Finds the entry whose addr equals addr exactly, case-sensitive, after cutting off everything
     * from the last "  |  " separator; e.g. "AA:BB  |  x" is looked up as "AA:BB". Returns -1 when
     * none matches.
     */
    public int indexOfAddr(String addr) {
        int n = addr.lastIndexOf("  |  ");
        if(n >= 0) {
            addr = addr.substring(0, n);
        }
        for(int i = 0; i < gateways.size(); i++) {
            HashMap<String, Object> item = gateways.get(i);
            Object o = item.get("addr");
            if(o != null && o.equals(addr))
                return i;
        }
        return -1;
    }

    public SimpleAdapter getAdapter() {
        return adapter;
    }

    /**
     * Stores an offline-locked device: a fresh map without the locked mark replaces the entry with
     * the same addr or is appended, the list is persisted, the host is disabled and the entry is
     * connected through connectItem at its index.
     */
    public void saveLockedDevice(String name, String addr) {
        HashMap<String, Object> device = new HashMap<>();
        device.put("name", name);
        device.put("addr", addr);
        int index = indexOfAddr(addr);
        if (index >= 0)
            gateways.set(index, device);
        else {
            gateways.add(device);
            index = gateways.size() - 1;
        }
        adapter.notifyDataSetChanged();
        persistGateways();
        DialogHelper.showToastText("离线锁定蓝牙成功");
        host.setEnabledState(false);
        connectItem(index);
    }

    /**
     * Asks the server to lock addr under name. checkAccessCodeAndSave saves the offline lock
     * before calling this, so the failure messages tell the user the offline lock already holds. A
     * success reloads the list and disables the host; a refusal explains whether the current user
     * or someone else holds the lock.
     */
    public void lockRemotely(String name, String addr) {
        DialogHelper.showToastText("正在联网锁定蓝牙");
        HttpCallback callback = new HttpCallback() {
            @Override
            public void onSuccess(final String response) {
                Gson gson = new Gson();
                try {
                    HashMap<String, Object> retMap = gson.fromJson(response,
                            new TypeToken<HashMap<String, Object>>() {
                            }.getType());
                    if (retMap == null) {
                        String info = "网络验证失败3!\n请检查网络是否正常!";
                        DialogHelper.showTextMessage(activity, info);
                        return;
                    }
                    Object ob = retMap.get("result");
                    boolean result = (ob != null) ? (boolean) ob : false;
                    if (result) {
                        String info = (String) retMap.get("info");
                        if (info == null)
                            info = "在线锁定成功!";
                        // The hint is appended before decoding; it holds no '%' or '+', so decode
                        // leaves it as is.
                        info += "\n只有锁定人才能连接该蓝牙，请到已锁定蓝牙中查看.";
                        info = URLDecoder.decode(info, "UTF-8");
                        DialogHelper.showTextMessage(activity, info);
                        reloadGateways();
                        host.setEnabledState(false);
                    } else {
                        // A refusal without username makes decode throw and shows the failure text
                        // from the catch.
                        String strUserName = URLDecoder.decode((String) retMap.get("username"), "UTF-8");
                        UserSession session = UserSession.load(activity);
                        if (session.getUserName().equalsIgnoreCase(strUserName)) {
                            String info = "本蓝牙已被当前用户锁定!";
                            DialogHelper.showTextMessage(activity, info);
                        } else {
                            String strEmail = URLDecoder.decode((String) retMap.get("email"), "UTF-8");
                            String info = "本蓝牙被其他用户锁定:\n" +
                                    "蓝牙MAC: " + addr + "\n" +
                                    "锁定者: " + strUserName + "\n" +
                                    "邮  箱: " + strEmail + "\n" +
                                    "\n如果需要, 请联系该用户解锁! 或者截取当前屏幕发给云帆科技客服人员解锁.\n";
                            info += "\n本蓝牙设备联网锁定失败，已成功离线锁定，请在已锁定列表中访问!";
                            DialogHelper.showTextMessage(activity, info);
                        }
                    }
                } catch (Exception e) {
                    String info = "网络验证失败4!\n请检查网络是否正常!";
                    info += "\n\n联网锁定失败，已成功离线锁定，请在已锁定列表中访问!";
                    DialogHelper.showTextMessage(activity, info);
                }
            }

            @Override
            public void onFailure(int errno, final String errmsg) {
                String info = "网络通信失败!联网锁定失败，已成功离线锁定，请在已锁定列表中访问!";
                DialogHelper.showTextMessage(activity, info);
            }
        };
        Downloader.addBluetoothDevice(activity, addr, name, callback);
    }

    /**
     * Clears the list and refills it from the current mode's preferences key, dropping the runtime
     * marks locked and online; in mode 2 the server's locked list is then fetched and merged.
     * Without a service or a connector the list is left as it was.
     */
    public void reloadGateways() {
        LocalService service = host.getService3();
        if (service == null)
            return;
        DeviceConnector conn = service.getConnection();
        if (conn != null) {
            gateways.clear();
            adapter.notifyDataSetChanged();
            String key = storageKey();
            SharedPreferences prefs = AppConfig.getSensorPrefs();
            String json = prefs.getString(key, "");
            if (json.length() > 0) {
                Gson gson = new Gson();
                List<HashMap<String, Object>> list = gson.fromJson(json,
                        new TypeToken<List<HashMap<String, Object>>>() {
                        }.getType());
                // A null parse returns early, which also skips fetching the locked list in mode 2.
                if (list == null)
                    return;
                for (HashMap<String, Object> device : list) {
                    device.remove("locked");
                    device.remove("online");
                    gateways.add(device);
                }
                adapter.notifyDataSetChanged();
            }
            if (conn.getDeviceMode() == 2) {
                loadLockedDevices();
            }
        }
    }

    /**
     * Overload that connects without server verification.
     */
    void connect(final DeviceInfo deviceInfo) {
        connect(deviceInfo, false);
    }

    /**
     * Position of the address among the phone's bonded Bluetooth devices, or -1 when it is not
     * bonded (or the phone has no Bluetooth).
     */
    int indexOfBondedDevice(String address) {
        // The index follows the iteration order of getBondedDevices, and the address match ignores
        // case.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) return -1;
        int i = 0;
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            if (address.equalsIgnoreCase(device.getAddress())) return i;
            i++;
        }
        return -1;
    }

    /** The edit dialog's OK click (ForwardingClickListener): validates and saves the entry. */
    @SuppressWarnings("unchecked")
    static void submitEditDialog(GatewayListController owner, EditText editTextName, LocalService service,
                                 EditText editTextDeviceAddr, EditText editTextDataPort, EditText editTextVideoPort,
                                 boolean add, HashMap device, EditText editTextUserName, EditText editTextDeviceId,
                                 EditText editTextPassword, AppDialog dialog, View v) {
        // Static forwarder to saveDevice; the raw HashMap is cast to HashMap<String, Object>
        // without a check, and saveDevice only reads and puts string keys.
        owner.saveDevice(editTextName, service, editTextDeviceAddr, editTextDataPort, editTextVideoPort, add,
                (HashMap<String, Object>) device, editTextUserName, editTextDeviceId, editTextPassword, dialog, v);
    }

    /**
     * Debounces connect requests and gives immediate feedback before connectInternal runs 100 ms
     * later. In mode 2 a disabled adapter triggers the system enable request with request code 4
     * and the request is dropped, so the user must click again; the toast reflects verification, a
     * direct connect, or automatic pairing for a device not yet enabled.
     */
    void connect(final DeviceInfo deviceInfo, boolean isVerifyDevice) {
        if (connecting) {
            DialogHelper.showToastText("请2秒点击一次");
            return;
        }
        // Set before the service checks, so every early return below must reset it or connect
        // would keep refusing requests.
        connecting = true;

        LocalService service = host.getService3();
        if (service == null) {
            connecting = false;
            return;
        }
        DeviceConnector conn = service.getConnection();
        if (conn == null) {
            connecting = false;
            return;
        }

        switch (conn.getDeviceMode()) {
            case 2: {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (adapter == null) {
                    DialogHelper.showToastText(activity.getString(R.string.message_bt_not_exist));
                } else if (!adapter.isEnabled()) {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    host.startActivityForResult(enableBtIntent, 4);
                    connecting = false;
                    return;
                } else {
                    if(isVerifyDevice) {
                        DialogHelper.showToastText("正在网络验证");
                    }
                    else if(deviceInfo.isEnabled())
                        DialogHelper.showToastText("正在连接蓝牙设备");
                    else
                        DialogHelper.showToastText("正在自动配对蓝牙");
                }
                break;
            }
            default:
                DialogHelper.showToastText("正在连接设备");
                break;
        }

        handler.postDelayed(() -> connectInternal(service, deviceInfo, isVerifyDevice), 100);
    }

    /**
     * Does nothing; the rename dialog's keyboard is hidden by the dismiss listener set in
     * showRenameDialog.
     */
    private static void onCancelNoop(DialogInterface dialog, int which) {
    }

    /**
     * Does nothing; the lock dialog's keyboard is hidden by the dismiss listener set in
     * showPasswordDialog.
     */
    private static void onClickNoop(DialogInterface dialog, int which) {
    }
}
