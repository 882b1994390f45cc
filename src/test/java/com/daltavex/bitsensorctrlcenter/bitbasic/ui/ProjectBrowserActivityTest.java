package com.daltavex.bitsensorctrlcenter.bitbasic.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import android.content.Intent;
import android.net.Uri;
import android.widget.GridView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import com.daltavex.bitblockly.BoardManager;
import com.daltavex.bitblockly.ui.BitBlocklyActivity;
import com.daltavex.bitcore.AppConfig;
import com.daltavex.bitmaker.R;
import com.daltavex.bitsensorctrlcenter.BitMakeService;
import com.daltavex.bitsensorctrlcenter.UiKit;

import app.util.FileUtils;
import board.Cx2Board;

/** Project folders survive the .bitapp round trip; headers, covers and copies are named right. */
@RunWith(RobolectricTestRunner.class)
public class ProjectBrowserActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        UiKit.tearDown();
    }

    /**
     * The user's projects are listed, a tap opens one in the block editor or a program file in the
     * BitBASIC editor, a .bitapp is imported.
     */
    @Test
    public void projectsAreListedOpenedAndImported() throws Exception {
        File root = new File(AppConfig.bitmakeDir);
        makeProject(root);
        UiKit.setUpScreens();
        AppConfig.brandIdName = "BitMake"; // the brand the user chose at the start
        ProjectBrowserActivity screen = UiKit.open(ProjectBrowserActivity.class, new Intent());
        GridView grid = screen.findViewById(R.id.gridViewProjects);
        assertEquals(1, grid.getAdapter().getCount());

        grid.performItemClick(null, 0, 0);
        Intent next = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(BitBlocklyActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(new File(root, "Car.bitapp/Car.bitmaker").getAbsolutePath(), next.getStringExtra("filePath"));

        // A single program file opens in the BitBASIC editor, after a block project too; saved, it keeps its level.
        File rover = new File(root, "Rover.bitmaker");
        FileUtils.writeText("#[BitMaker4] Rover\n#me 2020-01-01 10:00:00\ndl 1\ngoto 1\n", rover.getPath());
        rover.setLastModified(0);
        screen.reloadList(false);
        BoardManager.setDeviceLevel(5); // as a block project on cx4 leaves them
        BoardManager.setMainBoardId("cx4");
        grid.performItemClick(null, 1, 1);
        next = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(rover.getPath(), next.getStringExtra("filePath"));
        UiKit.bindService(BitMakeService.class);
        BitBasicActivity editor = UiKit.open(BitBasicActivity.class, next);
        UiKit.idle(1000);
        assertTrue(editor.getSettings().getBoard() instanceof Cx2Board);
        Shadows.shadowOf(editor).clickMenuItem(R.id.action_save);
        UiKit.idle(500);
        assertEquals(4, ProjectBrowserActivity.readProjectVersion(rover.getPath()));

        File zip = new File(tmp.newFolder(), "Bus.bitapp");
        File bus = makeProject(tmp.newFolder());
        assertTrue(ProjectBrowserActivity.zipProject(new File(bus, "Car.bitmaker"), zip.getPath()));
        screen = UiKit.open(ProjectBrowserActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(zip)));
        UiKit.clickDialog(RuntimeEnvironment.getApplication().getString(R.string.extract));
        UiKit.idle(500);
        screen.reloadList(false);
        grid = screen.findViewById(R.id.gridViewProjects);
        assertEquals(3, grid.getAdapter().getCount());
    }

    private File makeProject(File parent) {
        File prj = new File(parent, "Car.bitapp");
        new File(prj, "blkImage").mkdirs();
        new File(prj, "blkAudio").mkdirs();
        FileUtils.writeText("#[BitMaker4] Car\n#me 2020-01-01 10:00:00\n", prj + "/Car.bitmaker");
        FileUtils.writeText("x", prj + "/blkImage/img10.png");
        FileUtils.writeText("x", prj + "/blkImage/img2.png");
        return prj;
    }

    @Test
    public void archiveRoundTripKeepsTheProjectFolder() throws Exception {
        File root = tmp.newFolder();
        File prj = makeProject(root);
        String zip = root + "/out/Car.bitapp";
        assertTrue(ProjectBrowserActivity.zipProject(new File(prj, "Car.bitmaker"), zip));

        File dest = new File(root, "dest");
        String made = ProjectBrowserActivity.extractArchive(new File(zip), dest.getPath(), "Car_0.bitapp");
        assertEquals(new File(dest, "Car_0.bitapp").getAbsolutePath(), made);
        assertTrue(new File(made, "Car.bitmaker").isFile());
        assertTrue(new File(made, "blkImage/img2.png").isFile());
        assertTrue(new File(made, "blkAudio").isDirectory());
        assertFalse(new File(made, "Car.bitapp").exists());
    }

    @Test
    public void headerLevelAndNameAreReadAndReplaced() throws Exception {
        File prj = makeProject(tmp.newFolder());
        assertEquals(4, ProjectBrowserActivity.readProjectVersion(prj + "/Car.bitmaker"));
        assertEquals(-1, ProjectBrowserActivity.readProjectVersion(prj + "/none.bitmaker"));
        assertEquals("#[BitMaker5] Bus\n#a b", ProjectBrowserActivity.replaceDeviceName("#[BitMaker5] Car\n#a b", "Bus"));
        assertTrue(ProjectBrowserActivity.isProjectFile("Car.bitmaker"));
        assertFalse(ProjectBrowserActivity.isProjectFile(null));
    }

    @Test
    public void coverFallsBackToTheFirstImageByName() throws Exception {
        File prj = makeProject(tmp.newFolder());
        String images = prj + "/blkImage";
        assertNull(ProjectBrowserActivity.getCoverFileName(images));
        assertEquals("img2.png", ProjectBrowserActivity.getProjectCover(images));
    }

    @Test
    public void copiesGetFreeNames() throws Exception {
        File root = tmp.newFolder();
        File prj = makeProject(root);
        String copy = ProjectBrowserActivity.copyIntoDirectory(prj, root.getPath());
        assertNotNull(copy);
        assertEquals("Car_0.bitapp", new File(copy).getName());
        assertTrue(new File(copy, "Car.bitmaker").isFile());
    }
}
