// Stand-in for the OptionMenuView library's OptionMenu: one menu entry (a title and its
// enabled/checked state) that OptionMenuView turns into a row. Subclasses may add icons.
package me.kareluo.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.CheckedTextView;

public class OptionMenu {
    private CharSequence title;

    protected OptionMenu() {
    }

    public OptionMenu(CharSequence title) {
        this.title = title;
    }

    public CharSequence getTitle() {
        return title;
    }

    public CharSequence getTitle(Context context) {
        return getTitle();
    }

    public boolean isEnabled() {
        return true;
    }

    public boolean isCheckable() {
        return false;
    }

    public boolean isChecked() {
        return false;
    }

    public Drawable getIconBefore() {
        return null;
    }

    public Drawable getIconAfter() {
        return null;
    }

    /** Fills the row that OptionMenuView made for this entry. */
    public void bindView(CheckedTextView row) {
        row.setText(getTitle(row.getContext()));
        row.setEnabled(isEnabled());
        row.setAlpha(isEnabled() ? 1f : 0.6f);
        row.setChecked(isCheckable() && isChecked());
        row.setCompoundDrawablesWithIntrinsicBounds(getIconBefore(), null, getIconAfter(), null);
    }
}
