package app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.NumberPicker;

import java.util.Locale;

/**
 * Picks one whole number between 0 (or -max) and max, in steps, with a wheel.
 */
public class NumberInputDialog {

    public interface ValueListener {
        void onValueChanged(int value);
    }

    private final Context context;
    private final CharSequence title;
    private final int value;
    private final int max;
    private final int step;
    private final ValueListener listener;
    private final Integer min;

    public NumberInputDialog(Context context, String title, int value, int max, int step, ValueListener listener) {
        this.context = context;
        this.title = title;
        this.value = value;
        this.max = max;
        this.step = step <= 0 ? 1 : step;
        this.listener = listener;
        this.min = null;
    }

    /**
     * Picks between min and max; allowNegative in show() is then not used.
     */
    public NumberInputDialog(Context context, CharSequence title, int value, int max, int min, int step, ValueListener listener) {
        this.context = context;
        this.title = title;
        this.value = value;
        this.max = max;
        this.step = step <= 0 ? 1 : step;
        this.listener = listener;
        this.min = min;
    }

    /**
     * @param cancelable    whether back or a touch outside closes the dialog
     * @param allowNegative whether the range starts at -max instead of 0
     * @param hex           whether the numbers are shown in hexadecimal
     */
    public void show(boolean cancelable, boolean allowNegative, boolean hex) {
        final int min = this.min != null ? this.min : (allowNegative ? -max : 0);
        int count = (max - min) / step + 1;
        String[] labels = new String[count];
        for (int i = 0; i < count; i++) {
            int n = min + i * step;
            labels[i] = hex ? String.format(Locale.US, "0x%X", n) : String.valueOf(n);
        }
        final NumberPicker picker = new NumberPicker(context);
        picker.setMinValue(0);
        picker.setMaxValue(count - 1);
        picker.setDisplayedValues(labels);
        picker.setWrapSelectorWheel(false);
        int index = (Math.max(min, Math.min(max, value)) - min) / step;
        picker.setValue(index);

        new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(picker)
                .setCancelable(cancelable)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    picker.clearFocus();
                    listener.onValueChanged(min + picker.getValue() * step);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
