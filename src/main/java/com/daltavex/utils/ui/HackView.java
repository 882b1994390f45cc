/*
 * Draws a falling-binary effect: columns of seven "0"/"1" glyphs placed upward from each column's
 * origin and fading with height. onMeasure rebuilds 24 columns from the measured size. onDraw
 * paints the columns and queues message 1 on RefreshHandler if none is pending. The handler moves
 * every column down 20 dp, regenerates its glyphs and replaces columns that passed one and a half
 * view heights. It then invalidates, which causes the next onDraw and so keeps the cycle going at
 * roughly 100 ms per step.
 */
package com.daltavex.utils.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class HackView extends View
{

    /**
     * Shared by onMeasure, onDraw and the handler; the order of entries is the drawing order and
     * changes when resetColumn moves a column to the end.
     */
    private final List<Column> columns = new ArrayList<>();
    private Paint paint;
    private int width;
    private int height;
    private final RefreshHandler handler;

    public HackView(Context context)
    {
        this(context, null);
    }

    public HackView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public HackView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initPaint();
        // The context must be an Activity or this cast throws. The Handler binds to the looper of
        // the constructing thread, and handleMessage uses the Activity only to check that it is
        // still reachable.
        handler = new RefreshHandler((Activity) context);
    }

    public static int dpToPx(Context context, float dpValue)
    {
        float scale = context.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel, e.g. 20 dp at density 2.0 gives 40 + 0.5 → 40.
        return (int) (dpValue * scale + 0.5f);
    }

    private void initPaint()
    {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0x50666666);
        paint.setTextSize(dpToPx(getContext(), 20));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(dpToPx(getContext(), 5));

        // Software layer, so the paint's per-glyph alpha is applied on the CPU path.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * Replaces a column with a fresh one rebuilt from its stored 1-based index and appended at the
     * end of the list. Its old position is not kept, so later indices in the list shift down by
     * one.
     */
    public void resetColumn(Column column)
    {
        if (column == null)
            return;
        int index = column.index;
        columns.remove(column);

        column = new Column();
        column.origin.x = width / 9 * ((index - 1) % 9);
        // Example with index 10 and height 1200: x = (w/9)·0 = 0 and y = 100·(7 − 9) = −200, so
        // the new column starts above the top edge.
        column.origin.y = (height / 12) * (7 - (index - 1));

        for (int i = 0; i < 7; i++)
        {
            Glyph glyph = new Glyph();
            // Glyph j gets alpha 255 − 30j, i.e. 255 at the origin down to 75 for the seventh
            // glyph, each sitting 25 dp higher than the last.
            glyph.alpha -= 30 * i;
            glyph.character = CHARS[new Random().nextInt(CHARS.length)];
            glyph.position.x = column.origin.x;
            glyph.position.y = column.origin.y - (dpToPx(getContext(), 25) * i);
            column.glyphs.add(glyph);
        }

        column.index = index;
        columns.add(column);
    }

    /**
     * Callers must pass an index below columns.size(); there is no bounds check.
     */
    public void drawColumn(int index, Canvas canvas)
    {
        Column column = columns.get(index);
        for (int i = 0; i < column.glyphs.size(); i++)
        {
            Glyph glyph = column.glyphs.get(i);
            paint.setAlpha(glyph.alpha);
            canvas.drawText(glyph.character, glyph.position.x, glyph.position.y, paint);
        }
    }

    public void createColumns(int horizonSpace, int verticalSpace)
    {
        for (int i = 0; i < 9; i++)
        {
            Column column = new Column();
            column.origin.x = horizonSpace * i;
            column.origin.y = (7 - i) * verticalSpace;

            for (int j = 0; j < 7; j++)
            {
                Glyph glyph = new Glyph();
                glyph.alpha -= 30 * j;
                glyph.character = CHARS[new Random().nextInt(CHARS.length)];
                glyph.position.x = column.origin.x;
                glyph.position.y = column.origin.y - (dpToPx(getContext(), 25) * j);
                column.glyphs.add(glyph);
            }
            columns.add(column);
            // The index is set after add, so it is 1-based and keeps counting across calls: 1..9
            // for the first call, 10..18 for the second.
            column.index = columns.size();
        }
    }

    /**
     * Builds 9 + 9 + 6 = 24 columns: two staggered rows from createColumns, then six more at x =
     * (w/9)·4 to (w/9)·9 with origins from (h/7)·6 down to 0.
     */
    public void fillColumns()
    {
        createColumns(width / 9, height / 12);
        createColumns(width / 9, height / 7);

        for (int i = 3; i < 9; i++)
        {
            Column column = new Column();
            column.origin.x = (width / 9) * (i + 1);
            column.origin.y = (height / 7) * (9 - i);

            for (int j = 0; j < 7; j++)
            {
                Glyph glyph = new Glyph();
                glyph.alpha -= 30 * j;
                glyph.character = CHARS[new Random().nextInt(CHARS.length)];
                glyph.position.x = column.origin.x;
                glyph.position.y = column.origin.y - (dpToPx(getContext(), 25) * j);
                column.glyphs.add(glyph);
            }
            columns.add(column);
            column.index = columns.size();
        }
    }

    /**
     * Every call discards and regenerates all glyphs, so the digits change on every step, not only
     * their positions.
     */
    public void scrollColumns(int offset)
    {
        for (int i = 0; i < columns.size(); i++)
        {
            List<Glyph> glyphs = columns.get(i).glyphs;
            glyphs.clear();

            // 移动原点
            columns.get(i).origin.y += offset;
            // 重置字符
            for (int j = 0; j < 7; j++)
            {
                Glyph glyph = new Glyph();
                glyph.alpha -= j * 30;
                glyph.character = CHARS[new Random().nextInt(CHARS.length)];
                glyph.position.x = columns.get(i).origin.x;
                glyph.position.y = columns.get(i).origin.y - (dpToPx(getContext(), 25) * j);
                glyphs.add(glyph);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // Drops any pending refresh so the loop stops once the view leaves the window.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        for (int i = 0; i < columns.size(); i++)
        {
            drawColumn(i, canvas);
        }
        // The hasMessages guard keeps at most one refresh queued even when onDraw runs for other
        // reasons.
        if (!handler.hasMessages(1))
            handler.sendEmptyMessageDelayed(1, 100);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        width = getMeasuredWidth();
        height = getMeasuredHeight();
        // Each measure pass clears and refills the columns, restarting the animation from the
        // initial layout.
        columns.clear();
        fillColumns();
    }

    static class Column
    {
        public int index = 0;
        private final Point origin = new Point();
        List<Glyph> glyphs = new ArrayList<>();

        public Column()
        {
        }
    }

    static class Glyph
    {
        Point position = new Point();
        int alpha = 255;
        String character = "A";

        public Glyph()
        {
        }
    }

    class RefreshHandler extends Handler
    {
        private final WeakReference<Activity> activityRef;

        public RefreshHandler(Activity activity)
        {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            // The weak reference lets the Activity be collected; once it is gone, messages are
            // ignored and the loop ends because nothing invalidates.
            if (activityRef.get() == null)
                return;
            if (msg.what == 1)
            {
                scrollColumns(dpToPx(getContext(), 20f));
                for (int i = 0; i < columns.size(); i++)
                {
                    // Example with height 1200: (1200/2)·3 = 1800, so a column is reset once its
                    // origin reaches 1800 px, after its faded glyphs have scrolled below the
                    // bottom.
                    if (columns.get(i).origin.y >= (height / 2) * 3)
                        resetColumn(columns.get(i));
                }
                invalidate();
            }
        }
    }

    private static final String[] CHARS = new String[]{
        "0","1"
    };
}
