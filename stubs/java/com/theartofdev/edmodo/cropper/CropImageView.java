// Stand-in for the Android-Image-Cropper library's CropImageView: shows a bitmap fitted to the view
// with a crop frame over it; dragging near a corner resizes the frame, elsewhere moves it.
// getCroppedImage() returns the framed part of the bitmap.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class CropImageView extends View {

    /** Where the cropped image was written, or the error that stopped it. */
    public static class CropResult {
        private final Uri uri;
        private final Exception error;

        CropResult(Uri uri, Exception error) {
            this.uri = uri;
            this.error = error;
        }

        public Uri getUri() {
            return uri;
        }

        public Exception getError() {
            return error;
        }
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix toView = new Matrix();
    private final RectF image = new RectF();
    private final RectF frame = new RectF();
    private Bitmap bitmap;
    private int corner = -1; // 0..3 = TL, TR, BR, BL; 4 = move
    private float lastX, lastY;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
        paint.setColor(Color.WHITE);
    }

    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        layoutImage();
    }

    public Bitmap getCroppedImage() {
        Matrix toBitmap = new Matrix();
        toView.invert(toBitmap);
        RectF r = new RectF(frame);
        toBitmap.mapRect(r);
        int left = Math.max(0, Math.round(r.left)), top = Math.max(0, Math.round(r.top));
        int w = Math.min(bitmap.getWidth() - left, Math.round(r.width()));
        int h = Math.min(bitmap.getHeight() - top, Math.round(r.height()));
        return Bitmap.createBitmap(bitmap, left, top, Math.max(1, w), Math.max(1, h));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        layoutImage();
    }

    private void layoutImage() {
        if (bitmap == null || getWidth() == 0) return;
        toView.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        image.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        toView.mapRect(image);
        frame.set(image);
        frame.inset(image.width() * 0.1f, image.height() * 0.1f);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null) return;
        canvas.drawBitmap(bitmap, toView, null);
        canvas.drawRect(frame, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        float x = e.getX(), y = e.getY();
        float reach = 24 * getResources().getDisplayMetrics().density;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float[][] corners = {{frame.left, frame.top}, {frame.right, frame.top}, {frame.right, frame.bottom}, {frame.left, frame.bottom}};
                corner = 4;
                for (int i = 0; i < 4; i++) {
                    if (Math.hypot(x - corners[i][0], y - corners[i][1]) < reach) corner = i;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float min = reach * 2;
                if (corner == 4) {
                    float dx = Math.max(image.left - frame.left, Math.min(image.right - frame.right, x - lastX));
                    float dy = Math.max(image.top - frame.top, Math.min(image.bottom - frame.bottom, y - lastY));
                    frame.offset(dx, dy);
                } else {
                    x = Math.max(image.left, Math.min(image.right, x));
                    y = Math.max(image.top, Math.min(image.bottom, y));
                    if (corner == 0 || corner == 3) frame.left = Math.min(x, frame.right - min);
                    if (corner == 1 || corner == 2) frame.right = Math.max(x, frame.left + min);
                    if (corner == 0 || corner == 1) frame.top = Math.min(y, frame.bottom - min);
                    if (corner == 2 || corner == 3) frame.bottom = Math.max(y, frame.top + min);
                }
                invalidate();
                break;
            default:
                break;
        }
        lastX = e.getX();
        lastY = e.getY();
        return true;
    }
}
