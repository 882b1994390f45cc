/*
 * Shows a list of strings, one centered TextView per row, built from the item_text layout and
 * recycled through the view-holder pattern.
 */
package com.daltavex.bitsensorctrlcenter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daltavex.bitmaker.R;

import adapter.BaseListAdapter;

public class TextListAdapter extends BaseListAdapter<String> {
    static class ViewHolder {
        TextView textView;
    }

    private Context context;

    public TextListAdapter(Context context) {
        this.context = context;
    }

    @Override
    protected View createItemView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder holder;
        // A new row is inflated only when there is no recycled view; otherwise the holder stored
        // in the view's tag is reused.
        if (convertView == null) {
            // Inflated with no parent, so the row's own layout parameters are not applied to the
            // parent.
            view = LayoutInflater.from(context).inflate(R.layout.item_text, null);
            holder = new ViewHolder();
            holder.textView = view.findViewById(R.id.textViewText);
            // Centering is set once when the row is created, because recycled rows keep it.
            holder.textView.setGravity(Gravity.CENTER);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) convertView.getTag();
        }

        String item = items.get(position);
        holder.textView.setText(item);

        return view;
    }
}
