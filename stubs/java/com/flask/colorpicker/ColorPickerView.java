// Stand-in for the ColorPicker library's ColorPickerView. The app draws its own wheel
// (app.colorpicker.ColorPickerBuilder) and uses only this class's wheel type names.
package com.flask.colorpicker;

public class ColorPickerView {
    private ColorPickerView() {
    }

    public enum WHEEL_TYPE {
        FLOWER
    }
}
