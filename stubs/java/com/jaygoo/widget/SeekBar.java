// Stand-in for the RangeSeekBar library's SeekBar: one thumb of a RangeSeekBar and its value.
package com.jaygoo.widget;

public class SeekBar {
    float progress;

    public float getProgress() {
        return progress;
    }
}
