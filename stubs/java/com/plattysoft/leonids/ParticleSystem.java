// Stand-in for the Leonids library's ParticleSystem: bursts of copies of one drawable, added as an
// overlay to the activity's view with parentViewId. Each particle flies at a random speed (px/ms)
// and angle (degrees, 0 = right, clockwise) in the set ranges, spins, has a random scale, and fades
// out over its last fadeOut ms before its time to live ends.
package com.plattysoft.leonids;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ParticleSystem {
    private final Activity activity;
    private final int maxParticles;
    private final Drawable drawable;
    private final long timeToLive;
    private final int parentViewId;
    private final Random random = new Random();
    private float minSpeed, maxSpeed, rotationSpeed, minScale = 1, maxScale = 1;
    private int minAngle, maxAngle;
    private long fadeOut;

    public ParticleSystem(Activity activity, int maxParticles, Drawable drawable, long timeToLive, int parentViewId) {
        this.activity = activity;
        this.maxParticles = maxParticles;
        // A copy, so fading the particles leaves the caller's drawable as it was.
        this.drawable = drawable != null && drawable.getConstantState() != null
                ? drawable.getConstantState().newDrawable().mutate() : drawable;
        this.timeToLive = timeToLive;
        this.parentViewId = parentViewId;
    }

    public ParticleSystem setSpeedModuleAndAngleRange(float minSpeed, float maxSpeed, int minAngle, int maxAngle) {
        this.minSpeed = minSpeed;
        this.maxSpeed = maxSpeed;
        this.minAngle = minAngle;
        this.maxAngle = maxAngle;
        return this;
    }

    public ParticleSystem setRotationSpeed(float degreesPerSecond) {
        rotationSpeed = degreesPerSecond;
        return this;
    }

    public ParticleSystem setScaleRange(float minScale, float maxScale) {
        this.minScale = minScale;
        this.maxScale = maxScale;
        return this;
    }

    public ParticleSystem setFadeOut(long millis) {
        fadeOut = millis;
        return this;
    }

    /** One burst from the centre of the emitter view. */
    public void oneShot(View emitter, int count) {
        ViewGroup parent = activity.findViewById(parentViewId);
        if (parent == null) return;
        int[] at = new int[2], origin = new int[2];
        emitter.getLocationInWindow(at);
        parent.getLocationInWindow(origin);
        m(at[0] - origin[0] + emitter.getWidth() / 2, at[1] - origin[1] + emitter.getHeight() / 2, count, null);
    }

    /** One burst from (x, y) in the parent view; a null interpolator means linear time. */
    public void m(int x, int y, int count, Interpolator interpolator) {
        ViewGroup parent = activity.findViewById(parentViewId);
        if (parent == null || drawable == null) return;
        Field field = new Field(parent, x, y, Math.min(count, maxParticles));
        parent.addView(field, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f).setDuration(timeToLive);
        animator.setInterpolator(interpolator != null ? interpolator : new LinearInterpolator());
        animator.addUpdateListener(a -> {
            field.time = (float) a.getAnimatedValue() * timeToLive;
            field.invalidate();
        });
        animator.addListener(new android.animation.AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(android.animation.Animator a) {
                parent.removeView(field);
            }
        });
        animator.start();
    }

    private class Field extends View {
        final float[][] particles; // x, y, vx, vy, scale, start rotation
        float time;

        Field(ViewGroup parent, int x, int y, int count) {
            super(parent.getContext());
            particles = new float[count][];
            for (int i = 0; i < count; i++) {
                double angle = Math.toRadians(minAngle + random.nextFloat() * (maxAngle - minAngle));
                float speed = minSpeed + random.nextFloat() * (maxSpeed - minSpeed);
                particles[i] = new float[]{x, y, (float) (speed * Math.cos(angle)), (float) (speed * Math.sin(angle)),
                        minScale + random.nextFloat() * (maxScale - minScale), random.nextFloat() * 360};
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : 24;
            int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : 24;
            float left = timeToLive - time;
            int alpha = fadeOut > 0 && left < fadeOut ? (int) (255 * left / fadeOut) : 255;
            for (float[] p : particles) {
                canvas.save();
                canvas.translate(p[0] + p[2] * time, p[1] + p[3] * time);
                canvas.rotate(p[5] + rotationSpeed * time / 1000f);
                canvas.scale(p[4], p[4]);
                drawable.setBounds(-w / 2, -h / 2, w / 2, h / 2);
                drawable.setAlpha(alpha);
                drawable.draw(canvas);
                canvas.restore();
            }
        }
    }
}
