/*
 * Draws a half-circle dial gauge. The gauge has an outlined upper semicircle with three coloured
 * bands, major and minor ticks, and numeric labels bent along an inner arc. It also shows an
 * optional header, a kite-shaped pointer and the current reading printed below the hub. onMeasure
 * must run before onDraw, because it sets the radius, the centre and every rectangle that drawing
 * reads. The centre sits at half the width on both axes, so the view is only tall enough for the
 * upper half plus the value text. setRange and setRealTimeValue change what is shown and both
 * request a redraw.
 */
package com.daltavex.bitsensorctrlcenter.utils.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.daltavex.bitmaker.R;

import java.util.Locale;

import app.util.AppUtils2;

import app.ui.FontCache;

public class DashboardViewPrimary extends View
{
    private int colorPrimary;
    private int colorPrimaryDark;
    private int colorAccent;

    /**
     * Angles follow Canvas degrees, where 0 points right and values grow clockwise, so 180 with a
     * sweep of 180 spans the upper half from left through top to right.
     */
    private int startAngle = 180;
    private int sweepAngle = 180;

    /**
     * Set in onMeasure to the largest of the four paddings, which is then applied to every side so
     * the dial stays centred.
     */
    private int padding;
    /**
     * Outer radius in pixels: half of the width left after padding and inset on both sides.
     */
    private int radius;
    private int labelRadius;

    private int minValue = 0;
    private int maxValue = 100;
    /**
     * Number of major divisions; scaleCount + 1 major ticks and labels are drawn, and each
     * division is split into subScaleCount minor steps.
     */
    private int scaleCount = 10;
    private int subScaleCount = 10;
    /**
     * Pixel sizes converted once from dp: inset is the outline stroke, tickInner the major tick
     * length, labelInset how far labels sit inside the rim, pointerTail how far the pointer
     * reaches behind the hub.
     */
    private final int inset;
    private final int tickInner;
    private final int labelInset;
    private final int pointerTail;
    /**
     * Both equal half the width, set in onMeasure.
     */
    private float centerX;
    private float centerY;
    /**
     * One Paint is shared by every element, so onDraw sets style, stroke, colour and text size
     * before each use.
     */
    private final Paint paint;
    private final RectF arcRect;
    private final Path path;
    private final RectF labelRect;
    private final Rect textBounds;
    private String[] labels;
    private final RectF tickArcRect;
    private final int arcStrokeWidth;
    private String headerText = "";

    /**
     * Current reading, held within [minValue, maxValue] by setRange and setRealTimeValue.
     */
    private float realTimeValue = 0;

    public DashboardViewPrimary(Context context)
    {
        this(context, null);
    }

    public DashboardViewPrimary(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public DashboardViewPrimary(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        colorPrimary = AppUtils2.getColorSafe(context, R.color.colorPrimary);
        colorPrimaryDark = AppUtils2.getColorSafe(context, R.color.colorPrimaryDark);
        colorAccent = AppUtils2.getColorSafe(context, R.color.colorAccent);

        // The sizes nest: at density 2, inset = 4, tickInner = 20, labelInset = 24 and pointerTail
        // = 20 pixels.
        inset = dpToPx(2);
        tickInner = inset + dpToPx(8);
        labelInset = tickInner + dpToPx(2);
        pointerTail = dpToPx(10);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.ROUND);
        FontCache.applyTypeface(context, paint, 1);

        arcRect = new RectF();
        path = new Path();
        labelRect = new RectF();
        textBounds = new Rect();
        // Labels are built from minValue, maxValue and scaleCount, which already hold their
        // defaults 0, 100 and 10.
        initLabels();

        tickArcRect = new RectF();
        arcStrokeWidth = dpToPx(10);
    }

    /**
     * Uses the system display metrics rather than the view's context and truncates the result
     * toward zero.
     */
    private int spToPx(int sp)
    {
        return ((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, Resources.getSystem().getDisplayMetrics()));
    }

    private int dpToPx(int dp)
    {
        return ((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics()));
    }

    /**
     * 在某段圆弧上获取某个角度的点的位置
     *
     * @param radius 半径
     * @param angle  角度
     * @return 点
     */
    public float[] getPointOnArc(int radius, float angle)
    {
        // Every branch yields (centerX + cos(angle)·radius, centerY + sin(angle)·radius) with y
        // growing downward; angles of 270 or more fall to the last branch. Example: 225 gives arc
        // 45°, so the point lies about 0.707·radius left of and above the centre.
        float[] point = new float[2];
        double arc = Math.toRadians(angle);
        if (angle < 90)
        {
            point[0] = (float) (centerX + Math.cos(arc) * radius);
            point[1] = (float) (centerY + Math.sin(arc) * radius);
        }
        else if (angle == 90)
        {
            point[0] = centerX;
            point[1] = centerY + radius;
        }
        else if (angle > 90 && angle < 180)
        {
            arc = Math.PI * (180 - angle) / 180.0;
            point[0] = (float) (centerX - Math.cos(arc) * radius);
            point[1] = (float) (centerY + Math.sin(arc) * radius);
        }
        else if (angle == 180)
        {
            point[0] = centerX - radius;
            point[1] = centerY;
        }
        else if (angle > 180 && angle < 270)
        {
            arc = Math.PI * (angle - 180) / 180.0;
            point[0] = (float) (centerX - Math.cos(arc) * radius);
            point[1] = (float) (centerY - Math.sin(arc) * radius);
        }
        else if (angle == 270)
        {
            point[0] = centerX;
            point[1] = centerY - radius;
        }
        else
        {
            arc = Math.PI * (360 - angle) / 180.0;
            point[0] = (float) (centerX + Math.cos(arc) * radius);
            point[1] = (float) (centerY - Math.sin(arc) * radius);
        }
        return point;
    }

    private void initLabels()
    {
        // The step (maxValue - minValue) / scaleCount is integer division, truncated before
        // multiplying; with 0..100 and 10 divisions the labels are 0, 10, …, 100.
        labels = new String[scaleCount + 1];
        for (int i = 0; i < labels.length; i++)
        {
            labels[i] = String.valueOf(minValue + (maxValue - minValue) / scaleCount * i);
        }
    }

    /**
     * Clamps the current reading into the new range, stores the divisions and rebuilds the labels;
     * postInvalidate lets this be called off the UI thread.
     */
    public void setRange(int startValue, int endValue, int scaleCount, int subScaleCount)
    {
        this.maxValue = endValue;
        this.minValue = startValue;
        if (realTimeValue < startValue)
        {
            realTimeValue = startValue;
        }
        else if (realTimeValue > endValue)
        {
            realTimeValue = endValue;
        }
        this.scaleCount = scaleCount;
        this.subScaleCount = subScaleCount;
        initLabels();
        postInvalidate();
    }

    public int getMax()
    {
        return maxValue;
    }

    public int getMin()
    {
        return minValue;
    }

    public float getRealTimeValue()
    {
        return realTimeValue;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // Order matters: background, bands, ticks and labels come first so the pointer, hub and
        // value text end up on top.
        super.onDraw(canvas);

        //绘制背景
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(inset);
        paint.setStrokeCap(Paint.Cap.BUTT);
        paint.setColor(colorPrimaryDark);
        // First the outline of the upper semicircle, then a translucent white wedge filling it,
        // since useCenter is true.
        canvas.drawArc(arcRect, startAngle, sweepAngle, false, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x0fffffff);
        canvas.drawArc(arcRect, startAngle, sweepAngle, true, paint);
        paint.setStyle(Paint.Style.STROKE);
        // Three bands cover 184–237, 237–303 and 303–356 degrees, leaving 4 degrees clear at each
        // end of the sweep.
        paint.setStrokeWidth(arcStrokeWidth);
        paint.setColor(0xff96ff00);
        canvas.drawArc(tickArcRect, startAngle + 4, 53, false, paint);
        paint.setColor(0xffffce00);
        canvas.drawArc(tickArcRect, startAngle + 57, 66, false, paint);
        paint.setColor(0xffff6a00);
        canvas.drawArc(tickArcRect, startAngle + 123, 53, false, paint);
        paint.setStrokeWidth(1);

        //绘制刻度
        paint.setColor(colorPrimaryDark);
        paint.setStrokeWidth(1);
        // With startAngle 180 these are cos 0 = 1 and sin 0 = 0, so the first tick runs
        // horizontally from the rim's left end at centre height inward by tickInner.
        double strokeHalf = Math.cos(Math.toRadians(startAngle - 180));
        double strokeHalfS = Math.sin(Math.toRadians(startAngle - 180));
        float starter1 = (float) (padding + inset + radius * (1 - strokeHalf));
        float starterS = (float) (padding + inset + radius * (1 - strokeHalfS));
        float stopper1 = (float) (padding + inset + radius - (radius - tickInner) * strokeHalf);
        float stopperS = (float) (padding + inset + radius - (radius - tickInner) * strokeHalfS);
        // Instead of computing each tick's end points, the canvas is rotated about the centre one
        // division per step, giving scaleCount + 1 ticks (18 degrees apart by default); restore
        // undoes the rotation.
        canvas.save();
        canvas.drawLine(starter1, starterS, stopper1, stopperS, paint);
        float averageAngle = (sweepAngle * 1.0f / scaleCount);
        for (int i = 0; i < scaleCount; i++)
        {
            canvas.rotate(averageAngle, centerX, centerY);
            canvas.drawLine(starter1, starterS, stopper1, stopperS, paint);
        }
        canvas.restore();

        //绘制子刻度
        canvas.save();
        // Minor ticks are half as long, ending tickInner / 2 inside the rim.
        float subStopper = (float) (padding + inset + radius - (radius - tickInner / 2f) * strokeHalf);
        float subStopperS = (float) (padding + inset + radius - (radius - tickInner / 2f) * strokeHalfS);
        canvas.drawLine(starter1, starterS, subStopper, subStopperS, paint);
        averageAngle = (sweepAngle * 1.0f / (scaleCount * subScaleCount));
        // Steps of sweepAngle / (scaleCount·subScaleCount), 1.8 degrees by default; multiples of
        // subScaleCount are skipped because a major tick already sits there.
        for (int i = 1; i < scaleCount * subScaleCount; i++)
        {
            canvas.rotate(averageAngle, centerX, centerY);
            if (i % subScaleCount != 0)
                canvas.drawLine(starter1, starterS, subStopper, subStopperS, paint);
        }
        canvas.restore();

        //绘制刻度文本
        paint.setTextSize(spToPx(10));
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < labels.length; i++)
        {
            paint.getTextBounds(labels[i], 0, labels[i].length(), textBounds);
            // Half the text width turned into degrees on the label circle (width/2 ÷ r × 180/π);
            // starting the text that much earlier centres each label on its tick.
            float offsetAngle = (float) ((textBounds.width() * 180 / 2 / (Math.PI * (radius - labelInset - textBounds.height()))));
            path.reset();
            // sweepAngle / scaleCount is integer division, 18 degrees per label by default; the
            // path spans the full sweep so the text has room.
            path.addArc(labelRect, startAngle + sweepAngle / scaleCount * i - offsetAngle, sweepAngle);
            canvas.drawTextOnPath(labels[i], path, 0, 0, paint);
        }

        //绘制头部文字
        if (!TextUtils.isEmpty(headerText))
        {
            paint.setColor(colorPrimary);
            paint.setTextSize(spToPx(14));
            paint.setTextAlign(Paint.Align.CENTER);
            paint.getTextBounds(headerText, 0, headerText.length(), textBounds);
            // Baseline sits a quarter of the width down plus the text height and band width,
            // inside the upper half of the dial.
            canvas.drawText(headerText, centerX, centerY / 2f + textBounds.height() + arcStrokeWidth, paint);
        }

        // Maps the reading linearly onto the sweep: value 25 in 0..100 gives 180 + 180·0.25 = 225
        // degrees, pointing up-left.
        float pointerAngle = startAngle + (sweepAngle) * (realTimeValue - minValue) / (maxValue - minValue);

        // The mask caps alpha at 0x9f and keeps the accent's red, green and blue, so the pointer
        // is semi-transparent.
        paint.setColor(0x9fffffff & colorAccent);
        int pointerBottom = dpToPx(5);
        // Pointer path: a base corner pointerBottom to one side, the tip at labelRadius, the
        // opposite base corner, then the tail pointerTail behind the hub.
        path.reset();
        float[] pointPos = getPointOnArc(pointerBottom, pointerAngle - 90);
        path.moveTo(pointPos[0], pointPos[1]);
        pointPos = getPointOnArc(labelRadius, pointerAngle);
        path.lineTo(pointPos[0], pointPos[1]);
        pointPos = getPointOnArc(pointerBottom, 90 + pointerAngle);
        path.lineTo(pointPos[0], pointPos[1]);
        pointPos = getPointOnArc(pointerTail, pointerAngle - 180);
        path.lineTo(pointPos[0], pointPos[1]);
        path.close();
        canvas.drawPath(path, paint);
        paint.setColor(colorAccent);
        canvas.drawCircle(centerX, centerY, dpToPx(2), paint);

        paint.setTextSize(spToPx(16));
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(colorPrimary);
        // Reading printed with two decimals in the default locale, centred below the hub past the
        // pointer tail.
        String str = String.format(Locale.getDefault(), "%1.2f", realTimeValue);
        paint.getTextBounds(str, 0, str.length(), textBounds);
        canvas.drawText(str, centerX, centerY + pointerTail + textBounds.height(), paint);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The largest padding is applied to all four sides, so the getPadding calls below all
        // return it.
        padding = Math.max(Math.max(getPaddingLeft(), getPaddingTop()), Math.max(getPaddingRight(), getPaddingBottom()));
        setPadding(padding, padding, padding, padding);

        // Width falls back to 200dp when the spec leaves it open; the height is derived from the
        // width, and heightMeasureSpec is not read.
        int width = View.resolveSize(dpToPx(200), widthMeasureSpec);
        radius = (width - padding * 2 - inset * 2) / 2;

        paint.setTextSize(spToPx(16));
        paint.getTextBounds("0", 0, 1, textBounds);
        // Height covers the upper half (radius plus insets and padding), the pointer tail and one
        // line of 16sp text measured from "0".
        setMeasuredDimension(width, padding * 2 + radius + inset * 2 + pointerTail + textBounds.height());

        centerX = centerY = width / 2.0f;
        // arcRect bounds the whole circle, so its lower half lies below the measured height and
        // only the upper sweep is drawn.
        arcRect.set(getPaddingLeft() + inset, getPaddingTop() + inset, width - getPaddingRight() - inset, width - getPaddingBottom() - inset);
        paint.setTextSize(spToPx(10));
        paint.getTextBounds("0", 0, 1, textBounds);
        labelRect.set(getPaddingLeft() + labelInset + textBounds.height(), getPaddingTop() + labelInset + textBounds.height(), width - getPaddingRight() - labelInset - textBounds.height(), width - getPaddingBottom() - labelInset - textBounds.height());
        // Pulls the pointer tip a further 5dp inside the label circle so it stops short of the
        // label text.
        labelRadius = radius - (labelInset + textBounds.height() + dpToPx(5));

        tickArcRect.set(labelRect.left + dpToPx(15), labelRect.top + dpToPx(15), labelRect.right - dpToPx(15), labelRect.bottom);
    }

    public void setColorAccent(int colorAccent)
    {
        // Colour and font setters do not request a redraw; the change shows on the next draw.
        this.colorAccent = colorAccent;
    }

    public void setColorPrimary(int colorPrimary)
    {
        this.colorPrimary = colorPrimary;
    }

    public void setColorPrimaryDark(int colorPrimaryDark)
    {
        this.colorPrimaryDark = colorPrimaryDark;
    }

    public void setFontIndex(int fontIndex)
    {
        FontCache.applyTypeface(getContext(), paint, fontIndex);
    }

    public void setHeaderText(String headerText)
    {
        // A null or empty header hides the header line, because onDraw checks it with
        // TextUtils.isEmpty.
        this.headerText = headerText;
        postInvalidate();
    }

    public void setRealTimeValue(float realTimeValue)
    {
        // Unchanged values and values outside [minValue, maxValue] are ignored rather than
        // clamped, so the pointer stays where it was.
        if (this.realTimeValue != realTimeValue)
        {
            if (realTimeValue < minValue) return;
            else if (realTimeValue > maxValue) return;
            this.realTimeValue = realTimeValue;
            postInvalidate();
        }
    }
}
