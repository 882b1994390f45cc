package com.daltavex.bitcore.ui.joystick;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import gesture.GestureListener;

/**
 * On-screen stick: a base circle and a knob that follows the finger. The listener gets onEnd when
 * the stick is pressed, onScroll(direction, ratio) while it moves, and onStart when it is let go
 * and springs back to the centre; this is the order both joystick screens handle. Direction is in
 * degrees, 90 straight up and -90 straight down; ratio is the distance from the centre, 0..1.
 */
public class Joystick extends View {

    public enum MotionConstraint {
        NONE,
        HORIZONTAL,
        VERTICAL
    }

    private final Paint basePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint knobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private GestureListener listener = null;
    private MotionConstraint constraint = MotionConstraint.NONE;
    private float knobX = 0;
    private float knobY = 0;

    public Joystick(Context context) {
        this(context, null);
    }

    public Joystick(Context context, AttributeSet attrs) {
        super(context, attrs);
        basePaint.setColor(Color.argb(0x60, 0x90, 0x90, 0x90));
        knobPaint.setColor(Color.rgb(0x21, 0x96, 0xF3));
    }

    public void setJoystickListener(GestureListener listener) {
        this.listener = listener;
    }

    public void setMotionConstraint(MotionConstraint constraint) {
        this.constraint = constraint == null ? MotionConstraint.NONE : constraint;
    }

    public MotionConstraint getMotionConstraint() {
        return constraint;
    }

    private float getRadius() {
        return Math.min(getWidth(), getHeight()) / 2f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float r = getRadius();
        canvas.drawCircle(cx, cy, r, basePaint);
        canvas.drawCircle(cx + knobX, cy + knobY, r / 3f, knobPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                if (listener != null) {
                    listener.onEnd();
                }
                moveKnob(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                moveKnob(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                knobX = 0;
                knobY = 0;
                invalidate();
                if (listener != null) {
                    listener.onStart();
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void moveKnob(float x, float y) {
        float r = getRadius() * 2f / 3f;
        if (r <= 0) {
            return;
        }
        float dx = x - getWidth() / 2f;
        float dy = y - getHeight() / 2f;
        if (constraint == MotionConstraint.HORIZONTAL) {
            dy = 0;
        } else if (constraint == MotionConstraint.VERTICAL) {
            dx = 0;
        }
        float dist = (float) Math.hypot(dx, dy);
        if (dist > r) {
            dx = dx * r / dist;
            dy = dy * r / dist;
            dist = r;
        }
        knobX = dx;
        knobY = dy;
        invalidate();
        if (listener != null) {
            float direction = (float) Math.toDegrees(Math.atan2(-dy, dx));
            listener.onScroll(direction, dist / r);
        }
    }
}
