package com.daltavex.bitsensorctrlcenter;

import static com.daltavex.bitsensorctrlcenter.LinkScreen.await;
import static com.daltavex.bitsensorctrlcenter.LinkScreen.findText;
import static com.daltavex.bitsensorctrlcenter.LinkScreen.idle;
import static com.daltavex.bitsensorctrlcenter.LinkScreen.rowOf;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleScanState;
import com.daltavex.bitcore.AppConfig;
import com.daltavex.bitcore.sensormessage.SensorMessage;
import com.daltavex.bitmaker.R;

import app.gateway.BluetoothGateway;
import devicesim.BitDeviceSimulator;

/**
 * Job 3: bonded and found Bit devices listed, a found one paired with PIN 1234, one renamed, then
 * connected over RFCOMM (Robolectric's socket, fed by the device stand-in) with frames both ways;
 * the BLE board locked offline.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothLinkTest {

    @After
    public void tearDown() {
        UiKit.tearDown();
    }

    @Test
    public void bitDevicesAreListedPairedAndRenamed() {
        BluetoothAdapter radio = BluetoothAdapter.getDefaultAdapter();
        shadowOf(radio).setEnabled(true);
        BluetoothDevice bonded = device(radio, "00:11:22:33:44:55", "BitBT_1234", BluetoothDevice.BOND_BONDED);
        shadowOf(radio).setBondedDevices(Collections.singleton(bonded));
        BluetoothDevice found = device(radio, "00:11:22:33:44:66", "Bit4_77", BluetoothDevice.BOND_NONE);
        device(radio, "00:11:22:33:44:77", "Headset", BluetoothDevice.BOND_NONE);

        ConnectionActivity screen = LinkScreen.open();
        assertEquals(2, screen.localService.getConnection().getDeviceMode());
        ListView list = screen.findViewById(R.id.listViewDeviceGateways);
        await("the bonded device listed", () -> rowOf(list, "BitBT_1234") >= 0);

        for (String addr : new String[]{"00:11:22:33:44:66", "00:11:22:33:44:77"}) {
            screen.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, radio.getRemoteDevice(addr)));
        }
        await("the found Bit device listed", () -> rowOf(list, "Bit4_77") >= 0);
        assertEquals("only Bit devices", -1, rowOf(list, "Headset"));

        screen.sendOrderedBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, found), null);
        await("PIN given", () -> shadowOf(found).getPin() != null);
        assertArrayEquals("1234".getBytes(), shadowOf(found).getPin());

        int row = rowOf(list, "BitBT_1234");
        list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
        idle(50);
        ListView choices = GatewayListTest.findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        choices.performItemClick(null, 1, 1); // rename
        idle(100);
        Dialog rename = ShadowDialog.getLatestDialog();
        GatewayListTest.findEdit(rename.getWindow().getDecorView()).setText("Car");
        assertTrue(findText(rename.getWindow().getDecorView(), screen.getString(R.string.save)).performClick());
        idle(100);
        assertEquals("Car", AppConfig.getSensorPrefs().getString("00:11:22:33:44:55", ""));

        row = rowOf(list, "BitBT_1234");
        list.performItemClick(null, row, row);
        await("connected over RFCOMM", () -> screen.localService.getConnection().isConnected());
        try (BitDeviceSimulator car = new BitDeviceSimulator("Car", 9, 1, 77).setValue(2, 5)) {
            BluetoothSocket socket = socketOf(screen.localService.getConnection());
            car.attach(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
            await("the car's frames over Bluetooth", () -> screen.localService.getMonitor().getDevice("9,1") != null
                    && Integer.valueOf(5).equals(screen.localService.getMonitor().getDevice("9,1").getIntValue(2)));
            screen.sendMessage(SensorMessage.getControlMessage(1, 9, 2, 6));
            await("control applied", () -> Integer.valueOf(6).equals(car.getValue(2)));
        }

        // offline lock of the BLE board: it goes to the locked list, kept in preferences
        screen.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        await("the BLE board listed", () -> rowOf(list, "Bit4_77") >= 0);
        row = rowOf(list, "Bit4_77");
        list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
        idle(50);
        GatewayListTest.findList(ShadowDialog.getLatestDialog().getWindow().getDecorView()).performItemClick(null, 3, 3);
        idle(100);
        assertTrue(findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "锁定并连接").performClick());
        idle(100);
        assertTrue(AppConfig.getSensorPrefs().getString("BluetoothDeviceGatewayList", "").contains("00:11:22:33:44:66"));
    }

    /** The BLE scan dialog closed with the back key: the screen searches for devices again. */
    @Test
    public void bleScanClosedByBackScansAgain() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        ConnectionActivity screen = LinkScreen.open();
        assertEquals(2, screen.localService.getConnection().getDeviceMode());
        screen.findViewById(R.id.textViewSmartConnect).performClick();
        idle(100);
        Dialog scan = ShadowDialog.getLatestDialog();
        assertTrue(scan.isShowing());
        scan.onBackPressed();
        idle(500);
        assertEquals(BleScanState.STATE_SCANNING, BleManager.getInstance().getScanSate());
    }

    /** The RFCOMM socket the classic connect thread opened. */
    private static BluetoothSocket socketOf(Object gateway) {
        try {
            Field thread = BluetoothGateway.class.getDeclaredField("connectThread2");
            thread.setAccessible(true);
            Object connect = thread.get(gateway);
            Field socket = connect.getClass().getDeclaredField("socket");
            socket.setAccessible(true);
            return (BluetoothSocket) socket.get(connect);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static BluetoothDevice device(BluetoothAdapter radio, String addr, String name, int bond) {
        BluetoothDevice d = radio.getRemoteDevice(addr);
        shadowOf(d).setName(name);
        shadowOf(d).setBondState(bond);
        return d;
    }
}
