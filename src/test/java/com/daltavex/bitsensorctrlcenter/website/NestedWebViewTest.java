package com.daltavex.bitsensorctrlcenter.website;

import static org.junit.Assert.assertArrayEquals;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A drag in the page: what the page scrolls is not scrolled again by its nested-scrolling parent. */
@RunWith(RobolectricTestRunner.class)
public class NestedWebViewTest {

    /** A parent that takes vertical nested scrolls and keeps the last consumed and unconsumed. */
    private static class Parent extends FrameLayout {
        final int[] scrolled = new int[2];

        Parent(Context context) {
            super(context);
        }

        @Override
        public boolean onStartNestedScroll(View child, View target, int axes) {
            return true;
        }

        @Override
        public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
            scrolled[0] = dyConsumed;
            scrolled[1] = dyUnconsumed;
        }
    }

    @Test
    public void pageScrollsItsPartAndParentGetsOnlyWhatIsPastTheTop() {
        Context context = RuntimeEnvironment.getApplication();
        Parent parent = new Parent(context);
        NestedWebView page = new NestedWebView(context);
        parent.addView(page);

        page.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 300, 0));
        page.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 50, 280, 0));
        assertArrayEquals(new int[]{20, 0}, parent.scrolled); // finger up: the page scrolls down

        page.scrollTo(0, 5);
        page.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 50, 300, 0));
        assertArrayEquals(new int[]{-5, -15}, parent.scrolled); // finger down: 5 to the top, then the parent
    }
}
