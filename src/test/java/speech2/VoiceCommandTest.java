package speech2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.daltavex.bitmaker.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.vision.EditorHost;

/**
 * Voice control of a chosen panel (a device card, the editor's program): the popup listens, the
 * recognition engine hears what the run gives it, and the matching command runs on the panel.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceCommandTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final VoiceController voice = new VoiceController(activity);
    /** What the panel's commands did, as "text=value". */
    private final List<String> done = new ArrayList<>();
    private final ArrayList<VoiceController.AsrCommand> cmds = new ArrayList<>();

    /** A panel whose commands are run by their owners, as a device card runs its rows. */
    private final AsrPanel card = new AsrPanel() {
        public boolean canShowAsrDialog() { return true; }
        public void deselectForAsr() { }
        public void doCommand(VoiceController.MatchResult r) { cmds.get(r.index).getOwner().dispatch(r.value); }
        public void doCommand(int position) { cmds.get(position).getOwner().fire(); }
        public ArrayList<VoiceController.AsrCommand> getAsrCmds() { return cmds; }
    };

    private void command(String text) {
        cmds.add(new VoiceController.AsrCommand(new AsrResultDispatcher(text, null,
                (src, value, f) -> done.add(src + "=" + value)), text));
    }

    private void choose() {
        command("开灯");
        command("前进");
        command("打开#号门");
        command("@未识别");
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        root.addView(voice.createPopupView());
        voice.setTarget(card, "005");
    }

    @After
    public void tearDown() {
        voice.release();
        System.clearProperty("bitmaker.asr.text");
        System.clearProperty("bitmaker.wp.word");
    }

    private void say(String text) {
        System.setProperty("bitmaker.asr.text", text);
        int before = done.size();
        voice.showAndStart();
        EditorHost.await(() -> done.size() > before && voice.createPopupView().getVisibility() == View.GONE);
    }

    @Test
    public void anArgumentOrNoMatchReachesTheChosenPanel() {
        choose();
        View popup = voice.createPopupView();
        assertEquals("005", ((TextView) popup.findViewById(R.id.textViewAsrDeviceName)).getText().toString());
        say("前进三");
        assertEquals(List.of("前进=3"), done);
        assertEquals("前进三", ((TextView) popup.findViewById(R.id.textViewPartialResult)).getText().toString());
        assertEquals("the popup closes", View.GONE, popup.getVisibility());
        say("唱首歌");
        assertEquals("what matches nothing runs the fallback", "@未识别=null", done.get(1));
    }

    @Test
    public void theWakeWordStartsListeningAndIsNotPartOfTheCommand() {
        System.setProperty("bitmaker.wp.word", "你好比特");
        System.setProperty("bitmaker.asr.text", "你好比特开灯");
        choose();
        EditorHost.await(() -> !done.isEmpty());
        assertEquals(List.of("开灯=null"), done);
    }

    @Test
    public void numbersAndSlotsAreTakenFromWhatWasSaid() {
        choose();
        assertEquals(-5, voice.matchCommand("前进负五").value);
        assertEquals(35, voice.matchCommand("前进三十五").value);
        VoiceController.MatchResult exact = voice.matchCommand("开灯");
        assertEquals(0, exact.index);
        assertNull(exact.value);
        VoiceController.MatchResult slot = voice.matchCommand("打开三号门");
        assertEquals(2, slot.index);
        assertEquals("三", slot.value);
        assertTrue(slot.fuzzy);
        assertNull(voice.matchCommand("唱首歌"));
    }
}
