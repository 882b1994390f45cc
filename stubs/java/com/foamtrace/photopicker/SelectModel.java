// Stand-in for the PhotoPicker library's SelectModel: how many images the picker returns.
package com.foamtrace.photopicker;

public enum SelectModel {
    /** One image; the picker closes on the first choice. */
    SINGLE
}
