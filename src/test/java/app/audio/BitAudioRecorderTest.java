package app.audio;

import static com.daltavex.bitsensorctrlcenter.UiKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.daltavex.bitmaker.R;
import com.daltavex.bitsensorctrlcenter.FileBrowserActivity;

/** Recording: the record dialog of the audio browser, and a second start while recording. */
@RunWith(RobolectricTestRunner.class)
public class BitAudioRecorderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @org.junit.After
    public void closeDialogs() {
        app.util.DialogHelper.dismissAll();
    }

    private static String recordingName() {
        return "声音_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA).format(new Date()) + ".m4a";
    }

    @Test
    public void recordDialogCountsAndADiscardDeletesTheRecording() throws Exception {
        setUpScreens();
        File dir = tmp.newFolder("blkRecord");
        Activity browser = Robolectric.buildActivity(FileBrowserActivity.class, new Intent()
                .putExtra("rootPath", dir.getPath()).putExtra("showAdd", true)
                .putExtra("audioRecordMode", true).putExtra("fileExt", "*.wav*.m4a*.mp3")).setup().get();
        browser.findViewById(R.id.imageViewAdd).performClick();
        idle(500);
        String before = recordingName();
        clickPopup(browser.getString(R.string.new_record));
        // The recorder writes <folder>/声音_<time>.m4a; stand in for its bytes.
        new File(dir, before).createNewFile();
        new File(dir, recordingName()).createNewFile();
        int made = dir.list().length;

        dialog().findViewById(R.id.imageViewCtrl).performClick();
        idle(1100);
        TextView status = dialog().findViewById(R.id.textViewStatus);
        assertEquals("1 / 600 s", status.getText().toString());
        dialog().findViewById(R.id.imageViewCtrl).performClick();
        assertTrue(status.getText().toString().endsWith("▶︎"));
        clickDialog(browser.getString(android.R.string.cancel));
        assertEquals(made - 1, dir.list().length);
    }

    @Test
    public void aSecondStartStopsTheFirstAndRecordsAgain() throws Exception {
        BitAudioRecorder recorder = new BitAudioRecorder();
        recorder.setOutputPath(tmp.newFile("a.m4a").getPath());
        int[] stops = new int[2];
        recorder.startRecord(callback(stops, 0));
        recorder.startRecord(callback(stops, 1));
        assertEquals(1, stops[0]);
        assertEquals("the second recording runs", 0, stops[1]);
        recorder.stopRecord();
        assertEquals(1, stops[1]);
    }

    private static BitAudioRecorder.RecordCallback callback(int[] stops, int index) {
        return new BitAudioRecorder.RecordCallback() {
            @Override
            public void onProgress(int duration) {
            }

            @Override
            public void onStop() {
                stops[index]++;
            }
        };
    }
}
