/*
 * A DrawElement that can also be marked selected and hit-tested against a point.
 */
package app.doodle.api;

/**
 * 可选择的绘图对象
 */
public interface SelectableElement extends DrawElement {
    void setSelected(boolean val);

    /**
     * 测试某个点位置是否在绘图对象边界内
     */
    boolean hitTest(float x, float y);
}
