package com.google.blockly.android.ui.fieldview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.daltavex.bitcore.ui.LedTextView;
import com.google.blockly.android.R;
import com.google.blockly.model.Field;
import com.google.blockly.model.FieldMatrix;

import app.util.DialogHelper;

import org.greenrobot.eventbus.EventBus;

import dialogs.AppDialog;

/**
 * Field view for an 8x8 LED matrix field. Clicking it opens a dialog to edit the matrix.
 */
public class BasicFieldMatrixView extends LedTextView implements FieldView {
    protected static final int DEFAULT_MIN_WIDTH_DP = 28;
    protected static final int DEFAULT_MIN_HEIGHT_DP = 28;
    /**
     * The new value is ignored; the display is rebuilt from the field's current matrix data.
     */
    private Field.Observer mFieldObserver = new Field.Observer() {
        @Override
        public void onValueChanged(Field field, String oldValue, String newValue) {
            setFrom8x8Data(mFieldMatrix.getMatrixData());
        }
    };
    protected FieldMatrix mFieldMatrix;

    public BasicFieldMatrixView(Context context) {
        this(context, null, 0);
    }

    public BasicFieldMatrixView(Context context, AttributeSet attr) {
        this(context, attr, 0);
    }

    public BasicFieldMatrixView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);

        // Converts dp to pixels and truncates, so 28 dp at density 2.75 gives 77 px.
        int defaultMinWidth = (int) (DEFAULT_MIN_WIDTH_DP
                * getContext().getResources().getDisplayMetrics().density);
        int defaultMinHeight = (int) (DEFAULT_MIN_HEIGHT_DP
                * getContext().getResources().getDisplayMetrics().density);
        setMinimumWidth(defaultMinWidth);
        setMinimumHeight(defaultMinHeight);

        setOnClickListener(view -> {
            // Field.readOnly is static, so it blocks editing for every field view at once.
            if (Field.readOnly) {
                EventBus.getDefault().post(new AlertReadonlyMessageEvent());
            } else {
                // The context must be an Activity here, or the cast throws.
                Activity activity = (Activity) getContext();
                View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_input_led_matrix, null);

                final com.daltavex.bitcore.ui.LedTextView ledTextView = dialogView.findViewById(R.id.ledTextView);
                ledTextView.setFrom8x8Data(mFieldMatrix.getMatrixData());
                ledTextView.setEditMode(true);

                dialogView.findViewById(R.id.textViewClear).setOnClickListener(view12 -> ledTextView.clearDisplay());

                dialogView.findViewById(R.id.textViewInvert).setOnClickListener(view1 -> ledTextView.invertDisplay());

                // The argument selects the direction: 0 left, 1 right, 2 up, 3 down.
                dialogView.findViewById(R.id.textViewLeft).setOnClickListener(view13 -> ledTextView.shiftDisplay(0));

                dialogView.findViewById(R.id.textViewRight).setOnClickListener(view14 -> ledTextView.shiftDisplay(1));

                dialogView.findViewById(R.id.textViewUp).setOnClickListener(view15 -> ledTextView.shiftDisplay(2));

                dialogView.findViewById(R.id.textViewDown).setOnClickListener(view16 -> ledTextView.shiftDisplay(3));

                //设置Dialog
                final AppDialog appDialog = DialogHelper.buildDialog(activity, dialogView, "编辑点阵", null, null, false);

                //取消按钮
                appDialog.setNegativeText(activity.getString(R.string.cancel)).setNegativeClick(cancel -> appDialog.dismiss());

                //确认按钮
                appDialog.setPositiveText(activity.getString(R.string.ok)).setPositiveClick(ok -> {
                    // The field changes only here; cancelling discards the dialog's edits, since
                    // they live on a separate LedTextView.
                    setMatrixCodeFrom8x8Code(ledTextView.get8x8Code());
                    appDialog.dismiss();
                });
                appDialog.show();
            }
        });
    }

    @Override
    public Field getField() {
        return mFieldMatrix;
    }

    @Override
    public void setField(Field field) {
        FieldMatrix matrixField = (FieldMatrix) field;
        // Returning early keeps the observer from being registered twice on the same field.
        if (mFieldMatrix == matrixField) {
            // Nothing to do.
            return;
        }
        // Detach from the old field first so its later changes no longer redraw this view.
        if (mFieldMatrix != null) {
            mFieldMatrix.unregisterObserver(mFieldObserver);
        }

        mFieldMatrix = matrixField;
        if (mFieldMatrix != null) {
            setFrom8x8Data(mFieldMatrix.getMatrixData());
            mFieldMatrix.registerObserver(mFieldObserver);
        } else {
            // With no field linked the view shows empty text.
            setText("");
        }
    }

    /**
     * code8x8 must hold at least 16 characters, two per row, or substring throws. Each row becomes
     * "0", its 1-based row number and its two characters, so "FF00000000000000FF" starting with
     * "FF00" yields "0x01FF0200…", 34 characters in all. Nothing happens when no field is linked.
     */
    public void setMatrixCodeFrom8x8Code(String code8x8) {
        if (mFieldMatrix != null) {
            StringBuilder sb = new StringBuilder("0x");
            for (int i = 0; i < 8; i++) {
                sb.append("0");
                sb.append(i + 1);
                sb.append(code8x8.substring(i * 2, i * 2 + 2));
            }
            mFieldMatrix.setMatrixCode(sb.toString());

            // 发送广播
            Intent intent = new Intent("BIT_BLOCK_SHOW_INPUT_METHOD");
            intent.putExtra("type", "matrix");
            intent.putExtra("blockId", mFieldMatrix.getBlock().getId());
            getContext().sendBroadcast(intent);
        }
    }

    @Override
    public void unlinkField() {
        setField(null);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int minWidth = getSuggestedMinimumWidth();
        int minHeight = getSuggestedMinimumHeight();

        setMeasuredDimension(
                onMeasureDimension(minWidth, widthMeasureSpec),
                onMeasureDimension(minHeight, heightMeasureSpec));
    }

    /**
     * Determines one dimension of this view.
     *
     * @param minimumSize The minimum size of this view in that dimension.
     * @param measureSpec A measureSpec packed into an int with {@link MeasureSpec#makeMeasureSpec}.
     * @return The size of this view in that dimension.
     */
    protected int onMeasureDimension(int minimumSize, int measureSpec) {
        int result;
        // Determine the size based on the current mode.
        int specMode = MeasureSpec.getMode(measureSpec);
        switch (specMode) {
            case MeasureSpec.EXACTLY:
                // This view's size is entirely explicitly specified.
                // Take exactly the space offered to you by your parent.
                result = MeasureSpec.getSize(measureSpec);
                break;
            case MeasureSpec.AT_MOST:
                // This view can set its size for its children, but it cannot be arbitrarily large.
                // Take as much space as needed, up to threshold offered by your parent.
                int specSize = MeasureSpec.getSize(measureSpec);
                // Under AT_MOST the view takes its minimum size, shrunk to the parent's limit if
                // that is smaller; it never grows beyond the minimum unless the size is EXACTLY.
                result = Math.min(minimumSize,  // No need to expand more than content allows.
                        specSize);  // Cap value at value offered by the parent.
                break;
            case MeasureSpec.UNSPECIFIED:
            default:
                // Take as much space as needed.
                result = minimumSize;
                break;
        }
        return result;
    }
}
