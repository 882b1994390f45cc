/*
 * A ranged model tagged with the seek bar type, keeping the default range of 0 to 100.
 */
package app.control.button;

public class SeekBarModel extends RangedModel {

    public SeekBarModel() {
        super(ComponentFactory.ComponentType.ctrlUIComponentTypeSeekBar);
    }

}
