package com.daltavex.bitsensorctrlcenter.website;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.daltavex.bitblockly.ui.BitBlocklyActivity;
import com.daltavex.bitmaker.R;
import com.daltavex.bitsensorctrlcenter.BitMakeService;
import com.daltavex.bitsensorctrlcenter.UiKit;
import com.daltavex.bitsensorctrlcenter.start.SplashActivity;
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

    /** The product's page opens its projects; a new project is made from the site's template and opened in the editor. */
    @Test
    public void newProjectComesFromProductTemplate() throws Exception {
        // the splash the login restarts is not followed here
        shadowOf(BrandChooseTest.login(site)).getNextStartedActivity();
        SplashActivity.downloadBrandConfig(new Handler(Looper.getMainLooper()), "BitToy");
        Site.waitFor(() -> new File(Brand.getBrandConfigPath("BitToy")).isFile());
        UiKit.bindService(BitMakeService.class);
        ToyProjectsActivity toys = UiKit.open(ToyProjectsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ToyProjectsActivity.class).putExtra("brandIdName", "BitToy"));
        UiKit.idle(1000);
        assertTrue(UiText.of(toys.getWindow().getDecorView()).contains("Robot Car"));

        toys.findViewById(R.id.textViewProgram).performClick();
        UiKit.idle(1000);
        assertTrue(toys.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof ToyProjectsFragment);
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
