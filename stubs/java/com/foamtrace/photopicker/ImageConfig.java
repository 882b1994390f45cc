// Stand-in for the PhotoPicker library's ImageConfig: which images the picker lists (smallest
// file size in bytes, allowed MIME types; null or empty means any).
package com.foamtrace.photopicker;

import java.io.Serializable;

public class ImageConfig implements Serializable {
    public int minSize;
    public String[] mimeType;
}
