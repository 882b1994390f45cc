/*
 * On-screen joystick drawn on a transparent SurfaceView by a background thread that repaints about
 * every 30 ms. Touch handling on the UI thread moves controlPosition inside a circle of
 * backgroundRadius around center and reports the direction as a 0–360 degree value through
 * RudderListener. The surface callbacks own the thread's lifetime: surfaceCreated recentres both
 * points from the view size and starts a new thread, and surfaceDestroyed stops the loop and waits
 * for it to end. Bitmaps, when set, replace the default cyan and red circles.
 */
package com.daltavex.utils.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * 摇杆控件
 */
public class Rocker extends SurfaceView implements Runnable, SurfaceHolder.Callback {

    private Context context;
    /**
     * Volatile because it is written on the UI thread and read by the drawing loop on its own
     * thread.
     */
    private volatile boolean stopped = false;
    private Thread thread = null;
    /**
     * Placeholder until surfaceCreated recomputes the centre from the actual view size.
     */
    private Point center = new Point(80, 80);
    private Point controlPosition = null;
    private int controlRadius = 30;
    /**
     * Given in dp here and converted to pixels in the constructor; both radii are pixels from then
     * on.
     */
    private int backgroundRadius = 80;
    private SurfaceHolder holder = null;
    private Paint paint = null;
    Bitmap rockerBackground = null;
    Bitmap rockerControl = null;

    /**
     * In the shown calls the first argument is 1, and the second is the angle while dragging or 0
     * on release.
     */
    public interface RudderListener {

        void onRudder(int angle, int force);
    }

    private RudderListener rudderListener = null;

    public Rocker(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // The context must be a ContextThemeWrapper, as an Activity is, or this cast throws.
        backgroundRadius = DensityUtils
                .dpToPx((ContextThemeWrapper) context, backgroundRadius);
        controlRadius = DensityUtils.dpToPx((ContextThemeWrapper) context, controlRadius);
        holder = getHolder();
        holder.addCallback(this);
        // A Thread can be started only once, so surfaceCreated starts a fresh one each time.
        thread = new Thread(this);
        paint = new Paint();
        paint.setColor(Color.GREEN);
        paint.setAntiAlias(true);
        controlPosition = new Point(center);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setZOrderOnTop(true);
        holder.setFormat(PixelFormat.TRANSPARENT);

    }

    /**
     * Example: rad −π/2 → −90 → 90, rad π/2 → 90 → 180 − 90 + 180 = 270, and rad 0 falls into the
     * else branch and gives 360.
     */
    private int toAngle(float rad) {
        int angle = (int) Math.round(rad / Math.PI * 180);
        //上半圆上angle为负, 取正, 角度 0 ~ 180
        if (angle < 0)
            angle = -angle;
            // 下半圆, 角度 180 ~ 360
        else
            angle = 180 - angle + 180;

        return angle;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A press that starts outside the outer circle is consumed without moving the control or
        // notifying the listener.
        int distance = GeometryUtils
                .distance(center.x, center.y, event.getX(), event.getY());
        //触摸在控件以外
        if (event.getAction() == MotionEvent.ACTION_DOWN && distance > backgroundRadius)
            return true;
        // 触摸抬起，控制球回到中心位置
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (rudderListener != null) {
                rudderListener.onRudder(1, 0);
            }
        }
        // The reported angle comes from the raw touch point, so it stays meaningful when the
        // control is pinned to the rim.
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // 控制球的位置在大圆内
            if (distance <= backgroundRadius)
                controlPosition.set((int) event.getX(), (int) event.getY());
                // 控制球的位置在大圆外，计算大圆边上离controlPosition最近的点
            else
                controlPosition = GeometryUtils.pointTowards(center,
                        new Point((int) event.getX(), (int) event.getY()), backgroundRadius);
            if (rudderListener != null) {
                float rad = GeometryUtils.angleBetween(center,
                        new Point((int) event.getX(), (int) event.getY()));
                int angle = toAngle(rad);
                rudderListener.onRudder(1, angle);
            }

        }

        // The recentre comes after the listener call, so the release report is sent before the
        // control snaps back.
        if (event.getAction() == MotionEvent.ACTION_UP)
            controlPosition = new Point(center);
        return true;
    }

    @Override
    public void run() {
        // If lockCanvas yields null, drawColor throws, the catch prints it, and the finally posts
        // only a non-null canvas, so the loop simply retries after the sleep.
        while (!stopped) {
            Canvas canvas = null;
            try {
                canvas = holder.lockCanvas();
                // CLEAR erases the previous frame to fully transparent, which the transparent
                // surface format then shows through.
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                if (rockerBackground != null) {
                    canvas.drawBitmap(rockerBackground, center.x - backgroundRadius,
                            center.y - backgroundRadius, paint);
                } else {
                    // The shared paint's colour is changed for each fallback circle; bitmap draws
                    // use the same paint.
                    paint.setColor(Color.CYAN);
                    canvas.drawCircle(center.x, center.y, backgroundRadius, paint);
                }
                if (rockerControl != null) {
                    canvas.drawBitmap(rockerControl, controlPosition.x - controlRadius,
                            controlPosition.y - controlRadius, paint);
                } else {
                    paint.setColor(Color.RED);
                    canvas.drawCircle(controlPosition.x, controlPosition.y, controlRadius, paint);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (canvas != null) {
                    holder.unlockCanvasAndPost(canvas);
                }
            }
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Scales to the current diameter, so call this after setmWheelRadius; a later radius change
     * does not rescale an already set bitmap.
     */
    public void setRockerBg(Bitmap bmp) {
        rockerBackground = Bitmap.createScaledBitmap(bmp,
                backgroundRadius * 2, backgroundRadius * 2, true);
    }

    /**
     * Same order rule as the background: set setmRudderRadius first.
     */
    public void setRockerCtrl(Bitmap bmp) {
        rockerControl = Bitmap.createScaledBitmap(bmp,
                controlRadius * 2, controlRadius * 2, true);
    }

    public void setRudderListener(RudderListener listener) {
        rudderListener = listener;
    }

    /**
     * Converts dp to pixels with the same ContextThemeWrapper cast as the constructor.
     */
    public void setmRudderRadius(int radius) {
        this.controlRadius = DensityUtils
                .dpToPx((ContextThemeWrapper) this.context, radius);
    }

    public void setmWheelRadius(int radius) {
        this.backgroundRadius = DensityUtils
                .dpToPx((ContextThemeWrapper) this.context, radius);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The view is laid out when the surface is created, so the width and height here give the
        // real centre.
        int width = getWidth();
        int height = getHeight();
        //不填存在位置不正确的问题
        center = new Point(width / 2, height / 2);
        controlPosition = new Point(center);

        // Resetting the flag is needed because a previous surfaceDestroyed left it true.
        stopped = false;
        thread = new Thread(this);
        thread.start();
        Log.e("WH", width + ":" + height);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // join blocks until run sees the flag and leaves its loop, so no drawing reaches a
        // destroyed surface.
        stopped = true;
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
