package app.vision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.daltavex.bitcore.AppConfig;
import com.daltavex.bitsensorctrlcenter.utils.ui.CameraOSDView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Camera modes of a running program. Robolectric has no camera, so the pictures come the way a
 * remote camera's do: each frame is handed to the controller's frame listener.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraVisionTest {
    private final EditorHost host = EditorHost.start();

    /** Starts a program that reports the events of camera mode `mode` and feeds it frames. */
    private void startMode(int mode) {
        host.cam.setRemoteMode(true);
        host.run("BitBlockly.OnEvent('AI:" + mode + "', null, function(p){ BitBlockly.Print(p); });"
                + "BitBlockly.CameraOperation(" + mode + ");");
        assertTrue(EditorHost.await(() -> host.cam.getCurrentMode() == mode));
    }

    /** Waits for the program to print an event that matches. */
    private void awaitEvent(String regex) {
        boolean seen = EditorHost.await(() -> lastEvent().matches(regex));
        assertTrue(lastEvent(), seen);
    }

    private void feed(Bitmap frame, int times) {
        for (int i = 0; i < times; i++) {
            host.cam.onRemoteFrame(frame.copy(Bitmap.Config.ARGB_8888, false), false);
            EditorHost.idle(350);
        }
    }

    /** A 320x240 frame of `bg` with a square of `fg` from (x0,y0), side `side`. */
    private static Bitmap frame(int bg, int fg, int x0, int y0, int side) {
        Bitmap bmp = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(bg);
        for (int x = x0; x < x0 + side; x++) for (int y = y0; y < y0 + side; y++) bmp.setPixel(x, y, fg);
        return bmp;
    }

    private String lastEvent() {
        synchronized (host.output) {
            return host.output.isEmpty() ? "" : host.output.get(host.output.size() - 1);
        }
    }

    @Test
    public void photosAreSavedAsJpegUnderThePictureFolder() throws Exception {
        host.cam.setRemoteMode(true);
        // Photo mode saves the picture shown, with or without a name written on it; in an AI
        // mode the next processed frame is saved.
        host.run("BitBlockly.CameraOperation(0); BitBlockly.Delay(1); BitBlockly.TakePhoto('');"
                + "BitBlockly.TakePhoto('Ann'); BitBlockly.CameraOperation(6); BitBlockly.Delay(1);"
                + "BitBlockly.TakePhoto('');");
        feed(frame(Color.BLUE, Color.YELLOW, 0, 0, 40), 1);
        assertTrue(EditorHost.await(() -> host.cam.getCurrentMode() == 6));
        assertFalse("the picture on screen stays usable", host.cam.getOsdView().getBitmapBg().isRecycled());
        feed(frame(Color.BLUE, Color.YELLOW, 0, 0, 40), 6);
        File day = new File(AppConfig.pictureDir + new SimpleDateFormat("/yyyy-MM/dd/", Locale.CHINA).format(new Date()));
        EditorHost.await(() -> day.list() != null && day.list().length == 3);
        File[] photos = day.listFiles((d, n) -> n.endsWith(".jpg"));
        assertNotNull(day.toString(), photos);
        assertEquals(3, photos.length);
        for (File photo : photos) {
            byte[] jpeg = Files.readAllBytes(photo.toPath());
            assertEquals((byte) 0xFF, jpeg[0]);
            assertEquals((byte) 0xD8, jpeg[1]);
        }
    }

    @Test
    public void colourTrackingFollowsTheCentreColourAndReportsItsLoss() {
        startMode(2);
        // A red square in the middle of a white frame: the centre colour is sampled, then tracked.
        feed(frame(Color.WHITE, Color.RED, 120, 80, 80), 3);
        // region 4 of the 3x3 grid, colour, x/y from the centre, w/h in percent of the 480x640 view
        awaitEvent("4:::" + Color.RED + ":::0:::0:::44:::33:::.*");
        // The square moves to the top left corner.
        feed(frame(Color.WHITE, Color.RED, 0, 0, 60), 1);
        awaitEvent("0:::" + Color.RED + ":::.*");
        feed(frame(Color.WHITE, Color.WHITE, 0, 0, 0), 1);
        awaitEvent("-1:::" + Color.RED + ":::0:::0:::0:::0:::0");
    }

    @Test
    public void colourRecognitionNamesTheCentreColour() {
        startMode(6);
        feed(frame(Color.BLACK, Color.GREEN, 140, 100, 40), 1);
        awaitEvent("6:::" + Color.GREEN + ":::0:::0:::0:::0");
        feed(frame(Color.RED, Color.WHITE, 140, 100, 40), 1);
        awaitEvent("2:::.*");
    }

    @Test
    public void qrModeReadsTheCodeInTheFrame() throws Exception {
        startMode(5);
        BitMatrix m = new QRCodeWriter().encode("bitmaker:light on", BarcodeFormat.QR_CODE, 200, 200);
        Bitmap qr = frame(Color.WHITE, Color.WHITE, 0, 0, 0);
        for (int x = 0; x < 200; x++) for (int y = 0; y < 200; y++) if (m.get(x, y)) qr.setPixel(60 + x, 20 + y, Color.BLACK);
        feed(qr, 2);
        awaitEvent("bitmaker:light on:::4:::.*");
    }

    @Test
    public void motionModeReportsWhatMovesAndWhenItStops() {
        startMode(8);
        Bitmap still = frame(Color.GRAY, Color.GRAY, 0, 0, 0);
        feed(still, 3);
        assertEquals("nothing moves while the background is learned", "", lastEvent());
        feed(frame(Color.GRAY, Color.WHITE, 200, 40, 80), 1);
        awaitEvent("[0-9]:::[0-9-]+:::[0-9-]+:::[0-9]+:::[0-9]+:::0");
        feed(still, 2);
        awaitEvent("-1:::0:::0:::0:::0:::0");
    }

    @Test
    public void leavingColourModeBeforeTrackingStartsIsHarmless() {
        // With the phone's own camera, tracking starts 2 s after the switch; the program moves on
        // to colour recognition before that.
        host.run("BitBlockly.CameraOperation(2); BitBlockly.CameraOperation(6);");
        EditorHost.await(() -> host.cam.getCurrentMode() == 6);
        EditorHost.idle(2500);
        assertEquals(6, host.cam.getCurrentMode());
        assertTrue(host.cam.getProcessor() instanceof SensorNames);
    }

    @Test
    public void objectTrackingFollowsTheObjectInTheCentreUntilItGoes() {
        startMode(9);
        // The blue square in the middle is taken as the object; it moves right, then leaves.
        feed(frame(Color.WHITE, Color.BLUE, 130, 90, 60), 2);
        awaitEvent("4:::.*");
        for (int dx = 10; dx <= 40; dx += 10) feed(frame(Color.WHITE, Color.BLUE, 130 + dx, 90, 60), 1);
        awaitEvent("5:::[0-9]+:::-?[0-9]:::.*");
        feed(frame(Color.WHITE, Color.WHITE, 0, 0, 0), 1);
        awaitEvent("-1:::0:::0:::0:::0:::0");
    }

    @Test
    public void faceTrackingWithoutAFaceModelSaysSoAndReportsNothing() throws Exception {
        // Neither the tree nor the OpenCV jar holds a face model, so no face can be found here.
        startMode(1);
        Field text = CameraOSDView.class.getDeclaredField("bottomText");
        text.setAccessible(true);
        assertEquals("人脸模型未安装", text.get(host.cam.getOsdView()));
        feed(frame(Color.WHITE, Color.BLUE, 130, 90, 60), 2);
        assertEquals("", lastEvent());
    }
}
