package com.daltavex.bitblockly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.daltavex.bitblockly.ui.BitBlocklyActivity;
import com.daltavex.bitblockly.ui.BlockEditorTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import app.vision.EditorHost;

/** The program runtime's rules: events during waits, simulated device values, errors, stop. */
@RunWith(RobolectricTestRunner.class)
public class JSParserTest {

    static ArrayList<String> copy(EditorHost host) {
        synchronized (host.output) {
            return new ArrayList<>(host.output);
        }
    }

    @Test
    public void eventsRunWhileTheProgramWaitsAndNotAfterStop() {
        EditorHost host = EditorHost.start();
        host.run("BitBlockly.OnEvent('button:1:down', 'b', function(p) { BitBlockly.Print('pressed ' + p); });"
                + "BitBlockly.Print('waiting'); BitBlockly.Delay(1.5); BitBlockly.Print('done');");
        assertFalse("an event nobody handles", host.parser.getEventListener().onEvent("button:2:down", "2"));
        assertTrue(host.parser.getEventListener().onEvent("button:1:down", "1"));
        assertTrue(EditorHost.await(() -> copy(host).contains("done")));
        assertEquals(Arrays.asList("waiting", "pressed 1", "done"), copy(host));
        // After the main code the program still answers events, until it is stopped.
        host.parser.getEventListener().onEvent("button:1:down", "1");
        assertTrue(EditorHost.await(() -> copy(host).size() == 4));
        host.parser.cancel();
        assertFalse(host.parser.getEventListener().onEvent("button:1:down", "1"));
    }

    @Test
    public void withoutADeviceAValueSentIsSimulatedAndReported() {
        EditorHost host = EditorHost.start();
        host.run("BitBlockly.OnEvent('DU_5:3', null, function(p) { BitBlockly.Print('got ' + BitBlockly.GetSensor(3, 5)); });"
                + "BitBlockly.SendSensor(3, 41.6, 5, 0);");
        assertTrue(EditorHost.await(() -> copy(host).contains("got 41.6")));
        assertEquals(41.6, host.parser.GetSensor(3, 5), 0.001);
        assertEquals(0, host.parser.GetSensor(4, 5), 0.001);
    }

    /** Run again while the program is still busy: the old one stops, the new one answers events. */
    @Test
    public void runningAgainStopsTheBusyProgram() throws Exception {
        EditorHost host = EditorHost.start();
        host.run("var t = Date.now(); while (Date.now() - t < 1500) {} BitBlockly.Print('old');");
        // run again without idling the screen (the stop message it posts needs the whole editor)
        host.parser.parseCode("BitBlockly.OnEvent('button:1:down', 'b', function(p) { BitBlockly.Print('new ' + p); });", host.output);
        Thread.sleep(2000);
        host.parser.getEventListener().onEvent("button:1:down", "1");
        for (int i = 0; i < 100 && !copy(host).contains("new 1"); i++) Thread.sleep(50);
        assertEquals(Arrays.asList("new 1"), copy(host));
        host.parser.cancel();
    }

    /** A program that fails is stopped, and its error is shown with the line. */
    @Test
    public void aScriptErrorStopsTheProgram() throws Exception {
        File f = BlockEditorTest.project("bad", "<xml xmlns=\"http://www.w3.org/1999/xhtml\"><block type=\"start\" id=\"startblock\" x=\"0\" y=\"0\">"
                + "<statement name=\"DO\"><block type=\"text_print\" id=\"p\"><value name=\"TEXT\">"
                + "<block type=\"variables_get\" id=\"v\"><field name=\"VAR\">never</field></block></value></block></statement></block></xml>");
        BitBlocklyActivity editor = BlockEditorTest.open(f);
        assertTrue(EditorHost.await(() -> !editor.getController().getWorkspace().getRootBlocks().isEmpty()));
        editor.getRunButton().performClick();
        assertTrue(EditorHost.await(() -> BlockEditorTest.findText(editor.getWindow().getDecorView(), "Line ") != null));
        String shown = ((TextView) BlockEditorTest.findText(editor.getWindow().getDecorView(), "Line ")).getText().toString();
        assertTrue(shown, shown.contains("never"));
        assertTrue(EditorHost.await(() -> !editor.isProgramRunning()));
    }
}
