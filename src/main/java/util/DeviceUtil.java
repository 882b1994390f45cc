package util;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

/**
 * Window set-up for the doodle dialogs, whose own layout draws the backdrop.
 */
public class DeviceUtil {

    /**
     * fillScreen: the window covers the screen on a transparent background, so the layout's
     * backdrop shows and takes the taps; dimBehind: the screen behind is dimmed or not.
     */
    public static void applyWindowStyle(Window window, boolean fillScreen, boolean dimBehind) {
        if (window == null) return;
        if (fillScreen) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        if (dimBehind) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
    }
}
