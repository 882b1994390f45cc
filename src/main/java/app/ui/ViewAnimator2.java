/*
 * Static helpers for view animations: alpha fades, a vertical scale-in, height changes driven by a
 * ValueAnimator, a shake loaded from resources, and a repeating fade toggle. fadeIn and fadeOut
 * check visibility first and return early, so repeated calls do not restart them. fadeOut keeps
 * the view at zero alpha through fillAfter without changing visibility; hideWithAnimation clears
 * that and sets GONE when the fade ends. Durations and delays are in milliseconds.
 */
package app.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;

import com.daltavex.bitmaker.R;

public class ViewAnimator2 {
    /**
     * Used by toggleFade when it is given a negative duration; it is mutable and static, so
     * changing it affects all later calls.
     */
    public static long defaultDuration = 750;

// 渐显
    public static void fadeIn(View view, int delayMillis, long duration, Interpolator interpolator) {
        fadeInWithListener(view, delayMillis, duration, interpolator, null);
    }

    //渐显，完毕后可以执行指定的操作。
    public static void fadeInWithListener(View view, int delayMillis, long duration, Interpolator interpolator, Animation.AnimationListener listener) {
        if (view.getVisibility() == View.VISIBLE) {
            // 已经可见，无需再显示。
            return;
        }
        // Visibility is set to VISIBLE before starting so the fade is drawn; delayMillis becomes
        // the start offset.
        AlphaAnimation animation = new AlphaAnimation(0, 1);
        if (interpolator != null) {
            animation.setInterpolator(interpolator);
        }
        animation.setDuration(duration);
        animation.setStartOffset(delayMillis);
        if (listener != null) {
            animation.setAnimationListener(listener);
        }
        view.setVisibility(View.VISIBLE);
        view.startAnimation(animation);
    }

    //渐隐
    public static void fadeOut(View view, int delayMillis, long duration, Interpolator interpolator, Animation.AnimationListener listener) {
        int visibility = view.getVisibility();
        if (visibility == View.GONE || visibility == View.INVISIBLE) {
            // 已经不可见，无需再隐藏。
            return;
        }
        AlphaAnimation animation = new AlphaAnimation(1, 0);
        if (interpolator != null) {
            animation.setInterpolator(interpolator);
        }
        animation.setDuration(duration);
        animation.setStartOffset(delayMillis);
        // Keeps alpha at 0 after the end, since this method leaves visibility as it is; the
        // caller's listener must hide the view.
        animation.setFillAfter(true);
        if (listener != null) {
            animation.setAnimationListener(listener);
        }
        view.startAnimation(animation);
    }

    public static void zoomIn(final View view, int delayMillis, long duration, Interpolator interpolator, boolean makeVisible) {
        // Scales Y from 0 to 1 about the view's center with X unchanged; visibility changes only
        // at the end and only when makeVisible is true.
        ScaleAnimation animation = new ScaleAnimation(1f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        if (interpolator != null) {
            animation.setInterpolator(interpolator);
        }
        animation.setDuration(duration);
        animation.setStartOffset(delayMillis);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (makeVisible) {
                    view.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        view.startAnimation(animation);
    }

    // 渐隐后收起(GONE)
    public static void hideWithAnimation(final View view) {
        fadeOut(view, 0, 300, null, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Clearing drops the held zero alpha from fadeOut, so a later fadeIn shows the
                // view fully opaque.
                view.clearAnimation();
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    // 展开后渐显; a negative height keeps the view's own layout height.
    public static void showWithAnimation(View view, int height) {
        // A height of 0 is applied too, collapsing the view before the fade.
        if (height >= 0) {
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            lp.height = height;
            view.setLayoutParams(lp);
        }
        // fadeIn returns early if the view is already visible, so then only the height changes.
        fadeIn(view, 0, 300, null);
    }

    public static void animateHeight(View view, int from, int to, boolean autoHide, long duration) {
        // The same LayoutParams object is captured once and changed on each frame by
        // setAnimatedHeight.
        ValueAnimator animator = ValueAnimator.ofInt(from, to);
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        animator.addUpdateListener(valueAnimator -> setAnimatedHeight(lp, view, valueAnimator));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                view.setVisibility(View.VISIBLE);
                super.onAnimationStart(animation);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Lets a collapse, for example from 200 to 0, end with the view GONE instead of
                // visible at height 0.
                if (autoHide) {
                    view.setVisibility(View.GONE);
                }
            }
        });
        animator.setDuration(duration);
        animator.start();
    }

    public static void shake(View view, int repeatCount) {
        Animation shake = AnimationUtils.loadAnimation(view.getContext(), R.anim.shake);
        shake.reset();
        // A count of zero or less keeps whatever repeat count the resource defines.
        if (repeatCount > 0) {
            shake.setRepeatCount(repeatCount);
        }
        shake.setFillAfter(false);
        view.startAnimation(shake);
    }

    private static void setAnimatedHeight(ViewGroup.LayoutParams lp, View v, ValueAnimator valueAnimator) {
        lp.height = (int) valueAnimator.getAnimatedValue();
        v.setLayoutParams(lp);
        v.requestLayout();
    }

    public static void toggleFade(View view, int repeatCount, long duration) {
        if (view == null) {
            return;
        }
        Animation animation = view.getAnimation();
        // With a non-negative count, an unfinished running animation is left to finish; a negative
        // count always restarts.
        if (repeatCount >= 0) {
            if (animation != null && !animation.hasEnded()) {
                // 已经在显示淡入淡出动画了，保持动画直到重复次数结束。
                return;
            }
        }
        Animation a;
        // A visible view fades out and stays VISIBLE; a hidden view is made visible, fades in, and
        // is set GONE when the whole animation ends.
        if (view.getVisibility() == View.VISIBLE) {
            a = new AlphaAnimation(1, 0);
        } else {
            a = new AlphaAnimation(0, 1);
            view.setVisibility(View.VISIBLE);
            a.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    view.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
        a.setDuration((duration < 0) ? defaultDuration : duration);
        a.setInterpolator(new AccelerateDecelerateInterpolator());
        if (repeatCount < 0) {
            a.setRepeatCount(Animation.INFINITE);
        } else {
            a.setRepeatCount(repeatCount);
        }
        // REVERSE alternates direction on each repeat; a count of 2 on a hidden view plays in,
        // out, in, then sets GONE.
        a.setRepeatMode(Animation.REVERSE);
        view.startAnimation(a);

    }
}
