/*
 * Switch state stored as an int rounded from text, where unparseable text gives 0.
 */
package app.control.button;

public class SwitchModel extends TextModel {

    private int value;


    public SwitchModel() {
        this.setComponentType(ComponentFactory.ComponentType.ctrlUIComponentTypeSwitch);
        value = 0;
    }

    @Override
    public void setValueText(String text) {
        try {
            // Adds 0.5 and then truncates toward zero: "0.6" gives 1, "0.4" gives 0 and "-0.7"
            // gives 0.
            value = (int) (Double.parseDouble(text) + 0.5);
        }
        catch (Exception ignored) {
            value = 0;
        }
    }


    @Override
    public double getNumericValue() {
        return value;
    }
}
