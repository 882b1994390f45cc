// Stand-in for the OptionMenuView library's PopupMenuView (the app's build of it takes the app's
// menu.PopupMenuItem rows): a PopupWindow holding an OptionMenuView, placed beside an anchor view
// on the first side (site) where it fits on screen. A click on an entry goes to the listener and
// closes the popup when the listener returns true.
package me.kareluo.ui;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;

import menu.PopupMenuItem;

public class PopupMenuView extends PopupWindow {
    public static final int SITE_TOP = 0;
    public static final int SITE_LEFT = 1;
    public static final int SITE_RIGHT = 2;
    public static final int SITE_BOTTOM = 3;

    private final OptionMenuView menuView;
    private final List<OptionMenu> menuItems = new ArrayList<>();
    private OptionMenuView.OnOptionMenuClickListener listener;
    private int[] sites = {SITE_BOTTOM, SITE_TOP, SITE_RIGHT, SITE_LEFT};

    @SuppressWarnings("unchecked")
    public PopupMenuView(Context context) {
        super(context);
        menuView = new OptionMenuView(context);
        menuView.setOrientation(OptionMenuView.HORIZONTAL);
        menuView.setOnOptionMenuClickListener((position, menu) -> {
            if (listener == null || listener.onOptionMenuClick(position, menu)) dismiss();
            return true;
        });
        setContentView(menuView);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new ColorDrawable(0xEE333333));
        setFocusable(true);
        setOutsideTouchable(true);
    }

    /** LinearLayout.HORIZONTAL (0) or VERTICAL (1). */
    public void setOrientation(int orientation) {
        menuView.setOrientation(orientation);
    }

    public void setMenuItems(List<? extends OptionMenu> items) {
        menuItems.clear();
        menuItems.addAll(items);
    }

    /** The live list: entries added to it show the next time the popup opens. */
    @SuppressWarnings("unchecked")
    public <T extends OptionMenu> List<T> getMenuItems() {
        return (List<T>) menuItems;
    }

    public void setOnMenuClickListener(OptionMenuView.OnOptionMenuClickListener<? super PopupMenuItem> listener) {
        this.listener = listener;
    }

    /** Sides of the anchor to try, in order (SITE_*). */
    public void setSites(int... sites) {
        if (sites.length > 0) this.sites = sites.clone();
    }

    /** Builds the rows and returns the popup's height. */
    public int b() {
        measureContent();
        return menuView.getMeasuredHeight();
    }

    public void show(View anchor) {
        show(anchor, new Point(0, 0));
    }

    /** Beside the anchor, moved by origin. */
    public void show(View anchor, Point origin) {
        int[] loc = new int[2];
        anchor.getLocationOnScreen(loc);
        Rect a = new Rect(loc[0], loc[1], loc[0] + anchor.getWidth(), loc[1] + anchor.getHeight());
        a.offset(origin.x, origin.y);
        place(anchor, a);
    }

    /** Left edge at anchor left + dx, beside the anchor on the first site that fits. */
    public void m(View anchor, Point origin, int dx, int dy) {
        int[] loc = new int[2];
        anchor.getLocationOnScreen(loc);
        int x = loc[0] + origin.x + dx;
        int y = loc[1] + origin.y + dy;
        place(anchor, new Rect(x, y, x, y + anchor.getHeight()));
    }

    /** Right edge at anchor left + dx (dx = anchor width puts it at the anchor's right end). */
    public void n(View anchor, Point origin, int dx, int dy) {
        measureContent();
        int[] loc = new int[2];
        anchor.getLocationOnScreen(loc);
        int x = loc[0] + origin.x + dx - menuView.getMeasuredWidth();
        int y = loc[1] + origin.y + dy;
        place(anchor, new Rect(x, y, x, y + anchor.getHeight()));
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        measureContent();
        super.showAtLocation(parent, gravity, x, y);
    }

    private void measureContent() {
        menuView.setOptionMenus(menuItems);
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        menuView.measure(unspecified, unspecified);
    }

    private void place(View anchor, Rect a) {
        measureContent();
        int w = menuView.getMeasuredWidth();
        int h = menuView.getMeasuredHeight();
        Rect screen = new Rect();
        anchor.getWindowVisibleDisplayFrame(screen);
        Point best = null;
        for (int site : sites) {
            Point p = siteOrigin(site, a, w, h);
            if (best == null) best = p;
            if (p.x >= screen.left && p.y >= screen.top && p.x + w <= screen.right && p.y + h <= screen.bottom) {
                best = p;
                break;
            }
        }
        super.showAtLocation(anchor, Gravity.TOP | Gravity.START, best.x, best.y);
    }

    private static Point siteOrigin(int site, Rect a, int w, int h) {
        switch (site) {
            case SITE_TOP:
                return new Point(a.left, a.top - h);
            case SITE_LEFT:
                return new Point(a.left - w, a.top);
            case SITE_RIGHT:
                return new Point(a.right, a.top);
            default:
                return new Point(a.left, a.bottom);
        }
    }
}
