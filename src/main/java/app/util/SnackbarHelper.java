/*
 * Wraps a Snackbar in a weak reference and offers chainable styling before show. Each setter and
 * show fetch it through getSnackbar and do nothing once it has been collected. The two factories
 * create long or short snackbars with a dark grey default background.
 */
package app.util;

import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.material.snackbar.Snackbar;

import java.lang.ref.WeakReference;

public class SnackbarHelper {

    /**
     * Held weakly, so this helper does not keep the snackbar or its view alive.
     */
    private final WeakReference<Snackbar> snackbarRef;

    private SnackbarHelper(WeakReference<Snackbar> snackbarRef) {
        this.snackbarRef = snackbarRef;
    }

    public static SnackbarHelper makeLong(View view, String text) {
        WeakReference<Snackbar> snackbar1 = new WeakReference<>(Snackbar.make(view, text, Snackbar.LENGTH_LONG));
        // Applies the default background immediately; later style calls override it.
        return new SnackbarHelper(snackbar1).setBackground(0xFF323232);
    }

    public static SnackbarHelper makeShort(View view, String text) {
        WeakReference<Snackbar> weakReference = new WeakReference<>(Snackbar.make(view, text, Snackbar.LENGTH_SHORT));
        return new SnackbarHelper(weakReference).setBackground(0xFF323232);
    }

    public SnackbarHelper setBackground(int color) {
        if(getSnackbar() != null) getSnackbar().getView().setBackgroundColor(color);
        return this;
    }

    public SnackbarHelper setInfoStyle() {
        if(getSnackbar() != null) getSnackbar().getView().setBackgroundColor(0xFF4CB04E);
        return this;
    }

    public SnackbarHelper setWarningStyle() {
        if(getSnackbar() != null) getSnackbar().getView().setBackgroundColor(0xFFF44336);
        return this;
    }

    /**
     * Returns null once the weak reference has been cleared.
     */
    public Snackbar getSnackbar() {
        if(snackbarRef != null && snackbarRef.get() != null) {
            return snackbarRef.get();
        } else {
            return null;
        }
    }

    /**
     * 出现方向，默认底部
     * @param i 布局的 gravity
     * @return this
     */
    public SnackbarHelper setGravity(int i) {
        if(getSnackbar() != null) {
            // The new FrameLayout params copy only the current width and height, so other layout
            // settings such as margins are not carried over.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(getSnackbar().getView().getLayoutParams().width,getSnackbar().getView().getLayoutParams().height);
            layoutParams.gravity = i;
            getSnackbar().getView().setLayoutParams(layoutParams);
        }
        return this;
    }

    /**
     * 动作
     */
    public SnackbarHelper setAction(CharSequence s, View.OnClickListener onClickListener) {
        if(getSnackbar() != null) {
            // Forces the action text to white whatever background style is set.
            getSnackbar().setActionTextColor(Color.WHITE);
            getSnackbar().setAction(s, onClickListener);
        }
        return this;
    }

    /**
     * Logs every call. If the snackbar has been collected, nothing is shown and only a log entry
     * remains.
     */
    public void show() {
        Log.e("Jet","show()");
        if(getSnackbar() != null) {
            Log.e("Jet","show");
            getSnackbar().show();
        }
        else {
            Log.e("Jet","已经被回收");
        }
    }

    public SnackbarHelper setAlertStyle() {
        if(getSnackbar() != null) getSnackbar().getView().setBackgroundColor(0xFFFEA700);
        return this;
    }
}
