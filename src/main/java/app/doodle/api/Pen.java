/*
 * Pen contract: prepares a Paint for an element, draws within given bounds, and copies itself.
 */
package app.doodle.api;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * 画笔
 */
public interface Pen  {
    void apply(DrawElement element,Paint paint);
    void draw(Canvas canvas,Doodle bounds);
    Pen copy();
}
