/*
 * Edit field that keeps the keyboard's enter-key action. After the framework fills in EditorInfo,
 * it clears IME_FLAG_NO_ENTER_ACTION, which TextView sets for multi-line input, so the keyboard
 * offers the configured action instead of a plain newline key.
 */
package com.daltavex.bitsensorctrlcenter.utils.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import androidx.appcompat.widget.AppCompatEditText;

public class BitEditText extends AppCompatEditText {
    public BitEditText(Context context) {
        super(context);
    }

    public BitEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BitEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo editorInfo) {
        // Must follow super, which writes editorInfo.imeOptions.
        InputConnection connection = super.onCreateInputConnection(editorInfo);
        int imeOptions = editorInfo.imeOptions;
        if ((imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0) {
            editorInfo.imeOptions = imeOptions & ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
        }
        return connection;
    }
}
