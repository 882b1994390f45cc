// Stand-in for the BubbleView library's BubbleTextView: a TextView drawn inside a rounded bubble
// whose border colour can be set and which can point an arrow at another view (by id; 0 = none).
package com.cpiz.android.bubbleview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class BubbleTextView extends TextView {
    private final Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private int arrowTargetId;

    public BubbleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        border.setStyle(Paint.Style.STROKE);
        border.setStrokeWidth(2 * density);
        border.setColor(Color.GRAY);
        int pad = (int) (12 * density);
        setPadding(pad, pad, pad, pad);
    }

    public void setBorderColor(int color) {
        border.setColor(color);
        invalidate();
    }

    /** Points the bubble's arrow at the view with this id in the same window; 0 removes it. */
    public void setArrowTo(int viewId) {
        arrowTargetId = viewId;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = 6 * density;
        RectF body = new RectF(inset, inset, getWidth() - inset, getHeight() - inset);
        Path path = new Path();
        path.addRoundRect(body, 8 * density, 8 * density, Path.Direction.CW);
        View target = arrowTargetId != 0 ? getRootView().findViewById(arrowTargetId) : null;
        if (target != null) {
            int[] me = new int[2], it = new int[2];
            getLocationInWindow(me);
            target.getLocationInWindow(it);
            float tx = it[0] + target.getWidth() / 2f - me[0];
            float ty = it[1] + target.getHeight() / 2f - me[1];
            float cx = Math.max(body.left + 12 * density, Math.min(body.right - 12 * density, tx));
            float cy = Math.max(body.top + 12 * density, Math.min(body.bottom - 12 * density, ty));
            Path arrow = new Path();
            if (ty > body.bottom) {
                arrow.moveTo(cx - inset, body.bottom);
                arrow.lineTo(cx, getHeight());
                arrow.lineTo(cx + inset, body.bottom);
            } else if (ty < body.top) {
                arrow.moveTo(cx - inset, body.top);
                arrow.lineTo(cx, 0);
                arrow.lineTo(cx + inset, body.top);
            } else if (tx > body.right) {
                arrow.moveTo(body.right, cy - inset);
                arrow.lineTo(getWidth(), cy);
                arrow.lineTo(body.right, cy + inset);
            } else {
                arrow.moveTo(body.left, cy - inset);
                arrow.lineTo(0, cy);
                arrow.lineTo(body.left, cy + inset);
            }
            canvas.drawPath(arrow, border);
        }
        canvas.drawPath(path, border);
        super.onDraw(canvas);
    }
}
