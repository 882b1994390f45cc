// Stand-in for AChartEngine's AbstractChart: a chart that draws itself into a rectangle of a
// canvas. A GraphicalView shows one.
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

public abstract class AbstractChart {
    public abstract void draw(Canvas canvas, int x, int y, int width, int height, Paint paint);
}
