package ui;

import android.content.res.Resources;
import android.view.Gravity;

import com.hjq.toast.IToastStyle;

/** The app's toast placement: centred near the bottom of the screen. */
public class ToastStyle implements IToastStyle {
    @Override
    public int getGravity() {
        return Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
    }

    @Override
    public int getXOffset() {
        return 0;
    }

    @Override
    public int getYOffset() {
        // 64dp above the bottom edge
        return Math.round(64 * Resources.getSystem().getDisplayMetrics().density);
    }
}
