package anim;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/**
 * Small view animations used to draw attention to a view.
 */
public class ViewAnimations {

    /**
     * Fades the view out and back in the given number of times; each fade out or in takes
     * durationMs. The view ends fully visible.
     */
    public static void toggleFade(View view, int times, int durationMs) {
        if (view == null || times <= 0) return;
        AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
        anim.setDuration(durationMs);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setRepeatCount(times * 2 - 1);
        view.clearAnimation();
        view.startAnimation(anim);
    }
}
