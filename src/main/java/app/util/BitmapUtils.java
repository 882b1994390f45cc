package app.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Image file helpers: downsampled decoding, EXIF rotation, recompression to a size class,
 * JPEG saving and a text watermark.
 */
public class BitmapUtils {

    /**
     * Size class of a recompressed image: the longest side in pixels and the JPEG quality.
     */
    public enum Quality {
        low(800, 60), normal(1280, 80), high(1920, 90);

        final int maxSide;
        final int jpegQuality;

        Quality(int maxSide, int jpegQuality) {
            this.maxSide = maxSide;
            this.jpegQuality = jpegQuality;
        }
    }

    /**
     * Width divided by height of the image file, read from its header (EXIF rotation applied);
     * 0 when the file is not an image.
     */
    public static float getImageAspectRatio(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return 0;
        }
        int degree = readExifRotation(path);
        if (degree == 90 || degree == 270) {
            return (float) options.outHeight / options.outWidth;
        }
        return (float) options.outWidth / options.outHeight;
    }

    /**
     * Decodes the file with the largest power-of-two downsampling that keeps both sides at least
     * reqWidth x reqHeight. Returns null when the file cannot be decoded.
     */
    public static Bitmap decodeSampledFile(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        while (options.outWidth / (sample * 2) >= reqWidth && options.outHeight / (sample * 2) >= reqHeight) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * The clockwise rotation in degrees that the file's EXIF orientation asks for (0, 90, 180,
     * 270).
     */
    public static int readExifRotation(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, int degree) {
        if (bitmap == null || degree % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (rotated != bitmap) {
            bitmap.recycle();
        }
        return rotated;
    }

    /**
     * Re-encodes src into dst with the longest side limited by quality (PNG when dst ends with
     * ".png", JPEG otherwise). src and dst may be the same file.
     */
    public static boolean compressFile(String src, Quality quality, String dst) {
        Bitmap bitmap = decodeSampledFile(src, quality.maxSide / 2, quality.maxSide / 2);
        if (bitmap == null) {
            return false;
        }
        bitmap = rotateBitmap(bitmap, readExifRotation(src));
        int longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longest > quality.maxSide) {
            float scale = (float) quality.maxSide / longest;
            bitmap = scale(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale));
        }
        return save(bitmap, dst, quality.jpegQuality);
    }

    /**
     * Re-encodes src into dst at exactly width x height.
     */
    public static boolean compressFileScaled(String src, int width, int height, String dst) {
        if (width <= 0 || height <= 0) {
            return false;
        }
        Bitmap bitmap = decodeSampledFile(src, width, height);
        if (bitmap == null) {
            return false;
        }
        return save(scale(bitmap, width, height), dst, Quality.high.jpegQuality);
    }

    public static boolean saveJpeg(Bitmap bitmap, String fileName) {
        return save(bitmap, fileName, Quality.high.jpegQuality);
    }

    /**
     * A copy of bitmap with text written in its lower left corner, white on a dark shadow, sized
     * to the picture.
     */
    public static Bitmap drawWatermark(Bitmap bitmap, String text) {
        Bitmap copy = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(copy);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float size = Math.max(12f, Math.min(copy.getWidth(), copy.getHeight()) / 20f);
        paint.setTextSize(size);
        paint.setColor(Color.WHITE);
        paint.setShadowLayer(size / 8, 1, 1, Color.BLACK);
        canvas.drawText(text, size / 2, copy.getHeight() - size / 2, paint);
        return copy;
    }

    private static Bitmap scale(Bitmap bitmap, int width, int height) {
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }

    private static boolean save(Bitmap bitmap, String dst, int jpegQuality) {
        File parent = new File(dst).getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        Bitmap.CompressFormat format = dst.toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        try (OutputStream out = new FileOutputStream(dst)) {
            return bitmap.compress(format, jpegQuality, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
