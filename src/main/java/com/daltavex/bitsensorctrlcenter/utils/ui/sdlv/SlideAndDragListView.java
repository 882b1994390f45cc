package com.daltavex.bitsensorctrlcenter.utils.ui.sdlv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;

/**
 * A DragListView with row click and long-click callbacks, a row menu and a scroll callback. A
 * long click starts dragging the row when a drag listener is set.
 */
public class SlideAndDragListView extends DragListView {

    public interface OnItemDeleteListener {
        void onItemDelete(View view, int position);
    }

    public interface OnListItemClickListener {
        void onListItemClick(View view, int position);
    }

    public interface OnListItemLongClickListener {
        void onListItemLongClick(View view, int position);
    }

    public interface OnMenuItemClickListener {
        /**
         * @return what to do with the row afterwards (0 leaves it as it is)
         */
        int onMenuItemClick(View v, int itemPosition, int buttonPosition, int direction);
    }

    public interface OnListScrollListener extends AbsListView.OnScrollListener {
    }

    private Menu menu;
    private OnItemDeleteListener deleteListener;
    private OnMenuItemClickListener menuItemClickListener;

    public SlideAndDragListView(Context context) {
        super(context);
    }

    public SlideAndDragListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMenu(Menu menu) {
        this.menu = menu;
    }

    public Menu getMenu() {
        return menu;
    }

    /**
     * Ends whatever the list is doing with a row (an unfinished drag).
     */
    public void closeMenu() {
        stopDrag();
    }

    public void setOnItemDeleteListener(OnItemDeleteListener listener) {
        deleteListener = listener;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        menuItemClickListener = listener;
    }

    public void setOnListItemClickListener(OnListItemClickListener listener) {
        setOnItemClickListener(listener == null ? null
                : (parent, view, position, id) -> listener.onListItemClick(view, position));
    }

    public void setOnListItemLongClickListener(OnListItemLongClickListener listener) {
        setOnItemLongClickListener(listener == null ? null : (parent, view, position, id) -> {
            listener.onListItemLongClick(view, position);
            startDrag(position - getHeaderViewsCount());
            return true;
        });
    }

    public void setOnListScrollListener(OnListScrollListener listener) {
        setOnScrollListener(listener);
    }
}
