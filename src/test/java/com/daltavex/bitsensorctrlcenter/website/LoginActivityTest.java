package com.daltavex.bitsensorctrlcenter.website;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.IOException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.daltavex.bitcore.AppConfig;
import com.daltavex.bitmaker.R;
import com.daltavex.bitsensorctrlcenter.start.SplashActivity;
import com.daltavex.bittoy.Brand;

import app.dornevia.web.UserSession;
import app.selection.BrandChooseFragment;
import app.util.FileUtils;

/** Job 1: the login screen against the stand-in site (user, password, captcha). */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private static Site site;

    @BeforeClass
    public static void startSite() throws Exception {
        site = new Site();
    }

    @AfterClass
    public static void stopSite() throws Exception {
        site.stop();
    }

    /** Opens the screen as the splash does and logs in with what the captcha image shows. */
    private static LoginActivity login(String user, String password) throws Exception {
        Site.bindHttpService();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)
                        .putExtra("restartSplash", true)).setup().get();
        ImageView image = login.findViewById(R.id.imageViewVerifyCode);
        Site.waitFor(() -> image.getDrawable() != null);
        ((EditText) login.findViewById(R.id.editTextUserName)).setText(user);
        ((EditText) login.findViewById(R.id.editTextPassword)).setText(password);
        ((EditText) login.findViewById(R.id.editTextVerifyCode)).setText(captcha());
        login.findViewById(R.id.buttonLogin).performClick();
        return login;
    }

    private static String captcha() {
        try {
            return site.captcha();
        } catch (IOException e) {
            return null;
        }
    }

    @Test
    public void goodLoginSavesSessionAndStartGoesOn() throws Exception {
        LoginActivity login = login("student01", "secret123");
        Site.waitFor(login::isFinishing);
        assertTrue(login.isFinishing());
        UserSession session = UserSession.load(login);
        assertEquals("student01", session.getUserName());
        assertEquals("Li Ming", session.getUserRealName());
        assertEquals("First School", session.getSchool());
        assertTrue(session.getCookie().contains("ASP.NET_SessionId="));

        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        AppConfig.getSensorPrefsEditor().putInt("lastCheckVersionCode", 1).commit();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, next).setup().get();
        Site.waitFor(() -> splash.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container) instanceof BrandChooseFragment);
        assertTrue(splash.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container) instanceof BrandChooseFragment);
        // the site's list of the brands the user added (none yet; BitMake is built in)
        assertEquals("[]", FileUtils.readTextFile(Brand.getAllBrandsConfigPath()).trim());
    }

    @Test
    public void wrongPasswordShowsRefusal() throws Exception {
        LoginActivity login = login("student01", "not-the-one");
        Site.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(UiText.of(dialog.getWindow().getDecorView()).contains("登录失败"));
        assertFalse(login.isFinishing());
        assertFalse(UserSession.hasCookie(login));
    }
}
