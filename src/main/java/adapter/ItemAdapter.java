package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * A list adapter over one row layout: each row keeps an ItemViewHolder in its tag, and
 * subclasses fill it in convert(). The list given is the adapter's own, so add/remove/clear
 * change it.
 */
public abstract class ItemAdapter<T> extends ArrayAdapter<T> {
    private final int layoutId;
    private final LayoutInflater inflater;

    public ItemAdapter(Context context, int layoutId, List<T> items) {
        super(context, layoutId, items);
        this.layoutId = layoutId;
        this.inflater = LayoutInflater.from(context);
    }

    public int getLayoutId() {
        return layoutId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemViewHolder holder;
        if (convertView == null || !(convertView.getTag() instanceof ItemViewHolder)) {
            convertView = inflater.inflate(layoutId, parent, false);
            holder = new ItemViewHolder(convertView, position);
            convertView.setTag(holder);
        } else {
            holder = (ItemViewHolder) convertView.getTag();
            holder.setPosition(position);
        }
        convert(holder, getItem(position), position);
        return convertView;
    }

    /**
     * Fills the row held by holder with item, which stands at position.
     */
    protected abstract void convert(ItemViewHolder holder, T item, int position);
}
