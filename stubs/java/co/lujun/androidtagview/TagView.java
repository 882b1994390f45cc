// Stand-in for the AndroidTagView library's TagView: one rounded text tag in a TagContainerLayout,
// reporting click and long click with its position and text.
package co.lujun.androidtagview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.TextView;

public class TagView extends TextView {

    public interface OnTagClickListener {
        void onTagClick(int position, String text);

        void onTagLongClick(int position, String text);

        void onSelectedTagDrag(int position, String text);

        void onTagCrossClick(int position);
    }

    public TagView(Context context, String text) {
        super(context);
        setText(text);
        setTextColor(Color.WHITE);
        float density = context.getResources().getDisplayMetrics().density;
        int padH = (int) (10 * density), padV = (int) (4 * density);
        setPadding(padH, padV, padH, padV);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.rgb(30, 136, 229));
        background.setCornerRadius(12 * density);
        setBackground(background);
    }
}
