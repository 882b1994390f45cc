/*
 * Keeps four line series that setValueText fills from text of the form "<series> <value>". Each
 * series is capped at maxPoints points, and each keeps a running min/max in ranges. getRange
 * merges those ranges into one shared Range object, and getSeriesSnapshot deep-copies the points
 * into new Line objects for drawing. ChartItem.updateView is the reader of both. Text that is not
 * of this form is passed to setText instead.
 */
package app.control.button;

import com.daltavex.bitblockly.AppSettings;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.PointValue;

public class ChartModel extends TextModel {
    /**
     * 合并后的数据范围
     */
    private Range cachedRange = null;

    /**
     * min and max are package-visible and changed in place by expandRange and getRange.
     */
    public static class Range {
        float max;
        float min;

        public Range(float min, float max) {
            this.min = min;
            this.max = max;
        }
    }

    private final int maxPoints;
    private final List<Line> series;
    private final Range[] ranges;

    public ChartModel() {
        AppSettings appSettings = AppSettings.getInstance();
        // Uses the configured chart data size, or 40 when AppSettings has no instance.
        this.maxPoints = appSettings != null ? appSettings.getChartDataSize() : 40;
        setComponentType(ComponentFactory.ComponentType.ctrlUIComponentTypeChart);
        series = new ArrayList<>(4);
        // ranges[i] stays null until series i receives its first value; getRange skips null
        // entries.
        ranges = new Range[4];

        // 第一条线
        List<PointValue> values2 = new ArrayList<>();
        // Each series starts with a point (0,0), so the first value appended before any
        // clearSeries gets x = 1.
        values2.add(new PointValue(0, 0));
        series.add(new Line(values2)
                // 颜色
                .setColor(0xFFFF4800)
                .setCubic(true)
                .setStrokeWidth(2)
                .setPointRadius(2)
                .setFilled(true)
                .setAreaTransparency(30)
        );

        // 第二条线
        List<PointValue> values3 = new ArrayList<>();
        values3.add(new PointValue(0, 0));
        series.add(new Line(values3)
                .setColor(0xFF00D615)
                .setCubic(true)
                .setStrokeWidth(2)
                .setPointRadius(2)
                .setFilled(true)
                .setAreaTransparency(30)
        );

        // 第三条线
        List<PointValue> values4 = new ArrayList<>();
        values4.add(new PointValue(0, 0));
        series.add(new Line(values4)
                .setColor(0xFF0078FF)
                .setCubic(true)
                .setStrokeWidth(2)
                .setPointRadius(2)
                .setFilled(true)
                .setAreaTransparency(30)
        );

        // 第四条线
        List<PointValue> values5 = new ArrayList<>();
        values5.add(new PointValue(0, 0));
        series.add(new Line(values5)
                .setColor(0xFFFFBD00)
                .setCubic(true)
                .setStrokeWidth(2)
                .setPointRadius(2)
                .setFilled(true)
                .setAreaTransparency(30)
        );
    }

    /**
     * Widens the range to include data; it never narrows it.
     */
    private void expandRange(Range range, float data) {
        if (range.max < data) {
            range.max = data;
        }
        if (range.min > data) {
            range.min = data;
        }
    }

    /**
     * Each point is copied into a new PointValue. If another thread adds to points during the
     * loop, the ConcurrentModificationException reaches getSeriesSnapshot.
     */
    private List<PointValue> copyPoints(List<PointValue> points) throws ConcurrentModificationException {
        List<PointValue> dest = new ArrayList<>();
        for (PointValue point : points) {
            PointValue pointClone = new PointValue(point.getX(), point.getY());
            dest.add(pointClone);
        }
        return dest;
    }

    @Override
    public void setValueText(String value) {
        // 只设置配置的多条折线的数据!!
        try {
            // "2 3.5" splits into series 2 and value 3.5. A missing space, a series outside 0..3
            // or a number that fails to parse all fall back to setText(value).
            String[] parts = value.split(" ", 2);
            if (parts.length == 2) {
                int seriesId = Integer.parseInt(parts[0]);
                float floatValue = Float.parseFloat(parts[1]);
                if (seriesId < 0 || seriesId >= series.size()) {
                    setText(value);
                } else {
                    List<PointValue> points = series.get(seriesId).getValues();
                    if (ranges[seriesId] == null) {
                        // The first value seeds the range with itself; the starting (0,0) point is
                        // not counted in the range.
                        ranges[seriesId] = new Range(floatValue, floatValue);
                        points.add(new PointValue(points.size(), floatValue));
                    } else {
                        // When the list is full, each Y value moves one slot left and the new
                        // value takes the last slot, with x reset to 0..maxPoints-1. With
                        // maxPoints 3, [1,2,3] plus 4 becomes [2,3,4]. Values that drop out do not
                        // shrink the range.
                        if (points.size() == maxPoints) {
                            // 数据点已经太多，需要左移，X轴不变
                            for (int i = 0; i < maxPoints; i++) {
                                PointValue value2 = points.get(i);
                                float yValue;
                                if (i == maxPoints - 1) {
                                    yValue = floatValue;
                                } else {
                                    // 变成后面一个点的Y值
                                    yValue = points.get(i + 1).getY();
                                }
                                value2.set(i, yValue);
                                expandRange(ranges[seriesId], yValue);
                            }
                        } else {
                            points.add(new PointValue(points.size(), floatValue));
                            expandRange(ranges[seriesId], floatValue);
                        }
                    }
                }
            } else {
                setText(value);
            }
        } catch (Exception ignored) {
            setText(value);
        }
    }

    /**
     * Empties all four lists, including the starting (0,0) points, and forgets their ranges; after
     * this, the first value is appended at x = 0.
     */
    public void clearSeries() {
        for (int i = 0; i < 4; i++) {
            List<PointValue> values = series.get(i).getValues();
            values.clear();
            ranges[i] = null;
        }
    }

    /**
     * Takes the lowest min and highest max over the non-null ranges: [2,8] and [-1,5] merge to
     * [-1,8]. Returns null only while no series has ever had a value.
     */
    public Range getRange() {
        // 合并所有可见的折线的取值范围
        Float min2 = null;
        Float max2 = null;
        for (int i = 0; i < 4; i++) {
            if (ranges[i] == null) {
                continue;
            }
            if (min2 == null) {
                min2 = ranges[i].min;
            } else if (min2 > ranges[i].min) {
                min2 = ranges[i].min;
            }
            if (max2 == null) {
                max2 = ranges[i].max;
            } else if (max2 < ranges[i].max) {
                max2 = ranges[i].max;
            }
        }

        if (min2 != null) {
            if (cachedRange == null) {
                cachedRange = new Range(min2, max2);
            } else {
                cachedRange.min = min2;
                cachedRange.max = max2;
            }
        }

        // When all data are equal, for example min = max = 5, the range becomes 4..6 so the chart
        // has a nonzero span.
        if (cachedRange != null && cachedRange.max <= cachedRange.min) {
            // 避免所有数据都相等的问题！！
            float oldMax = cachedRange.max;
            float oldMin = cachedRange.min;
            cachedRange.min = oldMax - 1.0F;
            cachedRange.max = oldMin + 1.0F;
        }

        return cachedRange;
    }

    /**
     * Builds four new lines styled like the constructor's, holding copied points, and adds a fifth
     * line. Returns null if any copy hits a ConcurrentModificationException.
     */
    public List<Line> getSeriesSnapshot() {
        List<Line> data = new ArrayList<>(5);
        try {
            List<PointValue> points1 = copyPoints(series.get(0).getValues());
            data.add(new Line(points1)
                    // 颜色
                    .setColor(0xFFFF4800)
                    .setCubic(true)
                    .setStrokeWidth(2)
                    .setPointRadius(2)
                    .setFilled(true)
                    .setAreaTransparency(30)
            );
            List<PointValue> points2 = copyPoints(series.get(1).getValues());
            data.add(new Line(points2)
                    // 颜色
                    .setColor(0xFF00D615)
                    .setCubic(true)
                    .setStrokeWidth(2)
                    .setPointRadius(2)
                    .setFilled(true)
                    .setAreaTransparency(30)
            );
            List<PointValue> points3 = copyPoints(series.get(2).getValues());
            data.add(new Line(points3)
                    // 颜色
                    .setColor(0xFF0078FF)
                    .setCubic(true)
                    .setStrokeWidth(2)
                    .setPointRadius(2)
                    .setFilled(true)
                    .setAreaTransparency(30)
            );
            List<PointValue> points4 = copyPoints(series.get(3).getValues());
            data.add(new Line(points4)
                    // 颜色
                    .setColor(0xFFFFBD00)
                    .setCubic(true)
                    .setStrokeWidth(2)
                    .setPointRadius(2)
                    .setFilled(true)
                    .setAreaTransparency(30)
            );
        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
            return null;
        }

        // 用一条看不见的线来调整Y轴，确保坐标正常显示！！
        List<PointValue> values5 = new ArrayList<>();
        values5.add(new PointValue(0, 1));
        data.add(new Line(values5)
                // 颜色
                .setColor(0x00FFFFFF)
                .setCubic(true)
                .setStrokeWidth(2)
                .setPointRadius(2)
        );

        return data;
    }
}
