package com.daltavex.bitsensorctrlcenter.website;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.daltavex.bitcore.AppConfig;
import com.daltavex.bitblockly.ui.BitBlocklyActivity;
import com.daltavex.bitmaker.R;
import com.daltavex.bitsensorctrlcenter.BitMakeService;
import com.daltavex.bitsensorctrlcenter.UiKit;
import com.daltavex.bitsensorctrlcenter.dialog.WebViewDialog;
import com.daltavex.bitsensorctrlcenter.start.SplashActivity;
import com.daltavex.bittoy.AllProjectsFragment;
import com.daltavex.bittoy.Brand;
import com.daltavex.bittoy.Product;
import com.daltavex.bittoy.ToyProjectsActivity;
import com.daltavex.bittoy.ToyProjectsFragment;

import app.util.FileUtils;

/** A brand's products and its project templates from the stand-in site. */
@RunWith(RobolectricTestRunner.class)
public class ToyProjectsTest {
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
    public void tearDown() {
        UiKit.tearDown();
    }

    /** Signs in, fetches the brand's config and opens the car's page from the brand's products. */
    private static ToyProjectsActivity productPage() throws Exception {
        // the splash the login restarts is not followed here
        shadowOf(BrandChooseTest.login(site)).getNextStartedActivity();
        SplashActivity.downloadBrandConfig(new Handler(Looper.getMainLooper()), "BitToy");
        Site.waitFor(() -> new File(Brand.getBrandConfigPath("BitToy")).isFile());
        UiKit.bindService(BitMakeService.class);
        AppConfig.brandIdName = "BitToy"; // the brand the user chose at the start
        ToyProjectsActivity toys = UiKit.open(ToyProjectsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ToyProjectsActivity.class).putExtra("brandIdName", "BitToy"));
        UiKit.idle(1000);
        assertTrue(UiText.of(toys.getWindow().getDecorView()).contains("Robot Car"));

        toys.findViewById(R.id.textViewProgram).performClick();
        UiKit.idle(1000);
        assertTrue(toys.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof ToyProjectsFragment);
        return toys;
    }

    /** The menu's account entry opens the user's page in the web dialog through the site's sign-in; a refused one asks to log in again. */
    @Test
    public void accountPageNoticesRefusedSignIn() throws Exception {
        ToyProjectsActivity toys = productPage();
        app.dornevia.web.UserSession account = app.dornevia.web.UserSession.load(toys);
        account.setPassword("changed");
        account.save();
        android.widget.PopupWindow tip = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        toys.findViewById(R.id.imageViewMenu).performClick();
        Site.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != tip);
        ((android.view.ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView())
                .getChildAt(0).performClick();
        android.webkit.WebView web = ((WebViewDialog) ShadowDialog.getLatestDialog()).getWebView().getWebview();
        Site.waitFor(() -> web.getUrl() != null);
        assertTrue(web.getUrl(), web.getUrl().startsWith("https://m.portal.example/api/SignIn.aspx?sic="));
        Site.finishPage(web);
        Site.waitFor(() -> UiText.of(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(toys.getString(R.string.alert_login_info_invalid)));
        assertTrue(UiText.of(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(toys.getString(R.string.alert_login_info_invalid)));
    }

    /** The product's page opens its projects; a new project is made from the site's template and opened in the editor. */
    @Test
    public void newProjectComesFromProductTemplate() throws Exception {
        ToyProjectsActivity toys = productPage();
        toys.findViewById(R.id.textViewAdd).performClick();
        UiKit.idle(500);
        EditText name = (EditText) findEdit(UiKit.dialog().getWindow().getDecorView());
        name.setText("car1");
        UiKit.clickDialog("OK");
        File program = new File(Product.getProductPath("BitToy", "BitToyCar"), "car1.bitapp/car1.bitmaker");
        Site.waitFor(() -> program.isFile() && shadowOf(toys).peekNextStartedActivity() != null);

        String text = FileUtils.readTextFile(program.getPath());
        assertTrue(text.contains("controls_whenStart"));
        assertTrue(text.contains("BitToyCar"));
        Intent editor = shadowOf(toys).getNextStartedActivity();
        assertEquals(BitBlocklyActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(program.getPath(), editor.getStringExtra("filePath"));
        Site.waitFor(() -> UiText.of(toys.getWindow().getDecorView()).contains("car1"));
        assertTrue(UiText.of(toys.getWindow().getDecorView()).contains("car1"));
    }

    /** The site's template for the product is empty: the user is told, and no project is made or opened. */
    @Test
    public void emptyTemplateMakesNoProject() throws Exception {
        Path template = site.data.resolve("templates/BitToyCar.xml");
        byte[] kept = Files.readAllBytes(template);
        Files.write(template, new byte[0]);
        try {
            ToyProjectsActivity toys = productPage();
            toys.findViewById(R.id.textViewAdd).performClick();
            UiKit.idle(500);
            ((EditText) findEdit(UiKit.dialog().getWindow().getDecorView())).setText("car2");
            UiKit.clickDialog("OK");
            Site.waitFor(() -> UiText.of(UiKit.dialog().getWindow().getDecorView()).contains("获取项目模板失败"));
            UiKit.idle(1000);
            assertTrue(UiText.of(UiKit.dialog().getWindow().getDecorView()).contains("获取项目模板失败"));
            assertFalse(new File(Product.getProductPath("BitToy", "BitToyCar"), "car2.bitapp").exists());
            assertNull(shadowOf(toys).getNextStartedActivity());
        } finally {
            Files.write(template, kept);
        }
    }

    /** The product's demo is downloaded from the site, extracted into the product's projects and opened. */
    @Test
    public void demoProjectIsDownloadedAndOpened() throws Exception {
        ToyProjectsActivity toys = productPage();
        TextView demo = toys.findViewById(R.id.textViewDownloadDemo1);
        assertEquals("CarDemo", demo.getText().toString());
        demo.performClick();
        UiKit.idle(500);
        UiKit.clickDialog("OK");
        // the run's network counts as mobile data, which asks again
        UiKit.clickDialog("OK");
        Site.waitFor(() -> UiKit.find(UiKit.dialog().getWindow().getDecorView(), "Extract") != null);
        UiKit.clickDialog("Extract");
        File program = new File(Product.getProductPath("BitToy", "BitToyCar"), "CarDemo.bitapp/CarDemo.bitmaker");
        assertTrue(FileUtils.readTextFile(program.getPath()).contains("controls_whenStart"));
        Intent editor = shadowOf(toys).getNextStartedActivity();
        assertEquals(BitBlocklyActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(program.getPath(), editor.getStringExtra("filePath"));
    }

    /** The product picture opens all its projects; a tap on one opens it in the editor; back soon, the page still hears the link. */
    @Test
    public void allProjectsListOpensProject() throws Exception {
        ToyProjectsActivity toys = productPage();
        File program = new File(Product.getProductPath("BitToy", "BitToyCar"), "lamp.bitapp/lamp.bitmaker");
        program.getParentFile().mkdirs();
        FileUtils.writeText("#[BitMaker5] lamp\n#BitToy \n", program.getPath());
        toys.findViewById(R.id.imageViewProduct).performClick();
        UiKit.idle(1000);
        assertTrue(toys.getSupportFragmentManager().findFragmentById(R.id.all_prj_fragment_container) instanceof AllProjectsFragment);
        android.view.View page = toys.findViewById(R.id.all_prj_fragment_container);
        assertTrue(UiText.of(page).contains("所有项目 (1)"));
        assertTrue(UiText.of(page).contains("lamp"));
        android.widget.GridView grid = toys.findViewById(R.id.gridViewProjects);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        UiKit.idle(500);
        Intent editor = shadowOf(toys).getNextStartedActivity();
        assertEquals(BitBlocklyActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(program.getPath(), editor.getStringExtra("filePath"));

        // back from the editor half a second later, the page still hears the link's state
        Intent state = new Intent("BITSENSOR_CONN_STATE");
        java.util.List<android.content.BroadcastReceiver> heard = shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(state);
        android.app.Instrumentation screens = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        screens.callActivityOnPause(toys);
        Thread.sleep(500);
        screens.callActivityOnResume(toys);
        UiKit.idle(1000);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(state).containsAll(heard));
    }

    private static android.view.View findEdit(android.view.View view) {
        if (view instanceof EditText) return view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                android.view.View found = findEdit(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
