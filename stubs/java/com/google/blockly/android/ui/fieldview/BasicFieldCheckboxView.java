// Stand-in for the Blockly Android library's BasicFieldCheckboxView: a check box over a
// FieldCheckbox; a change made by the user is broadcast as input type "checkbox".
package com.google.blockly.android.ui.fieldview;

import android.content.Context;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.google.blockly.model.Field;
import com.google.blockly.model.FieldCheckbox;

import org.greenrobot.eventbus.EventBus;

public class BasicFieldCheckboxView extends AppCompatCheckBox implements FieldView {
    private FieldCheckbox mField;
    private final Field.Observer mObserver = (field, oldValue, newValue) -> setChecked(mField.isChecked());

    public BasicFieldCheckboxView(Context context) {
        super(context);
        setOnCheckedChangeListener((button, checked) -> {
            if (mField != null && checked != mField.isChecked()) {
                mField.setChecked(checked);
                FieldView.requestInput(this, mField, "checkbox", false);
            }
        });
    }

    @Override
    public boolean performClick() {
        if (Field.readOnly) {
            EventBus.getDefault().post(new AlertReadonlyMessageEvent());
            return true;
        }
        return super.performClick();
    }

    @Override
    public Field getField() {
        return mField;
    }

    @Override
    public void setField(Field field) {
        if (mField == field) return;
        if (mField != null) mField.unregisterObserver(mObserver);
        mField = (FieldCheckbox) field;
        if (mField != null) {
            setChecked(mField.isChecked());
            mField.registerObserver(mObserver);
        }
    }

    @Override
    public void unlinkField() {
        setField(null);
    }
}
