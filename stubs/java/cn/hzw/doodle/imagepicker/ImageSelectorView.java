// Stand-in for the Doodle library's ImageSelectorView: a grid of the device's images (from
// MediaStore) with Cancel and OK. A tap selects an image (up to maxCount; in single-choice mode the
// tap itself confirms); OK hands the selected paths to the listener.
package cn.hzw.doodle.imagepicker;

import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import cn.hzw.doodle.R;

public class ImageSelectorView extends LinearLayout {

    public interface ImageSelectorListener {
        void onCancel();

        void onEnter(List<String> pathList);
    }

    private final List<String> paths = new ArrayList<>();
    private final List<String> selected = new ArrayList<>();
    private final GridView grid;

    public ImageSelectorView(Context context, boolean multipleChoice, int maxCount, List<String> selectedList,
                             ImageSelectorListener listener) {
        super(context);
        setOrientation(VERTICAL);
        if (selectedList != null) selected.addAll(selectedList);
        loadImages();

        grid = new GridView(context);
        grid.setAdapter(new Adapter());
        grid.setOnItemClickListener((parent, view, position, id) -> {
            String path = paths.get(position);
            if (!multipleChoice) {
                List<String> one = new ArrayList<>();
                one.add(path);
                listener.onEnter(one);
                return;
            }
            if (!selected.remove(path) && selected.size() < maxCount) selected.add(path);
            ((BaseAdapter) grid.getAdapter()).notifyDataSetChanged();
        });
        addView(grid, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout buttons = new LinearLayout(context);
        Button cancel = new Button(context);
        cancel.setText(R.string.doodle_cancel);
        cancel.setOnClickListener(v -> listener.onCancel());
        Button enter = new Button(context);
        enter.setText(R.string.doodle_enter);
        enter.setOnClickListener(v -> listener.onEnter(new ArrayList<>(selected)));
        buttons.addView(cancel, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        buttons.addView(enter, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(buttons, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setColumnCount(int count) {
        grid.setNumColumns(count);
    }

    private void loadImages() {
        try (Cursor c = getContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC")) {
            while (c != null && c.moveToNext()) paths.add(c.getString(0));
        } catch (SecurityException e) {
            // Without storage permission the grid stays empty.
        }
    }

    private class Adapter extends BaseAdapter {
        @Override
        public int getCount() {
            return paths.size();
        }

        @Override
        public Object getItem(int position) {
            return paths.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView cell = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(getContext());
            int side = parent.getWidth() / Math.max(1, grid.getNumColumns());
            cell.setLayoutParams(new GridView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, side));
            cell.setScaleType(ImageView.ScaleType.CENTER_CROP);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 8;
            cell.setImageBitmap(BitmapFactory.decodeFile(paths.get(position), options));
            cell.setPadding(4, 4, 4, 4);
            cell.setBackgroundColor(selected.contains(paths.get(position)) ? Color.rgb(30, 136, 229) : Color.TRANSPARENT);
            return cell;
        }
    }
}
