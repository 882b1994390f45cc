/*
 * Contract for anything drawn on the doodle canvas: it holds a Pen, a Brush colour and a Shape,
 * draws itself and its selection frame onto a Canvas, can be moved, rotated and resized, and
 * reports property changes to ValueListener callbacks.
 */
package app.doodle.api;

import android.graphics.Canvas;
import android.graphics.PointF;

/**
 * 绘图对象（画笔，图形，涂鸦等都属于绘图对象）
 */
public interface DrawElement {
    //获取画笔
    Pen getPen();
    //获取填充颜色
    Brush getColor();
    //设置画笔颜色
    void setColor(Brush brush);
    //设置线宽
    void setWidth(float width);
    void draw(Canvas canvas);
    //清除
    void clear();
    //获取包围它的矩形区域
    Doodle getBounds();
    //移动
    void moveBy(float offX, float offY);
    float getSize();
    float getX();
    float getY();
    //得到中心点
    PointF getCenter();
    float getAngle();
    float getRotation();
    void setRotation(float val);

    boolean isSelected();
    boolean isVisible();

    //画出选中状态框
    void drawSelection(Canvas canvas);
    //重置状态
    void reset();

    /**
     * Property changes reach these listeners through onValueChanged with an integer key.
     */
    void addListener(ValueListener listener);
    void removeListener(ValueListener listener);

    Shape getShape();

    void setSize(float size);

}
