// Stand-in for the RangeSeekBar library's RangeSeekBar, used here with one (left) thumb: a track
// from min to max (optionally in steps), a draggable thumb with its value shown above it in the
// indicator format, and optional tick-mark labels spread evenly under the track.
package com.jaygoo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.text.DecimalFormat;

public class RangeSeekBar extends View {
    private final SeekBar leftSeekBar = new SeekBar();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float min = 0, max = 100, step = 0;
    private DecimalFormat indicatorFormat = new DecimalFormat("0.#");
    private CharSequence[] tickMarks;
    private OnRangeChangedListener listener;
    private final float density;

    public RangeSeekBar(Context context) {
        this(context, null);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        paint.setTextSize(12 * density);
    }

    public SeekBar getLeftSeekBar() {
        return leftSeekBar;
    }

    public float getMaxProgress() {
        return max;
    }

    public void setRange(float min, float max) {
        setRange(min, max, 0);
    }

    /** minInterval > 0 makes the thumb snap to steps of that size. */
    public void setRange(float min, float max, float minInterval) {
        this.min = min;
        this.max = max;
        this.step = minInterval;
        setValue(leftSeekBar.progress, false);
    }

    public void setProgress(float value) {
        setValue(value, false);
    }

    public void setIndicatorTextDecimalFormat(String pattern) {
        indicatorFormat = new DecimalFormat(pattern);
        invalidate();
    }

    public void setTickMarkTextArray(CharSequence[] marks) {
        tickMarks = marks;
        requestLayout();
        invalidate();
    }

    public void setOnRangeChangedListener(OnRangeChangedListener listener) {
        this.listener = listener;
    }

    private void setValue(float value, boolean fromUser) {
        value = Math.max(min, Math.min(max, value));
        if (step > 0) value = min + Math.round((value - min) / step) * step;
        leftSeekBar.progress = value;
        invalidate();
        if (listener != null) listener.onRangeChanged(this, value, value, fromUser);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int h = (int) ((tickMarks != null ? 64 : 44) * density);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    private float left() {
        return getPaddingLeft() + 12 * density;
    }

    private float right() {
        return getWidth() - getPaddingRight() - 12 * density;
    }

    private float trackY() {
        return getPaddingTop() + 28 * density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float l = left(), r = right(), y = trackY();
        float x = max > min ? l + (leftSeekBar.progress - min) / (max - min) * (r - l) : l;
        paint.setStrokeWidth(3 * density);
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(l, y, r, y, paint);
        paint.setColor(Color.rgb(30, 136, 229));
        canvas.drawLine(l, y, x, y, paint);
        canvas.drawCircle(x, y, 10 * density, paint);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(indicatorFormat.format(leftSeekBar.progress), x, y - 14 * density, paint);
        if (tickMarks != null && tickMarks.length > 0) {
            paint.setColor(Color.GRAY);
            for (int i = 0; i < tickMarks.length; i++) {
                float tx = tickMarks.length == 1 ? l : l + i * (r - l) / (tickMarks.length - 1);
                canvas.drawText(tickMarks[i].toString(), tx, y + 28 * density, paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        float l = left(), r = right();
        float value = min + Math.max(0, Math.min(1, (event.getX() - l) / (r - l))) * (max - min);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                if (listener != null) listener.onStartTrackingTouch(this, true);
                setValue(value, true);
                return true;
            case MotionEvent.ACTION_MOVE:
                setValue(value, true);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setValue(value, true);
                getParent().requestDisallowInterceptTouchEvent(false);
                if (listener != null) listener.onStopTrackingTouch(this, true);
                return true;
            default:
                return false;
        }
    }
}
