/*
 * A WebView that works as a nested scrolling child. onTouchEvent offers each vertical drag to the
 * parent before and after the page scrolls. When the parent moves the view, it shifts later events
 * so their coordinates stay consistent. The other overrides delegate to a
 * NestedScrollingChildHelper made in the constructor.
 */
package com.daltavex.bitsensorctrlcenter.website;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.Nullable;
import androidx.core.view.MotionEventCompat;
import androidx.core.view.NestedScrollingChild;
import androidx.core.view.NestedScrollingChildHelper;
import androidx.core.view.ViewCompat;

public class NestedWebView extends LollipopFixedWebView implements NestedScrollingChild {

    /**
     * Y of the previous event in the event's unshifted coordinates, corrected for any movement the
     * parent causes.
     */
    private int lastMotionY;
    /**
     * Filled by the helper with how far the view moved in its window during a dispatch; only index
     * 1, the Y part, is read.
     */
    private final int[] scrollOffset = new int[2];
    /**
     * Filled by the pre-scroll dispatch with what the parent consumed; index 1 is the vertical
     * amount.
     */
    private final int[] scrollConsumed = new int[2];
    /**
     * Total shift applied to events since the last ACTION_DOWN, added to every later event of the
     * gesture.
     */
    private int nestedYOffset;

    private NestedScrollingChildHelper nestedScrollHelper;

    public NestedWebView(Context context) {
        this(context, null);
    }

    public NestedWebView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.webViewStyle);
    }

    public NestedWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The helper is created before setNestedScrollingEnabled, because that override delegates
        // to it.
        nestedScrollHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return nestedScrollHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return nestedScrollHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, @Nullable int[] consumed, @Nullable int[] offsetInWindow) {
        return nestedScrollHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return nestedScrollHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return nestedScrollHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return nestedScrollHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean result = false;
        // The copy is changed by offsetLocation, so the caller's event keeps its own coordinates.
        MotionEvent motionEvent = MotionEvent.obtain(ev);
        final int action = MotionEventCompat.getActionMasked(motionEvent);
        if (action == MotionEvent.ACTION_DOWN) {
            nestedYOffset = 0;
        }
        // Y is read before the offset is applied, so lastMotionY and deltaY use the event's
        // unshifted coordinates.
        final int y = (int) motionEvent.getY();
        motionEvent.offsetLocation(0, nestedYOffset);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                result = super.onTouchEvent(motionEvent);
                lastMotionY = y;
                // Announces a vertical nested scroll on touch down so a parent can accept the
                // gesture.
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
                break;
            case MotionEvent.ACTION_MOVE:
                // For example, previous Y 500 and current Y 470 give deltaY 30, a drag upward. If
                // the parent consumes 10 and moves the view by -10, deltaY becomes 20 and
                // lastMotionY becomes 480.
                int deltaY = lastMotionY - y; //得出和上次的差值
                lastMotionY = y;
                if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {
                    deltaY -= scrollConsumed[1]; //重新计算Y轴位移，我们不再处理子View接收完的事件
                    lastMotionY = y - scrollOffset[1]; //类似上面事件，这里要更改下移动事件的Y值
                    motionEvent.offsetLocation(0, scrollOffset[1]);
                    nestedYOffset += scrollOffset[1];
                }
                // The scroll position is taken before the page handles the move, so the split
                // below is based on where the page started.
                int oldScrollY = getScrollY();
                result = super.onTouchEvent(motionEvent); //分发事件，现在事件是由子View处理
                // The page takes the rest of deltaY as far as its top, reported as consumed, and
                // what is left past the top is offered to the parent as unconsumed. Any shift this
                // causes is folded into the event, nestedYOffset and lastMotionY as above.
                int scrolledY = Math.max(0, oldScrollY + deltaY) - oldScrollY;
                // For example, with oldScrollY 5 and deltaY -20, scrolledY is 0 - 5 = -5: the page
                // reports 5 pixels toward its top as consumed, and -15 goes to the parent as
                // unconsumed.
                if (dispatchNestedScroll(0, scrolledY, 0, deltaY - scrolledY, scrollOffset)) {
                    motionEvent.offsetLocation(0, scrollOffset[1]);
                    nestedYOffset += scrollOffset[1];
                    lastMotionY -= scrollOffset[1];
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            // Both lift and cancel end the nested scroll, so the parent is not left waiting for
            // further deltas.
            case MotionEvent.ACTION_UP:
                result = super.onTouchEvent(motionEvent);
                stopNestedScroll();
                break;
        }
        return result;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        nestedScrollHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return nestedScrollHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        nestedScrollHelper.stopNestedScroll();
    }

}
