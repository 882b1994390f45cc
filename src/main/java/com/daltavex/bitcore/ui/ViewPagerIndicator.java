package com.daltavex.bitcore.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

/**
 * A row of short line segments under a ViewPager, one per page; the current page's segment is
 * drawn bright and the others dim. It follows the pager while it scrolls. When selectable, a tap
 * on a segment moves the pager to that page. setViewPager may be called again after the adapter's
 * data changed: the listener moves to the new pager and the page count is read again.
 */
public class ViewPagerIndicator extends View {
    private final Paint activePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint inactivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager viewPager;
    private boolean selectable = false;
    private int current = 0;
    private float offset = 0;

    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            current = position;
            offset = positionOffset;
            invalidate();
        }

        @Override
        public void onPageSelected(int position) {
            current = position;
            offset = 0;
            invalidate();
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    public ViewPagerIndicator(Context context) {
        this(context, null);
    }

    public ViewPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        activePaint.setColor(Color.WHITE);
        inactivePaint.setColor(Color.argb(0x60, 0xFF, 0xFF, 0xFF));
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public void setViewPager(ViewPager pager) {
        if (viewPager != null)
            viewPager.removeOnPageChangeListener(pageListener);
        viewPager = pager;
        if (pager != null) {
            pager.addOnPageChangeListener(pageListener);
            current = pager.getCurrentItem();
        }
        offset = 0;
        invalidate();
    }

    private int getPageCount() {
        if (viewPager == null || viewPager.getAdapter() == null)
            return 0;
        return viewPager.getAdapter().getCount();
    }

    /** Width of one segment slot; segments fill at most a third of the view, centred. */
    private float getSlotWidth(int count) {
        float available = getWidth() - getPaddingLeft() - getPaddingRight();
        float slot = getHeight() * 6f;
        return Math.min(slot, available / Math.max(count, 1));
    }

    private float getStartX(int count, float slot) {
        float available = getWidth() - getPaddingLeft() - getPaddingRight();
        return getPaddingLeft() + (available - slot * count) / 2f;
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);
        int count = getPageCount();
        if (count <= 1) return;
        float slot = getSlotWidth(count);
        float startX = getStartX(count, slot);
        float top = getPaddingTop();
        float bottom = getHeight() - getPaddingBottom();
        float gap = slot / 8f;
        float radius = (bottom - top) / 2f;
        for (int i = 0; i < count; i++) {
            float left = startX + i * slot + gap;
            canvas.drawRoundRect(left, top, left + slot - 2 * gap, bottom, radius, radius, inactivePaint);
        }
        float left = startX + (current + offset) * slot + gap;
        canvas.drawRoundRect(left, top, left + slot - 2 * gap, bottom, radius, radius, activePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int count = getPageCount();
        if (!selectable || count <= 1)
            return super.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_UP) {
            float slot = getSlotWidth(count);
            int page = (int) ((event.getX() - getStartX(count, slot)) / slot);
            if (page >= 0 && page < count)
                viewPager.setCurrentItem(page);
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
