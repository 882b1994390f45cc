package com.daltavex.bitblockly.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import com.daltavex.bitmaker.R;
import com.daltavex.bitsensorctrlcenter.httpserver.HttpServerService;
import com.google.blockly.model.Block;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import app.vision.EditorHost;

/** The device program editor: blocks into the main loop, saved as the project's line program. */
@RunWith(RobolectricTestRunner.class)
public class OfflineEditorTest {

    @Test
    public void mainLoopIsSavedAsLineProgram() throws Exception {
        File f = BlockEditorTest.project("dev", "");
        Intent bind = new Intent(RuntimeEnvironment.getApplication(), HttpServerService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, bind.getComponent(), Robolectric.setupService(HttpServerService.class).onBind(bind));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OfflineBitBlocklyActivity.class)
                .putExtra("filePath", f.getAbsolutePath()).putExtra("sensorInitStrings", "");
        OfflineBitBlocklyActivity editor = Robolectric.buildActivity(OfflineBitBlocklyActivity.class, intent).setup().get();
        assertTrue(EditorHost.await(() -> editor.getController().getWorkspace().getRootBlocks().size() == 2));
        Block loop = editor.getController().getWorkspace().getRootBlocks().get(1);
        assertEquals("controls_main_loop", loop.getType());

        editor.getController().showToolbox(loop, loop.getInputByName("DO"));
        ListView items = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (String.valueOf(items.getItemAtPosition(i)).contains("wait")) shadowOf(items).performItemClick(i);
        }
        // Back with the block list open closes only the list; the unsaved edit stays on screen.
        editor.getController().showToolbox(loop, loop.getInputByName("DO"));
        editor.onBackPressed();
        assertFalse(editor.isFinishing());
        // A save that cannot be written is told, and the editor stays open with the edit.
        File dir = f.getParentFile(), away = new File(dir.getPath() + ".away");
        assertTrue(dir.renameTo(away));
        shadowOf(editor).clickMenuItem(R.id.action_save);
        String notSaved = editor.getString(R.string.toast_workspace_not_saved);
        assertTrue(EditorHost.await(() -> notSaved.equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(editor.isFinishing());
        assertTrue(away.renameTo(dir));
        shadowOf(editor).clickMenuItem(R.id.action_save);
        assertTrue(EditorHost.await(editor::isFinishing));
        assertTrue(shadowOf(editor).getResultIntent().getBooleanExtra("fileChanged", false));
        String saved = new String(Files.readAllBytes(f.toPath()));
        assertTrue(saved, saved.contains("\ndl 10\ngoto "));
    }
}
