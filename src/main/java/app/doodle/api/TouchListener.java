/*
 * Callback that takes an Android MotionEvent and returns a boolean result.
 */
package app.doodle.api;

import android.view.MotionEvent;

/**
 * 触摸事件
 */
public interface TouchListener {
    boolean onTouchEvent(MotionEvent event);
}
