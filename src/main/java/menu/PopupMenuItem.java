package menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.CheckedTextView;

import me.kareluo.ui.OptionMenu;

/**
 * One row of a popup menu: a title (text or string resource), optional icons before or after
 * it, and enabled/checkable/checked states. A view callback lets the caller dress the row view
 * (for example with a thumbnail) once the popup has made it.
 */
public class PopupMenuItem extends OptionMenu {

    /**
     * Receives the row view made for this item.
     */
    public interface ViewCallback {
        void onViewCreated(CheckedTextView view);
    }

    private CharSequence title;
    private int titleRes;
    private Drawable iconBefore;
    private Drawable iconAfter;
    private Drawable iconTop;
    private boolean enabled = true;
    private boolean checkable = false;
    private boolean checked = false;
    private ViewCallback viewCallback;
    private int id;
    private int index;

    public PopupMenuItem(CharSequence title) {
        this.title = title;
    }

    public PopupMenuItem(int titleRes) {
        super();
        this.titleRes = titleRes;
    }

    /**
     * The title, or null when the item was made from a string resource (see getTitle(Context)).
     */
    @Override
    public CharSequence getTitle() {
        return title;
    }

    @Override
    public CharSequence getTitle(Context context) {
        if (title == null && titleRes != 0) {
            title = context.getString(titleRes);
        }
        return title;
    }

    public int getTitleRes() {
        return titleRes;
    }

    public PopupMenuItem setTitle(CharSequence title) {
        this.title = title;
        return this;
    }

    public PopupMenuItem withEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public PopupMenuItem setEnabled(boolean enabled) {
        return withEnabled(enabled);
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    public PopupMenuItem setIcon(Drawable drawable) {
        return setIconBefore(drawable);
    }

    public PopupMenuItem setIconBefore(Drawable drawable) {
        this.iconBefore = drawable;
        return this;
    }

    public PopupMenuItem setIconAfter(Drawable drawable) {
        this.iconAfter = drawable;
        return this;
    }

    @Override
    public Drawable getIconBefore() {
        return iconBefore;
    }

    @Override
    public Drawable getIconAfter() {
        return iconAfter;
    }

    /** An icon above the title, as in a row of large menu buttons. */
    public PopupMenuItem setTopIcon(Drawable drawable) {
        this.iconTop = drawable;
        return this;
    }

    public PopupMenuItem setCheckable(boolean checkable) {
        this.checkable = checkable;
        return this;
    }

    @Override
    public boolean isCheckable() {
        return checkable;
    }

    public PopupMenuItem setChecked(boolean checked) {
        this.checked = checked;
        return this;
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    public PopupMenuItem setViewCallback(ViewCallback callback) {
        this.viewCallback = callback;
        return this;
    }

    /**
     * Fills the row, then hands it to the view callback.
     */
    @Override
    public void bindView(CheckedTextView row) {
        super.bindView(row);
        if (iconTop != null) {
            row.setCompoundDrawablesWithIntrinsicBounds(iconBefore, iconTop, iconAfter, null);
        }
        if (viewCallback != null) {
            viewCallback.onViewCreated(row);
        }
    }

    public int getId() {
        return id;
    }

    public PopupMenuItem setId(int id) {
        this.id = id;
        return this;
    }

    /**
     * The item's place in the menu it was last shown in.
     */
    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
