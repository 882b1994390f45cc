package com.daltavex.bitsensorctrlcenter;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import com.daltavex.bitsensorctrlcenter.httpserver.HttpServerService;

/** Test helpers: hand screens the local server's binder, find and tap what the user sees. */
public final class UiKit {
    private UiKit() {
    }

    /** What the running test started, ended last first by tearDown. */
    private static final List<Runnable> started = new ArrayList<>();
    private static Object startedIn;

    private static void track(Runnable end) {
        // an earlier test's leftovers belong to its own, finished environment
        if (startedIn != RuntimeEnvironment.getApplication()) started.clear();
        startedIn = RuntimeEnvironment.getApplication();
        started.add(end);
    }

    /** Hands screens the server's binder and closes dialogs an earlier test left (one-dialog guard). */
    public static void setUpScreens() {
        app.util.DialogHelper.dismissAll();
        bindService(HttpServerService.class);
    }

    /** Creates the service, hands its binder to screens that bind it; tearDown destroys it. */
    public static <T extends Service> T bindService(Class<T> type) {
        ServiceController<T> controller = Robolectric.buildService(type).create();
        track(controller::destroy);
        Intent bind = new Intent(RuntimeEnvironment.getApplication(), type);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, bind.getComponent(), controller.get().onBind(bind));
        return controller.get();
    }

    /** Starts the screen as the app does; tearDown closes it. */
    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        track(() -> controller.pause().stop().destroy());
        return controller.get();
    }

    /**
     * Closes the dialogs, screens and services the test started, last first, as the app's own exit
     * does, so their threads, sockets and receivers end; statics go back to a fresh start.
     */
    public static void tearDown() {
        app.util.DialogHelper.dismissAll();
        if (startedIn == RuntimeEnvironment.getApplication()) {
            for (int i = started.size() - 1; i >= 0; i--) started.get(i).run();
        }
        started.clear();
        com.daltavex.bitsensorctrlcenter.device.DeviceView.uiOperation = null;
        com.daltavex.bitblockly.BoardManager.setDeviceCode(-1);
        com.daltavex.bitblockly.BoardManager.setDeviceLevel(-1);
    }

    /** Runs the main looper through the next ms milliseconds. */
    public static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /** The text view showing text exactly, else the first one containing it. */
    public static TextView find(View root, String text) {
        TextView exact = search(root, text, true);
        return exact != null ? exact : search(root, text, false);
    }

    private static TextView search(View view, String text, boolean exact) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView) {
            String shown = ((TextView) view).getText().toString();
            if (exact ? shown.equals(text) : shown.contains(text)) return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = search(group.getChildAt(i), text, exact);
                if (found != null) return found;
            }
        }
        return null;
    }

    public static void click(View root, String text) {
        TextView view = find(root, text);
        assertNotNull("shown: " + text, view);
        view.performClick();
        idle(500);
    }

    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("a dialog is open", dialog);
        return dialog;
    }

    public static void clickDialog(String text) {
        click(dialog().getWindow().getDecorView(), text);
    }

    public static void clickPopup(String text) {
        click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), text);
    }

    /** A real PNG: white, with a square of the given colour over its middle half. */
    public static File writePng(File file, int size, int rgb, long modified) throws IOException {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                boolean inside = x >= size / 4 && x < size * 3 / 4 && y >= size / 4 && y < size * 3 / 4;
                image.setRGB(x, y, inside ? rgb : 0xffffff);
            }
        }
        file.getParentFile().mkdirs();
        ImageIO.write(image, "png", file);
        file.setLastModified(modified);
        return file;
    }
}
