package com.daltavex.bitsensorctrlcenter.website;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import com.daltavex.bitmaker.R;
import com.daltavex.bitsensorctrlcenter.BitMakeService;

/** Job 5: an image of a portal page, saved from its context menu into the project's image folder. */
@RunWith(RobolectricTestRunner.class)
public class ImageDownloadTaskTest {
    private static Site site;

    @BeforeClass
    public static void startSite() throws Exception {
        site = new Site();
    }

    @AfterClass
    public static void stopSite() throws Exception {
        site.stop();
    }

    @Test
    public void savesPageImageIntoProject() throws Exception {
        File images = Files.createTempDirectory("images").toFile();
        Site.bindHttpService();
        Site.bind(BitMakeService.class);
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                        .putExtra("url", "https://m.eduportal.example/Student/Slist.aspx")
                        .putExtra("imageSavePath", images.getPath())).setup().get();
        WebView web = page.findViewById(R.id.webViewContent);
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE,
                "https://www.eduportal.example/upfile/images/green.png"));
        ContextMenuBuilder menu = new ContextMenuBuilder(page);
        page.onCreateContextMenu(menu, web, null);
        menu.performIdentifierAction(1, 0);

        Site.waitFor(() -> images.list().length > 0);
        File[] saved = images.listFiles();
        assertEquals(1, saved.length);
        assertArrayEquals(Files.readAllBytes(site.data.resolve("files/upfile/images/green.png")),
                Files.readAllBytes(saved[0].toPath()));
    }
}
