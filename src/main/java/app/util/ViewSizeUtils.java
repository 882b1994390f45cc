package app.util;

import android.view.View;
import android.view.ViewGroup;

/**
 * Sets the size and position (margins) of a view through its layout params. Scaled variants
 * multiply the pixel values by the canvas scale; a size of -1 keeps the current one.
 */
public class ViewSizeUtils {

    private static ViewGroup.MarginLayoutParams marginParams(View view) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            return (ViewGroup.MarginLayoutParams) lp;
        }
        if (lp == null) {
            return new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        return new ViewGroup.MarginLayoutParams(lp);
    }

    /**
     * Width and height in pixels times the scales; -1 keeps that side as it is.
     */
    public static void setSizeScaled(View view, int width, int height, float scaleX, float scaleY) {
        ViewGroup.MarginLayoutParams lp = marginParams(view);
        if (width != -1) {
            lp.width = Math.round(width * scaleX);
        }
        if (height != -1) {
            lp.height = Math.round(height * scaleY);
        }
        view.setLayoutParams(lp);
    }

    /**
     * Left and top margins in pixels times the scales.
     */
    public static void setMarginScaled(View view, int left, int top, float scaleX, float scaleY) {
        ViewGroup.MarginLayoutParams lp = marginParams(view);
        lp.leftMargin = Math.round(left * scaleX);
        lp.topMargin = Math.round(top * scaleY);
        view.setLayoutParams(lp);
    }

    public static void setSizeAndMarginScaled(View view, int left, int top, int width, int height, float scaleX, float scaleY) {
        setMarginScaled(view, left, top, scaleX, scaleY);
        setSizeScaled(view, width, height, scaleX, scaleY);
    }

    /**
     * Width and height in dp.
     */
    public static void setSizeDp(View view, int widthDp, int heightDp) {
        setSizeScaled(view, AppUtils2.dpToPx(view.getContext(), widthDp), AppUtils2.dpToPx(view.getContext(), heightDp), 1f, 1f);
    }
}
