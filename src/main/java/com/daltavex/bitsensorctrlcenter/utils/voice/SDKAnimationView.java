package com.daltavex.bitsensorctrlcenter.utils.voice;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The level meter of the voice popup: a row of bars whose height follows the microphone level
 * while listening, and a flat line before that.
 */
public class SDKAnimationView extends View {
    private static final int BARS = 24;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float[] levels = new float[BARS];
    private boolean running = false;

    public SDKAnimationView(Context context) {
        this(context, null);
    }

    public SDKAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.rgb(0x4f, 0xc3, 0xf7));
    }

    /**
     * Flat line: the engine is starting.
     */
    public void prepare() {
        running = false;
        java.util.Arrays.fill(levels, 0f);
        invalidate();
    }

    /**
     * Bars follow the levels given to setCurrentDBLevelMeter from now on.
     */
    public void startAnimation() {
        running = true;
        invalidate();
    }

    /**
     * Adds a level (about 0 to 100) at the right end; older levels move left.
     */
    public void setCurrentDBLevelMeter(float level) {
        if (!running) {
            return;
        }
        System.arraycopy(levels, 1, levels, 0, BARS - 1);
        levels[BARS - 1] = Math.max(0f, Math.min(100f, level)) / 100f;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth();
        float h = getHeight();
        float mid = h / 2f;
        float step = w / BARS;
        float barWidth = step * 0.6f;
        for (int i = 0; i < BARS; i++) {
            float half = Math.max(1.5f, levels[i] * mid);
            float x = i * step + (step - barWidth) / 2f;
            canvas.drawRect(x, mid - half, x + barWidth, mid + half, paint);
        }
    }
}
