/*
 * Numeric model that keeps a double value clamped into an integer min..max range, starting at
 * 0..100 with a value of 1. Updates from text, from an int and from a new range all clamp the
 * value. getNumericValue returns the stored value rather than parsing text.
 */
package app.control.button;

/**
 * 带取值范围的组件模型，输入的字符串值转换为double并限制在范围内
 */
public class RangedModel extends TextModel {

    protected int min;
    protected int max;
    protected double value;

    public RangedModel(ComponentFactory.ComponentType type) {
        this.setComponentType(type);
        this.min = 0;
        this.max = 100;
        this.value = 1;
    }

    /**
     * Overrides the TextModel version, so the text field is not changed and getHtmlText keeps the
     * earlier label.
     */
    @Override
    public void setValueText(String text) {
        try {
            value = Double.parseDouble(text);
        } catch (Exception e) {
            // Unparseable or null text becomes 0 and is then clamped, so "abc" with a range of
            // 10..20 gives 10.
            value = 0;
        }
        if (value < min) {
            value = min;
        } else if (value > max) {
            value = max;
        }
    }


    /**
     * 获取范围最大值，默认值是100
     *
     */
    public int getMax() {
        return max;
    }

    /**
     * 获取范围最小值，默认值是0
     *
     */
    public int getMin() {
        return min;
    }

    /**
     * 设置进度值，超出范围时取边界值。
     *
     * @param progress 进度值
     */
    public void setValueInt(int progress) {
        if (progress < min) {
            this.value = min;
        } else if (progress > max) {
            this.value = max;
        } else {
            this.value = progress;
        }
    }

    /**
     * 设置进度范围。进度超出新范围时取边界值。
     *
     * @param minProgress 最小值
     * @param maxProgress 最大值
     */
    public void setRange(int minProgress, int maxProgress) {
        this.max = maxProgress;
        this.min = minProgress;

        // The current value is re-clamped, so a value of 80 becomes 50 after setRange(0, 50).
        if (value < minProgress) {
            value = minProgress;
        } else if (value > maxProgress) {
            value = maxProgress;
        }
    }

    @Override
    public double getNumericValue() {
        return value;
    }
}
