/*
 * Plain text model: one string serves as the value text, HTML text and expression, and it stays
 * null until set.
 */
package app.control.button;

/**
 * 标签型虚拟组件
 *
 */
public class TextModel extends ComponentModel {
    private String text = null;

    public TextModel() {
        this.setComponentType(ComponentFactory.ComponentType.ctrlUIComponentTypeTextView);

    }

    @Override
    public void setValueText(String text) {
        this.text = text;
    }

    /**
     * Matches setValueText here, but ButtonModel and RangedModel override the two methods
     * separately.
     */
    public void setText(String text) {
        this.text = text;
    }

    @Override
    public String getHtmlText() {
        return text;
    }


    @Override
    public String getExpression() {
        return text;
    }
}
