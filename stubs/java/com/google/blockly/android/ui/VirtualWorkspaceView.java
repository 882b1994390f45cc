// Stand-in for the Blockly Android library's VirtualWorkspaceView (as modified for this app): a
// scrolling view of the workspace's root block stacks, zoomed by pinching where the screen takes
// two fingers (the fork's canZoom), and scrolled to a given block (the fork's scrollToBlock).
package com.google.blockly.android.ui;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.google.blockly.model.Block;

import java.util.List;

public class VirtualWorkspaceView extends ScrollView {
    private static final float MIN_SCALE = 0.5f;
    private static final float MAX_SCALE = 2f;

    private final LinearLayout mContent;
    private final ScaleGestureDetector mScaleDetector;
    private BlockViewFactory mFactory;
    private float mScale = 1f;

    public VirtualWorkspaceView(Context context) {
        super(context);
        setFillViewport(true);
        mContent = new LinearLayout(context);
        mContent.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
        mContent.setPadding(pad, pad, pad, pad);
        mContent.setPivotX(0);
        mContent.setPivotY(0);
        addView(mContent, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                setScale(mScale * detector.getScaleFactor());
                return true;
            }
        });
    }

    /** True where the screen takes two-finger gestures, so the workspace can be pinched to zoom. */
    public static boolean canZoom(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH);
    }

    public float getScale() {
        return mScale;
    }

    public void setScale(float scale) {
        mScale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale));
        mContent.setScaleX(mScale);
        mContent.setScaleY(mScale);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        mScaleDetector.onTouchEvent(ev);
        return super.onTouchEvent(ev);
    }

    /** Draws the root block stacks again, with a slot for a new stack when editing is allowed. */
    public void showBlocks(List<Block> rootBlocks, BlockViewFactory factory, boolean editable) {
        mFactory = factory;
        mContent.removeAllViews();
        factory.clearViews();
        int gap = (int) (12 * getResources().getDisplayMetrics().density);
        for (Block root : rootBlocks) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.bottomMargin = gap;
            mContent.addView(factory.buildStackView(root, null, null), params);
        }
        if (editable) {
            mContent.addView(factory.buildStackView(null, null, null));
        }
    }

    /** Scrolls so the given block's view is at the top. */
    public void scrollToBlock(Block block) {
        if (mFactory == null || block == null) return;
        BlockView blockView = mFactory.getViewById(block.getId());
        if (blockView == null) return;
        post(() -> {
            int top = 0;
            View view = (View) blockView;
            while (view != null && view != mContent) {
                top += view.getTop();
                view = view.getParent() instanceof View ? (View) view.getParent() : null;
            }
            smoothScrollTo(0, (int) (top * mScale));
        });
    }

    public void recenter() {
        scrollTo(0, 0);
    }
}
