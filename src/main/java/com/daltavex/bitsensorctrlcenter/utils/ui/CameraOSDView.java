/*
 * A camera overlay view that paints, in order, a background bitmap scaled to cover the whole view,
 * an optional dashed grid with a dot on one selected cell, a small centre cross, shadowed top and
 * bottom text, and a rotated outline rectangle with an optional label. Setters only store state
 * and, when asked, post a redraw; onDraw reads all of it on each pass. The bitmap's target
 * rectangle depends on the view size, so it is recomputed both when the bitmap changes and after
 * layout. The view owns its background bitmap: replacing it or calling recycleBitmap recycles the
 * old one.
 */
package com.daltavex.bitsensorctrlcenter.utils.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.otaliastudios.cameraview.internal.GridLinesLayout;

import app.util.AppUtils2;

import org.opencv.core.RotatedRect;

public class CameraOSDView extends GridLinesLayout {

    /**
     * Restores the default overlay. Only the last call passes true, so at most one redraw is
     * posted, and setTopText posts it only when the top text actually changes.
     */
    public void reset() {
        this.setCellSelection(-1, Color.TRANSPARENT, false);
        this.setActiveTarget(null, false);
        this.setBitmapBg(null, false);
        this.setGridSize(3, 3, false);
        this.setGridEnabled(false);
        this.setCrossEnable(false);
        this.setTopText(null, true);
    }

    /**
     * 绘制十字线的画笔
     */
    private final Paint crossPaint;

    /**
     * 绘制描边和填充的画笔；
     */
    private final Paint strokePaint;
    private final Paint textPaint;
    private final int cellRadius;

    /**
     * Row-major index of the marked grid cell; -1, or any value outside the grid, means no marker.
     */
    private int selectedCell = -1;
    private String topText = null;
    private int cellFillColor = Color.RED;
    /**
     * Outline colour shared by the cell marker ring and the active rectangle, with alpha 0xaf.
     */
    private int cellStrokeColor = 0xafe4ab00;
    /**
     * Active target in view pixels, unrotated; activeRectAngle, in degrees, is applied around its
     * centre when drawing.
     */
    private Rect activeRect = null;
    private float activeRectAngle = 0;

    private Bitmap bitmapBg = null;
    private RectF bitmapRect = null;
    private String bottomText = null;

    /**
     * 是否显示十字线
     */
    private boolean crossEnabled = false;

    private final Paint gridPaint;

    private int gridColCount = 3;

    private int gridRowCount = 3;

    private boolean gridEnabled = false;
    private String activeText = null;

    public CameraOSDView(Context context) {
        this(context, null);
    }

    public CameraOSDView(Context context, AttributeSet attributes) {
        super(context, attributes);

        crossPaint = new Paint();
        crossPaint.setColor(Color.WHITE);
        crossPaint.setAlpha(0xa0);
        crossPaint.setStrokeWidth(2);
        crossPaint.setStyle(Paint.Style.STROKE);

        strokePaint = new Paint();
        strokePaint.setAlpha(100);
        strokePaint.setStrokeWidth(4);

        textPaint = new Paint();
        textPaint.setColor(Color.LTGRAY);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setStrokeWidth(1);
        textPaint.setTextSize(AppUtils2.dpToPx(context, 14));
        textPaint.setTextAlign(Paint.Align.LEFT);
        gridPaint = new Paint();
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setAntiAlias(true);
        gridPaint.setStrokeWidth(1f);
        gridPaint.setColor(DEFAULT_COLOR);
        // Dashed grid lines: 5 px drawn, then 5 px gap.
        gridPaint.setPathEffect(new DashPathEffect(new float[]{5f, 5f}, 0));

        // Marker dot radius in pixels, taken from 5 dp.
        cellRadius = AppUtils2.dpToPx(context, 5);
    }

    /**
     * Computes a centre-crop rectangle: the larger scale ratio makes the bitmap cover the view,
     * and the overflow on one axis falls outside it. Example: a 1080x1920 view and a 640x480
     * bitmap give ratios 1.6875 and 4.0, so scale 4, a 2560x1920 rect and left = -740, top = 0.
     */
    private void updateBitmapRect() {

        int width = this.getWidth();
        int height = this.getHeight();

        // Before layout the size is 0, so the rect is left untouched here and onLayout fills it in
        // later.
        if (bitmapBg != null && width > 0 && height > 0) {
            int bitmapWidth = bitmapBg.getWidth();
            int bitmapHeight = bitmapBg.getHeight();

            float scaleRatio = Math.max((float) width / bitmapWidth, (float) height / bitmapHeight);

            float rectWidth = bitmapWidth * scaleRatio;
            float rectHeight = bitmapHeight * scaleRatio;

            // 计算图片绘制在视图中心
            float left = (width - rectWidth) / 2;
            float top = (height - rectHeight) / 2;

            if (bitmapRect == null)
                bitmapRect = new RectF();

            bitmapRect.set(left, top, left + rectWidth, top + rectHeight);
        }

    }

    public void recycleBitmap() {
        if (bitmapBg != null && !bitmapBg.isRecycled())
            bitmapBg.recycle();
        // The reference is dropped even if it was already recycled; onDraw then skips the
        // background.
        bitmapBg = null;
    }

    public void setCellSelection(int selectedCell, int cellColor, boolean triggerRedraw) {
        this.selectedCell = selectedCell;
        this.cellFillColor = cellColor;
        if (triggerRedraw)
            postInvalidate();
    }

    public void setActiveTarget(RotatedRect rectInfo, boolean triggerRedraw) {
        setActiveTargetWithLabel(rectInfo, triggerRedraw, null);
    }

    /**
     * Treats the RotatedRect centre and size as dp values and converts each edge to pixels.
     * Example: centre (100, 50), size 40x20 gives edges left 80, right 120, top 40, bottom 60 in
     * dp before conversion. A null rect clears both the rectangle and its angle, but the label is
     * stored either way.
     */
    public void setActiveTargetWithLabel(RotatedRect rectInfo, boolean triggerRedraw, String text) {
        this.activeText = text;
        if (rectInfo != null) {
            if (activeRect == null)
                activeRect = new Rect();
            double halfWidth = rectInfo.size.width / 2.0;
            double halfHeight = rectInfo.size.height / 2.0;
            activeRect.left = AppUtils2.dpToPx(getContext(), (float) (rectInfo.center.x - halfWidth));
            activeRect.right = AppUtils2.dpToPx(getContext(), (float) (rectInfo.center.x + halfWidth));
            activeRect.top = AppUtils2.dpToPx(getContext(), (float) (rectInfo.center.y - halfHeight));
            activeRect.bottom = AppUtils2.dpToPx(getContext(), (float) (rectInfo.center.y + halfHeight));
            activeRectAngle = (float) rectInfo.angle;
        } else {
            activeRect = null;
            activeRectAngle = 0;
        }

        if (triggerRedraw)
            postInvalidate();
    }

    public void setBitmapBg(Bitmap bitmapBg, boolean triggerRedraw) {
        // The previous bitmap is recycled here, so any reference obtained earlier from getBitmapBg
        // must not be drawn afterwards.
        if (this.bitmapBg != null && !this.bitmapBg.isRecycled())
            this.bitmapBg.recycle();

        this.bitmapBg = bitmapBg;

        updateBitmapRect();

        if (triggerRedraw)
            postInvalidate();
    }

    /**
     * 设置网格的行和列数量；
     *
     * @param rowNum       网格的行数；
     * @param colNum       网格的列数；
     * @param triggerDraw  是否触发重绘；
     */
    public void setGridSize(int rowNum, int colNum, boolean triggerDraw) {

        // Clamps both counts into 1..20, e.g. 0 becomes 1 and 25 becomes 20, which also keeps the
        // divisions in onDraw away from zero.
        colNum = (colNum < 1) ? 1 : ((colNum > 20) ? 20 : colNum);
        rowNum = (rowNum < 1) ? 1 : ((rowNum > 20) ? 20 : rowNum);

        this.gridColCount = colNum;
        this.gridRowCount = rowNum;
        // While the grid is hidden nothing grid-related is drawn, so no redraw is posted.
        if (triggerDraw && gridEnabled) {
            postInvalidate();
        }
    }

    public Rect getActiveRect() {
        return this.activeRect;
    }

    public float getActiveRectAngle() {
        return this.activeRectAngle;
    }

    /**
     * Returns the bitmap this view still owns and will recycle on replacement or reset.
     */
    public Bitmap getBitmapBg() {
        return this.bitmapBg;
    }

    public int getGridColCount() {
        return this.gridColCount;
    }

    public int getGridRowCount() {
        return this.gridRowCount;
    }

    /**
     * Posts a redraw only when the text changes; when both old and new values are null, equal
     * stays false, so that case still redraws.
     */
    public void setTopText(String text, boolean triggerDraw) {
        boolean equal = false;
        if (this.topText != null) {
            equal = this.topText.equals(text);
        } else if (text != null) {
            equal = text.equals(this.topText);
        }
        this.topText = text;

        if (!equal && triggerDraw)
            this.postInvalidate();
    }

    public void setBottomText(String text, boolean triggerDraw) {
        boolean equal = false;
        if (this.bottomText != null) {
            equal = this.bottomText.equals(text);
        } else if (text != null) {
            equal = text.equals(this.bottomText);
        }
        this.bottomText = text;

        if (!equal && triggerDraw)
            this.postInvalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        final float width = getWidth();
        final float height = getHeight();
        final float cx = width / 2.0f;
        final float cy = height / 2.0f;

        // Passing a null source rect draws the whole bitmap stretched into bitmapRect.
        if (bitmapBg != null && !bitmapBg.isRecycled() && bitmapRect != null)
            canvas.drawBitmap(bitmapBg, null, bitmapRect, null);

        // draw grid lines and the marker of the selected cell
        if (gridEnabled) {
            float gridColW = width / gridColCount;
            float gridRowH = height / gridRowCount;

            // Only interior lines are drawn, starting at 1, so a 3x3 grid gets two horizontal and
            // two vertical lines.
            for (int row = 1; row < gridRowCount; ++row) {
                float y = row * gridRowH;
                canvas.drawLine(0, y, width, y, gridPaint);
            }

            for (int col = 1; col < gridColCount; ++col) {
                float x = col * gridColW;
                canvas.drawLine(x, 0, x, height, gridPaint);
            }

            if (selectedCell >= 0 && selectedCell < gridRowCount * gridColCount) {
                // 绘制填充圆点；
                int selectedCellRow = selectedCell / gridColCount;
                int selectedCellCol = selectedCell % gridColCount;

                float posX = selectedCellCol * gridColW + gridColW / 2;
                float posY = selectedCellRow * gridRowH + gridRowH / 2;
                // The same paint first fills the dot in cellFillColor, then outlines it in
                // cellStrokeColor.
                strokePaint.setStyle(Paint.Style.FILL);
                strokePaint.setColor(cellFillColor);
                canvas.drawCircle(posX, posY, cellRadius, strokePaint);
                strokePaint.setStyle(Paint.Style.STROKE);
                strokePaint.setColor(cellStrokeColor);
                canvas.drawCircle(posX, posY, cellRadius, strokePaint);
            }
        }

        // 依据配置绘制十字；
        if (crossEnabled) {
            // The cross arms are fixed at 20 px each side of the view centre.
            canvas.drawLine(cx - 20, cy, cx + 20, cy, crossPaint);
            canvas.drawLine(cx, cy - 20, cx, cy + 20, crossPaint);
        }

        if (topText != null) {

            Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();

            // A dark copy drawn 1 px right and down, then the light copy on top, gives a drop
            // shadow. The baseline descent - top keeps the whole line, including descenders,
            // inside the view.
            textPaint.setColor(Color.DKGRAY);
            canvas.drawText(topText, 21, fontMetrics.descent - fontMetrics.top + 1, textPaint);
            textPaint.setColor(Color.LTGRAY);
            canvas.drawText(topText, 20, fontMetrics.descent - fontMetrics.top, textPaint);
        }

        if (bottomText != null) {
            textPaint.setColor(Color.DKGRAY);
            // The bottom line's baseline sits 20 px above the bottom edge.
            canvas.drawText(bottomText, 21, (height - 20) + 1, textPaint);
            textPaint.setColor(Color.LTGRAY);
            canvas.drawText(bottomText, 20, height - 20, textPaint);
        }

        if (activeRect != null) {
            // The style is set again because the marker may not have run on this pass, and a new
            // Paint defaults to FILL.
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setColor(cellStrokeColor);

            // save and restore confine the rotation to the rectangle and its label, so later
            // drawing and the next frame are unaffected.
            canvas.save();
            canvas.rotate(this.activeRectAngle, this.activeRect.centerX(), this.activeRect.centerY());

            canvas.drawRect(activeRect, strokePaint);

            if (activeText != null && activeText.length() > 0) {
                Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
                textPaint.setColor(Color.WHITE);
                // A baseline of top + descent - ascent puts the label just inside the rectangle's
                // top edge, rotated with it.
                canvas.drawText(activeText, activeRect.left,
                        activeRect.top + fontMetrics.descent - fontMetrics.ascent, textPaint);
            }

            canvas.restore();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The view size is known only now, so the background rect is recomputed for the new
        // bounds.
        updateBitmapRect();
    }

    /**
     * Stores the flag without posting a redraw; the cross appears on the next pass of onDraw.
     */
    public void setCrossEnable(boolean enable) {
        this.crossEnabled = enable;
    }

    public void setGridEnabled(boolean gridEnabled) {
        this.gridEnabled = gridEnabled;
    }
}
