package speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.daltavex.bitsensorctrlcenter.BitMakeService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import app.vision.EditorHost;

/** Speech output: what a program says is spoken by the local service's speaker. */
@RunWith(RobolectricTestRunner.class)
public class SpeechOutputTest {
    private final File spoken = new File(RuntimeEnvironment.getApplication().getCacheDir(), "spoken.txt");

    @After
    public void tearDown() {
        System.clearProperty("bitmaker.tts.out");
    }

    @Test
    public void aProgramSpeaksThroughTheServiceSpeaker() throws Exception {
        System.setProperty("bitmaker.tts.out", spoken.getPath());
        EditorHost host = EditorHost.start();
        host.service = Robolectric.setupService(BitMakeService.class);
        host.parser.onServiceConnected(host.service);
        EditorHost.idle(1000);
        assertFalse("model files are looked for in the app cache",
                BaiduSpeaker.cacheDir == null || BaiduSpeaker.cacheDir.startsWith("null"));

        host.run("BitBlockly.SetVoice('1', 7, 6); BitBlockly.Speak('温度是25度');"
                + "BitBlockly.Speak(''); BitBlockly.Print(BitBlockly.IsSpeaking());"
                + "BitBlockly.Delay(0.5); BitBlockly.Print(BitBlockly.IsSpeaking());");
        EditorHost.await(() -> host.output.size() == 2);
        assertEquals(List.of("温度是25度"), Files.readAllLines(spoken.toPath(), StandardCharsets.UTF_8));
        assertEquals("speaking, then done", List.of("true", "false"), host.output);

        host.service.getBackgroundTask().release();
        host.service.getBackgroundTask().speak("不再说");
        assertTrue(Files.readAllLines(spoken.toPath(), StandardCharsets.UTF_8).size() == 1);
    }
}
