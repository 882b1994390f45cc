// Stand-in for the Toast library's IToastStyle: where on the screen a toast appears.
package com.hjq.toast;

public interface IToastStyle {
    /** A Gravity value. */
    int getGravity();

    int getXOffset();

    int getYOffset();
}
