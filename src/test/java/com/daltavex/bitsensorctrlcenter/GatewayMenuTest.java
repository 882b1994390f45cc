package com.daltavex.bitsensorctrlcenter;

import static com.daltavex.bitsensorctrlcenter.LinkScreen.await;
import static com.daltavex.bitsensorctrlcenter.LinkScreen.rowOf;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.daltavex.bitcore.AppConfig;
import com.daltavex.bitmaker.R;

import app.device2.DeviceConnector;
import app.programmer.FirmwareUploader;
import app.programmer.UploadError;
import app.util.AppUtils;
import devicesim.BitDeviceSimulator;
import firmware.BurnType;
import firmware.FirmwareBurner;

/**
 * Job 6, from the gateway-config menus: firmware burnt to the board over Wi-Fi and its program
 * cleared over Bluetooth, with progress; the BitWiFi module's LED test and router settings.
 */
@RunWith(RobolectricTestRunner.class)
public class GatewayMenuTest {

    @After
    public void tearDown() {
        AppUtils.debuggable = false;
        UiKit.tearDown();
    }

    @Test
    public void firmwarePickedFromTheWifiMenuIsBurntWithProgress() throws Exception {
        try (BitDeviceSimulator board = new BitDeviceSimulator("Lab board", 5, 3, 1)) {
            board.startUdp(9996);
            board.startTcp(AppConfig.discoveryPort);
            board.startHttp(10001);
            ConnectionActivity screen = LinkScreen.open();
            LinkScreen.chooseType(screen, R.string.device_gateway_type_wifi);
            DeviceConnector link = connect(screen, "Lab board");

            AppUtils.debuggable = true; // a debug build opens the module menu on any address
            openMenuItem(screen, 4); // 烧写固件
            UiKit.clickDialog(screen.getString(android.R.string.ok));
            ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
            assertEquals(21, pick.requestCode);
            byte[] image = new byte[200];
            for (int i = 0; i < image.length; i++) image[i] = (byte) (i * 7 + 1);
            File file = new File(AppConfig.firmwareDir, "lab.bitfw");
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), image);
            shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("filePath", file.getPath()));

            ProgressDialog progress = ReflectionHelpers.getField(screen, "progressDialog");
            await("burnt", () -> "烧写固件成功！自动重连设备...".equals(String.valueOf(shadowOf(progress).getTitle())));
            // the restart prompt, a report for each of the 2 pages and one at 100%, then the result
            assertEquals(5, new java.util.ArrayList<>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()).stream()
                    .filter(i -> "ACTION_PROGRESS_DIALOG".equals(i.getAction())).count());
            assertArrayEquals(image, board.getFlash());
            await("connected again", link::isConnected);
        }
    }

    @Test
    public void burnStopsWhenTheBoardFailsAParameterQuery() throws Exception {
        try (BitDeviceSimulator board = new BitDeviceSimulator("Lab board", 5, 3, 1)) {
            PipedOutputStream toBoard = new PipedOutputStream();
            PipedOutputStream fromBoard = new PipedOutputStream();
            PipedInputStream toApp = new PipedInputStream(fromBoard, 4096);
            // a parameter reply is INSYNC, the value, OK: this board answers FAILED in place of OK
            board.attach(new PipedInputStream(toBoard, 4096), new FilterOutputStream(fromBoard) {
                @Override
                public void write(byte[] b) throws IOException {
                    out.write(b.length == 3 ? new byte[]{b[0], b[1], 0x11} : b);
                }
            });
            File file = new File(AppConfig.firmwareDir, "lab.bitfw");
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), new byte[]{1, 2, 3, 4});
            List<Object> told = new ArrayList<>();
            new FirmwareBurner().burn(file.getPath(), BurnType.DORNEVIA_BITMAKE, toApp, toBoard, new FirmwareUploader.UploadListener() {
                public void onProgress(int n, int total) {}
                public void onFinished(boolean good) { told.add(good); }
                public void onError(UploadError error) { told.add(error); }
                public void onCancelled() {}
                public void onRestartPrompt() {}
            });
            assertEquals(List.of(UploadError.INIT, false), told);
            assertEquals(0, board.getFlash().length);
        }
    }

    @Test
    public void programIsClearedFromTheBluetoothMenu() throws Exception {
        BluetoothAdapter radio = BluetoothAdapter.getDefaultAdapter();
        shadowOf(radio).setEnabled(true);
        BluetoothDevice bonded = radio.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(bonded).setName("BitBT_1234");
        shadowOf(bonded).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(radio).setBondedDevices(Collections.singleton(bonded));
        ConnectionActivity screen = LinkScreen.open();
        DeviceConnector link = connect(screen, "BitBT_1234");
        BluetoothSocket first = socketOf(link);

        openMenuItem(screen, 1); // 清空设备中的用户程序
        UiKit.clickDialog(screen.getString(android.R.string.ok));
        await("linked again", () -> socketOf(link) != null && socketOf(link) != first);
        try (BitDeviceSimulator board = new BitDeviceSimulator("Car", 9, 1, 77)) {
            BluetoothSocket socket = socketOf(link);
            board.attach(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
            ProgressDialog progress = ReflectionHelpers.getField(screen, "progressDialog");
            await("cleared", () -> "命令执行成功...".equals(String.valueOf(shadowOf(progress).getTitle())));
            assertEquals(1, board.getEepromClears());
        }
    }

    @Test
    public void bitWifiMenuTestsTheModuleAndSetsItsRouter() throws Exception {
        ScanResult ap = new ScanResult();
        ap.SSID = "LabAP";
        ap.BSSID = "02:00:00:00:00:01";
        ap.level = -40;
        ap.frequency = 2437;
        ap.capabilities = "[WPA2-PSK-CCMP]";
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(new ArrayList<>(List.of(ap)));
        try (BitDeviceSimulator module = new BitDeviceSimulator("BitWiFi", 5, 3, 1)) {
            module.startUdp(9996);
            module.startTcp(AppConfig.discoveryPort);
            module.startHttp(10001);
            module.startHttp(80);
            ConnectionActivity screen = LinkScreen.open();
            LinkScreen.chooseType(screen, R.string.device_gateway_type_wifi);
            connect(screen, "BitWiFi");
            AppUtils.debuggable = true;

            openMenuItem(screen, 0); // LED test
            await("LED blinks", () -> module.getLedTests() == 1);
            await("told to watch", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("状态灯是否快闪2秒"));

            openMenuItem(screen, 1); // connect the module to a router
            await("router picker", () -> shown().findViewById(R.id.textViewStartScan) != null);
            ListView routers = shown().findViewById(R.id.listViewContent);
            await("routers listed", () -> routers.getAdapter().getCount() == 1);
            routers.performItemClick(null, 0, 0);
            UiKit.idle(100);
            GatewayListTest.findEdit(shown()).setText("secret");
            UiKit.clickDialog(screen.getString(android.R.string.ok));
            await("network restarted", () -> module.getNetworkRestarts() == 1);
            assertEquals("LabAP", module.getWifi().get("NETWORK_STA_SSID"));
            assertEquals("secret", module.getWifi().get("NETWORK_STA_PASS"));
            assertEquals("0", module.getWifi().get("NETWORK_STA_DISABLE"));
            await("told it restarts", () -> UiKit.find(shown(), "已配置成功") != null);
            UiKit.clickDialog(screen.getString(android.R.string.cancel));

            openMenuItem(screen, 2); // disconnect it from the router
            await("asked", () -> UiKit.find(shown(), "当前连接的路由器为：LabAP") != null);
            UiKit.clickDialog(screen.getString(android.R.string.ok));
            await("router link off", () -> "1".equals(module.getWifi().get("NETWORK_STA_DISABLE")));
        }
    }

    private static DeviceConnector connect(ConnectionActivity screen, String name) {
        ListView list = screen.findViewById(R.id.listViewDeviceGateways);
        await(name + " listed", () -> rowOf(list, name) >= 0);
        list.performItemClick(null, rowOf(list, name), rowOf(list, name));
        DeviceConnector link = screen.localService.getConnection();
        await("connected", link::isConnected);
        return link;
    }

    /** Taps the gateway-config button and the menu's item. */
    private static void openMenuItem(ConnectionActivity screen, int item) throws InterruptedException {
        Thread.sleep(1000); // the menu opens at most once a second
        screen.findViewById(R.id.textViewCurGatewayConfig).performClick();
        UiKit.idle(100);
        GatewayListTest.findList(shown()).performItemClick(null, item, item);
        UiKit.idle(100);
    }

    private static View shown() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** The RFCOMM socket of the classic connect thread. */
    private static BluetoothSocket socketOf(DeviceConnector gateway) {
        Object connect = ReflectionHelpers.getField(gateway, "connectThread2");
        return connect == null ? null : ReflectionHelpers.getField(connect, "socket");
    }
}
