// Stand-in for the Blockly Android library's BasicFieldInputView (as modified for this app): the
// text of a FieldInput or FieldNumber. A tap asks the app for the value (broadcast type from the
// field: "number" for numbers, else the field's input type); text the app sets is written back.
package com.google.blockly.android.ui.fieldview;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;

import androidx.appcompat.widget.AppCompatEditText;

import com.google.blockly.model.Field;
import com.google.blockly.model.FieldInput;
import com.google.blockly.model.FieldNumber;

public class BasicFieldInputView extends AppCompatEditText implements FieldView {
    private Field mField;
    private final Field.Observer mObserver = (field, oldValue, newValue) -> showFieldValue();

    public BasicFieldInputView(Context context) {
        super(context);
        setFocusable(false);
        setFocusableInTouchMode(false);
        setSingleLine(true);
        setOnClickListener(v -> {
            if (mField != null) {
                FieldView.requestInput(this, mField, inputType(), true);
            }
        });
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mField != null && !s.toString().equals(mField.getSerializedValue())) {
                    mField.setFromString(s.toString());
                }
            }
        });
    }

    private String inputType() {
        return mField instanceof FieldInput ? ((FieldInput) mField).getInputType() : "number";
    }

    private void showFieldValue() {
        String value = mField == null ? "" : mField.getSerializedValue();
        if (getText() == null || !value.equals(getText().toString())) {
            setText(value);
        }
    }

    @Override
    public Field getField() {
        return mField;
    }

    @Override
    public void setField(Field field) {
        if (mField == field) return;
        if (mField != null) mField.unregisterObserver(mObserver);
        mField = field;
        setInputType(field instanceof FieldNumber
                ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED
                : InputType.TYPE_CLASS_TEXT);
        showFieldValue();
        if (field != null) field.registerObserver(mObserver);
    }

    @Override
    public void unlinkField() {
        setField(null);
    }
}
