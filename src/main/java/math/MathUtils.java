package math;

import android.graphics.Color;

/**
 * Brightness of a colored LED value: the value is an RGB colour, and its brightness is the HSV
 * value component (0..1).
 */
public class MathUtils {

    /** Brightness of the RGB colour, 0..1. */
    public static float getRatio(int rgb) {
        float[] hsv = new float[3];
        Color.colorToHSV(rgb | 0xFF000000, hsv);
        return hsv[2];
    }

    /** The same hue and saturation as rgb at the given brightness (0..1), as a 24-bit RGB value. */
    public static int withRatio(int rgb, float ratio) {
        float[] hsv = new float[3];
        Color.colorToHSV(rgb | 0xFF000000, hsv);
        hsv[2] = Math.max(0f, Math.min(1f, ratio));
        return Color.HSVToColor(hsv) & 0xFFFFFF;
    }
}
