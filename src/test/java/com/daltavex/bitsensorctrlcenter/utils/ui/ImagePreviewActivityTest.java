package com.daltavex.bitsensorctrlcenter.utils.ui;

import static com.daltavex.bitsensorctrlcenter.UiKit.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.daltavex.bitmaker.R;

/** The image viewer: steps through a folder's images newest first and mattes one locally. */
@RunWith(RobolectricTestRunner.class)
public class ImagePreviewActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @org.junit.After
    public void closeDialogs() {
        app.util.DialogHelper.dismissAll();
    }

    @Test
    public void stepsThroughTheFolderAndMattesLocally() throws Exception {
        setUpScreens();
        File dir = tmp.newFolder("blkImage");
        writePng(new File(dir, "old.png"), 60, 0x202020, 1_000_000_000L);
        File middle = writePng(new File(dir, "mid.png"), 60, 0x202020, 2_000_000_000L);
        writePng(new File(dir, "new.png"), 60, 0x202020, 3_000_000_000L);
        Intent intent = new Intent().putExtra("imgUrl", middle.getPath()).putExtra("showEditButton", true);
        Activity preview = Robolectric.buildActivity(ImagePreviewActivity.class, intent).setup().get();
        TextView name = preview.findViewById(R.id.textViewName);
        assertEquals("mid.png", name.getText().toString());
        preview.findViewById(R.id.textViewNext).performClick();
        assertEquals("old.png", name.getText().toString());
        preview.findViewById(R.id.textViewNext).performClick(); // the last stays
        assertEquals("old.png", name.getText().toString());
        preview.findViewById(R.id.textViewPrev).performClick();
        preview.findViewById(R.id.textViewPrev).performClick();
        assertEquals("new.png", name.getText().toString());

        preview.findViewById(R.id.buttonEdit).performClick();
        clickPopup("本地抠图");
        clickDialog(preview.getString(android.R.string.ok));
        File matte = new File(dir, "new_抠图.png");
        for (int i = 0; i < 500 && !name.getText().toString().equals(matte.getName()); i++) {
            Thread.sleep(20);
            idle(50);
        }
        assertEquals(matte.getName(), name.getText().toString());
        BufferedImage image = ImageIO.read(matte);
        assertTrue(image.getColorModel().hasAlpha());
        assertEquals(0, image.getRGB(59, 59) >>> 24); // white background: clear
        assertEquals(0xff202020, image.getRGB(30, 30)); // the dark middle: kept
    }

    /** A large photo is matted from a reduced copy; the photo itself stays as it was. */
    @Test
    public void largePhotoMatteKeepsThePhoto() throws Exception {
        setUpScreens();
        File photo = writePng(new File(tmp.newFolder("blkImage"), "big.png"), 1000, 0x202020, 1_000_000_000L);
        byte[] before = Files.readAllBytes(photo.toPath());
        Activity preview = Robolectric.buildActivity(ImagePreviewActivity.class,
                new Intent().putExtra("imgUrl", photo.getPath()).putExtra("showEditButton", true)).setup().get();
        TextView name = preview.findViewById(R.id.textViewName);
        preview.findViewById(R.id.buttonEdit).performClick();
        clickPopup("本地抠图");
        clickDialog(preview.getString(android.R.string.ok));
        for (int i = 0; i < 1500 && !name.getText().toString().equals("big_抠图.png"); i++) {
            Thread.sleep(20);
            idle(50);
        }
        assertEquals("big_抠图.png", name.getText().toString());
        assertArrayEquals(before, Files.readAllBytes(photo.toPath()));
    }
}
