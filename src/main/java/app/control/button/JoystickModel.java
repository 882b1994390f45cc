/*
 * Holds one joystick's x and y values, which JoystickItem's gesture callbacks write and read back.
 */
package app.control.button;

/**
 * 单个摇杆数据
 */
public class JoystickModel extends TextModel {
    /**
     * 水平方向值
     */
    private float xValue = 90F;
    private float yValue = 0F;

    public JoystickModel() {
        setComponentType(ComponentFactory.ComponentType.ctrlUIComponentTypeJoystick);
    }

    public float getXValue() {
        return xValue;
    }

    public float getYValue() {
        return yValue;
    }

    /**
     * An axis of 1 returns x; any other number returns y.
     */
    public float getAxis(int axis) {
        return axis == 1 ? xValue : yValue;
    }

    public void setXValue(float xValue) {
        this.xValue = xValue;
    }

    public void setYValue(float yValue) {
        this.yValue = yValue;
    }
}
