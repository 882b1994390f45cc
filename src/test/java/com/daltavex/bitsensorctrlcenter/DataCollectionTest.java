package com.daltavex.bitsensorctrlcenter;

import static com.daltavex.bitsensorctrlcenter.LinkScreen.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import com.daltavex.bitcore.AppConfig;
import com.daltavex.bitmaker.R;
import com.daltavex.bitsensorctrlcenter.chart.ChartActivity;
import com.daltavex.bitsensorctrlcenter.chart.SensorFileActivity;
import com.daltavex.bitsensorctrlcenter.httpserver.HttpServerService;

import devicesim.BitDeviceSimulator;

/** Job 5: collection writes a file per sensor; the files are listed, one is charted, saved and shared. */
@RunWith(RobolectricTestRunner.class)
public class DataCollectionTest {

    static List<File> files(File dir) {
        if (!dir.exists()) return List.of();
        try (Stream<java.nio.file.Path> s = Files.walk(dir.toPath())) {
            return s.map(java.nio.file.Path::toFile).filter(f -> f.getName().endsWith(".txt")).collect(Collectors.toList());
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    @After
    public void tearDown() {
        DeviceCardsTest.endLink();
    }

    @Test
    public void collectedFilesAreListedChartedSavedAndShared() throws Exception {
        try (BitDeviceSimulator device = new BitDeviceSimulator("Home", 1, 2, 0x01020304L).setValue(0, 23).setValue(1, 55)) {
            MainActivity main = DeviceCardsTest.openMain(device);
            View card = DeviceCardsTest.card(main).getMyView();
            await("values", () -> DeviceCardsTest.text(card, R.id.home_humidity_text).contains("55%"));
            File dir = new File(AppConfig.getDeviceDir(AppConfig.makeFileName("Home", 1, 0x01020304L), 2));

            main.findViewById(R.id.viewShowCollection).performClick();
            LinkScreen.idle(300);
            UiKit.clickDialog("开始采集"); // nothing ticked: nothing starts
            assertNotNull(UiKit.find(UiKit.dialog().getWindow().getDecorView(), "采集未启动,未勾选设备！"));
            UiKit.dialog().dismiss();
            main.findViewById(R.id.viewShowCollection).performClick();
            LinkScreen.idle(300);
            android.app.Dialog options = UiKit.dialog();
            ListView devices = options.findViewById(R.id.listViewDevices);
            assertEquals(1, devices.getAdapter().getCount());
            CheckBox tick = devices.getAdapter().getView(0, null, devices).findViewById(R.id.checkBoxNeedCollect);
            tick.performClick();
            options.findViewById(R.id.imageViewSetValue).performClick(); // a local link, not the remote one: 1 s is allowed
            android.widget.NumberPicker picker = find(UiKit.dialog().getWindow().getDecorView(), android.widget.NumberPicker.class);
            assertEquals("1", picker.getDisplayedValues()[0]);
            picker.setValue(0);
            UiKit.clickDialog(main.getString(android.R.string.ok));
            assertEquals("采集间隔: 1秒", DeviceCardsTest.text(options.getWindow().getDecorView(), R.id.textViewInterval));
            UiKit.click(options.getWindow().getDecorView(), "开始采集");
            await("a file per sensor", () -> files(dir).size() >= 2);
            List<File> written = files(dir);
            assertTrue(written.toString(), written.stream().anyMatch(f -> f.getParentFile().getName().endsWith("1")));
            main.findViewById(R.id.viewShowCollection).performClick();
            LinkScreen.idle(300);
            UiKit.clickDialog(main.getString(android.R.string.ok));

            org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
            card.findViewById(R.id.imageViewShowChart).performClick();
            Intent open = shadowOf(main).getNextStartedActivity();
            assertEquals(SensorFileActivity.class.getName(), open.getComponent().getClassName());
            SensorFileActivity filesScreen = Robolectric.buildActivity(SensorFileActivity.class, open).setup().get();
            LinkScreen.idle(300);
            ListView page = find(filesScreen.findViewById(R.id.viewpager));
            assertNotNull(page);
            assertEquals(1, page.getAdapter().getCount());
            page.performItemClick(null, 0, 0);
            Intent chart = shadowOf(filesScreen).getNextStartedActivity();
            assertTrue(chart.getStringExtra("filePath").endsWith(".txt"));

            ChartActivity chartScreen = Robolectric.buildActivity(ChartActivity.class, chart).setup().get();
            ViewGroup layoutMain = chartScreen.findViewById(R.id.layoutMain);
            assertTrue(layoutMain.getChildAt(layoutMain.getChildCount() - 1) instanceof org.achartengine.GraphicalView);
            chartScreen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
            LinkScreen.idle(300);
            find(UiKit.dialog().getWindow().getDecorView()).performItemClick(null, 0, 0); // 分享曲线图
            LinkScreen.idle(300);
            UiKit.clickDialog("保存图片");
            File[] pictures = new File(AppConfig.pictureDir).listFiles((d, n) -> n.startsWith("曲线图_"));
            assertEquals(1, pictures.length);
            assertTrue(pictures[0].length() > 0);

            clearFileProviderRoots();
            chartScreen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
            LinkScreen.idle(300);
            find(UiKit.dialog().getWindow().getDecorView()).performItemClick(null, 1, 1); // 分享曲线数据文件
            Intent share = shadowOf(chartScreen).getNextStartedActivity();
            Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
            assertTrue(String.valueOf(send.getParcelableExtra(Intent.EXTRA_STREAM)).endsWith(".txt"));
        }
    }

    /** A data file with a blank line, as after editing it by hand, still opens as a chart. */
    @Test
    public void fileWithBlankLineIsCharted() throws Exception {
        Intent bind = new Intent(RuntimeEnvironment.getApplication(), HttpServerService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, bind.getComponent(), Robolectric.setupService(HttpServerService.class).onBind(bind));
        File log = new File(RuntimeEnvironment.getApplication().getCacheDir(), "T3.txt");
        Files.write(log.toPath(), "传感器名称\tT\n单位\t-\n时间\t数值\n2026-01-02 10:00:00\t21.5\n\n".getBytes("UTF-8"));
        ChartActivity chartScreen = Robolectric.buildActivity(ChartActivity.class, new Intent()
                .putExtra("sensorTitle", "T").putExtra("filePath", log.getPath())).setup().get();
        ViewGroup layoutMain = chartScreen.findViewById(R.id.layoutMain);
        assertTrue(layoutMain.getChildAt(layoutMain.getChildCount() - 1) instanceof org.achartengine.GraphicalView);
    }

    /**
     * FileProvider keeps each authority's roots in a static cache, which would still hold an
     * earlier test's files folder; the app process starts with it empty.
     */
    static void clearFileProviderRoots() throws Exception {
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    static ListView find(View v) {
        return find(v, ListView.class);
    }

    /** The first view of the given kind in the tree. */
    static <T extends View> T find(View v, Class<T> kind) {
        if (kind.isInstance(v)) return kind.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), kind);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A file with a value that is not a number is shown as its text, not drawn. */
    @Test
    public void aFileWithABadValueIsShownAsText() throws Exception {
        UiKit.setUpScreens();
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "t.txt");
        Files.writeString(file.toPath(), "传感器名称\tT\n单位\t℃\n2026-12-14 10:00:00\t12\n2026-12-14 10:00:01\tabc\n");
        ChartActivity chart = Robolectric.buildActivity(ChartActivity.class, new Intent()
                .putExtra("sensorTitle", "T").putExtra("filePath", file.getPath())).setup().get();
        assertEquals(View.GONE, chart.findViewById(R.id.layoutCtrls).getVisibility());
        assertTrue(((android.widget.TextView) chart.findViewById(R.id.textViewContent)).getText().toString().contains("abc"));
        ViewGroup layoutMain = chart.findViewById(R.id.layoutMain);
        for (int i = 0; i < layoutMain.getChildCount(); i++) assertTrue(!(layoutMain.getChildAt(i) instanceof org.achartengine.GraphicalView));
    }
}
