// Stand-in for AChartEngine's GraphicalView: a View that draws its chart over its whole area,
// magnified about the centre by the current zoom (each zoomIn/zoomOut step is a factor of 1.5,
// zoomReset returns to the whole chart), and redraws it on repaint().
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;

import org.achartengine.chart.AbstractChart;

public class GraphicalView extends View {
    private static final float ZOOM_RATE = 1.5f;

    private final AbstractChart chart;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float zoom = 1f;

    public GraphicalView(Context context, AbstractChart chart) {
        super(context);
        this.chart = chart;
    }

    public AbstractChart getChart() {
        return chart;
    }

    public float getZoom() {
        return zoom;
    }

    public void zoomIn() {
        zoom *= ZOOM_RATE;
        repaint();
    }

    public void zoomOut() {
        zoom /= ZOOM_RATE;
        repaint();
    }

    public void zoomReset() {
        zoom = 1f;
        repaint();
    }

    /** Redraws the chart; may be called from any thread. */
    public void repaint() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            invalidate();
        } else {
            postInvalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        canvas.save();
        canvas.scale(zoom, zoom, w / 2f, h / 2f);
        paint.reset();
        paint.setAntiAlias(true);
        chart.draw(canvas, 0, 0, w, h, paint);
        canvas.restore();
    }
}
