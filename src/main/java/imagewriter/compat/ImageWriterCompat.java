/*
 * Chooses how to create an ImageWriter with a given format by API level: a direct call from 29,
 * reflection on 26 to 28, and below 26 a RuntimeException naming the current level.
 */
package imagewriter.compat;

import android.media.ImageWriter;
import android.os.Build;
import android.view.Surface;

public final class ImageWriterCompat {
  public static ImageWriter newImageWriter(Surface surface, int maxImages, int imageFormat) {
    if (Build.VERSION.SDK_INT >= 29) {
      return ImageWriterApi29.newImageWriter(surface, maxImages, imageFormat);
    } else if (Build.VERSION.SDK_INT >= 26) {
      return ImageWriterApi26.newImageWriterReflective(surface, maxImages, imageFormat);
    }
    throw new RuntimeException("Unable to call newInstance(Surface, int, int) on API " + Build.VERSION.SDK_INT
        + ". Version 26 or higher required.");
  }
}
