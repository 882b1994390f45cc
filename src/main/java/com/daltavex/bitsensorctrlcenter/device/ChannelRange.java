/*
 * Holds a channel's min and max in user units together with a list tag and label, and gives the
 * bounds in internal int units through a ScaledField converter when one is set, or by plain
 * truncation otherwise.
 */
package com.daltavex.bitsensorctrlcenter.device;

import view.Field2;
import view.ScaledField;

/**
 * 值范围
 */
public class ChannelRange {
    private double min;//范围的最小值
    private double max;//范围的最大值

    public Object tag;//列表选择项的值
    public String label;//列表选择项的标签

    private Field2 converter;//转换器

    public ChannelRange(double min, double max, Object tag, String label, Field2 converter) {
        this.min = min;
        this.max = max;
        this.tag = tag;
        this.label = label;
        this.converter = converter;
    }

    /**
     * @return 转换器
     */
    public ScaledField getConverter() {
        // Throws ClassCastException if the converter is a Field2 that is not a ScaledField, so
        // check hasConverter first.
        return (ScaledField) converter;
    }

    /**
     * @return 最大值内部单位
     */
    public int getMaxInt() {
        if (hasConverter()) {
            return ((ScaledField) converter).fromUnit(max);
        }
        // Truncates toward zero: 2.7 gives 2 and -2.7 gives -2.
        return (int) max;
    }

    /**
     * @return 最小值内部单位
     */
    public int getMinInt() {
        if (hasConverter()) {
            return ((ScaledField) converter).fromUnit(min);
        }
        return (int) min;
    }

    /**
     * @return 最大值用户单位
     */
    public double getMax() {
        return max;
    }

    /**
     * @return 最小值用户单位
     */
    public double getMin() {
        return min;
    }

    public boolean hasConverter() {
        // instanceof is already false for null.
        return converter != null && converter instanceof ScaledField;
    }
}
