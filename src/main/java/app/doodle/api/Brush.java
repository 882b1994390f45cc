/*
 * Contract for a fill colour that sets up a Paint for a drawing element and can be copied.
 */
package app.doodle.api;

import android.graphics.Paint;

/**
 * 画笔颜色，决定绘制画面的填充颜色
 */
public interface Brush {
    void apply(DrawElement element, Paint paint);

    Brush copy();
}
