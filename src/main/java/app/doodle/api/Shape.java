/*
 * Shape contract with the same form as Pen: configures a Paint, draws within bounds, copies
 * itself.
 */
package app.doodle.api;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * 绘图(形状)
 */
public interface Shape {
     void apply(DrawElement element, Paint paint);
     void draw(Canvas canvas, Doodle bounds);
     Shape copy();
}
