package com.daltavex.bitsensorctrlcenter.website;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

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
