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

    @Test
    public void collectedImagesAreExportedAsAGif() throws Exception {
        File photos = tmp.newFolder("photos");
        AppConfig.pictureDir = photos.getPath();
        writePng(new File(photos, "one.png"), 40, 0xff0000, 1_000_000_000L);
        writePng(new File(photos, "two.png"), 40, 0x0000ff, 2_000_000_000L);
        Activity browser = open(new Intent().putExtra("rootPath", photos.getPath()));
        for (String name : new String[]{"one.png", "two.png"}) {
            tap(browser, name, true);
            clickPopup("收集");
        }
        browser.findViewById(R.id.viewShowCollection).performClick();
        clickDialog("合成视频");
        assertNotNull(find(dialog().getWindow().getDecorView(), "总帧数：2"));
        clickDialog(browser.getString(android.R.string.ok));
        File gif = null;
        for (int i = 0; i < 300 && gif == null; i++) {
            idle(100);
            Thread.sleep(20);
            File[] made = photos.listFiles((dir, name) -> name.endsWith(".gif"));
            if (made.length > 0 && find(dialog().getWindow().getDecorView(), "合成成功") != null) gif = made[0];
        }
        assertNotNull("a GIF is written", gif);
        try (ImageInputStream in = ImageIO.createImageInputStream(gif)) {
            ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
            reader.setInput(in);
            assertEquals(2, reader.getNumImages(true));
            assertEquals(40, reader.read(1).getWidth());
        }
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
