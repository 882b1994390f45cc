package com.daltavex.bitblockly.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.daltavex.bitblockly.BoardManager;
import com.daltavex.bitcore.AppConfig;
import com.daltavex.bitsensorctrlcenter.BitMakeService;
import com.daltavex.bitsensorctrlcenter.UiKit;
import com.daltavex.bitsensorctrlcenter.httpserver.HttpServerService;
import com.daltavex.bitsensorctrlcenter.preferences.PreferenceCarCtrlMotorActivity;
import com.google.blockly.android.ui.fieldview.FieldView;
import com.google.blockly.model.Block;

import org.eclipse.paho.android.service.MqttService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.device2.Dimensions;
import app.vision.EditorHost;
import devicesim.BitDeviceSimulator;

/** The block editor: a project opens with its board's toolbox, blocks are added, saved, run. */
@RunWith(RobolectricTestRunner.class)
public class BlockEditorTest {

    public static BitBlocklyActivity open(File file) {
        // before the service starts: a program thread left from an earlier test may bind MQTT meanwhile
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName(RuntimeEnvironment.getApplication(), MqttService.class));
        return open(file, Robolectric.setupService(BitMakeService.class));
    }

    public static BitBlocklyActivity open(File file, BitMakeService service) {
        AppConfig.brandIdName = "BitMake"; // the brand the user chose at the start
        Intent bind = new Intent(RuntimeEnvironment.getApplication(), BitMakeService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, bind.getComponent(), service.onBind(bind));
        bind = new Intent(RuntimeEnvironment.getApplication(), HttpServerService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, bind.getComponent(), Robolectric.setupService(HttpServerService.class).onBind(bind));
        // No broker is reachable here: the MQTT service cannot be bound, as on a phone offline.
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName(RuntimeEnvironment.getApplication(), MqttService.class));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BitBlocklyActivity.class)
                .putExtra("filePath", file.getAbsolutePath());
        return UiKit.open(BitBlocklyActivity.class, intent);
    }

    public static File project(String name, String xml) throws Exception {
        return project(name, xml, "");
    }

    public static File project(String name, String xml, String program) throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "prj");
        dir.mkdirs();
        File f = new File(dir, name + ".bitmaker");
        Files.write(f.toPath(), ("#[BitMaker5]" + name + "\n#group\n#BitBlock>>\n#<!--v=0--><!--p={\"landscape\":0}-->\n#"
                + xml + "\n#BitBlock<<\n" + program).getBytes(StandardCharsets.UTF_8));
        return f;
    }

    @Test
    public void editSaveReopenAndRun() throws Exception {
        File f = project("car", "<xml xmlns=\"http://www.w3.org/1999/xhtml\"><block type=\"start\" id=\"startblock\" x=\"0\" y=\"200\"></block></xml>");
        BitBlocklyActivity editor = open(f);
        assertTrue(EditorHost.await(() -> !editor.getController().getWorkspace().getRootBlocks().isEmpty()));
        Block start = editor.getController().getWorkspace().getRootBlocks().get(0);
        assertEquals("start", start.getType());

        // A saved project opens read-only; the user taps the read-only hint to edit.
        editor.findViewById(com.daltavex.bitmaker.R.id.textViewToolboxReadOnly).performClick();
        // The board's toolbox offers the blocks that fit under "start"; the user picks "print".
        editor.getController().showToolbox(start, start.getInputByName("DO"));
        AlertDialog toolbox = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView items = toolbox.getListView();
        int at = -1;
        for (int i = 0; i < items.getCount(); i++) {
            if (String.valueOf(items.getItemAtPosition(i)).endsWith("print")) at = i;
        }
        assertTrue(at >= 0);
        shadowOf(items).performItemClick(at);
        editor.getRunButton().performClick(); // the run button
        EditorHost.await(() -> new String(readAll(f)).contains("text_print"));
        assertTrue(new String(readAll(f)).contains("text_print"));
        // The program runs: its print shows on the screen.
        assertTrue(EditorHost.await(() -> findText(editor.getWindow().getDecorView(), "Hello") != null));

        // Opened again, the project holds the print block under "start".
        BitBlocklyActivity again = open(f);
        assertTrue(EditorHost.await(() -> !again.getController().getWorkspace().getRootBlocks().isEmpty()));
        Block start2 = again.getController().getWorkspace().getRootBlocks().get(0);
        assertEquals("text_print", start2.getInputByName("DO").getConnectedBlock().getType());

        // Back from the editor, the car settings still read the app's settings.
        UiKit.tearDown();
        PreferenceCarCtrlMotorActivity car = Robolectric.buildActivity(PreferenceCarCtrlMotorActivity.class).setup().get();
        assertTrue(findText(car.getWindow().getDecorView(), "转一周时间") != null);
    }

    /** A balance car project opens with the car's toolbox. */
    @Test
    public void boardProjectOpensWithItsToolbox() throws Exception {
        File f = project("car2", "<xml xmlns=\"http://www.w3.org/1999/xhtml\"><block type=\"start\" id=\"startblock\" x=\"0\" y=\"200\"></block></xml>");
        String text = new String(readAll(f)).replace("{\"landscape\":0}", "{\"landscape\":0,\"mainBoardId\":\"cx4-3\"}");
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        try {
            BitBlocklyActivity editor = open(f);
            assertTrue(EditorHost.await(() -> !editor.getController().getWorkspace().getRootBlocks().isEmpty()));
            editor.findViewById(com.daltavex.bitmaker.R.id.textViewToolboxReadOnly).performClick();
            Block start = editor.getController().getWorkspace().getRootBlocks().get(0);
            editor.getController().showToolbox(start, start.getInputByName("DO"));
            ListView items = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView();
            String offered = "";
            for (int i = 0; i < items.getCount(); i++) offered += items.getItemAtPosition(i) + "\n";
            assertTrue(offered, offered.contains("balance car speed"));
        } finally {
            BoardManager.setMainBoardId("cx4"); // later projects without a board id are BitMaker ones
            BoardManager.loadProjectConfig("-");
        }
    }

    /** Program blocks of the phone's own means: the camera starts, a project sound loops, a phone sensor is read. */
    @Test
    public void programBlocksUseThePhonesCameraSoundAndSensors() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        shadowOf(sensors).addSensor(light);
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        File f = project("phone", "<xml xmlns=\"http://www.w3.org/1999/xhtml\"><block type=\"start\" id=\"startblock\" x=\"0\" y=\"0\"><statement name=\"DO\">"
                + "<block type=\"camera_action\" id=\"c\"><field name=\"ACTION\">StartCamera()</field><next>"
                + "<block type=\"audio_play\" id=\"s\"><field name=\"MODE\">loop</field><field name=\"NAME\">bell</field><field name=\"VOLUME\">80</field><next>"
                + "<block type=\"phone_sensor_open\" id=\"o\"><field name=\"TYPE\">5</field><next>"
                + "<block type=\"controls_delay\" id=\"d\"><value name=\"SECONDS\"><shadow type=\"math_number\" id=\"n\"><field name=\"NUM\">2</field></shadow></value><next>"
                + "<block type=\"text_print\" id=\"p\"><value name=\"TEXT\"><block type=\"phone_sensor\" id=\"v\"><field name=\"TYPE\">5</field><field name=\"INDEX\">0</field></block></value>"
                + "</block></next></block></next></block></next></block></next></block></statement></block></xml>");
        BitBlocklyActivity editor = open(f);
        assertTrue(EditorHost.await(() -> !editor.getController().getWorkspace().getRootBlocks().isEmpty()));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(BitBlocklyActivity.getWorkspaceTitle() + "/bell.wav"),
                new ShadowMediaPlayer.MediaInfo(60_000, 0));
        editor.getRunButton().performClick();
        assertTrue(EditorHost.await(() -> editor.getHandlerProvider().getCurrentMode() == 0)); // the camera runs, in photo mode
        assertTrue(EditorHost.await(() -> players.stream().anyMatch(p -> p.isPlaying() && p.isLooping())));
        assertTrue(EditorHost.await(() -> !shadowOf(sensors).getListeners().isEmpty()));
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[]{321}).build());
        assertTrue(EditorHost.await(() -> findText(editor.getWindow().getDecorView(), "321") != null));
    }

    /** Tapping a block's number asks for it on the editor's keypad; the block takes the value. */
    @Test
    public void fieldValueIsEnteredInTheInputDialog() throws Exception {
        File f = project("wait", "<xml xmlns=\"http://www.w3.org/1999/xhtml\"><block type=\"start\" id=\"startblock\" x=\"0\" y=\"200\">"
                + "<statement name=\"DO\"><block type=\"controls_delay\" id=\"d\"><value name=\"SECONDS\">"
                + "<shadow type=\"math_number\" id=\"n\"><field name=\"NUM\">1</field></shadow></value></block></statement></block></xml>");
        BitBlocklyActivity editor = open(f);
        assertTrue(EditorHost.await(() -> !editor.getController().getWorkspace().getRootBlocks().isEmpty()));
        editor.findViewById(com.daltavex.bitmaker.R.id.textViewToolboxReadOnly).performClick();
        View field = fieldView(editor.getController().getVirtualWorkspaceView(), "NUM");
        field.performClick();
        EditorHost.idle(400);
        View dialog = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((TextView) dialog.findViewById(com.daltavex.bitmaker.R.id.editText)).setText("2.5");
        dialog.findViewById(com.daltavex.bitmaker.R.id.buttonOK).performClick();
        Block delay = editor.getController().getWorkspace().getRootBlocks().get(0).getInputByName("DO").getConnectedBlock();
        assertEquals("2.5", delay.getInputByName("SECONDS").getConnectedBlock().getFieldByName("NUM").getSerializedValue());
    }

    public static View fieldView(View view, String name) {
        if (view instanceof FieldView && ((FieldView) view).getField() != null
                && name.equals(((FieldView) view).getField().getName())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = fieldView(((ViewGroup) view).getChildAt(i), name);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Connected to a board: the blocks' device output reaches it while the program runs, and
     * saving sends the project's device program into it.
     */
    @Test
    public void programDrivesTheDeviceAndSaveUploadsIt() throws Exception {
        try (BitDeviceSimulator device = new BitDeviceSimulator("Bot", 242, 2, 0x01020304L)) {
            AppConfig.getSensorPrefsEditor().putInt("gatewayType", 0).commit();
            BitMakeService service = Robolectric.setupService(BitMakeService.class);
            int port = device.startTcp(0);
            service.getConnection().setDevice(new Dimensions("Bot", "127.0.0.1", port, 9994), null);
            assertTrue(EditorHost.await(() -> service.getConnection().isConnected()
                    && service.getMonitor().getDevice("242,2") != null));
            device.sendRaw(BitDeviceSimulator.frame(device.payload(0xBC, (byte) 1, (byte) 0))); // its display settings
            assertTrue(EditorHost.await(() -> service.getMonitor().getDevice("242,2").isReady()));
            File f = project("bot", "<xml xmlns=\"http://www.w3.org/1999/xhtml\"><block type=\"start\" id=\"startblock\" x=\"0\" y=\"200\">"
                    + "<statement name=\"DO\"><block type=\"device_output\" id=\"out\"><field name=\"TYPE\">3</field>"
                    + "<value name=\"VALUE\"><shadow type=\"math_number\" id=\"n\"><field name=\"NUM\">77</field></shadow></value>"
                    + "</block></statement></block></xml>", "goto 1\n");
            BitBlocklyActivity editor = open(f, service);
            assertTrue(EditorHost.await(() -> !editor.getController().getWorkspace().getRootBlocks().isEmpty()));
            // The editor picks the connected board: the program's device address is its address.
            assertTrue(EditorHost.await(() -> BoardManager.getDeviceCode() == 2));
            editor.getRunButton().performClick(); // the run button
            assertTrue(EditorHost.await(() -> Integer.valueOf(77).equals(device.getValue(3))));

            editor.stopProgram();
            EditorHost.idle(2100);
            editor.findViewById(com.daltavex.bitmaker.R.id.imageViewSave).performClick();
            assertTrue(EditorHost.await(() -> device.received().stream().anyMatch(
                    p -> p.length > 4 && p[4] == 4 && new String(p).contains("goto 1"))));
        }
    }

    /** A scanned or pasted remote project ID is kept and shown masked, a short one too. */
    @Test
    public void remoteProjectIdIsKeptAndShownMasked() throws Exception {
        BitBlocklyActivity editor = open(project("remote", "<xml xmlns=\"http://www.w3.org/1999/xhtml\"><block type=\"start\" id=\"startblock\" x=\"0\" y=\"200\"></block></xml>"));
        assertTrue(EditorHost.await(() -> !editor.getController().getWorkspace().getRootBlocks().isEmpty()));
        editor.handleScanResult("rmid://abcdefghij1234"); // the scan screen's result
        TextView shown = UiKit.dialog().findViewById(com.daltavex.bitmaker.R.id.textViewRmID);
        assertEquals("***1234", shown.getText().toString());

        ((android.content.ClipboardManager) editor.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(android.content.ClipData.newPlainText("id", "rmid://short"));
        UiKit.dialog().findViewById(com.daltavex.bitmaker.R.id.textViewStartScan).performClick();
        UiKit.clickPopup(editor.getString(com.daltavex.bitmaker.R.string.paste_from_clipboard));
        assertEquals("short", editor.getProgramDocument().getRemoteProjectId());
        assertEquals("***", shown.getText().toString());
        editor.handleScanResult("rmid://short");
        assertEquals("***", ((TextView) UiKit.dialog().findViewById(com.daltavex.bitmaker.R.id.textViewRmID)).getText().toString());
    }

    public static View findText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static byte[] readAll(File f) {
        try {
            return Files.readAllBytes(f.toPath());
        } catch (Exception e) {
            return new byte[0];
        }
    }
}
