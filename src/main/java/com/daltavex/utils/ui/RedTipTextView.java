/*
 * Text view that draws a filled red circle in its top-right padding area over the normal text when
 * the tip is turned on. The circle is centred in the right padding, its position comes from the
 * view width and right padding on every draw, and its radius is in pixels. The two setters
 * invalidate only when the drawn result can change.
 */
package com.daltavex.utils.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * 角标textview
 */
public class RedTipTextView extends AppCompatTextView
{

    public RedTipTextView(Context context)
    {
        super(context);
    }

    public RedTipTextView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public RedTipTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    private boolean tipVisible = false;
    /**
     * Radius in pixels, not scaled by density.
     */
    private int radius = 8;

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        if (tipVisible)
        {
            int padding = getWidth();
            int maxPadding = getPaddingRight();

            Paint p = new Paint();

            p.setColor(Color.RED);
            p.setAntiAlias(true);// 设置画笔的锯齿效果
            p.setDither(true);
            p.setStyle(Paint.Style.FILL_AND_STROKE);

            // Example with a width of 200 and right padding of 40: the centre is at x = 200 − 20 =
            // 180 and y = 20, so the circle is centred in the right padding, as far below the top
            // as its horizontal offset from the right edge.
            canvas.drawCircle(padding - getPaddingRight() / 2, maxPadding / 2, radius, p);
        }
    }

    /**
     * 设置是否显示
     *
     * @param visiable 显示参数
     */
    public void setTipVisible(boolean visiable)
    {
        // Redraws only on an actual change, so repeated calls with the same value cost nothing.
        if (tipVisible != visiable)
        {
            tipVisible = visiable;
            invalidate();
        }
    }

    /**
     * 设置消息提示的半径
     *
     * @param r 提示消息的半径
     */
    public void setRadius(int r)
    {
        // Zero or negative radii are ignored; a redraw happens only while the tip is visible.
        if (r > 0)
        {
            radius = r;
            if(tipVisible){
                invalidate();
            }
        }
    }
}
