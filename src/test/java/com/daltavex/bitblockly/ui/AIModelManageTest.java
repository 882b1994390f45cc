package com.daltavex.bitblockly.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.daltavex.bitcore.AppConfig;
import com.daltavex.bitmaker.R;
import com.daltavex.bitsensorctrlcenter.httpserver.HttpServerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.vision.EditorHost;

/** The AI model manager: an installed model's labels are read, and the model can be deleted. */
@RunWith(RobolectricTestRunner.class)
public class AIModelManageTest {

    @Test
    public void installedModelIsReadAndDeleted() throws Exception {
        File model = new File(AppConfig.getAiModuleDir(), "ncnn_yolov4_80");
        model.mkdirs();
        String conf = "outnet=output\nlabelcount=2\nperson\nbicycle\n";
        Files.write(new File(model, "en.conf").toPath(), conf.getBytes(StandardCharsets.UTF_8));
        Files.write(new File(model, "cn.conf").toPath(), conf.getBytes(StandardCharsets.UTF_8));
        AIModelManageActivity.ModelConfig config = AIModelManageActivity.loadModelConfig("ncnn_yolov4_80");
        assertEquals(2, config.labels.size());
        assertEquals("bicycle", config.labels.get(1));

        Intent bind = new Intent(RuntimeEnvironment.getApplication(), HttpServerService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, bind.getComponent(), Robolectric.setupService(HttpServerService.class).onBind(bind));
        AIModelManageActivity screen = Robolectric.buildActivity(AIModelManageActivity.class).setup().get();
        EditorHost.idle(200);
        View root = screen.getWindow().getDecorView();
        assertNotNull(BlockEditorTest.findText(root, "80 kinds of objects"));
        BitBlocklyPreferenceTest.button(root, screen.getString(R.string.delete)).performClick();
        EditorHost.idle(200);
        BitBlocklyPreferenceTest.button(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                screen.getString(android.R.string.ok)).performClick();
        EditorHost.idle(200);
        assertFalse(model.exists());
        assertNotNull(BlockEditorTest.findText(root, "下载")); // the row now offers the download
    }
}
