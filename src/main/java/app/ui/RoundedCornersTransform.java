/*
 * Glide transformation that draws a bitmap into a pooled bitmap of the same size with its corners
 * rounded, using a radius converted from dp with the system display density. The key joins the
 * class name with the rounded pixel radius and feeds both hashCode and the disk cache key, while
 * equals compares the exact float radius.
 */
package app.ui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.security.MessageDigest;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

public class RoundedCornersTransform extends BitmapTransformation{
    private float radius = 0f;
    private final String key;

    public float getRadius() {
        return radius;
    }

    public RoundedCornersTransform(int dpRadius) {
        // Uses system display metrics, not an app context; 8 dp at density 2.0 gives 16 px and a
        // key ending in "16".
        radius = dpRadius * Resources.getSystem().getDisplayMetrics().density;
        key = RoundedCornersTransform.class.getName() + Math.round(radius);
    }

    private Bitmap roundCorners(BitmapPool pool, Bitmap source) {
        if (source == null) return null;

        int width = source.getWidth();
        int height = source.getHeight();

        // The result has the source's own size; outWidth and outHeight are not used.
        Bitmap result = pool.get(width, height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        paint.setShader(new BitmapShader(source, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP));
        paint.setAntiAlias(true);
        // The clamped shader maps the source 1:1 onto the rectangle, so only the corners outside
        // the rounded shape are left undrawn.
        canvas.drawRoundRect(new RectF(0, 0, source.getWidth(), source.getHeight()), radius, radius, paint);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        // Two radii that round to the same pixel count share a hash but are not equal, which is
        // still consistent for hashing.
        return o instanceof RoundedCornersTransform && ((RoundedCornersTransform)o).getRadius() == radius;
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        messageDigest.update(key.getBytes());
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        return roundCorners(pool, toTransform);
    }
}
