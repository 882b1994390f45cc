/*
 * Lets a small handle view drag a separate container view. Touch down records where the finger
 * sits inside the handle, and each move past a 10-pixel threshold shifts the container by the
 * finger's offset according to the selected move mode. Lifting the finger either performs a click
 * or, after a drag, posts the container's position in dp on the default EventBus. The container is
 * held only weakly and must be set with setParentView before drags have any effect, while optional
 * listeners observe the start, each move and the end of every gesture.
 */
package com.daltavex.bitsensorctrlcenter.utils.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import org.greenrobot.eventbus.EventBus;

import java.lang.ref.WeakReference;

import app.util.AppUtils2;
import app.util.ViewSizeUtils;

public class DraggableView extends View {
    private String blockId = null;//图块ID
    /**
     * Starts as a reference to null, so get() returns null and moves are ignored until
     * setParentView replaces it; if the container is garbage collected, dragging also silently
     * stops.
     */
    private WeakReference<View> parentRef = new WeakReference<View>(null);//容器视图
    /**
     * Touch-down position in this view's own coordinates; every move measures its offset against
     * these, not against the previous move.
     */
    private float downX, downY;
    /**
     * Set once the threshold is crossed and kept for the rest of the gesture, so later small moves
     * still apply and the release posts a position instead of clicking.
     */
    private boolean moved = false;
    /**
     * Selects axis and clamping: 0 is free, 1 horizontal, 2 vertical; 3 to 5 are the same three
     * with negatives clamped to 0; 6 and 7 are free and horizontal clamped to the drag bounds; any
     * other value is vertical clamped to the bounds.
     */
    private int moveMode = 0;
    private boolean enableMessage = true;
    /**
     * In pixels; both stay 0 until setDragBounds is called.
     */
    private int maxWidth = 0, maxHeight = 0;
    private TouchUpListener touchUpListener = null;
    private ComponentDragListener componentDragListener = null;

    /**
     * Event posted on the default EventBus when a drag ends; each has-flag records whether its
     * setter was called, and the drag path here sets only x and y, in dp.
     */
    public static class PositionMessage {
        private String blockId;
        private boolean hasX = false;
        private boolean hasY = false;
        private boolean hasWidth = false;
        private boolean hasHeight = false;

        private int x;
        private int y;
        private int width;
        private int height;

        public PositionMessage( String blockId) {
            this.blockId = blockId;
        }

        public int getHeight() {
            return height;
        }

        public String getBlockId() {
            return blockId;
        }

        /**
         * Returned as float although stored as int.
         */
        public float getX() {
            return x;
        }

        public float getY() {
            return y;
        }

        public int getWidth() {
            return width;
        }

        public boolean hasHeight() {
            return hasHeight;
        }

        public boolean hasX() {
            return hasX;
        }

        public boolean hasY() {
            return hasY;
        }

        public void setX(int x) {
            hasX = true;
            this.x = x;
        }

        public void setY(int y) {
            hasY = true;
            this.y = y;
        }

        public void setWidth(int width) {
            hasWidth = true;
            this.width = width;
        }

        public boolean hasWidth() {
            return hasWidth;
        }

        public void setHeight(int height) {
            hasHeight = true;
            this.height = height;
        }
    }

    public interface TouchUpListener {
        void onTouchUp();
    }

    public interface ComponentDragListener {
        void onDragStart();
        void onDragMove(float newX, float newY);
        void onDragEnd();
    }

    public DraggableView(Context context) {
        super(context);
        // Marks the view clickable so the performClick fired on a release without a drag is
        // handled like a normal click.
        setClickable(true);
        setFocusable(true);
    }

    public DraggableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        setFocusable(true);
    }

    // Bounds are given in dp and stored in px
    public void setDragBounds(int maxWidth, int maxHeight) {
        this.maxWidth = AppUtils2.dpToPx(getContext(), maxWidth);
        this.maxHeight = AppUtils2.dpToPx(getContext(), maxHeight);
    }

    public String getBlockId() {
        return blockId;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                moved = false;
                if (componentDragListener != null) {
                    // Called on every touch down, before it is known whether the gesture becomes a
                    // drag or a click.
                    componentDragListener.onDragStart();
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // Offset of the finger from the down point, in pixels; a down at (20, 20) and a
                // move at (35, 22) give dx 15 and dy 2, which crosses the threshold through dx
                // alone.
                float dx = event.getX() - downX;
                float dy = event.getY() - downY;
                // Small movements are ignored until dragging has started
                if (moved || Math.abs(dx) >= 10 || Math.abs(dy) >= 10) {
                    moved = true;
                    View parentView = parentRef.get();
                    if (parentView != null) {
                        float newX = 0f;
                        float newY = 0f;

                        switch (moveMode) {
                            case 0: {
                                // Container's current position plus the finger offset, with no
                                // clamping in this mode.
                                newX = parentView.getX() + dx;
                                newY = parentView.getY() + dy;
                            }
                            break;
                            case 1:
                                newX = parentView.getX() + dx;
                                newY = parentView.getY();
                                break;
                            case 2:
                                newX = parentView.getX();
                                newY = parentView.getY() + dy;
                                break;
                            case 3: {
                                newX = parentView.getX() + dx;
                                newY = parentView.getY() + dy;
                                // Example: a container at x 4 with dx -12 gives -8, clamped to 0;
                                // there is no upper limit in this mode.
                                if (newX < 0) {
                                    newX = 0;
                                }
                                if (newY < 0) {
                                    newY = 0;
                                }
                            }
                            break;
                            case 4: {
                                newX = parentView.getX() + dx;
                                newY = parentView.getY();
                                if (newX < 0) {
                                    newX = 0;
                                }
                            }
                            break;
                            case 5: {
                                newX = parentView.getX();
                                newY = parentView.getY() + dy;
                                if (newY < 0) {
                                    newY = 0;
                                }
                            }
                            break;
                            case 6: {
                                newX = parentView.getX() + dx;
                                newY = parentView.getY() + dy;
                                if (newX < 0) {
                                    newX = 0;
                                } else {
                                    // The right limit uses this view's width, not the container's:
                                    // with maxWidth 300 px and a width of 100 px, a candidate x of
                                    // 250 becomes 200.
                                    float right = maxWidth - getWidth();
                                    if (newX > right) {
                                        newX = right;
                                    }
                                }
                                if (newY < 0) {
                                    newY = 0;
                                } else {
                                    float bottomY = maxHeight - getHeight();
                                    if (newY > bottomY) {
                                        newY = bottomY;
                                    }
                                }
                            }
                            break;
                            case 7: {
                                newX = parentView.getX() + dx;
                                newY = parentView.getY();
                                if (newX < 0) {
                                    newX = 0;
                                } else {
                                    float right = maxWidth - getWidth();
                                    if (newX > right) {
                                        newX = right;
                                    }
                                }
                            }
                            break;
                            default: {
                                // Any value outside 0 to 7 lands here and drags vertically only,
                                // clamped between 0 and maxHeight minus this view's height.
                                newX = parentView.getX();
                                newY = parentView.getY() + dy;
                                if (newY < 0) {
                                    newY = 0;
                                } else {
                                    float bottomY = maxHeight - getHeight();
                                    if (newY > bottomY) {
                                        newY = bottomY;
                                    }
                                }
                            }
                        }
                        // Coordinates are truncated toward zero, so 12.7 becomes 12, while the
                        // listener below still receives the float values.
                        ViewSizeUtils.setMarginScaled(parentView, (int) newX, (int) newY, 1f, 1f);

                        if (componentDragListener != null) {
                            componentDragListener.onDragMove(newX, newY);
                        }
                    }
                }
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Fires on both up and cancel, before the drag listener's end callback.
                if (touchUpListener != null) {
                    touchUpListener.onTouchUp();
                }

                if (componentDragListener != null) {
                    componentDragListener.onDragEnd();
                }

                // A gesture that never crossed the threshold counts as a click, whether it ended
                // with up or cancel.
                if (!moved) {
                    performClick();
                } else {
                    View parentView = parentRef.get();
                    // Nothing is posted if messages were turned off with setEnableMessage(false)
                    // or the container reference is gone.
                    if (parentView != null && enableMessage) {
                        // Reads the container's current position in px and converts it to dp for
                        // the message.
                        int x = AppUtils2.pxToDp(this.getContext(), parentView.getX());
                        int y = AppUtils2.pxToDp(this.getContext(), parentView.getY());

                        PositionMessage message = new PositionMessage(blockId);
                        message.setX(x);
                        message.setY(y);
                        EventBus.getDefault().post(message);
                    }
                }
                break;
        }
        // Returning true for every action consumes the whole gesture, so the move and up events
        // keep arriving here.
        return true;
    }

    public void setBlockId(String blockId) {
        this.blockId = blockId;
    }

    public void setEnableMessage(boolean enable) {
        this.enableMessage = enable;
    }

    public void setMoveMode(int moveMode) {
        this.moveMode = moveMode;
    }

    public void setOnComponentDragListener(ComponentDragListener componentDragListener) {
        this.componentDragListener = componentDragListener;
    }

    public void setOnTouchUpListener(TouchUpListener touchUpListener) {
        this.touchUpListener = touchUpListener;
    }

    public void setParentView(View parentView) {
        // Wraps the container in a new weak reference, so this view does not keep it alive.
        this.parentRef = new WeakReference<>(parentView);
    }
}
