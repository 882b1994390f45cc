/*
 * Fits the text to the view's width by starting at the upper size bound and lowering the size one
 * pixel at a time. Each trial size is measured on a private copy of the paint against the width
 * minus horizontal padding, and the search stops once the text fits or the lower bound is reached.
 * The bounds come from the text size set at construction and can be changed by the two setters.
 * Fitting reruns on every width change and every text change, and the chosen size is applied in
 * pixels.
 */
package com.daltavex.utils.ui;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class AutoAdjustSizeTextView extends TextView {
	/**
	 * Lower bound in pixels, used when the initial text size is at least this large. A smaller
	 * initial size becomes both bounds, so no shrinking happens at all.
	 */
	private static float DEFAULT_MIN_TEXT_SIZE = 10;

	private float maxTextSize;
	private float minTextSize;
	
	private Paint paint;
	
	public AutoAdjustSizeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initTextSizes();
	}

	private void initTextSizes() {
		paint = new Paint();
		// Copying the view's paint carries over its typeface and other settings, so trial
		// measurements match what is drawn without resizing the view's own paint during the
		// search.
		paint.set(getPaint());
		
		float textSize  = getTextSize();
		if ( textSize < DEFAULT_MIN_TEXT_SIZE) {
			minTextSize = textSize;
			maxTextSize = minTextSize;
		} else {
			maxTextSize = textSize;
			minTextSize = DEFAULT_MIN_TEXT_SIZE;
		}
		
	}

	private void adjustTextSize(String text,int availableWidth) {
		if (availableWidth <= 0){
			return;
		}
		availableWidth = availableWidth - getPaddingLeft() - getPaddingRight();
		
		float trySize = maxTextSize;

		paint.setTextSize(trySize);
		// Example with a maximum of 40 px and a minimum of 10 px: each pass drops the size by 1 px
		// until measureText fits the available width. If the text still does not fit at 11, the
		// next step lands on 10 and the loop stops at the minimum.
		while ((trySize > minTextSize)
				&& (paint.measureText(text) > availableWidth)) {
			trySize -= 1;
			if (trySize <= minTextSize) {
				trySize = minTextSize;
				break;
			}
			paint.setTextSize(trySize);
		}

		// sizes are measured in pixels
		setTextSize(TypedValue.COMPLEX_UNIT_PX, trySize);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (w != oldw) { // 只在宽度改变的时候操作
			adjustTextSize(getText().toString(),w);
		}
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int before,
			int after) {
		super.onTextChanged(text, start, before, after);
		// Before layout getWidth() is 0, so adjustTextSize returns at once; the first real fit
		// then comes from onSizeChanged.
		adjustTextSize(text.toString(), this.getWidth());
	}

	/**
	 * A value below the current lower bound is ignored, so when lowering both bounds, set the
	 * minimum first.
	 */
	public void setMaxTextSize(int maxTextSize) {
		if ((float)maxTextSize >= minTextSize){
			this.maxTextSize = (float)maxTextSize;
		}
		
	}

	/**
	 * Neither setter refits the text; new bounds take effect on the next width or text change.
	 */
	public void setMinTextSize(int minTextSize) {
		if (minTextSize > 0){
			this.minTextSize = (float)minTextSize;
		}
	}

}
