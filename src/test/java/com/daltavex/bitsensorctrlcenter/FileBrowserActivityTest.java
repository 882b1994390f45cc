package com.daltavex.bitsensorctrlcenter;

import static com.daltavex.bitsensorctrlcenter.UiKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.daltavex.bitcore.AppConfig;
import com.daltavex.bitmaker.R;

/** The file browser: pick, browse and search, and the copy, move and rename of a file. */
@RunWith(RobolectricTestRunner.class)
public class FileBrowserActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        setUpScreens();
    }

    @After
    public void closeDialogs() {
        app.util.DialogHelper.dismissAll();
    }

    static File write(File dir, String name, long modified) throws IOException {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        try (FileWriter out = new FileWriter(file)) {
            out.write(name);
        }
        file.setLastModified(modified);
        return file;
    }

    static FileBrowserActivity open(Intent intent) {
        FileBrowserActivity browser = Robolectric.buildActivity(FileBrowserActivity.class, intent).setup().get();
        idle(600);
        return browser;
    }

    /** The names the grid lists, in order. */
    static String listed(Activity browser) {
        GridView grid = browser.findViewById(R.id.filelist);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            Object item = grid.getAdapter().getItem(i);
            if (item instanceof File) names.append(((File) item).getName()).append(' ');
        }
        return names.toString().trim();
    }

    /** Taps (or long-taps) the grid row of the named file. */
    static void tap(Activity browser, String name, boolean longTap) {
        GridView grid = browser.findViewById(R.id.filelist);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            Object item = grid.getAdapter().getItem(i);
            if (item instanceof File && ((File) item).getName().equals(name)) {
                android.view.View row = grid.getAdapter().getView(i, null, grid);
                if (longTap) {
                    grid.getOnItemLongClickListener().onItemLongClick(grid, row, i, i);
                } else {
                    grid.performItemClick(row, i, i);
                }
                idle(500);
                return;
            }
        }
        throw new AssertionError("not listed: " + name);
    }

    @Test
    public void firmwarePickReturnsTheChosenFile() throws IOException {
        File root = tmp.newFolder("fw");
        write(root, "old.bitfw", 1_000_000_000L);
        File newer = write(root, "new.bitfw", 2_000_000_000L);
        write(root, "notes.txt", 3_000_000_000L);
        AppConfig.firmwareDir = root.getPath();
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        FileBrowserActivity.startFirmwarePick(caller);
        Intent pick = shadowOf(caller).getNextStartedActivityForResult().intent;

        FileBrowserActivity browser = open(pick);
        assertEquals("new.bitfw old.bitfw", listed(browser));
        tap(browser, "new.bitfw", false);
        clickDialog(browser.getString(android.R.string.ok));
        assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
        assertEquals(newer.getPath(), shadowOf(browser).getResultIntent().getStringExtra("filePath"));
        assertTrue(browser.isFinishing());
    }

    @Test
    public void filesAreCopiedMovedRenamedAndDeleted() throws IOException {
        File root = tmp.newFolder("files");
        write(root, "a.txt", 2_000_000_000L);
        write(root, "trip/b.txt", 1_000_000_000L);
        FileBrowserActivity browser = open(new Intent().putExtra("rootPath", root.getPath()));
        android.view.View screen = browser.getWindow().getDecorView();
        String ok = browser.getString(android.R.string.ok);
        assertEquals("a.txt", listed(browser));

        // Copy into the same folder makes a numbered copy.
        tap(browser, "a.txt", true);
        clickPopup(browser.getString(R.string.more));
        clickPopup(browser.getString(R.string.copy));
        click(screen, browser.getString(android.R.string.paste));
        assertTrue(new File(root, "a_副本1.txt").isFile());

        // Move into the subfolder the user opens from its tag.
        tap(browser, "a_副本1.txt", true);
        clickPopup(browser.getString(R.string.more));
        clickPopup(browser.getString(R.string.move));
        click(screen, "trip");
        click(screen, browser.getString(android.R.string.paste));
        assertTrue(new File(root, "trip/a_副本1.txt").isFile());
        assertTrue(!new File(root, "a_副本1.txt").exists());
        assertEquals("a_副本1.txt b.txt", listed(browser)); // copies keep their time

        // Search keeps the names that hold the text, in any case.
        screen.findViewById(R.id.imageViewDiscover).performClick();
        ((android.widget.EditText) browser.findViewById(R.id.editTextSearch)).setText("A_");
        idle(600);
        assertEquals("a_副本1.txt", listed(browser));

        tap(browser, "a_副本1.txt", true);
        clickPopup(browser.getString(R.string.rename));
        ((android.widget.EditText) find(dialog().getWindow().getDecorView(), "a_副本1")).setText("c");
        clickDialog(ok);
        assertTrue(new File(root, "trip/c.txt").isFile());
        screen.findViewById(R.id.imageViewCloseSearch).performClick();
        idle(600);
        assertEquals("c.txt b.txt", listed(browser));

        tap(browser, "c.txt", true);
        clickPopup(browser.getString(R.string.delete));
        clickDialog(ok);
        assertTrue(!new File(root, "trip/c.txt").exists());
    }

    /** A move into a folder that holds a file of the same name keeps that file. */
    @Test
    public void moveKeepsTheSameNamedFileInTheTarget() throws IOException {
        File root = tmp.newFolder("moves");
        write(root, "a.txt", 2_000_000_000L);
        write(root, "trip/a.txt", 1_000_000_000L);
        FileBrowserActivity browser = open(new Intent().putExtra("rootPath", root.getPath()));
        android.view.View screen = browser.getWindow().getDecorView();
        tap(browser, "a.txt", true);
        clickPopup(browser.getString(R.string.more));
        clickPopup(browser.getString(R.string.move));
        click(screen, "trip");
        click(screen, browser.getString(android.R.string.paste));
        assertEquals("trip/a.txt", new String(java.nio.file.Files.readAllBytes(new File(root, "trip/a.txt").toPath())));
        assertEquals("a.txt", new String(java.nio.file.Files.readAllBytes(new File(root, "trip/a_1.txt").toPath())));
        assertTrue(!new File(root, "a.txt").exists());
    }

    @Test
    public void zipIsExtractedFolderMadeAndTimeChanged() throws IOException {
        File root = tmp.newFolder("downloads");
        new File(root, "dest").mkdir();
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(
                new java.io.FileOutputStream(new File(root, "pack.zip")))) {
            zip.putNextEntry(new java.util.zip.ZipEntry("inside.txt"));
            zip.write("hello".getBytes());
        }
        FileBrowserActivity browser = open(new Intent().putExtra("rootPath", root.getPath()));
        android.view.View screen = browser.getWindow().getDecorView();
        tap(browser, "pack.zip", false);
        assertEquals("", listed(browser)); // only folders while a target is chosen
        click(screen, "dest");
        click(screen, browser.getString(R.string.extract));
        assertTrue(new File(root, "dest/inside.txt").isFile());

        screen.findViewById(R.id.imageViewAddFolder).performClick();
        ((android.widget.EditText) find(dialog().getWindow().getDecorView(), "")).setText("made");
        clickDialog(browser.getString(android.R.string.ok));
        assertTrue(new File(root, "dest/made").isDirectory());

        tap(browser, "inside.txt", true);
        clickPopup(browser.getString(R.string.more));
        clickPopup("修改时间");
        ((android.widget.TimePicker) dialog().findViewById(R.id.timePicker)).setHour(5);
        dialog().findViewById(R.id.buttonPositive).performClick();
        java.util.Calendar changed = java.util.Calendar.getInstance();
        changed.setTimeInMillis(new File(root, "dest/inside.txt").lastModified());
        assertEquals(5, changed.get(java.util.Calendar.HOUR_OF_DAY));
    }
}
