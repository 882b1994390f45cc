package com.daltavex.bitsensorctrlcenter.utils.ui.sdlv;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.List;

/**
 * A ListView whose rows can be dragged to a new place after startDrag: while the finger moves,
 * the dragged item is moved within the data list and the listener follows it.
 */
public class DragListView extends ListView {

    public interface OnDragListener {
        void onDragViewStart(int position);

        void onDragViewMoving(int position);

        void onDragViewDown(int position);
    }

    private OnDragListener dragListener;
    private List<?> dataList;
    private boolean dragging = false;
    private int dragPosition = -1;

    public DragListView(Context context) {
        super(context);
    }

    public DragListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A null listener turns dragging off. The list must be the one the adapter shows.
     */
    public void setOnDragListener(OnDragListener listener, List<?> dataList) {
        this.dragListener = listener;
        this.dataList = dataList;
        if (listener == null) {
            stopDrag();
        }
    }

    public boolean isDragEnabled() {
        return dragListener != null;
    }

    protected boolean startDrag(int position) {
        if (dragListener == null || dataList == null || position < 0 || position >= dataList.size()) {
            return false;
        }
        dragging = true;
        dragPosition = position;
        dragListener.onDragViewStart(position);
        return true;
    }

    protected void stopDrag() {
        dragging = false;
        dragPosition = -1;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void moveTo(int position) {
        List list = dataList;
        list.add(position, list.remove(dragPosition));
        dragPosition = position;
        ListAdapter adapter = getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        if (adapter instanceof BaseAdapter) {
            ((BaseAdapter) adapter).notifyDataSetChanged();
        }
        dragListener.onDragViewMoving(position);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!dragging || dragListener == null) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE: {
                int position = pointToPosition((int) ev.getX(), (int) ev.getY()) - getHeaderViewsCount();
                if (position >= 0 && position < dataList.size() && position != dragPosition) {
                    moveTo(position);
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                int position = dragPosition;
                stopDrag();
                dragListener.onDragViewDown(position);
                return true;
            }
            default:
                return true;
        }
    }
}
