// Stand-in for the Blockly Android library's BasicFieldDropdownView (as modified for this app): a
// spinner over a FieldDropdown's options, shown through the fork's display-name maps. A choice
// made by the user is written to the field and broadcast as input type "dropdown".
package com.google.blockly.android.ui.fieldview;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.appcompat.widget.AppCompatSpinner;

import com.google.blockly.model.Field;
import com.google.blockly.model.FieldDropdown;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

public class BasicFieldDropdownView extends AppCompatSpinner implements FieldView {
    private FieldDropdown mField;
    private final Field.Observer mObserver = (field, oldValue, newValue) -> {
        if (mField != null && getSelectedItemPosition() != mField.getSelectedIndex()) {
            setSelection(mField.getSelectedIndex());
        }
    };

    public BasicFieldDropdownView(Context context) {
        super(context, Spinner.MODE_DROPDOWN);
        setUnFocusable(this);
        setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (mField != null && position != mField.getSelectedIndex()) {
                    mField.setSelectedIndex(position);
                    FieldView.requestInput(BasicFieldDropdownView.this, mField, "dropdown", false);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /** Keeps a spinner from taking the focus, so opening it does not move focus or the keyboard. */
    public static void setUnFocusable(Spinner spinner) {
        spinner.setFocusable(false);
        spinner.setFocusableInTouchMode(false);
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
        mField = (FieldDropdown) field;
        List<String> names = new ArrayList<>();
        if (mField != null) {
            for (int i = 0; i < mField.getOptions().size(); i++) names.add(mField.getDisplayName(i));
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        setAdapter(adapter);
        if (mField != null) {
            setSelection(mField.getSelectedIndex());
            mField.registerObserver(mObserver);
        }
    }

    @Override
    public void unlinkField() {
        setField(null);
    }
}
