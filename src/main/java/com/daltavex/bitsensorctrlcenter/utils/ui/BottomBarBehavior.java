/*
 * CoordinatorLayout behavior that moves a LinearLayout opposite to an AppBarLayout: as the app
 * bar's top rises, the bar is translated down by the same amount.
 */
package com.daltavex.bitsensorctrlcenter.utils.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

    /**
     * 用于跟随AppBarLayout移动的bottom bar
     */
    public class BottomBarBehavior extends CoordinatorLayout.Behavior<LinearLayout> {

        public BottomBarBehavior(Context context, AttributeSet attributeSet) {
            super(context, attributeSet);
        }

        @Override
        public boolean layoutDependsOn(CoordinatorLayout parent, LinearLayout child, View dependency) {
            return dependency instanceof AppBarLayout;
        }

        private int initialTop = -1;

        @Override
        public boolean onDependentViewChanged(CoordinatorLayout parent, LinearLayout child, View dependency) {
            // -1 marks that no position has been recorded yet; the first callback stores the app
            // bar's top as the baseline.
            if (initialTop == -1)
                initialTop = dependency.getTop(); // record the initial position
            // E.g. a baseline of 0 and an app bar top of -120 give a translation of 120, sliding
            // the bar down.
            child.setTranslationY(-dependency.getTop() + initialTop); // remove offset
            return true;
        }
    }
