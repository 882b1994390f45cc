/*
 * Draws either its normal image or a plain rectangle or oval in place of it, using one shared
 * Paint. Each setter stores its value and then calls updatePaint, so the Paint always holds the
 * current color, stroke width and fill style. onMeasure records the width and height that onDraw
 * uses as the shape's bounds. The shape type alone decides, at draw time, whether the image or a
 * shape is drawn.
 */
package com.google.blockly.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * 图形ImageView
 */
public class ShapeImageView extends AppCompatImageView {
    /**
     * Any shapeType value other than SHAPE_RECT or SHAPE_ROUND falls to the default branch of
     * onDraw, so the image is drawn as usual.
     */
    public static final int SHAPE_NONE = 0;
    public static final int SHAPE_RECT = 1;
    public static final int SHAPE_ROUND = 2;

    private int shapeType = SHAPE_NONE;
    private int shapeColor = Color.BLACK;
    private boolean shapeFill = false;
    private int shapeStrokeWidth = 1;
    private Paint shapePaint = null;

    /**
     * These fields hold the shape's bounds from the last onMeasure, and they start at 10 until the
     * first measure pass.
     */
    private int width = 10;
    private int height = 10;

    public ShapeImageView(Context context) {
        super(context);
        // Field initializers run after super returns, so the Paint is built from the default
        // black, one-pixel, stroke-only values.
        updatePaint();
    }

    public ShapeImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        updatePaint();
    }

    public ShapeImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        updatePaint();
    }

    //设置画笔
    private void updatePaint() {
        // The Paint is created only once and then changed in place, so a Paint already handed to
        // onDraw keeps being reused.
        if (shapePaint == null) {
            shapePaint = new Paint();
            shapePaint.setAntiAlias(true);
        }
        shapePaint.setStrokeWidth(shapeStrokeWidth);
        shapePaint.setColor(shapeColor);
        if (shapeFill) {
            shapePaint.setStyle(Paint.Style.FILL);
        } else {
            shapePaint.setStyle(Paint.Style.STROKE);
        }
    }

    public int getShapeColor() {
        return shapeColor;
    }

    public int getShapeStrokeWidth() {
        return shapeStrokeWidth;
    }

    public int getShapeType() {
        return shapeType;
    }

    public boolean isShapeFill() {
        return shapeFill;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        switch (shapeType) {
            case SHAPE_ROUND:
                // Drawing a shape skips super.onDraw, so the image content is not painted, and the
                // shape starts at 0,0 without regard to padding.
                canvas.drawOval(0, 0, width, height, shapePaint);
                break;
            case SHAPE_RECT:
                canvas.drawRect(0, 0, width, height, shapePaint);
                break;
            default:
                super.onDraw(canvas);
                break;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // resolveSize gives the spec size when it is EXACTLY, the smaller of 10 and the spec size
        // when it is AT_MOST, and 10 when it is UNSPECIFIED. For example, AT_MOST 40 gives 10 and
        // EXACTLY 40 gives 40. The measured size set by super may differ from these values.
        width = ImageView.resolveSize(10, widthMeasureSpec);
        height = ImageView.resolveSize(10, heightMeasureSpec);
    }

    public void setShapeColor(int shapeColor) {
        this.shapeColor = shapeColor;
        updatePaint();
    }

    public void setShapeFill(boolean shapeFill) {
        this.shapeFill = shapeFill;
        updatePaint();
    }

    public void setShapeParams(int shapeType, int stroke, boolean fill) {
        this.shapeStrokeWidth = stroke;
        this.shapeFill = fill;
        this.shapeType = shapeType;
        updatePaint();
    }

    public void setShapeStrokeWidth(int shapeStrokeWidth) {
        this.shapeStrokeWidth = shapeStrokeWidth;
        updatePaint();
    }

    public void setShapeType(int shapeType) {
        this.shapeType = shapeType;
        updatePaint();
    }


}
