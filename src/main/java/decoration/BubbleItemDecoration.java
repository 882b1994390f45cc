package decoration;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A timeline beside a list: a line joins one dot per row and ends in a label after the last row.
 * Rows are indented to make room; each row's background is chosen by a callback from its view
 * type. orientation 1 lays the line out vertically at the start side; mode 0 puts the dot level
 * with the row's top, mode 1 with its centre. Sizes in dp.
 */
public class BubbleItemDecoration extends RecyclerView.ItemDecoration {
    public interface ItemBackgroundCallback {
        void onItemBackground(View view, int itemType);
    }

    private final Builder b;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ItemBackgroundCallback backgroundCallback;

    private BubbleItemDecoration(Builder b) {
        this.b = b;
        linePaint.setColor(b.lineColor);
        linePaint.setStrokeWidth(b.px(b.lineWidth));
        dotPaint.setColor(b.dotColor);
        dotPaint.setStrokeWidth(b.px(b.dotStrokeWidth));
        dotPaint.setStyle(b.dotFilled ? Paint.Style.FILL : Paint.Style.STROKE);
        labelPaint.setColor(b.labelColor);
        labelPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, b.labelSize,
                b.context.getResources().getDisplayMetrics()));
    }

    public void setItemBackgroundCallback(ItemBackgroundCallback callback) {
        this.backgroundCallback = callback;
    }

    private float lineX() {
        return b.px(b.leftMargin) + b.px(b.dotRadius);
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION) return;
        RecyclerView.Adapter<?> adapter = parent.getAdapter();
        if (backgroundCallback != null && adapter != null) {
            backgroundCallback.onItemBackground(view, adapter.getItemViewType(position));
        }
        int count = adapter == null ? 0 : adapter.getItemCount();
        outRect.left = (int) (lineX() + b.px(b.dotRadius) + b.px(b.dotMargin));
        outRect.right = (int) b.px(b.rightMargin);
        outRect.top = position == 0 ? (int) b.px(b.topMargin) : (int) b.px(b.itemSpacing);
        outRect.bottom = position == count - 1 ? (int) (b.px(b.bottomMargin) + labelPaint.getTextSize() * 2) : 0;
    }

    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int n = parent.getChildCount();
        if (n == 0) return;
        float x = lineX();
        float r = b.px(b.dotRadius);
        float firstY = -1, lastY = -1;
        RecyclerView.Adapter<?> adapter = parent.getAdapter();
        boolean lastShown = false;
        for (int i = 0; i < n; i++) {
            View child = parent.getChildAt(i);
            float y = b.mode == 0 ? child.getTop() + r + b.px(b.dotMargin) : (child.getTop() + child.getBottom()) / 2f;
            if (firstY < 0) firstY = y;
            lastY = y;
            c.drawCircle(x, y, r, dotPaint);
            int pos = parent.getChildAdapterPosition(child);
            if (adapter != null && pos == adapter.getItemCount() - 1) {
                lastShown = true;
                float labelY = child.getBottom() + b.px(b.bottomMargin) / 2 + labelPaint.getTextSize();
                c.drawLine(x, y + r, x, labelY - labelPaint.getTextSize(), linePaint);
                if (b.endLabel != null) {
                    c.drawText(b.endLabel, x - labelPaint.measureText(b.endLabel) / 2, labelY, labelPaint);
                }
            }
        }
        // the line runs above the first visible dot and below the last unless the list ends there
        c.drawLine(x, parent.getPaddingTop(), x, firstY - r, linePaint);
        for (int i = 1; i < n; i++) {
            View prev = parent.getChildAt(i - 1), cur = parent.getChildAt(i);
            float y1 = b.mode == 0 ? prev.getTop() + r + b.px(b.dotMargin) : (prev.getTop() + prev.getBottom()) / 2f;
            float y2 = b.mode == 0 ? cur.getTop() + r + b.px(b.dotMargin) : (cur.getTop() + cur.getBottom()) / 2f;
            c.drawLine(x, y1 + r, x, y2 - r, linePaint);
        }
        if (!lastShown) c.drawLine(x, lastY + r, x, parent.getHeight(), linePaint);
    }

    public static class Builder {
        private final Context context;
        private int orientation = 1, mode = 0;
        private float topMargin, bottomMargin;
        private int leftMargin, rightMargin, itemSpacing, dotRadius = 4, dotMargin, lineWidth = 1, labelSize = 10, dotStrokeWidth = 1;
        private int dotColor, lineColor, labelColor;
        private boolean dotFilled = true;
        private String endLabel;

        public Builder(Context context) {
            this.context = context;
        }

        private float px(float dp) {
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
        }

        /** Only the vertical timeline (1) is drawn. */
        public Builder orientation(int orientation) { this.orientation = orientation; return this; }
        public Builder mode(int mode) { this.mode = mode; return this; }
        public Builder topMargin(float v) { topMargin = v; return this; }
        public Builder bottomMargin(float v) { bottomMargin = v; return this; }
        public Builder leftMargin(int v) { leftMargin = v; return this; }
        public Builder rightMargin(int v) { rightMargin = v; return this; }
        public Builder itemSpacing(int v) { itemSpacing = v; return this; }
        public Builder dotColor(int v) { dotColor = v; return this; }
        public Builder dotRadius(int v) { dotRadius = v; return this; }
        public Builder dotMargin(int v) { dotMargin = v; return this; }
        public Builder dotFilled(boolean v) { dotFilled = v; return this; }
        public Builder lineColor(int v) { lineColor = v; return this; }
        public Builder lineWidth(int v) { lineWidth = v; return this; }
        public Builder endLabel(String v) { endLabel = v; return this; }
        public Builder labelColor(int v) { labelColor = v; return this; }
        public Builder labelSize(int v) { labelSize = v; return this; }
        public Builder dotStrokeWidth(int v) { dotStrokeWidth = v; return this; }

        public BubbleItemDecoration build() {
            return new BubbleItemDecoration(this);
        }
    }
}
