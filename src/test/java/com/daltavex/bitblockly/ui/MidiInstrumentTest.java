package com.daltavex.bitblockly.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.daltavex.bitmaker.R;
import com.daltavex.bitsensorctrlcenter.UiKit;
import com.google.blockly.model.Block;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import app.vision.EditorHost;
import ui.control.RunPanelPagesTest;

/** An instrument field of a block is chosen in the instrument dialog; the program plays with it. */
@RunWith(RobolectricTestRunner.class)
public class MidiInstrumentTest {

    @After
    public void tearDown() {
        UiKit.tearDown();
    }

    @Test
    public void chosenInstrumentReachesTheBlockAndTheProgram() throws Exception {
        File f = BlockEditorTest.project("midi", "<xml xmlns=\"http://www.w3.org/1999/xhtml\"><block type=\"start\" id=\"startblock\" x=\"0\" y=\"200\">"
                + "<statement name=\"DO\"><block type=\"text_print\" id=\"p\"><value name=\"TEXT\">"
                + "<block type=\"piano_instrument\" id=\"i\"><field name=\"NAME\">0-Acoustic Grand Piano</field></block>"
                + "</value></block></statement></block></xml>");
        BitBlocklyActivity editor = RunPanelPagesTest.open(f);
        editor.findViewById(R.id.textViewToolboxReadOnly).performClick(); // leave read-only
        BlockEditorTest.fieldView(editor.getController().getVirtualWorkspaceView(), "NAME").performClick();
        EditorHost.idle(400);
        Dialog dialog = UiKit.dialog();
        View content = dialog.getWindow().getDecorView();
        content.findViewById(R.id.button3).performClick(); // the third page: instruments 16 to 23
        EditorHost.idle(200);
        UiKit.click(content, "18-"); // the user picks (and hears) the third of them
        UiKit.click(content, editor.getString(android.R.string.ok));

        Block instrument = editor.getController().getWorkspace().getBlockById("i");
        assertTrue(instrument.getFieldByName("NAME").getSerializedValue(), instrument.getFieldByName("NAME").getSerializedValue().startsWith("18-"));
        // The program runs again with the instrument's number.
        assertTrue(EditorHost.await(() -> {
            TextView shown = UiKit.find(editor.getWindow().getDecorView(), "18");
            return shown != null && shown.getText().toString().equals("18");
        }));
        assertEquals("text_print", instrument.getParentBlock().getType());
    }
}
