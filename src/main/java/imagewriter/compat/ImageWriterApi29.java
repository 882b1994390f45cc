/*
 * Calls the public ImageWriter.newInstance(Surface, int, int) directly, which exists from API 29.
 */
package imagewriter.compat;

import android.media.ImageWriter;
import android.view.Surface;

final class ImageWriterApi29 {
  static ImageWriter newImageWriter(Surface surface, int maxImages, int imageFormat) {
    return ImageWriter.newInstance(surface, maxImages, imageFormat);
  }
}
