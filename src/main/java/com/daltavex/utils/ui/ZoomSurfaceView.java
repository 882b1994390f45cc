/*
 * Shows a bitmap on a SurfaceView with one-finger panning and two-finger pinch zoom, drawn
 * directly on the UI thread. The source rectangle in image pixels is centred on the focus point
 * and sized by zoomScale, and the destination rectangle fits the image's aspect ratio into the
 * view. The surface callbacks supply the view size and gate drawing through surfaceValid.
 * setBitmap sets the image size, and either change resets zoom and focus through resetZoom and
 * updateRects. onTouch moves focus or scales zoom, then clamps the source rectangle back inside
 * the image and redraws. Every mutation locks on the class object, so all instances share one
 * lock.
 */
package com.daltavex.utils.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

/**
 * Image view supporting finger drag moving and scaling.
 */
public class  ZoomSurfaceView extends SurfaceView implements SurfaceHolder.Callback, View.OnTouchListener {

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * 0 is idle, 1 is a one-finger drag after ACTION_DOWN, and 2 is a pinch once a second finger
     * is more than 10 px away.
     */
    private int touchMode = 0;

    private Bitmap bitmap;

    /**
     * Recomputed by resetZoom, so it also changes on each surface size change and each bitmap of
     * new dimensions.
     */
    private float maxZoom = 4;
    private float zoomScale = 1;
    /**
     * Focus is in image pixel coordinates and is the centre of srcRect.
     */
    private int focusX;
    private int focusY;
    /**
     * the area in original image to show
     */
    private Rect srcRect = new Rect();
    /**
     * the area in display surface to show image
     */
    private Rect dstRect = new Rect();

    /**
     * viewWidth and viewHeight come from surfaceChanged; imageWidth and imageHeight come from the
     * bitmap, or equal the view size when there is none.
     */
    int viewWidth;
    int viewHeight;
    int imageHeight;
    int imageWidth;
    /**
     * Last touch position in view pixels, used as the base for drag deltas.
     */
    private PointF lastTouch = new PointF();

    /**
     * Finger spacing at the previous pinch step; zoom multiplies by new spacing divided by this.
     */
    private float lastDistance = 0;

    private SurfaceHolder holder = null;//SurfaceView的控制器

    private boolean surfaceValid = false;//surfaceview的有效性

    /**
     * when bitmap is null, whether show a default image
     */
    private int defaultImageResId = -1;
    /**
     * extra listener can be attached to
     */
    private OnTouchListener extraTouchListener = null;

    /**
     * The z-order calls are skipped in the layout editor, where no real surface exists.
     */
    public ZoomSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()){
            setZOrderOnTop(true);
        }
        if (!isInEditMode()){
            setZOrderMediaOverlay(false);
        }
        setOnTouchListener(this);

        holder=getHolder();//获取Holder
        holder.addCallback(this);
        holder.setFormat(PixelFormat.TRANSLUCENT);
    }

    /**
     * make sure the srcRect does not exceed bounds,
     * if not then move srcRect
     */
    private void clampSrcRect() {
        // Example with an image 1000 wide, a source width of 400 and focusX 100: since 100 − 200 <
        // 0, focusX becomes 200 and the rectangle becomes 0–400. The width and height of srcRect
        // are preserved; only its position moves.
        int width = srcRect.right - srcRect.left;
        int height = srcRect.bottom - srcRect.top;

        if (focusX - width / 2 < 0) {
            focusX = width / 2;
            srcRect.left = 0;
            srcRect.right = width;
        } else if (focusX + width / 2 >= imageWidth) {
            focusX = imageWidth - width / 2;
            srcRect.right = imageWidth;
            srcRect.left = imageWidth - width;
        } else {
            srcRect.left = focusX - width / 2;
            srcRect.right = srcRect.left + width;
        }
        if (focusY - height / 2 < 0) {
            focusY = height / 2;
            srcRect.top = 0;
            srcRect.bottom = height;
        } else if (focusY + height / 2 >= imageHeight) {
            focusY = imageHeight - height / 2;
            srcRect.bottom = imageHeight;
            srcRect.top = imageHeight - height;
        } else {
            srcRect.top = focusY - height / 2;
            srcRect.bottom = srcRect.top + height;
        }
    }

    /**
     * update srcRect and dstRect, according to current zoomScale, focusX/Y
     */
    private void updateRects() {
        //try best fit dstRect into viewRect
        float imageAspectRatio = imageWidth * 1.0f / imageHeight;
        // Example with an image of 2000×1000 (ratio 2) and a view of 1000×1000 (ratio 1): the else
        // branch gives dstHeight = 500, so dst is 0,250,1000,750. At zoom 2 dst grows to the full
        // 1000×1000, and src becomes 2000/2 = 1000 wide and 1000 high, centred on focus.
        float viewAspectRatio = viewWidth * 1.0f / viewHeight;
        int dstWidth = viewWidth;
        int dstHeight = viewHeight;
        if (imageAspectRatio < viewAspectRatio) {
            dstWidth = (int) (viewHeight * imageAspectRatio);
        } else {
            dstHeight = (int) (viewWidth / imageAspectRatio);
        }
        // Zoom only enlarges dst up to the view size; a scale of 1 or less is forced back to
        // exactly 1.
        if (zoomScale > 1) {
            dstWidth = Math.min(viewWidth, (int) (dstWidth * zoomScale));
            dstHeight = Math.min(viewHeight, (int) (dstHeight * zoomScale));
        } else {
            zoomScale = 1;
        }

        dstRect.left = (viewWidth - dstWidth) / 2;
        dstRect.top = (viewHeight - dstHeight) / 2;
        dstRect.right = dstRect.left + dstWidth;
        dstRect.bottom = dstRect.top + dstHeight;

        //try best fit srcRect into viewRect
        int srcWidth = imageWidth;
        int srcHeight = imageHeight;
        float dstAspectRatio = dstWidth * 1.0f / dstHeight;
        // The source rectangle is given dst's aspect ratio, so drawBitmap scales it without
        // distortion.
        if (dstAspectRatio > imageAspectRatio) {
            srcHeight = (int) (imageHeight / zoomScale);
            srcWidth = (int) (srcHeight * dstAspectRatio);
        } else {
            srcWidth = (int) (imageWidth / zoomScale);
            srcHeight = (int) (srcWidth / dstAspectRatio);
        }

        // The result is not clamped here; callers that need it inside the image follow with
        // clampSrcRect.
        srcRect.left = focusX - srcWidth / 2;
        srcRect.top = focusY - srcHeight / 2;
        srcRect.right = srcRect.left + srcWidth;
        srcRect.bottom = srcRect.top + srcHeight;
    }

    private void dragImage(MotionEvent event) {
        // The class-level lock serialises drag, zoom, bitmap and surface updates across all
        // instances.
        synchronized (ZoomSurfaceView.class) {
            final PointF point = new PointF();
            point.set(event.getX(), event.getY());
            // Moves are measured from the previous event rather than from ACTION_DOWN, so each
            // step applies only the new delta.
            final int dx = (int) point.x - (int) lastTouch.x;
            final int dy = (int) point.y - (int) lastTouch.y;
            lastTouch = point;

            //move srcRect to opposite direction of touch move direction
            focusX -= dx;
            focusY -= dy;
            clampSrcRect();
            drawImage();
        }
    }

    /**
     * Example: an image of 2000×1000 in a 1000×1000 view gives min(2, 1)·4 = 4; a 500×500 image
     * gives 0.5·4 = 2; a 200×200 image gives 0.8, which is raised to 1, allowing no zoom.
     */
    private void resetZoom() {
        //calculate the max allowed zoom
        maxZoom = Math.max(
                1f, Math.min(
                        imageHeight * 1.0f / viewHeight,
                        imageWidth * 1.0f / viewWidth
                ) * 4
        );
        zoomScale = 1f;
        focusX = imageWidth / 2;
        focusY = imageHeight / 2;
        updateRects();
    }

    private void drawImage() {
        // Before surfaceCreated or after surfaceDestroyed the call does nothing, so state changes
        // are kept but not shown until the next draw.
        if (!surfaceValid) {
            return;
        }
        synchronized (ZoomSurfaceView.class) {
            // lockCanvas can return null, in which case nothing is drawn and nothing is posted.
            Canvas canvas = holder.lockCanvas();
            if (canvas != null) {
                try {
                    canvas.drawColor(Color.BLACK);
                    if (bitmap != null) {
                        canvas.drawBitmap(bitmap, srcRect, dstRect, null);
                    }
                } finally {
                    holder.unlockCanvasAndPost(canvas);
                }
            }
        }
    }

    /**
     * Determine the space between the first two fingers
     */
    private float spacing(MotionEvent event) {
        // Requires at least two pointers; callers check this before calling, or call only on a
        // second-pointer event.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    private void zoomImage(MotionEvent event) {
        synchronized (ZoomSurfaceView.class) {
            float newDistance = spacing(event);
            // lastDistance is above 10 px when set by ACTION_POINTER_DOWN; the ratio, for example
            // 300/200 = 1.5, multiplies the current zoom.
            float scaleAddition = newDistance / lastDistance;
            lastDistance = newDistance;
            zoomScale *= scaleAddition;
            zoomScale = Math.max(1f, Math.min(zoomScale, maxZoom));
            // updateRects recentres src on the focus for the new scale, and clampSrcRect then
            // pulls it back inside the image, so the order matters.
            updateRects();
            clampSrcRect();
            drawImage();
        }
    }

    public boolean getSurfaceIsValid() {
        return this.surfaceValid;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // ACTION_MASK strips the pointer index bits so that second-finger down and up events match
        // their cases.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                lastTouch.set(event.getX(), event.getY());
                touchMode = 1;
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchMode == 1) {
                    dragImage(event);
                } else {
                    // With a single pointer left outside drag mode, the method returns early, and
                    // this event is not passed to the extra listener.
                    if (event.getPointerCount() == 1) {
                        return true;
                    }
                    zoomImage(event);
                }
                break;
            case MotionEvent.ACTION_UP: {
                touchMode = 0;
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN: {
                float dis = spacing(event);
                // Fingers 10 px apart or closer do not start a pinch, so the division in zoomImage
                // never uses a tiny spacing.
                if (dis > 10f) {
                    touchMode = 2;
                    lastDistance = dis;
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_UP:
                // Lifting one finger ends both modes; panning resumes only after a new
                // ACTION_DOWN.
                touchMode = 0;
                break;
        }
        if (extraTouchListener != null) {
            extraTouchListener.onTouch(view, event);
        }
        // Every event is consumed, whatever the extra listener returns.
        return true;
    }

    /**
     * set image bitmap to show.
     * if the passed bitmap is null, defaultImageId is used
     *
     * @param bitmap image to show
     */
    public void setBitmap(Bitmap bitmap) {
        synchronized (ZoomSurfaceView.class) {
            // The view owns the bitmap it holds: the previous one is recycled when replaced, so
            // callers must not use it afterwards. Passing the same bitmap again skips the recycle.
            if (this.bitmap != null && this.bitmap != bitmap) {
                this.bitmap.recycle();
            }
            if (bitmap == null) {
                if (defaultImageResId == -1) {
                    this.bitmap = null;
                } else {
                    this.bitmap = BitmapFactory.decodeResource(getResources(), defaultImageResId);
                }
                // With no caller bitmap, the image size is set to the view size, so zoom resets to
                // fit the view.
                imageHeight = viewHeight;
                imageWidth = viewWidth;
                resetZoom();
            } else {
                this.bitmap = bitmap;
                // Zoom and pan are reset only when the dimensions change; a same-size bitmap keeps
                // the current view.
                if (imageHeight != this.bitmap.getHeight() || imageWidth != this.bitmap.getWidth()) {
                    imageHeight = this.bitmap.getHeight();
                    imageWidth = this.bitmap.getWidth();
                    resetZoom();
                }
            }
            drawImage();
        }
    }

    /**
     * set image id to show
     *
     * @param drawableId resource id
     */
    public void setDefaultImageResId(int drawableId) {
        this.defaultImageResId = drawableId;
    }

    /**
     * resetZoom overwrites this, so the value lasts only until the next surface size change or a
     * bitmap of new dimensions.
     */
    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    /**
     * set an extra touch listener
     *
     * @param otl extra touch listener
     */
    public void setOnTouchListenerExtra(OnTouchListener otl) {
        this.extraTouchListener = otl;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        synchronized (ZoomSurfaceView.class) {
            // The view size is taken from the surface, and resetZoom then recomputes dstRect,
            // srcRect and maxZoom for it.
            dstRect.set(0, 0, width, height);
            viewHeight = height;
            viewWidth = width;
            resetZoom();
            if (bitmap != null) {
                drawImage();
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Drawing is enabled only between creation and destruction; surfaceChanged performs the
        // first draw once the size is known.
        surfaceValid = true;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceValid = false;
    }

}
