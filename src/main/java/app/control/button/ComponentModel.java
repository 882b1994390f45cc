/*
 * Base state for every virtual component: type tag, position, size in dp, index, scale, rotation,
 * block id and an optional cached view. Width and height start at -1, which ComponentView reads as
 * "not yet measured" and then fills from the inflated control. Rotation and scale each keep the
 * last change alongside the running value. Subclasses supply the text handling, and
 * getNumericValue parses whatever getExpression returns.
 */
package app.control.button;

import android.view.View;

import java.io.Serializable;

import view.Field2;

/**
 * 虚拟组件的基类，所有虚拟组件必须实现
 *
 */
public abstract class  ComponentModel implements Serializable{
    private ComponentFactory.ComponentType type;
    // 缓存的已inflate过的控件视图
    private View cachedView = null;
    private float x = 0;
    private float y = 0;
    /**
     * -1 means the size is unknown. inflateView measures the control only while both width and
     * height are still -1.
     */
    private float width = -1;
    private float height = -1;
    // 组件编号
    private int index = 0;
    // 缩放值
    private float scale = 1;
    // 上一次的缩放值
    private float previousScale = 1;
    // 累计的旋转角度
    private int rotation = 0;
    // 最近一次的旋转角度增量
    private int rotationDelta = 0;
    private String blockId = null;
    // X、Y方向的缩放系数
    private float   scaleX = 1;
    private float   scaleY = 1;
    // 视图缩放
    private float viewScale = 1;
    public void setAnchor(float anchor) {
        this.anchor = anchor;
    }

    private float anchor = 1;


    public float getHeight() {
        return height;
    }

    public float getPreviousScale() {
        return previousScale;
    }
    public void setHeight(float height) {
        this.height = height;
    }
    /**
     * Stored as given. ButtonModel overrides this to also keep its top-left origin.
     */
    public void setPosition(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public int getIndex() {
        return index;
    }
    public void setIndex(int index) {
        this.index = index;
    }


    /**
     * 累加旋转角度，并记录本次增量。
     *
     * @param deg 角度增量
     */
    public void addRotation(int deg) {
        // Unlike setRotation, the full argument is recorded as the delta, so adding 400 records
        // 400 rather than 40.
        this.rotation += deg;
        this.rotationDelta = deg;
    }


    public View getCachedView() {
        return cachedView;
    }

    /**
     * 设置缓存的视图。不需要调用inflate就可以直接获得视图
     *
     * @param cachedView 缓存的视图
     */
    public void setCachedView(View cachedView) {
        this.cachedView = cachedView;
    }

    public void setScaleXY(float x, float y) {
        this.scaleX = x;
        this.scaleY = y;
    }

    public void setComponentType(ComponentFactory.ComponentType type) {
        this.type = type;
    }


    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }


    public void setWidth(float width) {
        this.width = width;
    }

    public float getWidth() {
        return width;
    }

    public abstract void setValueText(String text);

    /**
     * 获取HTML文本信息，支持bitfont字符标签。
     *
     * @return HTML文本
     */
    public abstract String getHtmlText();

    public abstract String getExpression();

    public float getScale() {
        return scale;
    }
    /**
     * 设置旋转角度。自动计算旋转叠加。
     *
     * @param newDeg 期望的旋转角度，可以超过360度
     */
    public void setRotation(int newDeg) {
        // Java's % keeps the sign of the left operand, so the remainder lies between -359 and 359
        // before folding. Going from 350 to 10 gives -340, which folds to +20, and rotation
        // becomes 370.
        int deltaDeg = (newDeg - rotation) % 360;

        // 取最短方向的角度增量
        if (deltaDeg > 180) {
            deltaDeg -= 360;
        }
        else if (deltaDeg < -180) {
            deltaDeg += 360;
        }
        this.rotationDelta = deltaDeg;
        // Rotation keeps accumulating rather than being reduced modulo 360, so it can exceed 360
        // or drop below 0.
        this.rotation += rotationDelta;
    }

    /**
     * 设置缩放值，并保存上一次的缩放值。
     * @param scale 缩放系数
     */
    public void setScale(float scale) {
        // The old value is saved first, so getPreviousScale returns the scale from before this
        // call. Calling twice with the same value makes both equal.
        this.previousScale = this.scale;
        this.scale = scale;
    }

    public int getRotation() {
        return rotation;
    }

    public String getBlockId() {
        return blockId;
    }

    public void setBlockId(String blockId) {
        this.blockId = blockId;
    }


    public float getScaleX() {
        return scaleX;
    }
    public float getScaleY() {
        return scaleY;
    }

    public float getViewScale() {
        return viewScale;
    }

    public double getNumericValue() {
        double v = 0;
        try {
            // Any exception from stripping or parsing leaves v at 0, so text such as "abc" reads
            // as 0.
            v = Double.parseDouble(Field2.stripTags(getExpression()));
        } catch (Exception ignored) {
        }
        return v;
    }
    public ComponentFactory.ComponentType getType() {
        return type;
    }

    public void setViewScale(float scale) {
        viewScale = scale;
    }



    public float getAnchor() {
        return anchor;
    }

    /**
     * 虚拟组件的旋转角度增量。有正有负
     * @return 获取虚拟组件的旋转角度增量
     */
    public int getRotationDelta() {
        return rotationDelta;
    }
}
