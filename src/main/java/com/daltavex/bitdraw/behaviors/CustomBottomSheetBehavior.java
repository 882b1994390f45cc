package com.daltavex.bitdraw.behaviors;

import android.content.Context;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 特殊的 BottomSheetBehavior。 加锁时不处理触摸和嵌套滚动事件。
 */

public class CustomBottomSheetBehavior<V extends View> extends BottomSheetBehavior<V> {
   
  private boolean locked = false;
	
	public CustomBottomSheetBehavior() {
		
	}
	
	public CustomBottomSheetBehavior(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean b(CoordinatorLayout parent, V child, MotionEvent event) {
		return locked ? false : super.b(parent, child, event);
	}

	@Override
	public boolean a(CoordinatorLayout parent, V child, MotionEvent event) {
		return locked ? false : super.a(parent, child, event);
	}

	@Override
	public boolean a(CoordinatorLayout parent, V child, View directTargetChild, View target, int axes) {
		return locked ? false : super.a(parent, child, directTargetChild, target, axes);
	}

	@Override
	public void a(CoordinatorLayout parent, V child, View target, int dx, int dy, int[] consumed) {
		if ( !locked )
			super.a(parent, child, target, dx, dy, consumed);
	}

	@Override
	public void d(CoordinatorLayout parent, V child, View target) {
		if ( !locked )
			super.d(parent, child, target);
	}



	@Override
	public boolean a(CoordinatorLayout parent, V child, View target, float velocityX, float velocityY) {
		return locked ? false : super.a(parent, child, target, velocityX, velocityY);
	}
}
