package com.daltavex.bitsensorctrlcenter.website;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.daltavex.bitmaker.R;
import com.daltavex.bitsensorctrlcenter.start.SplashActivity;

import app.dornevia.web.UserSession;

/** Job 2: the user page syncs the profile from the stand-in site; logging out returns to the splash. */
@RunWith(RobolectricTestRunner.class)
public class UserInfoActivityTest {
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
    public void showsSyncedProfileAndLogsOut() throws Exception {
        app.util.DialogHelper.dismissAll(); // none left up by an earlier screen
        // As a login leaves it: user, password and a session cookie.
        UserSession saved = UserSession.load(RuntimeEnvironment.getApplication());
        saved.setUserName("student01");
        saved.setPassword("secret123");
        saved.setCookie("ASP.NET_SessionId=0");
        saved.save();
        Site.bindHttpService();
        UserInfoActivity page = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        TextView name = page.findViewById(R.id.textViewName);
        Site.waitFor(() -> name.getText().length() > 0);
        assertEquals("Li Ming", name.getText().toString());
        assertEquals("13800000001", ((TextView) page.findViewById(R.id.textViewPhoneNo)).getText().toString());
        assertEquals("First School", ((TextView) page.findViewById(R.id.textViewSchool)).getText().toString());

        // "我的作品" opens the user's portal page through the site's sign-in, which then shows it.
        page.findViewById(R.id.layoutPersonalWorks).performClick();
        Site.bind(com.daltavex.bitsensorctrlcenter.BitMakeService.class);
        WebViewActivity works = Robolectric.buildActivity(WebViewActivity.class, shadowOf(page).getNextStartedActivity()).setup().get();
        WebView web = works.findViewById(R.id.webViewContent);
        Site.waitFor(() -> web.getUrl() != null);
        assertTrue(web.getUrl(), web.getUrl().startsWith("https://m.portal.example/api/SignIn.aspx?sic="));
        HttpURLConnection signIn = (HttpURLConnection) new URL(web.getUrl()).openConnection();
        signIn.setInstanceFollowRedirects(false);
        String cookie = signIn.getHeaderField("Set-Cookie").split(";")[0];
        HttpURLConnection shown = (HttpURLConnection) new URL(signIn.getHeaderField("Location")).openConnection();
        shown.setRequestProperty("Cookie", cookie);
        assertEquals("https://m.learnhub.example/Student/Slist.aspx", shown.getURL().toString());
        assertTrue(new String(shown.getInputStream().readAllBytes(), "UTF-8").contains("Li Ming"));
        HttpURLConnection exit = (HttpURLConnection) new URL("https://m.learnhub.example/Student/Exit.aspx").openConnection();
        exit.setRequestProperty("Cookie", cookie);
        exit.getResponseCode(); // the page's session ends with the account's

        page.findViewById(R.id.buttonRelogin).performClick();
        Site.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        UiText.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                page.getString(android.R.string.ok)).performClick();
        Site.waitFor(() -> !UserSession.hasCookie(page));
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("student01", next.getStringExtra("userName"));
        assertFalse(UserSession.hasCookie(page));
        // The site ended the session too.
        try (Stream<Path> sessions = Files.list(site.data.resolve("sessions"))) {
            for (Path f : (Iterable<Path>) sessions::iterator) {
                assertFalse(new String(Files.readAllBytes(f)).contains("user="));
            }
        }
    }
}
