package com.daltavex.bitblockly.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.daltavex.bitcore.AppConfig;
import com.daltavex.bitmaker.R;
import com.daltavex.bitsensorctrlcenter.httpserver.HttpServerService;
import com.daltavex.bitsensorctrlcenter.website.Site;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import app.vision.EditorHost;

/** The AI model manager: a model is downloaded from the site and unpacked, its labels are read, and it can be deleted. */
@RunWith(RobolectricTestRunner.class)
public class AIModelManageTest {

    @Test
    public void modelIsDownloadedReadAndDeleted() throws Exception {
        Site site = new Site();
        try {
            Intent bind = new Intent(RuntimeEnvironment.getApplication(), HttpServerService.class);
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                    bind, bind.getComponent(), Robolectric.setupService(HttpServerService.class).onBind(bind));
            AIModelManageActivity screen = Robolectric.buildActivity(AIModelManageActivity.class).setup().get();
            EditorHost.idle(200);
            View root = screen.getWindow().getDecorView();
            assertNotNull(BlockEditorTest.findText(root, "80 kinds of objects"));
            BlockEditorTest.findText(root, "下载").performClick();
            EditorHost.idle(200);
            BitBlocklyPreferenceTest.button(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                    screen.getString(android.R.string.ok)).performClick();
            File model = new File(AppConfig.getAiModuleDir(), "ncnn_yolov4_80");
            assertTrue(EditorHost.await(() -> BlockEditorTest.findText(root, screen.getString(R.string.delete)) != null));
            AIModelManageActivity.ModelConfig config = AIModelManageActivity.loadModelConfig("ncnn_yolov4_80");
            assertEquals(80, config.labels.size());
            assertFalse(new File(AppConfig.getAiModuleDir(), "ncnn_yolov4_80.zip").exists());

            ShadowDialog.getLatestDialog().dismiss(); // the download's message
            BitBlocklyPreferenceTest.button(root, screen.getString(R.string.delete)).performClick();
            EditorHost.idle(200);
            BitBlocklyPreferenceTest.button(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                    screen.getString(android.R.string.ok)).performClick();
            EditorHost.idle(200);
            assertFalse(model.exists());
            assertNotNull(BlockEditorTest.findText(root, "下载")); // the row now offers the download
        } finally {
            site.stop();
        }
    }
}
