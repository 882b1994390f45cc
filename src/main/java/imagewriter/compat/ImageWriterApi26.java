/*
 * Creates an ImageWriter with an explicit image format by calling ImageWriter.newInstance(Surface,
 * int, int) through reflection, with the Method looked up once when the class loads.
 */
package imagewriter.compat;

import android.media.ImageWriter;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import checks.ItemController;

final class ImageWriterApi26 {
  private static Method newInstanceMethod;

  static {
    try {
      newInstanceMethod = ImageWriter.class.getMethod("newInstance", android.view.Surface.class, int.class, int.class);
    } catch (NoSuchMethodException exception) {
      // A failed lookup is only logged, and newInstanceMethod stays null.
      Log.i("ImageWriterCompatApi26", "Unable to initialize via reflection.", exception);
    }
  }

  static ImageWriter newImageWriterReflective(Surface surface, int maxImages, int imageFormat) {
    ReflectiveOperationException exception = null;
    // Below API 26, or when invoke fails, a RuntimeException is thrown. Its cause is the
    // reflective exception, or null when the version check failed.
    if (Build.VERSION.SDK_INT >= 26) {
      try {
        return (ImageWriter) ItemController.checkNotNull(newInstanceMethod.invoke(null, surface, maxImages, imageFormat));
      } catch (IllegalAccessException | InvocationTargetException e) {
        exception = e;
      }
    }
    throw new RuntimeException("Unable to invoke newInstance(Surface, int, int) via reflection.", exception);
  }
}
