/*
 * Holds a button's text, key code, bounds and alignment mode on top of the text model. It also
 * keeps a top-left origin in step with the centre position that the base model stores. setPosition
 * works out the origin from the centre and the current size. setBounds can move the centre to the
 * middle of a rectangle, and applyAlignment re-centres the button from the saved origin. setText
 * keeps a separate label that getExpression returns, plus a flag that callers read and clear.
 */
package app.control.button;

import android.graphics.Rect;

/**
 * 按钮模型
 *
 */
public class ButtonModel extends TextModel {

    private Rect bounds = null;
    private int keyCode = 0;
    private int alignMode = 0;
    // 按钮左上角的位置
    private float originX = 0;
    private float originY = 0;
    private String label = "";
    private boolean labelChanged = false;

    public ButtonModel() {
        this.setComponentType(ComponentFactory.ComponentType.ctrlUIComponentTypeButton);
    }
    @Override
    public void setPosition(float x, float y) {
        float w = getWidth();
        if (w < 0) w = 0;
        float h = getHeight();
        if(h < 0) h = 0;
        // 父类的位置是对象的中心点的位置，不是左上角的位置
        originX = x - w / 2;
        originY = y - h / 2;
        super.setPosition(x, y);
    }

    @Override
    public void setValueText(String text) {
        setText(text);
    }

    @Override
    public void setText(String text) {
        // Only text whose second character is not '#' updates the label, and strings shorter than
        // two characters always do. The base text is set either way, so "a#b" changes getHtmlText
        // but not getExpression.
        if (text != null && (text.length() < 2 || !text.startsWith("#", 1))) {
            this.label = text;
            labelChanged = true;
        }
        super.setText(text);
    }
    public Rect getBounds() {
        return bounds;
    }

    public int getKeyCode() {
        return keyCode;
    }

    public boolean isLabelChanged() {
        return labelChanged;
    }

    public void clearLabelChanged() {
        labelChanged = false;
    }

    public void setAlignMode(int mode) {
        this.alignMode = mode;
    }

    /**
     * 设置按钮边界，可选地同时更新位置
     * @param bounds 按钮的最新边界
     * @param updatePosition 是否更新位置
     */
    public void setBounds(Rect bounds, boolean updatePosition) {
        this.bounds = bounds;
        if (updatePosition) {
            setPosition(bounds.centerX(), bounds.centerY());
        }
    }
    @Override
    public String getExpression() {
        return label;
    }
    public void setKeyCode(int keyCode) {
        this.keyCode = keyCode;
    }

    /**
     * 根据对齐方式调整按钮位置
     */
    public void applyAlignment() {
        // Each case keeps one edge pair of the box that setPosition last recorded, while the size
        // may have changed since then. Any other mode leaves the position as it is.
        switch (alignMode) {
            case 1: //左上
                // Keeps the top-left corner. With origin 10, an old width of 40 and a new width of
                // 60, the centre becomes 10 + 30 = 40.
                this.setPosition(this.getWidth() / 2 + originX, this.getHeight() / 2 + originY);
                break;
            case 2:
                // Keeps the right and top edges. With an old centre of 30 and origin 10, the right
                // edge is 50. At a new width of 60 the centre becomes 20*2 + 10 - 30 = 20, and the
                // right edge is still 50.
                this.setPosition((this.getX() - originX) * 2 + originX - getWidth() / 2, this.getHeight() / 2 + originY);
                break;
            case 3:
                // Mirror of case 2 on the vertical axis: the left and bottom edges are kept.
                this.setPosition(this.getWidth() / 2 + originX, (this.getY() - originY) * 2 + originY - this.getHeight() / 2);
                break;
            case 4:
                // Applies both mirrored formulas, so the right and bottom edges are kept.
                this.setPosition((this.getX() - originX) * 2 + originX - getWidth() / 2, (this.getY() - originY) * 2 + originY - this.getHeight() / 2);
                break;
            default:
                break;
        }
    }
}
