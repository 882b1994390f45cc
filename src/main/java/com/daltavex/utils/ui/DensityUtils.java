/*
 * Converts dp to whole pixels by multiplying by the display density and rounding half up.
 */
package com.daltavex.utils.ui;

import android.view.ContextThemeWrapper;

/*
 * 像素密度工具类
 */
class DensityUtils {
	/*
	 * 将dp转化为px (dp->px)
	 */
	public static int dpToPx(ContextThemeWrapper whichContextWrapper,float dp) {
	    final float scale = whichContextWrapper.getResources().getDisplayMetrics().density;
	    return (int) (dp * scale + 0.5f);
	}
}
