package com.daltavex.bitsensorctrlcenter;

import static com.daltavex.bitsensorctrlcenter.FileBrowserActivityTest.listed;
import static com.daltavex.bitsensorctrlcenter.FileBrowserActivityTest.open;
import static com.daltavex.bitsensorctrlcenter.FileBrowserActivityTest.tap;
import static com.daltavex.bitsensorctrlcenter.UiKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.daltavex.bitcore.AppConfig;
import com.daltavex.bitmaker.R;

import app.util.MediaLink;

/** Media in the file browser: collected images become a GIF; images and links are added. */
@RunWith(RobolectricTestRunner.class)
public class FileBrowserMediaTest {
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

    /** Collects two square images, red then blue a second later, and exports them as `type`; gives the file made. */
    private File export(int size, int type, String ext) throws Exception {
        File photos = tmp.newFolder("photos");
        AppConfig.pictureDir = photos.getPath();
        writePng(new File(photos, "one.png"), size, 0xff0000, 1_000_000_000L);
        writePng(new File(photos, "two.png"), size, 0x0000ff, 2_000_000_000L);
        Activity browser = open(new Intent().putExtra("rootPath", photos.getPath()));
        for (String name : new String[]{"one.png", "two.png"}) {
            tap(browser, name, true);
            clickPopup("收集");
        }
        browser.findViewById(R.id.viewShowCollection).performClick();
        clickDialog("合成视频");
        assertNotNull(find(dialog().getWindow().getDecorView(), "总帧数：2"));
        dialog().findViewById(type).performClick();
        clickDialog(browser.getString(android.R.string.ok));
        File made = null;
        for (int i = 0; i < 300 && made == null; i++) {
            idle(100);
            Thread.sleep(20);
            File[] files = photos.listFiles((dir, name) -> name.endsWith(ext));
            if (files.length > 0 && find(dialog().getWindow().getDecorView(), "合成成功") != null) made = files[0];
        }
        assertNotNull("a " + ext + " file is written", made);
        return made;
    }

    @Test
    public void collectedImagesAreExportedAsAGif() throws Exception {
        File gif = export(40, R.id.radioButtonGIF, ".gif");
        try (ImageInputStream in = ImageIO.createImageInputStream(gif)) {
            ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
            reader.setInput(in);
            assertEquals(2, reader.getNumImages(true));
            assertEquals(40, reader.read(1).getWidth());
        }
    }

    /**
     * Robolectric's codec passes each input buffer (512 bytes) through unchanged, so the file holds
     * the 16x16 frames as planar YUV: Y, then U and V at a quarter of its size each.
     */
    @Test
    public void collectedImagesAreExportedAsAnMp4() throws Exception {
        byte[] yuv = java.nio.file.Files.readAllBytes(export(16, R.id.radioButtonMP4, ".mp4").toPath());
        assertEquals(2 * 384, yuv.length);
        assertEquals(235, yuv[0] & 0xff); // white corner; newest first: blue's luma and U in the middle
        assertEquals(41, yuv[8 * 16 + 8]);
        assertEquals(240, yuv[256 + 4 * 8 + 4] & 0xff);
        assertEquals(82, yuv[384 + 8 * 16 + 8]); // red's luma and V
        assertEquals(240, yuv[384 + 320 + 4 * 8 + 4] & 0xff);
    }

    @Test
    public void imagesAndLinksAreAddedToTheOpenFolder() throws Exception {
        File images = tmp.newFolder("blkImage");
        File picked = writePng(tmp.newFile("elsewhere.png"), 30, 0x00ff00, 1_000_000_000L);
        Activity browser = open(new Intent().putExtra("rootPath", images.getPath()).putExtra("showAdd", true)
                .putExtra("titlePrefix", org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.Image)));

        browser.findViewById(R.id.imageViewAdd).performClick();
        clickPopup(browser.getString(R.string.add_from_photo_album));
        Intent request = shadowOf(browser).getNextStartedActivityForResult().intent;
        assertEquals("image/*", request.getType());
        shadowOf(browser).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        idle(500);
        assertEquals("elsewhere.png", listed(browser));

        browser.findViewById(R.id.imageViewAdd).performClick();
        clickPopup(browser.getString(R.string.add_by_take_photo));
        request = shadowOf(browser).getNextStartedActivityForResult().intent;
        assertEquals("android.media.action.IMAGE_CAPTURE", request.getAction());
        writePng(new File(AppConfig.getTmpDir(), "tmp.jpg"), 30, 0xff00ff, 1_000_000_000L);
        shadowOf(browser).receiveResult(request, Activity.RESULT_OK, new Intent());
        idle(500);
        assertTrue(listed(browser).startsWith("照片_"));

        browser.findViewById(R.id.imageViewAdd).performClick();
        clickPopup("添加媒体链接");
        ((EditText) dialog().findViewById(R.id.editTextName)).setText("logo");
        ((EditText) dialog().findViewById(R.id.editTextUrl)).setText("http://127.0.0.1/logo.png");
        clickDialog("创建");
        MediaLink link = MediaLink.read(new File(images, "logo.bitlnk"));
        assertEquals("http://127.0.0.1/logo.png", link.getPath());
        assertEquals("jpg", link.getType());
        assertTrue(listed(browser).contains("logo.bitlnk"));
    }
}
