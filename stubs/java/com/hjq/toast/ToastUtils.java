// Stand-in for the Toast library's ToastUtils: one platform Toast, made in init(), whose text is
// replaced and shown on the main thread by each show() call.
package com.hjq.toast;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public final class ToastUtils {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static Application application;
    private static Toast toast;

    private ToastUtils() {
    }

    /** Must run on the main thread, as an Application's onCreate does. */
    public static void init(Application app) {
        application = app;
        toast = Toast.makeText(app, "", Toast.LENGTH_SHORT);
    }

    public static void initStyle(IToastStyle style) {
        getToast().setGravity(style.getGravity(), style.getXOffset(), style.getYOffset());
    }

    public static Toast getToast() {
        if (toast == null) {
            throw new IllegalStateException("ToastUtils.init has not been called");
        }
        return toast;
    }

    public static void show(CharSequence text) {
        Toast t = getToast();
        if (text == null || text.length() == 0) return;
        runOnMain(() -> {
            t.setText(text);
            t.show();
        });
    }

    public static void show(int resId) {
        show(application.getText(resId));
    }

    public static void cancel() {
        if (toast != null) runOnMain(toast::cancel);
    }

    private static void runOnMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            MAIN.post(r);
        }
    }
}
