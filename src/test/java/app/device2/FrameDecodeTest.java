package app.device2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The decoding rules the device link rests on: entry kinds, device registry and result codes. */
@RunWith(RobolectricTestRunner.class)
public class FrameDecodeTest {

    @Test
    public void entryKindsAndTheirLengths() {
        SparseArray<BitValue> none = new SparseArray<>();
        assertEquals(200, BitFrameDecoder.decodeEntry(new byte[]{0x05, (byte) 200}, none).getValue());
        assertNull(BitFrameDecoder.decodeEntry(new byte[]{0x05, 1, 2}, none));
        assertEquals(-240, BitFrameDecoder.decodeEntry(new byte[]{0x45, (byte) 0xFF, 0x10}, none).getValue());
        assertNull(BitFrameDecoder.decodeEntry(new byte[]{0x45, 1}, none));
        BitValue array = BitFrameDecoder.decodeEntry(new byte[]{(byte) 0x83, 2, 7, 8, 9}, none);
        assertEquals(3, array.getKey());
        assertArrayEquals(new byte[]{7, 8}, (byte[]) array.getValue());
        assertNull(BitFrameDecoder.decodeEntry(new byte[]{(byte) 0x83, 4, 7, 8}, none));
        assertNull(BitFrameDecoder.decodeEntry(new byte[]{(byte) 0xC3, 1, 2}, none));
        assertEquals(0x10, BitFrameDecoder.checksum(new byte[]{(byte) 0x80, (byte) 0x90}, 0, 2));
    }

    @Test
    public void framesRegisterDevicesAndReportResults() {
        DeviceDataProcessor processor = new DeviceDataProcessor(RuntimeEnvironment.getApplication());
        // a program-result frame without its byte must not stop the processor
        processor.enqueueData(new byte[]{0, 0, 3, 5, (byte) 0xBA});
        processor.enqueueData(new byte[]{0, 0, 3, 5, (byte) 0xB8, 'L', 'a', 'b', 0, 0x12, 0x34, 0x56, 0x78});
        processor.enqueueData(new byte[]{0, 0, 3, 5, (byte) 0xBA, 9});
        processor.enqueueData(new byte[]{0, 0, 3, 5, (byte) 0xBD, 10, 3});
        byte[] raw = new byte[15];
        raw[14] = 42;
        processor.enqueueData(concat(new byte[]{0, 0, 9, (byte) 242, (byte) 0xBE}, raw));
        processor.enqueueData(new byte[]{0, 0, 3, 5, (byte) 0xFF, 0x41, 1, 2});
        await(() -> processor.getDevice("5,3") != null && processor.getDevice("5,3").getIntValue(1) != null);

        BitFrameDecoder lab = processor.getDevice("5,3");
        assertEquals(258, (int) lab.getIntValue(1));
        assertEquals("Lab", lab.getFrame().getLabel());
        assertEquals(0x12345678L, lab.getFrame().getDeviceId());
        assertArrayEquals(raw, processor.getDevice("242,9").getRaw());

        // a copy: the processor's thread may still be broadcasting
        List<Intent> sent = new ArrayList<>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents());
        long views = sent.stream().filter(i -> "BITSENSOR_NEW_DEVICE_VIEW".equals(i.getAction())).count();
        assertEquals("one view, none for the type-242 display", 1, views);
        assertTrue(sent.stream().anyMatch(i -> "BITSENSOR_NEW_DEVICE_VIEW".equals(i.getAction())
                && "5,3".equals(i.getStringExtra("deviceIdString"))
                && "com.daltavex.bitmaker".equals(i.getStringExtra("senderName"))));
        assertTrue(sent.stream().anyMatch(i -> "PROGRAM_RESULT_ACTION_STRING".equals(i.getAction())
                && i.getIntExtra("ret", -1) == 9 && i.getIntExtra("deviceAddr", -1) == 3));
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("第 7 行附近"));
        await(() -> new ArrayList<>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()).stream()
                .anyMatch(i -> "DU_3".equals(i.getAction()) && i.getIntExtra("sensorNo", 0) == 1));
        processor.stop();
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = new byte[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    private static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
