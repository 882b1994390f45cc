package com.daltavex.bitsensorctrlcenter.website;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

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
import org.scratchjr.android.ScratchJrActivity;

import com.daltavex.bitcore.AppConfig;
import com.daltavex.bitmaker.R;
import com.daltavex.bitsensorctrlcenter.UiKit;
import com.daltavex.bitsensorctrlcenter.bitbasic.ui.ProjectBrowserActivity;
import com.daltavex.bitsensorctrlcenter.start.SplashActivity;
import com.daltavex.bittoy.Brand;
import com.daltavex.bittoy.ToyProjectsActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import app.selection.AppModeFragment;
import app.util.FileUtils;

/** The splash's brand chooser and app-mode chooser against the stand-in site. */
@RunWith(RobolectricTestRunner.class)
public class BrandChooseTest {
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
        FileUtils.deleteRecursively(site.data.resolve("brandusers").toFile()); // each test starts a new user
    }

    /** Logs in as the login screen does and opens the splash it restarts, which shows the brand chooser. */
    private static SplashActivity chooser() throws Exception {
        return chooser(null);
    }

    private static SplashActivity chooser(Uri file) throws Exception {
        LoginActivity login = login(site);
        AppConfig.getSensorPrefsEditor().putInt("lastCheckVersionCode", 1).commit();
        SplashActivity splash = UiKit.open(SplashActivity.class, shadowOf(login).getNextStartedActivity().setData(file));
        Site.waitFor(() -> grid(splash) != null && grid(splash).getChildCount() > 0);
        return splash;
    }

    /** Signs in as student01 through the login screen, as the splash sends a new user there. */
    static LoginActivity login(Site site) throws Exception {
        UiKit.setUpScreens();
        LoginActivity login = UiKit.open(LoginActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra("restartSplash", true));
        ImageView image = login.findViewById(R.id.imageViewVerifyCode);
        Site.waitFor(() -> image.getDrawable() != null);
        ((EditText) login.findViewById(R.id.editTextUserName)).setText("student01");
        ((EditText) login.findViewById(R.id.editTextPassword)).setText("secret123");
        ((EditText) login.findViewById(R.id.editTextVerifyCode)).setText(site.captcha());
        login.findViewById(R.id.buttonLogin).performClick();
        Site.waitFor(login::isFinishing);
        return login;
    }

    private static GridView grid(Activity splash) {
        return splash.findViewById(R.id.listViewBrands);
    }

    /** Taps the add tile and hands back what the scanner returns. */
    private static void scan(SplashActivity splash, Intent result) {
        grid(splash).performItemClick(grid(splash).getChildAt(0), 0, 0);
        UiKit.idle(500);
        Intent started = shadowOf(splash).getNextStartedActivityForResult().intent;
        shadowOf(splash).receiveResult(started, Activity.RESULT_OK, result);
    }

    /** Waits for a dialog showing text and taps its OK button. */
    private static void confirm(String text) throws InterruptedException {
        Site.waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && UiText.of(d.getWindow().getDecorView()).contains(text);
        });
        UiKit.clickDialog("OK");
    }

    private static String brandList() {
        String s = FileUtils.readTextFile(Brand.getAllBrandsConfigPath());
        return s == null ? "" : s;
    }

    @Test
    public void scannedBrandIsAddedAndOpened() throws Exception {
        SplashActivity splash = chooser();
        int tiles = grid(splash).getAdapter().getCount();
        scan(splash, new Intent().putExtra("result", "https://m.makerhub.example/?app=1&brand=NoSuchBrand"));
        Site.waitFor(() -> "该品牌不存在".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("该品牌不存在", ShadowToast.getTextOfLatestToast());
        Thread.sleep(2000); // the chooser refuses taps within 2 s
        scan(splash, new Intent().putExtra("result", "https://m.makerhub.example/?app=1&brand=BitToy"));
        confirm("BitToy");
        confirm("是否要打开该品牌");
        assertTrue(brandList().contains("\"BitToy\""));
        assertTrue(new File(Brand.getBrandConfigPath("BitToy")).isFile());
        assertEquals(tiles + 1, grid(splash).getAdapter().getCount());

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(ToyProjectsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("BitToy", next.getStringExtra("brandIdName"));
        assertEquals("BitToy", AppConfig.brandIdName);
    }

    /** A brand added from a picture of its QR code is removed again in edit mode, on the site and in the files. */
    @Test
    public void brandFromImageIsDeletedInEditMode() throws Exception {
        SplashActivity splash = chooser();
        int tiles = grid(splash).getAdapter().getCount();
        BitMatrix qr = new QRCodeWriter().encode("https://m.makerhub.example/?app=1&brand=BitToy", BarcodeFormat.QR_CODE, 300, 300);
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "qr.png");
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(300, 300, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 300; x++) image.setRGB(x, y, qr.get(x, y) ? 0 : 0xffffff);
        }
        javax.imageio.ImageIO.write(image, "png", png);
        scan(splash, new Intent().putExtra("pickimage", true));
        Intent picker = shadowOf(splash).getNextStartedActivityForResult().intent;
        ArrayList<String> picked = new ArrayList<>();
        picked.add(png.getPath());
        shadowOf(splash).receiveResult(picker, Activity.RESULT_OK, new Intent().putStringArrayListExtra("select_result", picked));
        confirm("BitToy");
        Site.waitFor(() -> brandList().contains("\"BitToy\""));
        ShadowDialog.getLatestDialog().dismiss();

        GridView grid = grid(splash);
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(1), 1, 1);
        UiKit.idle(500);
        View tile = grid.getChildAt(1);
        assertEquals(View.VISIBLE, tile.findViewById(R.id.imageViewDel).getVisibility());
        tile.findViewById(R.id.imageViewDel).performClick();
        confirm("确定要移除该品牌吗");
        Site.waitFor(() -> !brandList().contains("\"BitToy\""));
        assertFalse(brandList().contains("\"BitToy\""));
        assertFalse(new File(Brand.getBrandConfigPath("BitToy")).exists());
        assertEquals(tiles, grid.getAdapter().getCount());
    }

    /** The splash lists the brands the site keeps for the signed-in user, and no other user's. */
    @Test
    public void usersBrandsFromTheSiteAreListed() throws Exception {
        Files.createDirectories(site.data.resolve("brandusers"));
        Files.write(site.data.resolve("brandusers/BitToy.properties"), "student01=1\n".getBytes());
        Files.write(site.data.resolve("brandusers/BitMake.properties"), "student02=1\n".getBytes());
        SplashActivity splash = chooser();
        assertEquals(4, grid(splash).getAdapter().getCount());
        assertEquals("BitToy", ((Brand) grid(splash).getAdapter().getItem(1)).idName);
    }

    /** The built-in BitMake brand asks for the app mode first; the create mode opens the project browser. */
    @Test
    public void bitMakeAsksAppModeThenStarts() throws Exception {
        SplashActivity splash = chooser();
        GridView grid = grid(splash);
        // a new user's tiles: the add tile, then the built-in BitMake and iMake, each once
        assertEquals(3, grid.getAdapter().getCount());
        int bitMake = grid.getAdapter().getCount() - 2;
        assertEquals(splash.getString(R.string.app_name), UiText.of(grid.getChildAt(bitMake)).trim());
        grid.performItemClick(grid.getChildAt(bitMake), bitMake, bitMake);
        Site.waitFor(() -> splash.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof AppModeFragment);
        splash.findViewById(R.id.imageViewExpertMode).performClick();
        assertEquals(0, AppConfig.getHostApp().getAppMode());
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(ProjectBrowserActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("BitMake", AppConfig.brandIdName);
    }

    /** A shared .imake file waits for the brand; the iMake tile hands it to the ScratchJr screen, which holds it; a binary one follows. */
    @Test
    public void iMakeOpensSharedProjectInScratchJr() throws Exception {
        File project = new File(RuntimeEnvironment.getApplication().getCacheDir(), "robot.imake");
        FileUtils.writeText("{\"name\":\"robot\"}", project.getPath());
        SplashActivity splash = chooser(Uri.fromFile(project));
        GridView grid = grid(splash);
        int iMake = grid.getAdapter().getCount() - 1;
        grid.performItemClick(grid.getChildAt(iMake), iMake, iMake);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(ScratchJrActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("iMake", AppConfig.brandIdName);
        ScratchJrActivity scratch = UiKit.open(ScratchJrActivity.class, next);
        assertEquals(project.getPath(), scratch.getProjectPath());
        assertTrue(splash.isFinishing());

        // with the brand chosen, a binary project (.imake.bin) goes to the ScratchJr screen too
        File bin = new File(project.getParent(), "robot.imake.bin");
        FileUtils.writeText("{\"name\":\"robot\"}", bin.getPath());
        SplashActivity again = UiKit.open(SplashActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class).setData(Uri.fromFile(bin)));
        Site.waitFor(() -> shadowOf(again).peekNextStartedActivity() != null);
        assertEquals(ScratchJrActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }
}
