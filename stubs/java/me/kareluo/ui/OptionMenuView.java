// Stand-in for the OptionMenuView library's OptionMenuView: a LinearLayout that shows a list of
// OptionMenu entries as rows and reports the clicked one with its position.
package me.kareluo.ui;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

import java.util.List;

public class OptionMenuView extends LinearLayout {

    /** Returns true when the click is handled and the menu may close. */
    public interface OnOptionMenuClickListener<T extends OptionMenu> {
        boolean onOptionMenuClick(int position, T menu);
    }

    private OnOptionMenuClickListener listener;

    public OptionMenuView(Context context) {
        super(context);
    }

    public void setOnOptionMenuClickListener(OnOptionMenuClickListener listener) {
        this.listener = listener;
    }

    /** Rebuilds the rows from the entries; disabled entries show but take no clicks. */
    @SuppressWarnings("unchecked")
    public void setOptionMenus(List<? extends OptionMenu> menus) {
        removeAllViews();
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        for (int i = 0; i < menus.size(); i++) {
            final OptionMenu menu = menus.get(i);
            final int position = i;
            CheckedTextView row = new CheckedTextView(getContext());
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(pad, pad, pad, pad);
            row.setCompoundDrawablePadding(pad / 2);
            row.setTextColor(0xFFFFFFFF);
            menu.bindView(row);
            if (menu.isEnabled()) {
                row.setOnClickListener(v -> {
                    if (listener != null) listener.onOptionMenuClick(position, menu);
                });
            }
            addView(row, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
    }
}
