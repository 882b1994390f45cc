// Stand-in for the Blockly Android library's BasicFieldColorView: a swatch of a FieldColor. A tap
// steps to the next colour of a small palette and is broadcast as input type "color".
package com.google.blockly.android.ui.fieldview;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import com.google.blockly.model.Field;
import com.google.blockly.model.FieldColor;

public class BasicFieldColorView extends View implements FieldView {
    private static final int[] PALETTE = {0xFF0000, 0xFF8000, 0xFFFF00, 0x00FF00, 0x00FFFF, 0x0000FF,
            0xFF00FF, 0xFFFFFF, 0x000000};

    private FieldColor mField;
    private final Field.Observer mObserver = (field, oldValue, newValue) -> showColor();

    public BasicFieldColorView(Context context) {
        super(context);
        int size = (int) (28 * context.getResources().getDisplayMetrics().density);
        setMinimumWidth(size);
        setMinimumHeight(size);
        setOnClickListener(v -> {
            if (mField != null && FieldView.requestInput(this, mField, "color", false)) {
                int next = 0;
                for (int i = 0; i < PALETTE.length; i++) {
                    if (PALETTE[i] == mField.getColor()) next = (i + 1) % PALETTE.length;
                }
                mField.setColor(PALETTE[next]);
            }
        });
    }

    private void showColor() {
        setBackgroundColor(mField == null ? Color.TRANSPARENT : 0xFF000000 | mField.getColor());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    public Field getField() {
        return mField;
    }

    @Override
    public void setField(Field field) {
        if (mField == field) return;
        if (mField != null) mField.unregisterObserver(mObserver);
        mField = (FieldColor) field;
        showColor();
        if (mField != null) mField.registerObserver(mObserver);
    }

    @Override
    public void unlinkField() {
        setField(null);
    }
}
