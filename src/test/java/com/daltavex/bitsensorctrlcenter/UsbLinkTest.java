package com.daltavex.bitsensorctrlcenter;

import static com.daltavex.bitsensorctrlcenter.LinkScreen.await;
import static com.daltavex.bitsensorctrlcenter.LinkScreen.rowOf;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;
import android.widget.ListView;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import com.daltavex.bitcore.AppConfig;
import com.daltavex.bitcore.sensormessage.SensorMessage;
import com.daltavex.bitmaker.R;

import app.device2.DeviceConnector;
import devicesim.BitDeviceSimulator;

/** Job 4: the USB type kept from before, the CH9326 bridge plugged in and tapped; frames both ways. */
@RunWith(RobolectricTestRunner.class)
public class UsbLinkTest {

    @After
    public void tearDown() {
        UiKit.tearDown();
    }

    @Test
    public void usbBridgeIsListedTappedAndCarriesFrames() throws Exception {
        AppConfig.getSensorPrefs().edit().putInt("gatewayType", 3).commit();
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        shadowOf(usb).addOrUpdateUsbDevice(ch9326(), true);

        ConnectionActivity screen = LinkScreen.open();
        DeviceConnector link = screen.localService.getConnection();
        assertEquals(3, link.getDeviceMode());
        ListView list = screen.findViewById(R.id.listViewDeviceGateways);
        await("the USB device listed", () -> rowOf(list, "USB设备") >= 0);
        int row = rowOf(list, "USB设备");
        list.performItemClick(null, row, row);
        await("connected over USB", link::isConnected);

        try (BitDeviceSimulator board = new BitDeviceSimulator("Arm", 7, 4, 9).setValue(3, 40)) {
            Object driver = ReflectionHelpers.getField(link, "usbDriver");
            plugIn(board, ReflectionHelpers.getField(driver, "connection"));
            await("the board's value over USB", () -> screen.localService.getMonitor().getDevice("7,4") != null
                    && Integer.valueOf(40).equals(screen.localService.getMonitor().getDevice("7,4").getIntValue(3)));
            screen.sendMessage(SensorMessage.getControlMessage(4, 7, 3, 41));
            await("control applied", () -> Integer.valueOf(41).equals(board.getValue(3)));
        }
    }

    /** The WCH CH9326 HID-to-UART bridge: one interface with interrupt endpoints in and out. */
    static UsbDevice ch9326() {
        UsbInterface hid = new UsbInterface(0, 0, "CH9326", UsbConstants.USB_CLASS_HID, 0, 0);
        hid.setEndpoints(new Parcelable[]{new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1)});
        UsbConfiguration config = new UsbConfiguration(1, "", 0x80, 50);
        config.setInterfaces(new Parcelable[]{hid});
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1A86, 0xE010, 0, 0, 0, "WCH", "CH9326", "1.0",
                new UsbConfiguration[]{config}, "1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
    }

    /** Joins the board's UART to the bridge: 64-byte reports, the first byte counting the data. */
    static void plugIn(BitDeviceSimulator board, UsbDeviceConnection connection) throws IOException {
        ShadowUsbDeviceConnection chip = shadowOf(connection);
        PipedInputStream uartIn = new PipedInputStream();
        PipedOutputStream toUart = new PipedOutputStream(uartIn);
        Thread reports = new Thread(() -> {
            byte[] r = new byte[64];
            try (DataInputStream out = new DataInputStream(chip.getOutgoingDataStream())) {
                while (true) {
                    out.readFully(r);
                    toUart.write(r, 1, r[0]);
                    toUart.flush();
                }
            } catch (IOException ended) {
                // unplugged
            }
        });
        reports.setDaemon(true);
        reports.start();
        board.attach(uartIn, new OutputStream() {
            @Override
            public void write(int b) {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                for (int i = 0; i < len; i += 63) {
                    byte[] r = new byte[64];
                    r[0] = (byte) Math.min(63, len - i);
                    System.arraycopy(b, off + i, r, 1, r[0]);
                    chip.writeIncomingData(r);
                }
            }
        });
    }
}
