package com.daltavex.bitcore.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * An 8x8 dot matrix, the display of the LED matrix blocks. Each row is one byte, the highest bit
 * leftmost. In edit mode a touch toggles the dot under the finger.
 */
public class LedTextView extends AppCompatTextView {
    private final boolean[][] dots = new boolean[8][8];
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean editMode = false;

    public LedTextView(Context context) {
        this(context, null, 0);
    }

    public LedTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Rows as FieldMatrix keeps them: the low byte of each value holds the row's dots. */
    public void setFrom8x8Data(int[] rows) {
        for (int r = 0; r < 8; r++) {
            int bits = rows != null && r < rows.length ? rows[r] & 0xFF : 0;
            for (int c = 0; c < 8; c++) {
                dots[r][c] = (bits & (0x80 >> c)) != 0;
            }
        }
        invalidate();
    }

    /** Two hex digits a row, top row first. */
    public String get8x8Code() {
        StringBuilder sb = new StringBuilder();
        for (int r = 0; r < 8; r++) {
            int bits = 0;
            for (int c = 0; c < 8; c++) {
                if (dots[r][c]) bits |= 0x80 >> c;
            }
            sb.append(String.format("%02X", bits));
        }
        return sb.toString();
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    public void clearDisplay() {
        for (boolean[] row : dots) java.util.Arrays.fill(row, false);
        invalidate();
    }

    public void invertDisplay() {
        for (boolean[] row : dots) {
            for (int c = 0; c < 8; c++) row[c] = !row[c];
        }
        invalidate();
    }

    /** 0 left, 1 right, 2 up, 3 down; what moves out is lost and the other edge is cleared. */
    public void shiftDisplay(int direction) {
        boolean[][] old = new boolean[8][8];
        for (int r = 0; r < 8; r++) old[r] = dots[r].clone();
        int dr = direction == 2 ? 1 : direction == 3 ? -1 : 0;
        int dc = direction == 0 ? 1 : direction == 1 ? -1 : 0;
        for (int r = 0; r < 8; r++) {
            for (int c = 0; c < 8; c++) {
                int sr = r + dr, sc = c + dc;
                dots[r][c] = sr >= 0 && sr < 8 && sc >= 0 && sc < 8 && old[sr][sc];
            }
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!editMode || getWidth() == 0 || getHeight() == 0) {
            return super.onTouchEvent(event);
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            int c = Math.min(7, (int) (event.getX() * 8 / getWidth()));
            int r = Math.min(7, (int) (event.getY() * 8 / getHeight()));
            dots[r][c] = !dots[r][c];
            invalidate();
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cw = getWidth() / 8f, ch = getHeight() / 8f;
        float radius = Math.min(cw, ch) * 0.4f;
        for (int r = 0; r < 8; r++) {
            for (int c = 0; c < 8; c++) {
                paint.setColor(dots[r][c] ? Color.RED : Color.DKGRAY);
                canvas.drawCircle(c * cw + cw / 2, r * ch + ch / 2, radius, paint);
            }
        }
    }
}
