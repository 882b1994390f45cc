/*
 * Turns a component model into its matching view class. It casts the model to the subtype each
 * view needs and passes the same controller host to the view. createComponent dispatches on the
 * model's type tag, and the per-type create methods can also be called directly with an already
 * typed model.
 */
package app.control.button;

/**
 * 组件工厂，根据组件模型的类型创建对应的组件视图
 */
public class ComponentFactory {
    /**
     * The type tag each model stores. SwitchComponent's parent broadcast sends the constant's
     * ordinal, so reordering the constants changes the numbers that broadcast carries.
     */
    public enum ComponentType {
        ctrlUIComponentTypeTextView,
        ctrlUIComponentTypeButton,
        ctrlUIComponentTypeSwitch,
        ctrlUIComponentTypeDummy,
        ctrlUIComponentTypeSeekBar,
        ctrlUIComponentTypeChart,
        ctrlUIComponentTypeMeter,
        ctrlUIComponentTypeJoystick
    }

    public ComponentView createComponent(CameraController host, ComponentModel model) {
        // Each cast relies on the model's type tag agreeing with its class. A RangedModel tagged
        // as a button fails here with ClassCastException instead of reaching createButton.
        switch (model.getType()) {
            case ctrlUIComponentTypeButton:
                return createButton(host, (ButtonModel) model);
            case ctrlUIComponentTypeTextView:
                return createTextView(host, (TextModel) model);
            case ctrlUIComponentTypeSeekBar:
                return createSeekBar(host, (SeekBarModel) model);
            case ctrlUIComponentTypeSwitch:
                return createSwitch(host, (SwitchModel) model);
            case ctrlUIComponentTypeChart:
                return createChart(host, (ChartModel) model);
            case ctrlUIComponentTypeMeter:
                return createMeter(host, (MeterModel) model);
            case ctrlUIComponentTypeJoystick:
                return createJoystick(host, (JoystickModel) model);
        }
        // The dummy type has no case and ends here, so callers must handle a null view. A null
        // type tag makes the switch throw NullPointerException before this point.
        return null;
    }

    public SwitchComponent createSwitch(CameraController host, SwitchModel model) {
        return new SwitchComponent(host, model);
    }

    public JoystickItem createJoystick(CameraController host, JoystickModel model) {
        return new JoystickItem(host, model);
    }

    public MeterItem createMeter(CameraController host, MeterModel model) {
        return new MeterItem(host, model);
    }

    public SeekBarComponent createSeekBar(CameraController host, SeekBarModel model) {
        return new SeekBarComponent(host, model);
    }

    public TextViewComponent createTextView(CameraController host, TextModel model) {
        return new TextViewComponent(host, model);
    }


    public ComponentFactory() {
        this(1000);
    }
    public ButtonWidget createButton(CameraController host, ButtonModel model) {
        return new ButtonWidget(host, model);
    }
    public ChartItem createChart(CameraController host, ChartModel model) {
        return new ChartItem(host, model);
    }
    public ComponentFactory(int x) {

    }


}
