package adapter;

import android.content.Context;

import java.util.List;

/**
 * An ItemAdapter that also tracks a selected row, a highlighted row and the row being dragged
 * (each -1 when there is none), and edits its list in place.
 */
public abstract class BaseListAdapter<T> extends ItemAdapter<T> {
    protected final Context context;
    private final List<T> items;
    private int selectedPosition = -1;
    private int highlightedPosition = -1;
    private int draggingPosition = -1;

    public BaseListAdapter(Context context, int layoutId, List<T> items) {
        super(context, layoutId, items);
        this.context = context;
        this.items = items;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    public int getHighlightedPosition() {
        return highlightedPosition;
    }

    public int getDraggingPosition() {
        return draggingPosition;
    }

    /**
     * The list view reorders the items while dragging; the adapter only follows the dragged row.
     */
    public void onDragStart(int position) {
        draggingPosition = position;
        highlightedPosition = position;
    }

    public void onDragMoving(int position) {
        draggingPosition = position;
        highlightedPosition = position;
        notifyDataSetChanged();
    }

    public void onDragDrop(int position) {
        draggingPosition = -1;
        highlightedPosition = -1;
        notifyDataSetChanged();
    }

    public void insertAt(int index, T item, boolean refresh) {
        items.add(index, item);
        if (refresh) {
            notifyDataSetChanged();
        }
    }

    public T removeAt(int index, boolean refresh) {
        T item = items.remove(index);
        if (refresh) {
            notifyDataSetChanged();
        }
        return item;
    }

    public void clearItems(boolean refresh) {
        items.clear();
        selectedPosition = -1;
        highlightedPosition = -1;
        draggingPosition = -1;
        if (refresh) {
            notifyDataSetChanged();
        }
    }

    /**
     * A dirty list no longer matches the program: its rows are dropped and the list redrawn.
     */
    public void setDirty(boolean dirty) {
        if (dirty) {
            clearItems(true);
        }
    }
}
