/*
 * Image view that can draw a blurred circle of a chosen color over its image, centered, with a
 * radius of half the view height. setBlur sets the strength and color, and both are kept across
 * recreation in a Bundle.
 */
package com.daltavex.bitsensorctrlcenter.utils.ui;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

public class BlurImageView extends AppCompatImageView {
    private Paint pt = null;
    private int activeLevel = 0;
    private int blurColor = 0xffff0000;

    public BlurImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // BlurMaskFilter is not supported under hardware acceleration, so the view draws on a
        // software layer.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    public void setBlur(int level, int color) {
        blurColor = color;
        // Levels above 20 are clamped, and 0 or below turns the effect off. Alpha is level * 255 /
        // 21, so level 20 gives 242 and level 1 gives 12.
        if (level > 20) level = 20;
        activeLevel = level;
        // level 0~20
        if (level > 0) {
            if (pt == null) pt = new Paint();
            pt.setColor(color);
            pt.setMaskFilter(new BlurMaskFilter(30, BlurMaskFilter.Blur.NORMAL));
            pt.setAlpha(level * 255 / 21);
        } else
            pt = null;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // pt is null exactly when activeLevel is 0 or less, so this return also keeps drawCircle
        // from getting a null paint.
        if (activeLevel <= 0) return;
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, getHeight() / 2f, pt);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle)
        {
            Bundle bundle = (Bundle) state;
            setBlur(bundle.getInt("activeLevel", 0), bundle.getInt("blurColor", 0xffff0000));
            // Unwraps the superclass state from the Bundle built in onSaveInstanceState.
            super.onRestoreInstanceState(bundle.getParcelable("instanceState"));
        }
        else super.onRestoreInstanceState(state);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("instanceState", super.onSaveInstanceState());
        bundle.putInt("activeLevel", activeLevel);
        bundle.putInt("blurColor", blurColor);
        return bundle;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }
}
