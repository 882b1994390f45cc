package ui.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.hardware.Sensor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.daltavex.bitblockly.ui.BitBlocklyActivity;
import com.daltavex.bitblockly.ui.BlockEditorTest;
import com.daltavex.bitcore.AppConfig;
import com.daltavex.bitmaker.R;
import com.daltavex.bitsensorctrlcenter.BitMakeService;
import com.daltavex.bitsensorctrlcenter.UiKit;
import com.daltavex.bitsensorctrlcenter.httpserver.HttpServerService;
import com.daltavex.bitsensorctrlcenter.utils.ui.DashboardViewPrimary;

import org.eclipse.paho.android.service.MqttService;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.util.ArrayList;

import app.control.button.ChartModel;
import app.control.button.JoystickModel;
import app.vision.EditorHost;
import lecho.lib.hellocharts.view.LineChartView;

/** The run panel's other widgets and its tilt page, as a running program sees them. */
@RunWith(RobolectricTestRunner.class)
public class RunPanelPagesTest {

    @After
    public void tearDown() {
        UiKit.tearDown();
    }

    public static BitBlocklyActivity open(File f) {
        AppConfig.brandIdName = "BitMake";
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName(RuntimeEnvironment.getApplication(), MqttService.class));
        UiKit.bindService(BitMakeService.class);
        UiKit.bindService(HttpServerService.class);
        BitBlocklyActivity editor = UiKit.open(BitBlocklyActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                BitBlocklyActivity.class).putExtra("filePath", f.getAbsolutePath()));
        assertTrue(EditorHost.await(() -> !editor.getController().getWorkspace().getRootBlocks().isEmpty()));
        return editor;
    }

    static String create(int type, int id, int top, String next) {
        return "<block type=\"uicmp_create\" id=\"c" + id + "\"><field name=\"TYPE\">" + type + "</field><field name=\"ID\">" + id
                + "</field><field name=\"LEFT\">20</field><field name=\"TOP\">" + top + "</field>" + RunPanelTest.text("w" + id)
                + (next.isEmpty() ? "" : "<next>" + next + "</next>") + "</block>";
    }

    static String event(String type, int id, String event, String print) {
        return "<block type=\"uicmp_event\" id=\"" + type + event + "\" x=\"0\" y=\"300\"><field name=\"TYPE\">" + type + "</field>"
                + "<field name=\"ID\">" + id + "</field><field name=\"EVENT\">" + event + "</field><statement name=\"DO\">"
                + "<block type=\"text_print\" id=\"p" + type + event + "\">" + RunPanelTest.text(print) + "</block></statement></block>";
    }

    static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    static boolean shows(BitBlocklyActivity editor, String text) {
        return EditorHost.await(() -> BlockEditorTest.findText(editor.getWindow().getDecorView(), text) != null);
    }

    /** Seek bar and joystick touches run the program's handlers; values the program sets are shown. */
    @Test
    public void widgetsTurnTouchesIntoEventsAndShowProgramValues() throws Exception {
        File f = BlockEditorTest.project("widgets", "<xml xmlns=\"http://www.w3.org/1999/xhtml\">"
                + event("seekbar", 1, "up", "seek let go") + event("joystick", 4, "down", "stick pressed")
                + event("joystick", 4, "drag", "stick moved")
                + "<block type=\"createui\" id=\"ui\" x=\"0\" y=\"0\"><statement name=\"DO\">"
                + create(4, 1, 20, create(5, 2, 120, create(6, 3, 300, create(7, 4, 480, "")))) + "</statement></block>"
                + "<block type=\"start\" id=\"startblock\" x=\"0\" y=\"500\"></block></xml>");
        BitBlocklyActivity editor = open(f);
        editor.getRunButton().performClick();
        CustomControlPage page = editor.getHandlerProvider().getPhotoHelper();
        assertTrue(EditorHost.await(() -> page.findComponent(4, 1) != null && page.findComponent(5, 2) != null
                && page.findComponent(6, 3) != null && page.findComponent(7, 4) != null));
        EditorHost.idle(300);

        // The user drags the seek bar to its end and lets go: the program reads its value.
        View seek = page.findComponent(4, 1).getView().findViewById(R.id.viewCtrl);
        touch(seek, MotionEvent.ACTION_DOWN, 1, 5);
        touch(seek, MotionEvent.ACTION_UP, seek.getWidth(), 5);
        assertTrue(shows(editor, "seek let go"));
        assertEquals(100, editor.getJsParser().GetUIValue(4, 1), 0.001);

        // Pressing and moving the stick: a press, then a drag with the stick's position.
        View stick = page.findComponent(7, 4).getView().findViewById(R.id.viewCtrl);
        touch(stick, MotionEvent.ACTION_DOWN, stick.getWidth() / 2f, stick.getHeight() / 2f);
        assertTrue(shows(editor, "stick pressed"));
        touch(stick, MotionEvent.ACTION_MOVE, stick.getWidth() / 2f, 0);
        assertTrue(shows(editor, "stick moved"));
        JoystickModel joy = (JoystickModel) page.findComponent(7, 4).getComponent();
        assertEquals(90, joy.getAxis(1), 0.5); // straight up
        touch(stick, MotionEvent.ACTION_UP, stick.getWidth() / 2f, 0);
        assertTrue(EditorHost.await(() -> joy.getAxis(2) == 0)); // it springs back

        // The program sets values: the seek bar, meter and chart show them.
        editor.getJsParser().SetUIValue(4, 1, 30);
        editor.getJsParser().SetUIValue(6, 3, 42);
        editor.getJsParser().SetUIValue(5, 2, "0 3.5");
        editor.getJsParser().SetUIValue(5, 2, "0 7");
        EditorHost.idle(300);
        assertEquals("30.0", ((TextView) page.findComponent(4, 1).getView().findViewById(R.id.textValue)).getText().toString());
        DashboardViewPrimary meter = page.findComponent(6, 3).getView().findViewById(R.id.viewCtrl);
        assertEquals(42f, meter.getRealTimeValue(), 0.001f);
        LineChartView chart = page.findComponent(5, 2).getView().findViewById(R.id.viewCtrl);
        java.util.List<lecho.lib.hellocharts.model.PointValue> line = chart.getLineChartData().getLines().get(0).getValues();
        assertEquals(3.5f, line.get(line.size() - 2).getY(), 0.001f);
        assertEquals(7f, line.get(line.size() - 1).getY(), 0.001f);
        editor.getJsParser().ClearChart(2);
        EditorHost.idle(300);
        assertEquals(0, ((ChartModel) page.findComponent(5, 2).getComponent()).getSeriesSnapshot().get(0).getValues().size());
    }

    /** The tilt page: its buttons and the phone's tilt reach the program as "acc:" events. */
    @Test
    public void tiltPageButtonsAndTiltReachTheProgram() throws Exception {
        File f = BlockEditorTest.project("tilt", "<xml xmlns=\"http://www.w3.org/1999/xhtml\"><block type=\"start\" id=\"startblock\" x=\"0\" y=\"0\"></block></xml>");
        BitBlocklyActivity editor = open(f);
        ArrayList<String> out = new ArrayList<>();
        StringBuilder js = new StringBuilder();
        for (String code : new String[]{"f", "b", "l", "r", "s", "speaker", "camera_up", "camera_down"}) {
            js.append("BitBlockly.OnEvent('acc:").append(code).append("', null, function(p) { BitBlockly.Print('acc ' + p); });");
        }
        editor.getJsParser().parseCode(js + "BitBlockly.OpenSensor(1);", out); // the program reads the accelerometer
        EditorHost.idle(300);
        editor.findViewById(R.id.textViewTabCtrl).performClick(); // the Ctrl tab shows the tilt page
        EditorHost.idle(300);

        View up = editor.findViewById(R.id.imageButtonUp);
        touch(up, MotionEvent.ACTION_DOWN, 5, 5);
        touch(up, MotionEvent.ACTION_UP, 5, 5);
        View left = editor.findViewById(R.id.imageButtonLeft);
        touch(left, MotionEvent.ACTION_DOWN, 5, 5);
        touch(left, MotionEvent.ACTION_UP, 5, 5);
        editor.findViewById(R.id.imageButtonSpeaker).performClick();
        editor.findViewById(R.id.imageButtonCameraDn).performClick();
        assertTrue(EditorHost.await(() -> copy(out).size() == 6));
        assertEquals("[acc f, acc s, acc l, acc s, acc speaker, acc camera_down]", copy(out).toString());

        // Gravity is on: the phone tilted to the right is "r", its reading is shown and read by the
        // program; the user turns it off, which stops ("s").
        CompoundButton gravity = editor.findViewById(R.id.switchGravity);
        assertTrue(gravity.isChecked());
        Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        for (int i = 0; i < 2; i++) {
            EditorHost.idle(1000);
            editor.getOrientationDetector().onSensorChanged(
                    SensorEventBuilder.newBuilder().setSensor(acc).setValues(new float[]{-8 - i, 0, 0}).build());
        }
        assertTrue(EditorHost.await(() -> copy(out).contains("acc r")));
        assertEquals("X: 9.000", ((TextView) ((View) gravity.getParent()).findViewById(R.id.textViewX)).getText().toString());
        assertEquals(9, editor.getJsParser().PhoneSensor(1, 0), 0.001);
        gravity.setChecked(false);
        assertTrue(EditorHost.await(() -> copy(out).size() == 8));
        assertEquals("acc s", copy(out).get(7));
    }

    static ArrayList<String> copy(ArrayList<String> out) {
        synchronized (out) {
            return new ArrayList<>(out);
        }
    }
}
