/*
 * Static helpers that turn Android bitmaps into float arrays for a model and reshape or normalise
 * the resulting arrays. prepareInput crops and scales a region, then hands it to bitmapToFloats,
 * which yields a height×width×3 array of RGB values centred near zero. No state is shared between
 * calls; expandRect and normalizeRows modify their arguments in place.
 */
package face.image;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;

import b3.InputSpec;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Array;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public class BitmapUtils {

    /**
     * Scales the whole bitmap by f on both axes with filtering, so f = 0.5 on a 640×480 image
     * gives about 320×240.
     */
    public static Bitmap scaleBitmap(Bitmap bm, float f) {
        int width = bm.getWidth();
        int height = bm.getHeight();

        Matrix matrix = new Matrix();
        matrix.postScale(f, f);
        return Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
    }

    public static Bitmap cropBitmap(Bitmap bm, Rect rect) {
        return Bitmap.createBitmap(bm, rect.left, rect.top, rect.width(), rect.height());
    }

    /**
     * Returns a size×size×3 array built from the inputSpec region of bm.
     */
    public static float[][][] prepareInput(Bitmap bm, InputSpec inputSpec, int size) {
        Matrix matrix = new Matrix();
        // Factors map the region onto size×size; a 200×150 region with size 112 scales by 0.56 and
        // about 0.747.
        matrix.postScale((1.0f * size) / inputSpec.width(), (1.0f * size) / inputSpec.height());

        Rect cropRect = inputSpec.cropRect();
        // The crop starts at cropRect's top-left corner but takes its extent from inputSpec width
        // and height, not from cropRect's own size.
        Bitmap bitmap = Bitmap.createBitmap(bm, cropRect.left, cropRect.top, inputSpec.width(), inputSpec.height(), matrix, true);
        return bitmapToFloats(bitmap);
    }

    /**
     * Scales each row in place to unit length; [3, 4] has squared sum 25, root 5, and becomes
     * [0.6, 0.8].
     */
    public static void normalizeRows(float[][] x, double epsilon) {
        for (int i = 0; i < x.length; i++) {
            float sqrSum = 0;
            for (int j = 0; j < x[i].length; j++) {
                sqrSum += Math.pow(x[i][j], 2);
            }
            // epsilon floors the squared sum, not the root, so an all-zero row is divided by
            // sqrt(epsilon) and stays zero instead of dividing by zero.
            float sqrtSqrSum = (float) Math.sqrt(Math.max(sqrSum, epsilon));
            for (int j = 0; j < x[i].length; j++) {
                x[i][j] /= sqrtSqrSum;
            }
        }
    }

    /**
     * Maps the whole file read-only from offset 0; load() asks for its pages to be brought into
     * memory before returning.
     */
    public static MappedByteBuffer loadMappedFile(String modelPath) throws IOException {
        RandomAccessFile randomAccessFile = new RandomAccessFile(modelPath, "r");
        FileChannel fileChannel = randomAccessFile.getChannel();
        return fileChannel.map(FileChannel.MapMode.READ_ONLY, 0, fileChannel.size()).load();
    }

    public static float[][][] bitmapToFloats(Bitmap bitmap) {
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();
        // Indexed [y][x][channel] with channels in red, green, blue order.
        float[][][] floats = (float[][][]) Array.newInstance(float.class, height, width, 3);
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, width, height);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = pixels[y * width + x];
                // Each channel maps to (v - 127.5) / 128, so 255 gives about 0.996 and 0 about
                // -0.996; alpha is dropped.
                float r = ((pixel >> 16) & 0xFF) - 127.5F;
                float g = ((pixel >> 8) & 0xFF) - 127.5F;
                float b = (pixel & 0xFF) - 127.5F;
                float[] three = {r / 128, g / 128, b / 128};
                floats[y][x] = three;
            }
        }
        return floats;
    }

    /**
     * Grows rect in place by half of cdx and cdy on each side, using integer division, so cdx = 5
     * moves each side by 2.
     */
    public static void expandRect(Bitmap image, Rect rect, int cdx, int cdy) {
        rect.left = Math.max(0, rect.left - cdx / 2);
        // Right and bottom are clamped to width - 1 and height - 1, left and top to 0.
        rect.right = Math.min(image.getWidth() - 1, rect.right + cdx / 2);
        rect.top = Math.max(0, rect.top - cdy / 2);
        rect.bottom = Math.min(image.getHeight() - 1, rect.bottom + cdy / 2);
    }

    /**
     * Swaps axes 1 and 2; every level needs at least one element because sizes are read from index
     * 0.
     */
    public static float[][][][] transposeMiddleAxes(float[][][][] floats) {
        int dim0 = floats.length;
        int dim1 = floats[0].length;
        int dim2 = floats[0][0].length;
        int dim3 = floats[0][0][0].length;
        float[][][][] result = (float[][][][]) Array.newInstance(float.class, dim0, dim2, dim1, dim3);
        for (int i = 0; i < dim0; i++) {
            for (int j = 0; j < dim1; j++) {
                for (int k = 0; k < dim2; k++) {
                    // Copies references to the innermost arrays, so result shares them with the
                    // input.
                    result[i][k][j] = floats[i][j][k];
                }
            }
        }
        return result;
    }

    /**
     * Swaps the first two axes; result[j][i] shares the same innermost float[] objects as the
     * input.
     */
    public static float[][][] transpose(float[][][] floats) {
        int dim0 = floats.length;
        int dim1 = floats[0].length;
        int dim2 = floats[0][0].length;
        float[][][] result = (float[][][]) Array.newInstance(float.class, dim1, dim0, dim2);
        for (int i = 0; i < dim0; i++) {
            for (int j = 0; j < dim1; j++) {
                result[j][i] = floats[i][j];
            }
        }
        return result;
    }
}
