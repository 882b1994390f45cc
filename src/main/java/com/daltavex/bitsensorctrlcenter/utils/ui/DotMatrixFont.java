package com.daltavex.bitsensorctrlcenter.utils.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * Renders text into a 16-row dot matrix for LedTextView: matrix[row][column] is true where a dot
 * is lit. Each character is drawn with the system font into a 16-pixel-high bitmap, and a pixel
 * counts as lit when it is at least half dark.
 */
public final class DotMatrixFont {
    public static final int ROWS = 16;

    private DotMatrixFont() {
    }

    public static boolean[][] getMatrix(String text, Context context) {
        if (text == null || text.isEmpty()) {
            text = " ";
        }
        Paint paint = new Paint();
        paint.setAntiAlias(false);
        paint.setColor(Color.BLACK);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextSize(ROWS);
        Paint.FontMetrics fm = paint.getFontMetrics();
        int width = Math.max(1, (int) Math.ceil(paint.measureText(text)));

        Bitmap bmp = Bitmap.createBitmap(width, ROWS, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(bmp);
        // Centres the text's ascent..descent band vertically in the 16 rows.
        float baseline = (ROWS - (fm.descent - fm.ascent)) / 2f - fm.ascent;
        canvas.drawText(text, 0, baseline, paint);

        boolean[][] matrix = new boolean[ROWS][width];
        for (int y = 0; y < ROWS; y++) {
            for (int x = 0; x < width; x++) {
                int c = bmp.getPixel(x, y);
                int lum = (Color.red(c) + Color.green(c) + Color.blue(c)) / 3;
                matrix[y][x] = lum < 128;
            }
        }
        bmp.recycle();
        return matrix;
    }
}
