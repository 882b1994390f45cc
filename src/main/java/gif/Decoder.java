package gif;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

/**
 * An interface for decoding a gif.
 */
public interface Decoder {

    /**
     * Returns the width in pixels of a single frame in the gif.
     */
    int getWidth();

    /**
     * Returns the height in pixels of a single frame in the gif.
     */
    int getHeight();

    /**
     * Returns the raw data for the gif.
     */
    ByteBuffer getData();

    /**
     * Returns the current status of the decoder.
     */
    int getStatus();

    /**
     * Advances to the next frame of the gif.
     */
    void advance();

    /**
     * 返回帧数
     */
    int getFrameCount();

    /**
     * Returns the number of times the gif should be played.
     */
    int getLoopCount();

    /**
     * Resets the frame pointer to before the first frame.
     */
    void rewind();

    /**
     * Clears any frame loading in progress and clears any loaded data.
     */
    void clear();

    /**
     * Sets the config to use to load all frames.
     */
    void setConfig(Bitmap.Config config);

    /**
     * Returns the next frame in the animation.
     */
    Bitmap getNextFrame();

    /**
     * An interface for vending and taking back the byte arrays, integer arrays and bitmaps
     * used while decoding.
     */
    interface BufferProvider {

        /**
         * Returns a byte array with the specified {@code size}.
         *
         * @param size the minimum size for the array.
         */
        byte[] obtainByteArray(int size);

        /**
         * Releases a byte array previously vended by this provider.
         *
         * @param bytes An array vended by this provider.
         */
        void releaseByteArray(byte[] bytes);

        /**
         * Returns an array with at least the given number of elements that will be used to
         * hold decoded pixels.
         *
         * @param size the minimum size for the array.
         */
        int[] obtainIntArray(int size);

        /**
         * Releases an array previously vended by this provider.
         */
        void releaseIntArray(int[] array);
        
        /**
         * Returns a bitmap with the given width, height and config.
         *
         * @param width  The minimum required width of the bitmap.
         * @param height The minimum required height of the bitmap.
         * @param config The config of the bitmap.
         */
        Bitmap createBitmap(int width, int height, Bitmap.Config config);

        /**
         * Signifies that the given Bitmap is no longer in use and may be reused.
         *
         * @param bitmap A bitmap that is no longer in use.
         */
        void releaseBitmap(Bitmap bitmap);
    }
}
