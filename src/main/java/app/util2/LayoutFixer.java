package app.util2;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

/**
 * In a fullscreen window the system does not shrink the content for the soft keyboard
 * (adjustResize is ignored). assist() makes the activity's content view follow the visible
 * window area, so focused inputs stay above the keyboard.
 */
public class LayoutFixer {
    private final View child;
    private final FrameLayout.LayoutParams params;
    private int usableHeightPrevious;

    public static void assist(Activity activity) {
        new LayoutFixer(activity);
    }

    private LayoutFixer(Activity activity) {
        FrameLayout content = activity.findViewById(android.R.id.content);
        child = content.getChildAt(0);
        params = (FrameLayout.LayoutParams) child.getLayoutParams();
        child.getViewTreeObserver().addOnGlobalLayoutListener(this::resizeToVisibleArea);
    }

    private void resizeToVisibleArea() {
        Rect r = new Rect();
        child.getWindowVisibleDisplayFrame(r);
        int usableHeight = r.bottom - r.top;
        if (usableHeight == usableHeightPrevious) return;
        int fullHeight = child.getRootView().getHeight();
        int keyboardHeight = fullHeight - usableHeight;
        // More than a quarter of the screen hidden means the keyboard is up.
        params.height = keyboardHeight > fullHeight / 4 ? fullHeight - keyboardHeight : FrameLayout.LayoutParams.MATCH_PARENT;
        child.requestLayout();
        usableHeightPrevious = usableHeight;
    }
}
