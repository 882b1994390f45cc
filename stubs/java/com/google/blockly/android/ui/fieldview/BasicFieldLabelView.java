// Stand-in for the Blockly Android library's BasicFieldLabelView: shows a label field's text.
package com.google.blockly.android.ui.fieldview;

import android.content.Context;

import androidx.appcompat.widget.AppCompatTextView;

import com.google.blockly.model.Field;
import com.google.blockly.model.FieldLabel;
import com.google.blockly.model.FieldVariable;

public class BasicFieldLabelView extends AppCompatTextView implements FieldView {
    private Field mField;

    public BasicFieldLabelView(Context context) {
        super(context);
    }

    @Override
    public Field getField() {
        return mField;
    }

    @Override
    public void setField(Field field) {
        mField = field;
        if (field instanceof FieldLabel) {
            setText(((FieldLabel) field).getText());
        } else if (field instanceof FieldVariable) {
            setText(((FieldVariable) field).getVariable());
        } else {
            setText(field == null ? "" : field.getSerializedValue());
        }
    }

    @Override
    public void unlinkField() {
        setField(null);
    }
}
