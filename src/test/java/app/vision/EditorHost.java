package app.vision;

import android.view.View;

import com.daltavex.bitblockly.JSParser;
import com.daltavex.bitblockly.ui.BitBlocklyActivity;
import com.daltavex.bitcore.LocalService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import app.control.button.CameraController;
import ui.control.ControlPanel;

/**
 * The block editor as the camera, the program and the speech output see it: its camera
 * controller, its program runner and its local service. The editor screen itself cannot start
 * here (its block definition assets are not in the tree), so the test builds these parts the way
 * initActivity does and lays the camera view out at 480x640.
 */
public class EditorHost extends BitBlocklyActivity {
    public JSParser parser;
    public LocalService service;
    public CameraController cam;
    public ControlPanel panel;
    public final ArrayList<String> output = new ArrayList<>();

    public static EditorHost start() {
        EditorHost host = Robolectric.buildActivity(EditorHost.class).get();
        host.cam = new CameraController(host);
        host.parser = new JSParser(host.cam);
        host.setContentView(com.daltavex.bitmaker.R.layout.activity_bitblockly);
        host.panel = new ControlPanel(host.cam);
        View v = host.cam.getCameraView();
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 480, 640);
        host.cam.getOsdView().getViewTreeObserver().dispatchOnGlobalLayout();
        return host;
    }

    /** Runs a program (the code the blocks generate) and lets it start. */
    public void run(String code) {
        parser.parseCode(code, output);
        idle(300);
    }

    /** Lets the screen run until the condition holds, for at most 10 s; gives the condition. */
    public static boolean await(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle(50);
        }
        return condition.getAsBoolean();
    }

    public static void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        } while (System.currentTimeMillis() < end);
        ShadowLooper.idleMainLooper();
    }

    @Override
    public JSParser getJsParser() {
        return parser;
    }

    @Override
    public ControlPanel getBlocklyUiController() {
        return panel;
    }

    @Override
    public CameraController getHandlerProvider() {
        return cam;
    }

    @Override
    public LocalService getLocalService() {
        return service;
    }
}
