/*
 * Shows a dialog for choosing a double within a range, by typing or by two seek bars. The
 * constructor clamps the initial value; show inflates the layout, attaches a range watcher to the
 * text field and links both bars through one listener that keeps the shared value, the text and
 * the bars in step. Releasing a bar reports the value to the listener at once, while confirming
 * parses the text, checks the range, reports and dismisses. show must run before any callback,
 * since it assigns the views they use.
 */
package app.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.daltavex.bitmaker.R;
import com.jaygoo.widget.OnRangeChangedListener;
import com.jaygoo.widget.RangeSeekBar;

import java.util.Locale;

import dialogs.AppDialog;
import app.util.AppUtils2;
import app.util.DialogHelper;
import app.util.NumberRangeWatcher;

public class InputDialogHelper {
    private final Activity activity;
    private final CharSequence title;
    private final OnValueSetListener listener;
    /**
     * maxValue is raised to minValue when given lower, so the range is never inverted.
     */
    private final double maxValue, minValue;

    private EditText inputField;

    private RangeSeekBar majorSeekBar, minorSeekBar;

    /**
     * Shared by the bar listener and onConfirm; onConfirm stores the parsed number even when it is
     * out of range.
     */
    private double value;


    private void onConfirm(final AppDialog dialog, View view) {
        try {
            // Empty or non-numeric text shows one message and an out-of-range number shows
            // another; in both cases the dialog stays open.
            double val = Double.parseDouble(inputField.getText().toString());
            value = val;
            if (val >= minValue && val <= maxValue) {
                OnValueSetListener l = listener;
                if (l != null) {
                    l.onValueSet(val);
                }
                dialog.dismiss();
            } else {
                DialogHelper.showTextMessage(activity, "输入值不在有效范围内!");
            }
        } catch (Exception e) {
            DialogHelper.showTextMessage(activity, "输入值不是有效的数值!");
        }
    }

    private static void onCancel(final AppDialog dialog, View view) {
        dialog.dismiss();
    }

    private void onDismiss(DialogInterface dialog) {
        AppUtils2.hideKeyboardForView(inputField);
    }

    /**
     * Example: initial 12 with max 10 and min 0 gives value 10; max 5 with min 8 gives a range of
     * 8 to 8.
     */
    public InputDialogHelper(Activity parent, CharSequence title, double initialValue, double maxValue, double minVaue, OnValueSetListener listener) {
        this.activity = parent;
        this.title = title;
        this.maxValue = (maxValue < minVaue) ? minVaue : maxValue;
        this.minValue = minVaue;

        if (initialValue < this.minValue) {
            value = this.minValue;
        } else if (initialValue > this.maxValue) {
            value = this.maxValue;
        } else {
            value = initialValue;
        }
        this.listener = listener;
    }

    public void show() {
        View rootView = LayoutInflater.from(activity).inflate(R.layout.dialog_input_double, null);
        TextView textVewRange = rootView.findViewById(R.id.textViewRange);
        inputField = rootView.findViewById(R.id.editTextValue);
        majorSeekBar = rootView.findViewById(R.id.seekbarValueMajor);
        minorSeekBar = rootView.findViewById(R.id.seekbarValueMinor);

        majorSeekBar.setIndicatorTextDecimalFormat("0");
        minorSeekBar.setIndicatorTextDecimalFormat("0");

        textVewRange.setText(String.format(Locale.getDefault(), "范围 %1.2f~%1.2f", minValue, maxValue));

        // Locale.ROOT keeps a dot as the decimal separator so Double.parseDouble in onConfirm can
        // read it back; the range label uses the default locale only for display.
        inputField.setText(String.format(Locale.ROOT, "%1.2f", value));
        inputField.selectAll();
        new NumberRangeWatcher(activity, inputField, minValue, maxValue);

        // The major bar works in tenths, the minor bar in hundredths of the fractional part.
        majorSeekBar.setRange((int) (minValue * 10), (int) (maxValue * 10));

        minorSeekBar.setRange(0, 99);

        // For a value of 2.5, the major bar is set to 25 and the minor bar to 50.
        majorSeekBar.setProgress((int) (value * 10));
        minorSeekBar.setProgress((int) ((value - (int) value) * 100));

        OnRangeChangedListener listener = new OnRangeChangedListener() {
            @Override
            public void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue, boolean isFromUser) {
            }

            @Override
            public void onStartTrackingTouch(RangeSeekBar view, boolean isLeft) {
                AppUtils2.hideKeyboardForView(inputField);
            }

            @Override
            public void onStopTrackingTouch(RangeSeekBar view, boolean isLeft) {
                // Releasing the major bar makes value its progress in tenths, for example 25 gives
                // 2.5, and moves the minor bar to 50.
                if (view == majorSeekBar) {
                    value = majorSeekBar.getLeftSeekBar().getProgress() / 10.0;
                    minorSeekBar.setProgress((int)((value - (int)value) * 100));
                } else {
                    // The int cast applies before multiplying, so the major bar drops to the whole
                    // part; with value 2.5 and minor at 37, major becomes 20 and value 2.37.
                    majorSeekBar.setProgress((int) value * 10);
                    value = majorSeekBar.getLeftSeekBar().getProgress() / 10.0 + minorSeekBar.getLeftSeekBar().getProgress() / 100.0;
                }

                // The bars' integer ranges are truncated and the minor bar can push past the ends,
                // so the result is clamped back into range.
                if (value < minValue) {
                    value = minValue;
                }else if (value > maxValue) {
                    value = maxValue;
                }
                inputField.setText(String.format(Locale.ROOT, "%1.2f", value));
                OnValueSetListener l = InputDialogHelper.this.listener;
                if (l != null) {
                    // Called on every bar release, before and regardless of the confirm button.
                    l.onValueSet(value);
                }
            }
        };

        majorSeekBar.setOnRangeChangedListener(listener);
        minorSeekBar.setOnRangeChangedListener(listener);

        final AppDialog dlg = DialogHelper.buildDialog(
                activity,
                rootView,
                title.toString(),
                null,
                null,
                false
        );
        dlg.setPositiveText("确定").setPositiveClick((v) -> onConfirm(dlg, v))
                .setNegativeText(activity.getString(android.R.string.cancel)).setNegativeClick((v) -> onCancel(dlg, v));
        dlg.withDismissListener(this::onDismiss);
        Window window = dlg.getWindow();
        if (window != null) {
            // Clearing these flags and asking for a visible soft input state lets the keyboard
            // open for the text field when the dialog appears.
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        dlg.show();
    }

    public interface OnValueSetListener {
        void onValueSet(double value);
    }
}
