package app.util;

import static com.daltavex.bitsensorctrlcenter.UiKit.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.media.MediaPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** stopAll silences every sound still playing, also after an earlier one finished. */
@RunWith(RobolectricTestRunner.class)
public class AudioHelperTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String sound(String name, int ms) throws Exception {
        String path = tmp.newFile(name).getPath();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(ms, 0));
        return path;
    }

    @Test
    public void stopAllStopsTheSoundsLeftAfterOneEnded() throws Exception {
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        AudioHelper.playFile(sound("click.wav", 100), 1f);
        AudioHelper.playFile(sound("music.mp3", 60_000), 1f);
        idle(500); // the click ends and releases its player
        assertEquals(ShadowMediaPlayer.State.END, org.robolectric.Shadows.shadowOf(players.get(0)).getState());

        AudioHelper.stopAll();
        assertFalse(players.get(1).isPlaying());
    }
}
