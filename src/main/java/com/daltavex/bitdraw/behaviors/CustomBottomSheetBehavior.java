/*
 * Wraps the Material bottom sheet behavior so that, while the locked flag is set, touch handling,
 * touch interception and the nested scroll and fling callbacks are refused or skipped rather than
 * passed to the parent class. When the flag is clear, every call goes straight through to the
 * parent.
 */
package com.daltavex.bitdraw.behaviors;

import android.content.Context;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 特殊的 BottomSheetBehavior。 加锁时不处理触摸和嵌套滚动事件。
 */

public class CustomBottomSheetBehavior<V extends View> extends BottomSheetBehavior<V> {
   
  /**
   * Every override below reads this flag. While it is true the sheet does not follow drags or
   * nested scrolling. It starts false, so by default the behavior acts exactly like its parent.
   */
  private boolean locked = false;
	
	public CustomBottomSheetBehavior() {
		
	}
	
	/**
	 * This is the inflation constructor, used when the behavior is named in a layout attribute. It
	 * passes the attributes on so the parent can read its own settings.
	 */
	public CustomBottomSheetBehavior(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
		return locked ? false : super.onTouchEvent(parent, child, event);
	}

	@Override
	public boolean onInterceptTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
		return locked ? false : super.onInterceptTouchEvent(parent, child, event);
	}

	@Override
	public boolean onStartNestedScroll(CoordinatorLayout parent, V child, View directTargetChild, View target, int axes, int type) {
		// Returning false means the sheet does not take part in this nested scroll, so
		// CoordinatorLayout does not route the gesture's later nested scroll calls to it.
		return locked ? false : super.onStartNestedScroll(parent, child, directTargetChild, target, axes, type);
	}

	@Override
	public void onNestedPreScroll(CoordinatorLayout parent, V child, View target, int dx, int dy, int[] consumed, int type) {
		// When locked, consumed is left untouched, so the scrolling child keeps the whole dx/dy
		// delta for itself.
		if ( !locked )
			super.onNestedPreScroll(parent, child, target, dx, dy, consumed, type);
	}

	@Override
	public void onStopNestedScroll(CoordinatorLayout parent, V child, View target, int type) {
		if ( !locked )
			super.onStopNestedScroll(parent, child, target, type);
	}



	@Override
	public boolean onNestedPreFling(CoordinatorLayout parent, V child, View target, float velocityX, float velocityY) {
		return locked ? false : super.onNestedPreFling(parent, child, target, velocityX, velocityY);
	}
}
