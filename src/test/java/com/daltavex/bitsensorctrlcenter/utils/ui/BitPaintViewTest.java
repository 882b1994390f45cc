package com.daltavex.bitsensorctrlcenter.utils.ui;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A drawn stroke becomes turn commands, and every point of it can be shown as the current one. */
@RunWith(RobolectricTestRunner.class)
public class BitPaintViewTest {

    private static void touch(BitPaintView view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.onTouchEvent(event);
        event.recycle();
    }

    @Test
    public void strokeGivesCommandsAndItsLastPointDraws() {
        BitPaintView view = new BitPaintView(RuntimeEnvironment.getApplication());
        view.layout(0, 0, 200, 200);
        touch(view, MotionEvent.ACTION_DOWN, 10, 10);
        touch(view, MotionEvent.ACTION_MOVE, 40, 10); // first segment: straight, then 2 steps
        touch(view, MotionEvent.ACTION_MOVE, 40, 40); // a right turn of 90 degrees
        touch(view, MotionEvent.ACTION_UP, 40, 40);
        assertEquals("[0, 0, 0, 67, 0, 0]", view.getCmds().toString());

        Canvas canvas = new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
        for (int i = 0; i <= view.getCmds().size(); i++) { // the points: one more than the commands
            view.redrawTo(i);
            view.draw(canvas);
        }
    }

    @Test
    public void nearlyStraightStrokeAcrossZeroDegreesGivesNoTurn() {
        BitPaintView view = new BitPaintView(RuntimeEnvironment.getApplication());
        view.layout(0, 0, 200, 200);
        touch(view, MotionEvent.ACTION_DOWN, 100, 10);
        touch(view, MotionEvent.ACTION_MOVE, 70, 10);
        touch(view, MotionEvent.ACTION_MOVE, 40, 9); // bends by 2 degrees, across the zero heading
        touch(view, MotionEvent.ACTION_UP, 40, 9);
        assertEquals("[0, 0, 0, 0, 0, 0]", view.getCmds().toString());
    }
}
