// Stand-in for the Blockly Android library's FieldView (as modified for this app): a view that
// shows and edits one Field. The fork's field views post AlertReadonlyMessageEvent on the EventBus
// when a field is touched while Field.readOnly is set, and ask the app for a value by tagging
// themselves WAITING_VIEW_TAG and broadcasting ACTION_SHOW_INPUT_METHOD.
package com.google.blockly.android.ui.fieldview;

import android.content.Intent;
import android.view.View;

import com.google.blockly.model.Field;

import org.greenrobot.eventbus.EventBus;

public interface FieldView {
    String ACTION_SHOW_INPUT_METHOD = "BIT_BLOCK_SHOW_INPUT_METHOD";
    /** Tag of the field view waiting for the value the app's input dialog gives. */
    int WAITING_VIEW_TAG = 1234561;

    /** Posted when a field is touched while fields are read-only. */
    class AlertReadonlyMessageEvent {
    }

    Field getField();

    void setField(Field field);

    void unlinkField();

    /**
     * Asks the app for input of the given type for a field: refused with
     * AlertReadonlyMessageEvent while read-only; a view passed in is tagged as the one waiting.
     * Returns false when refused.
     */
    static boolean requestInput(View view, Field field, String type, boolean waitForValue) {
        if (Field.readOnly) {
            EventBus.getDefault().post(new AlertReadonlyMessageEvent());
            return false;
        }
        if (waitForValue) {
            view.setTag(WAITING_VIEW_TAG);
        }
        Intent intent = new Intent(ACTION_SHOW_INPUT_METHOD);
        intent.putExtra("type", type);
        if (field != null && field.getBlock() != null) {
            intent.putExtra("blockId", field.getBlock().getId());
        }
        view.getContext().sendBroadcast(intent);
        return true;
    }
}
