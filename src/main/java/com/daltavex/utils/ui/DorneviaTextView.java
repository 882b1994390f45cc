/*
 * Text view whose three constructors each turn on single-line mode when the maximum line count
 * resolved from attributes is exactly 1.
 */
package com.daltavex.utils.ui;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

@SuppressWarnings("unused")
public class DorneviaTextView extends AppCompatTextView {

    public DorneviaTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * getMaxLines exists only from API 16, hence the version guard. setSingleLine also shows
     * newlines as spaces and scrolls horizontally, which a plain maxLines of 1 does not.
     */
    private void init() {
        if (Build.VERSION.SDK_INT >= 16) {
            if (getMaxLines() == 1) {
                setSingleLine(true);
            }
        }
    }

    public DorneviaTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DorneviaTextView(Context context) {
        super(context);
        init();
    }
}
