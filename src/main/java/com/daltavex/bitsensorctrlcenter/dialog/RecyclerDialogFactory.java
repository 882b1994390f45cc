/*
 * Builds list dialogs on one shared RecyclerView laid out as a two-column vertical staggered grid,
 * holding either text entries (TextItem) or files (FileItem). Each create method reads the weakly
 * held activity and adds a bubble item decoration to the list. It then creates an AppDialog and
 * builds an inline adapter over the caller's list. setupDialog attaches that adapter, optional
 * italic text, a title, an icon and a close button. A row click reports its layout position to the
 * caller's DialogInterface.OnClickListener, and the returned dialog still has to be shown by the
 * caller.
 */
package com.daltavex.bitsensorctrlcenter.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.daltavex.bitcore.AppConfig;
import com.daltavex.bitmaker.R;
import com.bumptech.glide.Glide;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.List;

import app.util.AppUtils2;
import cache.CacheSignature;
import decoration.BubbleItemDecoration;
import dialogs.AppDialog;

/**
 * 创建通用的列表对话框
 */
public class RecyclerDialogFactory {
    /**
     * rootView and recyclerView are inflated once in the constructor and reused by every dialog
     * this factory builds.
     */
    private final WeakReference<Activity> activityRef;
    private final View rootView;
    private final RecyclerView recyclerView;

    public RecyclerDialogFactory(Activity activity) {
        activityRef = new WeakReference<>(activity);
        rootView = View.inflate(activity, R.layout.dialog_recyclerview, null);

        recyclerView = rootView.findViewById(R.id.recyclerViewContent);
        // Two columns scrolling vertically; rows of different heights are placed in whichever
        // column is shorter.
        RecyclerView.LayoutManager layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);

        recyclerView.setLayoutManager(layoutManager);
    }

    /**
     * Puts the adapter on the shared list and fills the optional text view. Then it sets the
     * title, an icon of size 100, a cleared message, rootView as the custom view and a close
     * button that only dismisses.
     */
    private void setupDialog(AppDialog dialog, String title, CharSequence content, RecyclerView.Adapter adapter) {
        Context context = dialog.getContext();
        recyclerView.setAdapter(adapter);

        // 设置 content
        if (content != null) {
            // When content is null, this text view is left as the layout inflated it.
            TextView textView = rootView.findViewById(R.id.textViewText);
            textView.setVisibility(View.VISIBLE);
            textView.setTypeface(null, Typeface.ITALIC);
            textView.setText(content);
        }

        dialog.
                withTitle(title).
                withIcon(R.drawable.ic_dornevia_white_24dp).
                iconSize(100);
        dialog.withMessage(null);
        dialog.setCustomView(rootView, context);

        dialog.bindAdapter(adapter);
        dialog.withNegativeText(context.getString(R.string.close));
        dialog.setNegativeClick(v -> dismissDialog(dialog, v));
    }

    private static void dismissDialog(AppDialog dialog, View v) {
        dialog.dismiss();
    }

    /**
     * Item background callback: item type 0 gets the pop_left drawable and any other type gets
     * pop_right.
     */
    private static void setBubbleBackground(View view, int itemType) {
        int drawable = (itemType == 0) ? R.drawable.pop_left : R.drawable.pop_right;
        view.setBackgroundResource(drawable);
    }

    /**
     * Same mapping as setBubbleBackground; registered by the decoration used for file lists.
     */
    private static void setBubbleBackgroundAlt(View view, int itemType) {
        int drawable = (itemType == 0) ? R.drawable.pop_left : R.drawable.pop_right;
        view.setBackgroundResource(drawable);
    }

    /**
     * 添加气泡框装饰到列表
     */
    private void addLeftDecoration(Context context) {
        // Adds a decoration to the shared list on each call. Its margin, dot, line and label
        // settings match addRightDecoration exactly; only the registered background callback
        // differs.
        BubbleItemDecoration decoration = new BubbleItemDecoration.Builder(context)
                .orientation(1)
                .mode(0)
                .topMargin(20.0F)
                .bottomMargin(20.0F)
                .leftMargin(10)
                .rightMargin(10)
                .itemSpacing(10)
                .dotColor(Color.WHITE)
                .dotRadius(4)
                .dotMargin(10)
                .dotFilled(false)
                .lineColor(AppUtils2.getColorSafe(context, R.color.colorPrimaryBlueLight))
                .lineWidth(2)
                .endLabel("END")
                .labelColor(Color.WHITE)
                .labelSize(10)
                .dotStrokeWidth(2)
                .build();

        decoration.setItemBackgroundCallback(RecyclerDialogFactory::setBubbleBackground);
        recyclerView.addItemDecoration(decoration);
    }

    /**
     * Used by createImageDialog; builds the same decoration with setBubbleBackgroundAlt as its
     * background callback.
     */
    private void addRightDecoration(Context context) {
        BubbleItemDecoration decoration = new BubbleItemDecoration.Builder(context)
                .orientation(1)
                .mode(0)
                .topMargin(20.0F)
                .bottomMargin(20.0F)
                .leftMargin(10)
                .rightMargin(10)
                .itemSpacing(10)
                .dotColor(Color.WHITE)
                .dotRadius(4)
                .dotMargin(10)
                .dotFilled(false)
                .lineColor(AppUtils2.getColorSafe(context, R.color.colorPrimaryBlueLight))
                .lineWidth(2)
                .endLabel("END")
                .labelColor(Color.WHITE)
                .labelSize(10)
                .dotStrokeWidth(2)
                .build();

        decoration.setItemBackgroundCallback(RecyclerDialogFactory::setBubbleBackgroundAlt);
        recyclerView.addItemDecoration(decoration);
    }

    /**
     * Holder for one text entry. The fields are public and mutable and are read directly by the
     * adapter at bind time.
     */
    public static class TextItem {
        public TextItem(CharSequence content, CharSequence title) {
            this.content = content;
            this.title = title;
        }

        public CharSequence content;
        public CharSequence title;

        /**
         * Caches the content and title views of one item_text_info row, so binding does not search
         * the view tree again.
         */
        public static class TextViewHolder extends RecyclerView.ViewHolder {
            public TextViewHolder(View itemView) {
                super(itemView);
                contentView = itemView.findViewById(R.id.textViewContent);
                titleView = itemView.findViewById(R.id.textViewTitle);
            }

            public TextView contentView;
            public TextView titleView;
        }
    }

    /**
     * Returns null if the activity has been collected, so callers must check before showing. The
     * adapter reads items at bind time, and nothing here calls notify when that list changes.
     */
    public AppDialog createTextDialog(String title, CharSequence content,
                                 List<TextItem> items,
                                 DialogInterface.OnClickListener listener) {
        Activity activity = activityRef.get();
        if (activity == null) return null;
        addLeftDecoration(activity);
        AppDialog dialog = AppDialog.newInstance(activity);

        RecyclerView.Adapter<TextItem.TextViewHolder> itemAdapter = new RecyclerView.Adapter<TextItem.TextViewHolder>() {
            @Override
            public TextItem.TextViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // 创建列表项视图
                View itemLayout = LayoutInflater.from(activity).inflate(R.layout.item_text_info, parent, false);
                return new TextItem.TextViewHolder(itemLayout);
            }

            @Override
            public void onBindViewHolder(TextItem.TextViewHolder holder, int position) {
                TextItem item = items.get(position);
                holder.contentView.setText(item.content);
                holder.titleView.setText(item.title);
                // The reported index is computed at click time from the row's layout position, so
                // recycled rows still match the items list index.
                holder.itemView.setOnClickListener(v -> notifyItemClick(listener, dialog, v));
            }

            private void notifyItemClick(DialogInterface.OnClickListener listener, AppDialog dialog, View view) {
                if (listener != null) {
                    // The dialog itself is passed as the DialogInterface; with a null listener,
                    // rows do nothing when tapped.
                    listener.onClick(dialog, recyclerView.getChildLayoutPosition(view));
                }
            }

            @Override
            public int getItemCount() {
                return items.size();
            }
        };

        setupDialog(dialog,  title, content, itemAdapter);
        return dialog;
    }

    /**
     * Wraps one file or directory shown in the image dialog.
     */
    public static class FileItem {
        public FileItem(File file) {
            this.file = file;
        }

        public File file;

        public static class FileViewHolder extends RecyclerView.ViewHolder {
            public FileViewHolder(View itemView) {
                super(itemView);

                icon = itemView.findViewById(R.id.imageViewImage);
                icon.setScaleType(ImageView.ScaleType.FIT_CENTER);

                nameView = itemView.findViewById(R.id.textViewTitle);
                infoView = itemView.findViewById(R.id.textViewInfo);
            }

            public ImageView icon;
            public TextView nameView;
            public TextView infoView;
        }
    }

    /**
     * Same rules as createTextDialog: it returns null when the activity is gone, and the dialog
     * comes back unshown.
     */
    public AppDialog createImageDialog(String title, CharSequence content,
                                      List<FileItem> items,
                                      DialogInterface.OnClickListener listener) {
        Activity activity = activityRef.get();
        if (activity == null) return null;
        addRightDecoration(activity);
        AppDialog dialog = AppDialog.newInstance(activity);

        RecyclerView.Adapter<FileItem.FileViewHolder> itemAdapter = new RecyclerView.Adapter<FileItem.FileViewHolder>() {
            @Override
            public FileItem.FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // 创建列表项视图
                View itemLayout = LayoutInflater.from(activity).inflate(R.layout.item_image_normal, parent, false);

                return new FileItem.FileViewHolder(itemLayout);
            }

            @Override
            public void onBindViewHolder(FileItem.FileViewHolder holder, int position) {
                FileItem item = items.get(position);
                final String fileName = item.file.getName();

                // The file name is inserted into HTML to render it small and yellow.
                Spanned nameSpan = (Html.fromHtml("<small><font color=yellow>"+fileName+"</font></small>"));
                holder.nameView.setText(nameSpan);

                // A new formatter on each bind; lastModified is shown as year-month-day
                // hours:minutes:seconds.
                final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Spanned infoSpan;
                // The name test comes first, so a directory whose name passes isImageFile takes
                // the image branch.
                if (AppConfig.isImageFile(fileName)) {
                    // The Glide signature comes from lastModified, so a file rewritten in place
                    // gets a new cache key instead of the old cached thumbnail.
                    Glide.with(activity).
                            load(item.file).
                            signature(new CacheSignature(item.file.lastModified())).
                            into(holder.icon);

                    infoSpan = Html.fromHtml("<small>"+df.format(item.file.lastModified())+"</small>");
                } else if (item.file.isDirectory()) {
                    // Clears any earlier Glide request on this recycled holder, so a late image
                    // load cannot replace the folder icon.
                    Glide.with(activity).clear(holder.icon);
                    holder.icon.setImageResource(R.drawable.icon_folderblue);

                    // Counts only the directory's direct entries whose names pass the image test.
                    // list returns null when the directory cannot be read, and that is shown as 0.
                    String[] list = item.file.list((dir, filename) -> AppConfig.isImageFile(filename));
                    int count = ((list == null)? 0 : list.length);
                    infoSpan = Html.fromHtml("<small>"+count+" 张图片</small>");
                } else {
                    Glide.with(activity).clear(holder.icon);
                    holder.icon.setImageResource(R.drawable.icon_default);
                    infoSpan = Html.fromHtml("<small>"+df.format(item.file.lastModified())+"</small>");
                }
                holder.infoView.setText(infoSpan);
                holder.itemView.setOnClickListener(v -> notifyItemClick(listener, dialog, v));
            }

            private void notifyItemClick(DialogInterface.OnClickListener listener, AppDialog dialog, View view) {
                if (listener != null) {
                    listener.onClick(dialog, recyclerView.getChildLayoutPosition(view));
                }
            }

            @Override
            public int getItemCount() {
                return items.size();
            }
        };

        setupDialog(dialog,  title, content, itemAdapter);
        return dialog;
    }

}
