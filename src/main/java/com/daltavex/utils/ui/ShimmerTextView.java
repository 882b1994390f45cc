/*
 * Text view that sweeps a translucent band across its text. Once the view has a measured width,
 * initShader installs a horizontal gradient on the text paint that is opaque at both ends and
 * mostly transparent in the middle. Each onDraw shifts the gradient by a tenth of the width and
 * schedules the next redraw after speed milliseconds, so drawing drives the animation.
 */
package com.daltavex.utils.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.TextView;

public class ShimmerTextView extends TextView {

    private Paint paint;
    private LinearGradient gradient;
    private int viewWidth = 0;
    private int translateX = 0;
    private Matrix matrix;
    /**
     * Only the RGB part is kept; the shader code ORs in its own alpha.
     */
    private int baseColor = 0x00ffffff;
    private boolean animating = true;
    private int speed = 50;

    public ShimmerTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void initShader() {
        // The gradient is built only while viewWidth is still 0, so it is created once, on the
        // first size change with a positive measured width.
        if (viewWidth == 0) {
            viewWidth = getMeasuredWidth();
            if (viewWidth > 0) {
                paint = getPaint();
                float drawX = -viewWidth;
                // The gradient spans x from −viewWidth to 0 with alpha FF, 33 and FF at 0, 0.5 and
                // 1. CLAMP keeps everything outside the span opaque, so only the moving middle
                // band dims the text.
                gradient = new LinearGradient(drawX, 0, 0, 0,
                        new int[]{baseColor | 0xff000000, baseColor | 0x33000000, baseColor | 0xff000000},
                        new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP);
                paint.setShader(gradient);
                matrix = new Matrix();
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (animating && matrix != null) {
            // Example with a width of 300: the step is 30, and translateX climbs from −300 to 600
            // and resets on the next step. A full sweep therefore takes about 31 frames, roughly
            // 1.5 s at the default 50 ms delay.
            translateX += viewWidth / 10;
            if (translateX > viewWidth * 2) {
                translateX = -viewWidth;
            }
            matrix.setTranslate(translateX, 0);
            gradient.setLocalMatrix(matrix);
            // Every draw queues another, so the loop continues while the view stays attached and
            // animating is true.
            postInvalidateDelayed(speed);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        initShader();
    }

    public void setBaseColor(int color) {
        // Masking drops any alpha the caller passes, so for example 0x80FF0000 is stored as
        // 0xFF0000.
        baseColor = color & 0x00ffffff;
        initShader();
        invalidate();
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

}
