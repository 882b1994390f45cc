package ui.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.daltavex.bitblockly.BoardManager;
import com.daltavex.bitblockly.ui.BitBlocklyActivity;
import com.daltavex.bitblockly.ui.BlockEditorTest;
import com.daltavex.bitcore.AppConfig;
import com.daltavex.bitmaker.R;
import com.daltavex.bitsensorctrlcenter.utils.ui.LedTextView;
import com.daltavex.bitsensorctrlcenter.UiKit;
import com.daltavex.bitsensorctrlcenter.utils.ui.DraggableView;
import com.google.blockly.model.Block;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.control.button.ButtonModel;
import app.control.button.CameraController;
import app.vision.EditorHost;

/** The run panel: the program's components on screen, touches as program events, commands. */
@RunWith(RobolectricTestRunner.class)
public class RunPanelTest {
    static final String TEXT = "<value name=\"TEXT\"><shadow type=\"text\"><field name=\"TEXT\">%s</field></shadow></value>";

    static String text(String s) {
        return String.format(TEXT, s);
    }

    @Test
    public void touchesRunTheProgramsHandlers() throws Exception {
        File f = BlockEditorTest.project("panel", "<xml xmlns=\"http://www.w3.org/1999/xhtml\">"
                + "<block type=\"createui\" id=\"ui\" x=\"0\" y=\"0\"><statement name=\"DO\">"
                + "<block type=\"uibtn_create\" id=\"b1\"><field name=\"ID\">1</field><field name=\"LEFT\">60</field><field name=\"TOP\">40</field>" + text("Go")
                + "<next><block type=\"uicmp_create\" id=\"s2\"><field name=\"TYPE\">2</field><field name=\"ID\">2</field><field name=\"LEFT\">60</field><field name=\"TOP\">160</field>" + text("")
                + "</block></next></block></statement></block>"
                + "<block type=\"button_event\" id=\"e1\" x=\"0\" y=\"300\"><field name=\"ID\">1</field><field name=\"EVENT\">down</field>"
                + "<statement name=\"DO\"><block type=\"uibtn_setval\" id=\"v1\"><field name=\"ID\">1</field>" + text("Pressed") + "</block></statement></block>"
                + "<block type=\"switch_event\" id=\"e2\" x=\"0\" y=\"400\"><field name=\"ID\">2</field><field name=\"STATE\">on</field>"
                + "<statement name=\"DO\"><block type=\"text_print\" id=\"p2\">" + text("switch is on") + "</block></statement></block>"
                + "<block type=\"start\" id=\"startblock\" x=\"0\" y=\"500\"></block></xml>");
        BitBlocklyActivity editor = BlockEditorTest.open(f);
        assertTrue(EditorHost.await(() -> !editor.getController().getWorkspace().getRootBlocks().isEmpty()));
        editor.getRunButton().performClick(); // the run button
        CustomControlPage page = editor.getHandlerProvider().getPhotoHelper();
        assertTrue(EditorHost.await(() -> page.findComponent(1, 1) != null && page.findComponent(2, 2) != null));

        // The user presses the button: its handler changes the button's text.
        View button = page.findComponent(1, 1).getView().findViewById(R.id.viewCtrl);
        long t = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        assertTrue(EditorHost.await(() -> BlockEditorTest.findText(page.findComponent(1, 1).getView(), "Pressed") != null));

        // Turning the switch on runs its handler, which prints.
        ((CompoundButton) page.findComponent(2, 2).getView().findViewById(R.id.viewCtrl)).setChecked(true);
        assertTrue(EditorHost.await(() -> BlockEditorTest.findText(editor.getWindow().getDecorView(), "switch is on") != null));
    }

    /** The command language of a button's value (ButtonWidget.applyCommand), as SetUIValue sends it. */
    @Test
    public void buttonCommandsChangeTheButton() throws Exception {
        File f = BlockEditorTest.project("cmds", "<xml xmlns=\"http://www.w3.org/1999/xhtml\">"
                + "<block type=\"start\" id=\"startblock\" x=\"0\" y=\"0\"><statement name=\"DO\">"
                + "<block type=\"uibtn_create\" id=\"b1\"><field name=\"ID\">1</field><field name=\"LEFT\">60</field><field name=\"TOP\">40</field>" + text("Go")
                + "</block></statement></block></xml>");
        BitBlocklyActivity editor = BlockEditorTest.open(f);
        assertTrue(EditorHost.await(() -> !editor.getController().getWorkspace().getRootBlocks().isEmpty()));
        editor.getRunButton().performClick();
        CustomControlPage page = editor.getHandlerProvider().getPhotoHelper();
        assertTrue(EditorHost.await(() -> page.findComponent(1, 1) != null));
        ButtonModel b = (ButtonModel) page.findComponent(1, 1).getComponent();

        send(editor, "s#80#40");
        assertSize(b, 80, 40);
        send(editor, "s#-1#20"); // one side given: the other keeps the ratio
        assertSize(b, 40, 20);
        send(editor, "s#x#5"); // a bad number changes nothing
        assertSize(b, 40, 20);
        send(editor, "z#1.5");
        assertSize(b, 60, 30);
        send(editor, "z#-2"); // only positive ratios zoom
        assertSize(b, 60, 30);
        send(editor, "i#30#-1#pic"); // image with one side: the ratio again
        assertSize(b, 30, 15);
        send(editor, "q#70#70#hello#1"); // a QR code takes both sides
        assertSize(b, 70, 70);
        send(editor, "l#0#-3#true,false,#00ff00"); // LED text: sizes default, rotated
        assertSize(b, 100, 50);
        assertEquals(90, b.getRotation());

        send(editor, "p#100#50");
        assertEquals(100f, b.getX(), 0.01f);
        assertEquals(50f, b.getY(), 0.01f);

        send(editor, "d#10");
        send(editor, "r#30");
        send(editor, "r#30"); // relative turns add up, even when repeated
        assertEquals(70, b.getRotation());

        send(editor, "a#0.25");
        assertEquals(0.25f, b.getScale(), 0.001f);
        send(editor, "a#3"); // capped at opaque
        assertEquals(1f, b.getScale(), 0.001f);
        send(editor, "a#-1"); // negative keeps the opacity
        assertEquals(1f, b.getScale(), 0.001f);
    }

    /** A dot-matrix button ("l#") shows the text it is given in the 16-dot fonts (fonts/ASC16, fonts/HZK16). */
    @Test
    public void dotMatrixButtonShowsItsText() throws Exception {
        File f = BlockEditorTest.project("dots", "<xml xmlns=\"http://www.w3.org/1999/xhtml\">"
                + "<block type=\"start\" id=\"startblock\" x=\"0\" y=\"0\"><statement name=\"DO\">"
                + "<block type=\"uibtn_create\" id=\"b1\"><field name=\"ID\">1</field><field name=\"LEFT\">60</field><field name=\"TOP\">40</field>" + text("l#100#50#false,false,#ff0000")
                + "<next><block type=\"uibtn_setval\" id=\"v1\"><field name=\"ID\">1</field>" + text("A\u4e2d")
                + "</block></next></block></statement></block></xml>");
        BitBlocklyActivity editor = BlockEditorTest.open(f);
        assertTrue(EditorHost.await(() -> !editor.getController().getWorkspace().getRootBlocks().isEmpty()));
        editor.getRunButton().performClick();
        CustomControlPage page = editor.getHandlerProvider().getPhotoHelper();
        assertTrue(EditorHost.await(() -> page.findComponent(1, 1) != null));
        LedTextView led = page.findComponent(1, 1).getView().findViewById(R.id.viewCtrl);
        Field bitmap = LedTextView.class.getDeclaredField("bitmap");
        bitmap.setAccessible(true);
        assertTrue(EditorHost.await(() -> "A\u4e2d".equals(led.getText2())));
        boolean[][] dots = (boolean[][]) bitmap.get(led);
        assertEquals(16, dots.length);
        assertEquals(8 + 16, dots[0].length); // an 8-dot Latin glyph, a 16-dot hanzi
        for (int x = 0; x < 7; x++) assertTrue(dots[7][x]); // the A's bar
        for (int y = 1; y < 15; y++) assertTrue(dots[y][8 + 7]); // the hanzi's middle stroke
    }

    /** A button whose source is the remote camera shows the camera view, in remote mode, with the frames that arrive. */
    @Test
    public void remoteCameraButtonShowsTheRemoteFrames() throws Exception {
        File f = BlockEditorTest.project("remotecam", "<xml xmlns=\"http://www.w3.org/1999/xhtml\">"
                + "<block type=\"start\" id=\"startblock\" x=\"0\" y=\"0\"><statement name=\"DO\">"
                + "<block type=\"uibtn_create\" id=\"b1\"><field name=\"ID\">1</field><field name=\"LEFT\">60</field><field name=\"TOP\">40</field>" + text("i#320#240#$远程摄像头$")
                + "</block></statement></block></xml>");
        BitBlocklyActivity editor = BlockEditorTest.open(f);
        assertTrue(EditorHost.await(() -> !editor.getController().getWorkspace().getRootBlocks().isEmpty()));
        editor.getRunButton().performClick();
        CameraController cam = editor.getHandlerProvider();
        View camera = cam.getCameraView();
        assertTrue(EditorHost.await(() -> cam.isRemoteMode() && camera.getWidth() == 320 && camera.getHeight() == 240));
        assertSame(editor.getHandlerProvider().getPhotoHelper().findComponent(1, 1).getView().findViewById(R.id.viewContainer), camera.getParent());
        Bitmap frame = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
        cam.onRemoteFrame(frame, false); // as the device link hands over a picture
        assertSame(frame, cam.getOsdView().getBitmapBg());
    }

    static String num(String name, int v) {
        return "<value name=\"" + name + "\"><shadow type=\"math_number\"><field name=\"NUM\">" + v + "</field></shadow></value>";
    }

    /**
     * The component blocks the editor handles: a button placed by number inputs shows a shape, a
     * function of the program (picked from the editor's function list) sizes it; a drag of the
     * component on the screen is written back into its blocks.
     */
    @Test
    public void componentBlocksDrawAndTheEditorWritesDragsBack() throws Exception {
        File f = BlockEditorTest.project("shapes", "<xml xmlns=\"http://www.w3.org/1999/xhtml\">"
                + "<block type=\"createui\" id=\"ui\" x=\"0\" y=\"0\"><statement name=\"DO\">"
                + "<block type=\"uibtn_create_n\" id=\"b3\"><field name=\"ID\">3</field>" + num("LEFT", 60) + num("TOP", 300)
                + "<value name=\"TEXT\"><block type=\"uicmp_shape\" id=\"sh\"><field name=\"SHAPE\">1</field><field name=\"COLOUR\">#00ff00</field>"
                + "<field name=\"LINE\">2</field><field name=\"FILL\">TRUE</field><field name=\"WIDTH\">80</field><field name=\"HEIGHT\">40</field></block></value>"
                + "</block></statement></block>"
                + "<block type=\"controls_function\" id=\"fn\" x=\"0\" y=\"200\"><field name=\"NAME\">grow</field><statement name=\"DO\">"
                + "<block type=\"uibtn_setval_n\" id=\"v3\">" + num("ID", 3) + "<value name=\"TEXT\"><block type=\"uicmp_btnsize\" id=\"sz\">"
                + num("WIDTH", 120) + num("HEIGHT", 60) + "</block></value></block></statement></block>"
                + "<block type=\"start\" id=\"startblock\" x=\"0\" y=\"400\"><statement name=\"DO\">"
                + "<block type=\"controls_function_call\" id=\"call\"><field name=\"FUNC\">?</field></block></statement></block>"
                + "<block type=\"set_ai_model_param\" id=\"ai\" x=\"0\" y=\"600\"><field name=\"NAME\">ncnn_yolov4_80</field><value name=\"LABELS\">"
                + "<shadow type=\"ai_labels\" id=\"l\"><field name=\"LABELS\"></field></shadow></value></block></xml>");
        File model = new File(AppConfig.getAiModuleDir(), "ncnn_yolov4_80"); // an installed AI model
        model.mkdirs();
        for (String conf : new String[]{"cn.conf", "en.conf"}) {
            Files.write(new File(model, conf).toPath(), "labelcount=2\nperson\nbicycle\n".getBytes(StandardCharsets.UTF_8));
        }
        BitBlocklyActivity editor = BlockEditorTest.open(f);
        assertTrue(EditorHost.await(() -> !editor.getController().getWorkspace().getRootBlocks().isEmpty()));
        editor.findViewById(R.id.textViewToolboxReadOnly).performClick();
        // The call's name is picked from the program's functions; the program then runs.
        BlockEditorTest.fieldView(editor.getController().getVirtualWorkspaceView(), "FUNC").performClick();
        EditorHost.idle(300);
        ListView functions = UiKit.dialog().findViewById(R.id.listViewContent);
        assertEquals("grow", String.valueOf(functions.getItemAtPosition(0)));
        shadowOf(functions).performItemClick(0);
        CustomControlPage page = editor.getHandlerProvider().getPhotoHelper();
        assertTrue(EditorHost.await(() -> page.findComponent(1, 3) != null));
        ButtonModel b = (ButtonModel) page.findComponent(1, 3).getComponent();
        assertEquals(100f, b.getX(), 0.01f); // its centre: x 60 and the shape's width 80
        assertTrue(EditorHost.await(() -> b.getWidth() == 120 && b.getHeight() == 60));

        DraggableView.PositionMessage moved = new DraggableView.PositionMessage(b.getBlockId());
        moved.setX(100);
        moved.setWidth(90);
        EventBus.getDefault().post(moved);
        Block create = editor.getController().getWorkspace().getRootBlocks().get(0).getInputByName("DO").getConnectedBlock();
        assertEquals("100", create.getInputByName("LEFT").getConnectedBlock().getFieldByName("NUM").getSerializedValue());
        assertEquals("90", create.getInputByName("TEXT").getConnectedBlock().getFieldByName("WIDTH").getSerializedValue());

        editor.stopProgram();
        EditorHost.idle(2100);
        // The model's labels to detect are picked from the model's list.
        BlockEditorTest.fieldView(editor.getController().getVirtualWorkspaceView(), "LABELS").performClick();
        EditorHost.idle(300);
        shadowOf((ListView) UiKit.dialog().findViewById(R.id.listViewContent)).performItemClick(1);
        UiKit.clickDialog(editor.getString(R.string.ok));
        Block labels = editor.getController().getWorkspace().getRootBlocks().get(3).getInputByName("LABELS").getConnectedBlock();
        assertEquals("bicycle|", labels.getFieldByName("LABELS").getSerializedValue());
    }

    /** The sensor panel lists the board's values; one typed in is simulated for the program. */
    @Test
    public void sensorPanelSimulatesAValue() throws Exception {
        File f = BlockEditorTest.project("car3", "<xml xmlns=\"http://www.w3.org/1999/xhtml\"><block type=\"start\" id=\"startblock\" x=\"0\" y=\"0\"></block></xml>");
        String text = new String(Files.readAllBytes(f.toPath())).replace("{\"landscape\":0}", "{\"landscape\":0,\"mainBoardId\":\"cx4-3\"}");
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        try {
            BitBlocklyActivity editor = BlockEditorTest.open(f);
            assertTrue(EditorHost.await(() -> !editor.getController().getWorkspace().getRootBlocks().isEmpty()));
            editor.getRunButton().performClick();
            assertTrue(EditorHost.await(editor::isProgramRunning));
            editor.findViewById(R.id.textViewTabUI).performLongClick();
            View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
            BlockEditorTest.findText(menu, editor.getString(R.string.sensor_panel)).performClick();
            EditorHost.idle(300);
            ListView rows = editor.findViewById(R.id.listViewSensorPanel);
            assertEquals(2, rows.getAdapter().getCount()); // the car's direction and speed
            shadowOf(rows).performItemClick(1);
            EditorHost.idle(400);
            View keypad = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
            ((TextView) keypad.findViewById(R.id.editText)).setText("42");
            keypad.findViewById(R.id.buttonOK).performClick();
            assertEquals(42, editor.getJsParser().GetSensor(8, 0xF1), 0.001);
            editor.findViewById(R.id.imageViewSensorPanelClose).performClick(); // the user closes the panel
        } finally {
            BoardManager.setMainBoardId("cx4"); // later projects without a board id are BitMaker ones
            BoardManager.loadProjectConfig("-");
        }
    }

    static void send(BitBlocklyActivity editor, String value) {
        editor.getHandlerProvider().postMessageWithObj(3, 1, 1, value); // what BitBlockly.SetUIValue posts
        EditorHost.idle(100);
    }

    static void assertSize(ButtonModel b, float w, float h) {
        assertEquals(w, b.getWidth(), 0.01f);
        assertEquals(h, b.getHeight(), 0.01f);
    }
}
