package data;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import com.daltavex.bitsensorctrlcenter.chart.DataLogger;

import org.achartengine.GraphicalView;
import org.achartengine.chart.AbstractChart;

import java.util.ArrayList;
import java.util.List;

/**
 * The data of one sensor log file (read through DataLogger) as a line chart. Normally the last
 * 100 values are drawn; with showAll every value is. The interval n labels every n-th point on
 * the time axis.
 */
public class ChartDataSource {
    private static final int RECENT_COUNT = 100;

    private final String title;
    private final List<Double> values = new ArrayList<>();
    private final List<String> labels = new ArrayList<>();
    private final String unit;
    private boolean showAll = false;
    private int interval = 1;

    public ChartDataSource(String title, String filePath) {
        DataLogger.load(filePath);
        values.addAll(DataLogger.values);
        labels.addAll(DataLogger.labels);
        unit = DataLogger.unit;
        this.title = title != null ? title : DataLogger.sensorName;
    }

    public String getTitle() {
        return title;
    }

    public int getDataCount() {
        return values.size();
    }

    public boolean isShowAll() {
        return showAll;
    }

    public void setShowAll(boolean showAll) {
        this.showAll = showAll;
    }

    public void setInterval(int interval) {
        this.interval = Math.max(1, interval);
    }

    public GraphicalView createChartView(Context context) {
        return new GraphicalView(context, new LineChart(context.getResources().getDisplayMetrics().density));
    }

    private class LineChart extends AbstractChart {
        private final float density;

        LineChart(float density) {
            this.density = density;
        }

        @Override
        public void draw(Canvas canvas, int x, int y, int width, int height, Paint paint) {
            int from = showAll ? 0 : Math.max(0, values.size() - RECENT_COUNT);
            int n = values.size() - from;
            float text = 12 * density;
            float left = x + 48 * density, right = x + width - 12 * density;
            float top = y + 24 * density, bottom = y + height - 36 * density;
            paint.setTextSize(text);
            paint.setColor(Color.DKGRAY);
            paint.setStrokeWidth(density);
            canvas.drawLine(left, top, left, bottom, paint);
            canvas.drawLine(left, bottom, right, bottom, paint);
            if (unit != null) canvas.drawText(unit, x + 4 * density, top - 8 * density, paint);
            if (n == 0) return;
            double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
            for (int i = from; i < values.size(); i++) {
                min = Math.min(min, values.get(i));
                max = Math.max(max, values.get(i));
            }
            if (max == min) {
                max += 1;
                min -= 1;
            }
            // value axis: min, middle, max
            for (int k = 0; k <= 2; k++) {
                double v = min + (max - min) * k / 2;
                float py = (float) (bottom - (bottom - top) * k / 2.0);
                canvas.drawText(String.format(java.util.Locale.US, "%.1f", v), x + 4 * density, py + text / 3, paint);
            }
            float step = n > 1 ? (right - left) / (n - 1) : 0;
            Path path = new Path();
            for (int i = 0; i < n; i++) {
                float px = left + step * i;
                float py = (float) (bottom - (values.get(from + i) - min) / (max - min) * (bottom - top));
                if (i == 0) path.moveTo(px, py);
                else path.lineTo(px, py);
                if (i % interval == 0) {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(Color.DKGRAY);
                    canvas.drawText(labels.get(from + i), px - paint.measureText(labels.get(from + i)) / 2, bottom + text * 1.5f, paint);
                    canvas.drawCircle(px, py, 3 * density, paint);
                }
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.rgb(0x21, 0x96, 0xF3));
            paint.setStrokeWidth(2 * density);
            canvas.drawPath(path, paint);
            paint.setStyle(Paint.Style.FILL);
        }
    }
}
