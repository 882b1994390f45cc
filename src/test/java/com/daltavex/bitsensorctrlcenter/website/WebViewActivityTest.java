package com.daltavex.bitsensorctrlcenter.website;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.daltavex.bitcore.AppConfig;
import com.daltavex.bitmaker.R;
import com.daltavex.bitsensorctrlcenter.BitMakeService;
import com.daltavex.zxing.ScanQRCodeActivity;

/** Job 3: the portal screen; a scanned firmware code downloads the firmware from the site. */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    private static Site site;

    @BeforeClass
    public static void startSite() throws Exception {
        site = new Site();
    }

    @AfterClass
    public static void stopSite() throws Exception {
        site.stop();
    }

    @After
    public void closeDialogs() {
        // Dialogs of a test's screen stay up in the runner; the one-dialog guard would drop the next.
        app.util.DialogHelper.dismissAll();
    }

    private static WebViewActivity open() {
        Site.bindHttpService();
        Site.bind(BitMakeService.class);
        return Robolectric.buildActivity(WebViewActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                        .putExtra("url", "https://m.eduportal.example/Student/Slist.aspx")).setup().get();
    }

    @Test
    public void signedInPageDownloadIsSavedAfterConfirming() throws Exception {
        app.dornevia.web.UserSession account = app.dornevia.web.UserSession.load(RuntimeEnvironment.getApplication());
        account.setUserName("student01");
        account.setPassword("secret123");
        account.save();
        WebViewActivity page = open();
        WebView web = page.findViewById(R.id.webViewContent);
        // The portal opens through the site's sign-in, which then goes on to the page.
        Site.waitFor(() -> web.getUrl() != null);
        assertTrue(web.getUrl(), web.getUrl().startsWith("https://m.portal.example/api/SignIn.aspx?sic="));
        assertTrue(web.getUrl(), web.getUrl().contains("&r=https%3A%2F%2Fm.eduportal.example%2FStudent%2FSlist.aspx"));
        shadowOf(web).getDownloadListener().onDownloadStart("https://www.eduportal.example/upfile/course/lesson1.bitapp",
                "", "attachment;filename=lesson1.bitapp", "application/octet-stream", -1);
        Site.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        UiText.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), page.getString(android.R.string.ok))
                .performClick();
        File saved = new File(AppConfig.getDownloadDir(), "lesson1.bitapp");
        Site.waitFor(() -> UiText.of(page.getWindow().getDecorView()).contains(page.getString(R.string.download_successful)));
        assertArrayEquals(Files.readAllBytes(site.data.resolve("files/upfile/course/lesson1.bitapp")),
                Files.readAllBytes(saved.toPath()));
    }

    /** The site refuses the saved password: the screen sees the sign-in's answer and asks to log in again. */
    @Test
    public void refusedSignInIsNoticed() throws Exception {
        app.dornevia.web.UserSession account = app.dornevia.web.UserSession.load(RuntimeEnvironment.getApplication());
        account.setUserName("student01");
        account.setPassword("changed");
        account.save();
        WebViewActivity page = open();
        WebView web = page.findViewById(R.id.webViewContent);
        Site.waitFor(() -> web.getUrl() != null);
        Site.finishPage(web);
        Site.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(UiText.of(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(page.getString(R.string.alert_login_info_invalid)));
    }

    @Test
    public void projectIsPublishedToTheUsersArticle() throws Exception {
        Files.createDirectories(site.data.resolve("articles"));
        Files.write(site.data.resolve("articles/7.properties"), "author=student01\ntitle=My car\n".getBytes());
        app.dornevia.web.UserSession account = app.dornevia.web.UserSession.load(RuntimeEnvironment.getApplication());
        account.setUserName("student01");
        account.save();
        File project = Files.createTempFile("car", ".bitmaker").toFile();
        Files.write(project.toPath(), "#[BitMaker]\ncar\n".getBytes());
        Site.bindHttpService();
        Site.bind(BitMakeService.class);
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class,
                new Intent("bitmaker_ACTION_PUBLISH_BITMAKER").setClass(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                        .putExtra("url", "https://m.eduportal.example/Student/NDetailsArticle.aspx?id=7")
                        .putExtra("filePath", project.getPath()).putExtra("deviceId", 12L)).setup().get();
        WebView web = page.findViewById(R.id.webViewContent);
        Site.waitFor(() -> web.getUrl() != null);
        page.getPageAuthor("student01"); // what the article page tells its bridge
        Site.waitFor(() -> page.findViewById(R.id.fabAction).getVisibility() == android.view.View.VISIBLE);
        page.findViewById(R.id.fabAction).performClick();
        Site.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        UiText.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), page.getString(android.R.string.ok))
                .performClick();
        java.nio.file.Path stored = site.data.resolve("articles/7/7.bitapp.zip");
        Site.waitFor(() -> Files.exists(stored) && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(Files.size(stored) > 0);
        assertTrue(new String(Files.readAllBytes(site.data.resolve("devices/12.properties"))).contains("articleId=7"));
    }

    @Test
    public void scannedFirmwareCodeDownloadsFirmware() throws Exception {
        WebViewActivity page = open();
        Toolbar toolbar = page.findViewById(R.id.toolbarBottom);
        toolbar.getMenu().performIdentifierAction(R.id.menu_item_scan_qrcode, 0);
        Intent scan = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(ScanQRCodeActivity.class.getName(), scan.getComponent().getClassName());
        shadowOf(page).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", "#[URLBitFirmware]42"));

        File saved = new File(AppConfig.firmwareDir, "BitMake_v2.bitfw");
        Site.waitFor(saved::exists);
        assertArrayEquals(Files.readAllBytes(site.data.resolve("firmware/42/BitMake_v2.bitfw")), Files.readAllBytes(saved.toPath()));
        Site.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(UiText.of(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(saved.getPath()));
    }

    /** A page's mail link on a phone with no mail app: the screen stays and says so. */
    @Test
    public void mailLinkWithoutMailAppIsTold() throws Exception {
        WebViewActivity page = open();
        WebView web = page.findViewById(R.id.webViewContent);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:teacher@eduportal.example"));
        assertEquals("没有APP可打开该链接", ShadowToast.getTextOfLatestToast());
    }
}
