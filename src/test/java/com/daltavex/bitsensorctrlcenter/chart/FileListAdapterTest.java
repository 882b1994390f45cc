package com.daltavex.bitsensorctrlcenter.chart;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The data file list shows folders first, then files, each newest first. */
@RunWith(RobolectricTestRunner.class)
public class FileListAdapterTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void foldersComeFirstThenNewestFirst() throws Exception {
        File root = tmp.newFolder("data").getCanonicalFile();
        long[] times = {5, 1, 4, 2, 6, 3};
        for (int i = 0; i < times.length; i++) {
            File f = new File(root, (i % 2 == 0 ? "dir" : "log") + times[i]);
            if (i % 2 == 0) f.mkdir(); else f.createNewFile();
            f.setLastModified(times[i] * 1_000_000_000L);
        }
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FileListAdapter adapter = new FileListAdapter(activity, root.getPath() + "/");
        StringBuilder order = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) order.append(adapter.getItem(i).name).append(' ');
        assertEquals("dir6 dir5 dir4 log3 log2 log1", order.toString().trim());
    }
}
