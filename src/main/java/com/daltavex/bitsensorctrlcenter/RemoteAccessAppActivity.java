/*
 * Controls a local HTTP server service that lets other devices reach the app. The screen covers
 * turning the server on and off, one-time access, screenshot sharing and its quality, and opening
 * a router port over UPnP for internet access. The service comes from getService2(), and null
 * means it is not bound, so every handler checks for null first. Server status broadcasts update
 * the switches and card visibility through updateAccessViews. Port-mapping work runs on daemon
 * threads and posts its results back to the UI thread through view.post. The shared port field
 * links opening, displaying and closing a mapping. Once the service is bound, onServiceBound syncs
 * the controls and offers to start the server.
 */
package com.daltavex.bitsensorctrlcenter;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.daltavex.bitmaker.R;
import com.daltavex.bitsensorctrlcenter.dialog.QrBrightnessDialog;
import com.daltavex.bitsensorctrlcenter.httpserver.HttpServerService;
import com.daltavex.bitsensorctrlcenter.httpserver.HttpServerStatusReceiver;

import java.util.Collection;

import app.scan.ServiceBoundActivity;
import app.util.DialogHelper;
import app.wifi.NetworkUtil;
import app.wifi.WifiApUtil;
import app.wifi.WifiScanUtil;

import org.bitlet.weupnp.PortMappingEntry;
import org.bitlet.weupnp.GatewayDiscover;
import org.bitlet.weupnp.GatewayDevice;

public class RemoteAccessAppActivity extends ServiceBoundActivity {

    private Switch enableAccessSwitch;
    private Switch screenShotSwitch;
    private Switch accessOnceSwitch;
    private View accessOnceLayout;
    private View lanCard;
    private View wanCard;
    private View screenShotCard;
    private TextView lanUrlText;
    private TextView wanUrlText;
    private View progressLayout;
    private View wanStatusLayout;
    private View wanOpenLayout;
    private TextView lanMessageText;
    private Spinner screenShotQualitySpinner;
    private ProgressDialog progressDialog;
    /**
     * External router port of the UPnP mapping. It stays 0 until openPortMapping starts probing,
     * and closePortMapping does nothing while it is 0 or below.
     */
    private int port = 0;
    private HttpServerStatusReceiver statusReceiver;

    /**
     * Turns the one-time access switch off when ACTION_CANCEL_ACCESS_ONCE arrives. The change
     * fires onAccessOnceToggled, which also clears the flag on the service when it is bound.
     */
    private final BroadcastReceiver cancelAccessOnceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals("ACTION_CANCEL_ACCESS_ONCE")) {
                    accessOnceSwitch.setChecked(false);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote_access_app);
        setupToolbar(true, 0);

        setTitle(R.string.title_activity_remote_access_app);

        // Not cancellable by the user. It stays up from a server start request until one of the
        // two "started" status callbacks dismisses it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setCancelable(false);

        enableAccessSwitch = findViewById(R.id.switchEnableAccessApp);
        screenShotSwitch = findViewById(R.id.switchEnableScreenShot);
        accessOnceSwitch = findViewById(R.id.switchOpenAccessOnce);
        accessOnceLayout = findViewById(R.id.layoutOpenAccessOnce);
        lanCard = findViewById(R.id.cardViewLan);
        wanCard = findViewById(R.id.cardViewWan);
        screenShotCard = findViewById(R.id.cardViewScreenShot);
        lanUrlText = findViewById(R.id.textViewLanUrl);
        wanUrlText = findViewById(R.id.textViewWanUrl);
        progressLayout = findViewById(R.id.layoutProgress);
        wanStatusLayout = findViewById(R.id.layoutWanStatus);
        wanOpenLayout = findViewById(R.id.layoutWanOpen);
        lanMessageText = findViewById(R.id.textViewLanMessage);

        screenShotQualitySpinner = findViewById(R.id.spinnerScreenShotQuality);
        ArrayAdapter<CharSequence> qualityList = ArrayAdapter.createFromResource(this, R.array.screen_shot_quality, R.layout.item_spinner_text);
        qualityList.setDropDownViewResource(R.layout.sensor_spinner_dropdown_item);
        //将适配器添加到spinner中
        screenShotQualitySpinner.setAdapter(qualityList);
        //添加事件Spinner事件监听
        screenShotQualitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
                HttpServerService httpServerService = getService2();
                if (httpServerService == null) {
                    return;
                }
                switch (position) {
                    case 0: // 高质量
                        httpServerService.setScreenShotQuality(1);
                        break;
                    case 1: // 普通
                        httpServerService.setScreenShotQuality(0);
                        break;
                    case 2: // 低质量
                        httpServerService.setScreenShotQuality(-1);
                        break;

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        // setChecked calls made by code also fire these listeners. Status callbacks and
        // syncControls therefore pass through the same handlers, which compare against the service
        // state before starting, stopping or launching anything.
        enableAccessSwitch.setOnCheckedChangeListener(this::onServerToggled);
        accessOnceSwitch.setOnCheckedChangeListener(this::onAccessOnceToggled);
        screenShotSwitch.setOnCheckedChangeListener(this::onScreenShotToggled);
        findViewById(R.id.textViewStartWanAccess).setOnClickListener(this::onStartWanClicked);
        findViewById(R.id.textViewStopWanAccess).setOnClickListener(this::onStopWanClicked);
        findViewById(R.id.imageViewShareLan).setOnClickListener(this::shareLanUrl);
        findViewById(R.id.imageViewShareInternet).setOnClickListener(this::shareWanUrl);

        // Checking the switch here re-enters onServerToggled. The server is already running by
        // then, so no second start is issued. The two "started" callbacks differ only in their
        // toast.
        statusReceiver = new HttpServerStatusReceiver(new HttpServerStatusReceiver.HttpStatusListener() {
            @Override
            public void onHttpServerHasStarted() {
                enableAccessSwitch.setChecked(true);
                updateAccessViews();
                progressDialog.dismiss();
                DialogHelper.showToastText("本机服务器已启动");
            }

            @Override
            public void onHttpServerStart() {
                enableAccessSwitch.setChecked(true);
                updateAccessViews();
                progressDialog.dismiss();
                DialogHelper.showToastTextWithDuration("本机服务器启动成功", 1);
            }

            @Override
            public void onHttpServerStop() {
                enableAccessSwitch.setChecked(false);
                updateAccessViews();
                DialogHelper.showToastText("本机服务器已停止");
            }
        });
        // A registration failure is only logged, and the screen then gets no status updates.
        try {
            statusReceiver.register(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // From API 33 the receiver is registered as not exported, so broadcasts from other apps
        // cannot reach it. Older versions lack that flag and use the plain overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(cancelAccessOnceReceiver, new IntentFilter("ACTION_CANCEL_ACCESS_ONCE"), Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(cancelAccessOnceReceiver, new IntentFilter("ACTION_CANCEL_ACCESS_ONCE"));
    }

    @Override
    protected void onDestroy() {
        if (cancelAccessOnceReceiver != null) {
            unregisterReceiver(cancelAccessOnceReceiver);
        }
        try {
            statusReceiver.unRegister(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        {
            // Runs on every resume, so coming back after Wi-Fi was turned off also triggers it.
            // With neither a Wi-Fi connection nor the device hotspot enabled, the dialog's
            // dismissal finishes this activity.
            WifiManager wifiManager = WifiScanUtil.getWifiManager(this);
            boolean isAndroidApOpened = WifiApUtil.isApEnabled(wifiManager);

            if (!wifiManager.isWifiEnabled() && !isAndroidApOpened) {
                DialogHelper.showTextMessageDismiss(this, "请先开启Wi-Fi并连接到路由器上", "无法开启", this::onWifiDialogDismissed);
            }
        }

        // Re-read on resume because ScreenShotActivity may have granted or dropped screen capture
        // while this screen was paused.
        if (getService2() == null) {
            screenShotSwitch.setChecked(false);
        } else {
            screenShotSwitch.setChecked(getService2().isScreenShotEnabled());
        }
    }

    /**
     * Checks Wi-Fi and reads the local IP on the UI thread, then runs the blocking UPnP discovery
     * on a daemon thread. That thread does not keep the process alive.
     */
    private void startWanAccess() {
        final WifiManager wifiManager = WifiScanUtil.getWifiManager(this);
        boolean isAndroidApOpened = WifiApUtil.isApEnabled(wifiManager);

        if (!wifiManager.isWifiEnabled() && !isAndroidApOpened) {
            DialogHelper.showTextMessage(this, "请先开启Wi-Fi并连接到路由器上");
            return;
        }

        final String localIp = WifiScanUtil.getCurrentIp(wifiManager);

        progressLayout.setVisibility(View.VISIBLE);

        Thread thread = new Thread(() -> openPortMapping(isAndroidApOpened, localIp));
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Must run on the UI thread. It swaps the progress row for the status row and shows the
     * external address with the port in bold, for example port 10002 when 10001 was taken.
     */
    private void showWanUrl(String wanIpAddress) {
        progressLayout.setVisibility(View.GONE);
        wanStatusLayout.setVisibility(View.VISIBLE);
        wanOpenLayout.setVisibility(View.GONE);

        wanUrlText.setText(Html.fromHtml("http://" + wanIpAddress + ":<b>" + port + "</b>"));
    }

    private void hideProgress() {
        progressLayout.setVisibility(View.GONE);
    }

    /**
     * In hotspot mode a bare Exception is thrown at once so the catch shows the hotspot message.
     * Otherwise it finds a gateway and probes external ports upward from 10001. A free port gets a
     * new mapping to internal port 10001 on localIp. A port already mapped to this device's 10001
     * is reused, and any other mapping moves on to the next port. Example: 10001 is held by
     * another host and 10002 is free, so 10002 is mapped and shown.
     */
    private void openPortMapping(boolean isAndroidApOpened, String localIp) {
        try {
            if (isAndroidApOpened) {
                throw new Exception();
            }
            GatewayDiscover ctrl = new GatewayDiscover();

            // 搜索网关
            if (ctrl.discover().isEmpty()) {
                throw new UpnpException("找不到网关，请确保路由器已开启UPnP功能");
            }

            GatewayDevice gateway = ctrl.getValidGateway();
            if (gateway == null) {
                throw new UpnpException("找不到网关1，请确保路由器已开启UPnP功能");
            }

            // Read before any mapping is added, so the displayed URL uses the router's external
            // address.
            String wanIpAddress = gateway.getExternalIPAddress();
            PortMappingEntry mEntry = new PortMappingEntry();
            port = 10001;
            while (true) {
                if (!gateway.getSpecificPortMappingEntry(port, "TCP", mEntry)) {
                    // 发现未占用端口，增加端口转发
                    if (!gateway.addPortMapping(port, 10001, localIp, "TCP", "dornevia web")) {
                        DialogHelper.showToastTextWithDuration("无法开启远程访问，可能是路由器不支持", 3);
                        throw new Exception();
                    }
                    break;
                }
                String client = mEntry.getInternalClient();
                // Internal port 10001 matches the fixed port in the LAN URL built by
                // updateAccessViews.
                if (mEntry.getInternalPort() == 10001 && client != null && client.equals(localIp)) {
                    // 发现已经打开的端口
                    break;
                }
                port++;
            }

            // The result is posted through a view so the layout changes run on the UI thread.
            enableAccessSwitch.post(() -> showWanUrl(wanIpAddress));
        } catch (Exception e) {
            e.printStackTrace();
            enableAccessSwitch.post(this::hideProgress);
            if (e instanceof UpnpException) {
                DialogHelper.showTextMessage(this, e.getLocalizedMessage());
            } else if (isAndroidApOpened) {
                DialogHelper.showTextMessage(this, "开启外网访问功能失败，本机热点不支持该功能");
            } else {
                DialogHelper.showTextMessage(this, "开启外网访问功能失败，请确保本机Wi-Fi已连接到路由器上，路由器已开启UPnP功能");
            }
        }
    }

    /**
     * An unbound service forces the switch back off. A start only happens when the server is not
     * running, and it shows the progress dialog until a status callback arrives. A stop only
     * happens when the server is running. These checks keep setChecked calls made by code from
     * restarting or re-stopping the server.
     */
    private void onServerToggled(CompoundButton buttonView, boolean isChecked) {
        HttpServerService httpServerService = getService2();
        if (httpServerService == null) {
            enableAccessSwitch.setChecked(false);
            return;
        }

        if (isChecked) {
            if (!httpServerService.isServerStarted()) {
                progressDialog.show();
                httpServerService.startServer();
            }
        } else {
            if (httpServerService.isServerStarted()) {
                httpServerService.stopServer();
            }
        }

    }

    /**
     * Forwards the switch state to the service. With no service bound, the switch is reset and
     * nothing is stored.
     */
    private void onAccessOnceToggled(CompoundButton buttonView, boolean isChecked) {
        HttpServerService httpServerService = getService2();
        if (httpServerService == null) {
            accessOnceSwitch.setChecked(false);
            return;
        }

        httpServerService.setAllowAccessOnce(isChecked);
    }

    /**
     * Reads the real capture state from the service after the permission screen has had time to
     * finish. A refused permission therefore flips the switch back off.
     */
    private void refreshScreenShotSwitch() {
        HttpServerService httpServerService = getService2();
        if (httpServerService == null) {
            screenShotSwitch.setChecked(false);
            return;
        }

        screenShotSwitch.setChecked(httpServerService.isScreenShotEnabled());
    }

    /**
     * Checking the switch opens ScreenShotActivity to request capture permission, but only when
     * capture is not already active. Unchecking it clears the service's capturer with null. Below
     * API 21 the switch is refused and reset. When the delayed refresh changes the switch, it
     * re-enters here, but by then the switch matches the service, so nothing new is started.
     */
    private void onScreenShotToggled(CompoundButton buttonView, boolean isChecked) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            DialogHelper.showTextMessage(RemoteAccessAppActivity.this, "安卓5.0以上的系统才能支持屏幕截图功能！");
            screenShotSwitch.setChecked(false);
            return;
        }

        HttpServerService httpServerService = getService2();
        if (httpServerService != null) {
            if (isChecked) {
                if (!httpServerService.isScreenShotEnabled()) {
                    Intent intent = new Intent(RemoteAccessAppActivity.this, ScreenShotActivity.class);
                    startActivity(intent);
                }
            } else {
                if (httpServerService.isScreenShotEnabled()) {
                    httpServerService.setScreenShotter(null);
                }
            }
        }

        // 屏幕录制权限在另外一个Activity中请求，所以状态同步延迟一下进行
        screenShotSwitch.postDelayed(this::refreshScreenShotSwitch, 1000);

    }

    private void onStartWanClicked(View v) {
        startWanAccess();
    }

    private void showWanStartLayout() {
        wanOpenLayout.setVisibility(View.VISIBLE);
        wanStatusLayout.setVisibility(View.GONE);
    }

    /**
     * Runs on a background thread. No gateway is kept from opening, so discovery is repeated
     * before the mapping on port is deleted. Errors are only logged, and the toast and the reset
     * of the WAN layout happen either way. port keeps its value, and the next start probes from
     * 10001 again.
     */
    private void closePortMapping() {
        if (port <= 0) {
            return;
        }

        try {
            GatewayDiscover ctrl = new GatewayDiscover();
            ctrl.discover();

            // 关闭端口转发
            ctrl.getValidGateway().deletePortMapping(port, "TCP");
        } catch (Exception e) {
            e.printStackTrace();
        }

        DialogHelper.showToastTextWithDuration("已停止外网访问APP模式", 2);
        wanOpenLayout.post(this::showWanStartLayout);
    }

    private void onStopWanClicked(View buttonView) {

        Thread thread = new Thread(this::closePortMapping);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * A real URL starts with "http", unlike the placeholder "未开启" or the failure text. The
     * toString of the HTML-formatted text drops the bold markup, leaving a plain URL for the QR
     * dialog.
     */
    private void shareLanUrl(View buttonView) {
        String url = lanUrlText.getText().toString();

        if (url.startsWith("http")) {
            QrBrightnessDialog qrDialog = new QrBrightnessDialog(this);
            qrDialog.show("内网访问本APP", url, false, true);
        } else {
            DialogHelper.showTextMessage(RemoteAccessAppActivity.this, "不可分享");
        }
    }

    /**
     * Uses the same "http" prefix test as the LAN share, here against the WAN URL text.
     */
    private void shareWanUrl(View buttonView) {
        String url = wanUrlText.getText().toString();
        if (url.startsWith("http")) {
            QrBrightnessDialog qrDialog = new QrBrightnessDialog(this);
            qrDialog.show("外网访问本APP", url, false, true);
        } else {
            DialogHelper.showTextMessage(RemoteAccessAppActivity.this, "不可分享");
        }
    }

    /**
     * performClick toggles the switch and goes through onServerToggled. It is the confirm action
     * of the start prompt in onServiceBound.
     */
    private void triggerServerSwitch(View buttonView) {
        enableAccessSwitch.performClick();
    }

    /**
     * Returns whether the server runs, treating an unbound service as stopped. When running, it
     * shows the cards and builds the LAN URL on fixed port 10001. In hotspot mode the first local
     * address with prefix "192.", "10." or "172." is used. Otherwise the Wi-Fi IP is used, and a
     * null address shows a failure text. When stopped, it hides the cards, resets the WAN section
     * to its open button and shows "未开启" in both URLs.
     */
    private boolean updateAccessViews() {
        boolean isServerStarted;
        HttpServerService httpServerService = getService2();
        if (httpServerService != null) {
            isServerStarted = httpServerService.isServerStarted();
        } else {
            isServerStarted = false;
        }
        if (isServerStarted) {
            accessOnceLayout.setVisibility(View.VISIBLE);
            wanCard.setVisibility(View.VISIBLE);
            lanCard.setVisibility(View.VISIBLE);
            screenShotCard.setVisibility(View.VISIBLE);

            String lanIpAddress = null;
            WifiManager wifiManager = WifiScanUtil.getWifiManager(this);
            boolean isAndroidApOpened = WifiApUtil.isApEnabled(wifiManager);
            if (isAndroidApOpened) {
                Collection<String> localNets = NetworkUtil.getLocalIpAddresses();
                for (String item : localNets) {
                    if (item.startsWith("192.") ||
                            item.startsWith("10.") ||
                            item.startsWith("172.")) {
                        lanIpAddress = item;
                        break;
                    }
                }
                lanMessageText.setText("当前设备开启了热点，要在内网访问本APP开放的功能, 请在把客户端连接到本设备的热点上，然后在客户端浏览器中输入如下网址");

            } else {
                lanIpAddress = WifiScanUtil.getCurrentIp(wifiManager);
                lanMessageText.setText("要在内网访问本APP开放的功能, 请在与本APP处于同一局域网中的浏览器中输入如下网址");
            }

            if (lanIpAddress != null) {
                lanUrlText.setText(Html.fromHtml("http://" + lanIpAddress + ":<b>10001</b>"));
            } else {
                lanUrlText.setText("开启失败，IP地址无效");
            }
        } else {
            accessOnceLayout.setVisibility(View.GONE);
            wanCard.setVisibility(View.GONE);
            lanCard.setVisibility(View.GONE);
            screenShotCard.setVisibility(View.GONE);

            wanOpenLayout.setVisibility(View.VISIBLE);
            wanStatusLayout.setVisibility(View.GONE);

            progressLayout.setVisibility(View.GONE);

            lanUrlText.setText("未开启");
            wanUrlText.setText("未开启");
        }

        // These setChecked calls fire the switch listeners. Each listener finds the service
        // already in the matching state, so nothing changes.
        accessOnceSwitch.setChecked(httpServerService != null && httpServerService.isAllowAccessOnce());
        screenShotSwitch.setChecked(httpServerService != null && httpServerService.isScreenShotEnabled());

        return isServerStarted;
    }

    private void onWifiDialogDismissed(DialogInterface dialog) {
        RemoteAccessAppActivity.this.finish();
    }

    /**
     * Marks failures whose message is meant for the user, so openPortMapping shows it directly.
     */
    private static class UpnpException extends Exception {
        public UpnpException(String message) {
            super(message);
        }
    }

    /**
     * Does nothing until the service is bound. It maps quality to spinner position in reverse of
     * the spinner listener: below 0 gives 2, above 0 gives 0, and exactly 0 gives 1. For example,
     * -1 selects position 2.
     */
    private void syncControls() {
        HttpServerService httpServerService = getService2();
        if (httpServerService == null) {
            return;
        }

        int q = httpServerService.getScreenShotQuality();
        int pos;
        if (q < 0) {
            pos = 2;
        } else if (q > 0) {
            pos = 0;
        } else {
            pos = 1;
        }
        screenShotQualitySpinner.setSelection(pos);

        enableAccessSwitch.setChecked(httpServerService.isServerStarted());
        accessOnceSwitch.setChecked(httpServerService.isAllowAccessOnce());

        updateAccessViews();
    }

    @Override
    protected void onServiceBound() {
        // Syncs every control first, so the prompt below only appears when the service reports the
        // server as stopped.
        syncControls();

        HttpServerService httpServerService = getService2();
        if (httpServerService == null) {
            return;
        }

        if (!httpServerService.isServerStarted()) {
            DialogHelper.showQueryDialog(RemoteAccessAppActivity.this,
                    getString(R.string.popup_item_open_remote_access_app) + "?",
                    this::triggerServerSwitch);
        }
    }

}
