// Stand-in for the ExplosionField library: a transparent overlay over an activity's window that
// "explodes" a view: the view shrinks and fades to nothing and a grid of squares sampled from its pixels flies
// outward (within the view's bounds grown by the explosion bound) and fades over one second.
package tyrantgit.explosionfield;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ExplosionField extends View {
    private static final int GRID = 15;
    private final List<float[]> pieces = new ArrayList<>();
    private final Paint paint = new Paint();
    private final Random random = new Random();
    private int expandX, expandY;
    private float progress;

    public ExplosionField(Context context) {
        super(context);
    }

    public static ExplosionField attach2Window(Activity activity) {
        ViewGroup root = (ViewGroup) activity.findViewById(Window.ID_ANDROID_CONTENT);
        ExplosionField field = new ExplosionField(activity);
        root.addView(field, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return field;
    }

    public void expandExplosionBound(int dx, int dy) {
        expandX = dx;
        expandY = dy;
    }

    public void explode(final View view) {
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            detach();
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int[] at = new int[2], me = new int[2];
        view.getLocationInWindow(at);
        getLocationInWindow(me);
        Rect r = new Rect(at[0] - me[0], at[1] - me[1], at[0] - me[0] + view.getWidth(), at[1] - me[1] + view.getHeight());
        pieces.clear();
        float w = r.width() / (float) GRID, h = r.height() / (float) GRID;
        for (int i = 0; i < GRID; i++) {
            for (int j = 0; j < GRID; j++) {
                int color = bitmap.getPixel((int) (i * w + w / 2), (int) (j * h + h / 2));
                float x = r.left + i * w, y = r.top + j * h;
                float dx = (x + w / 2 - r.centerX()) / r.width() * 2 * (r.width() / 2f + expandX) * (0.5f + random.nextFloat());
                float dy = (y + h / 2 - r.centerY()) / r.height() * 2 * (r.height() / 2f + expandY) * (0.5f + random.nextFloat());
                pieces.add(new float[]{x, y, dx, dy, color, Math.max(w, h)});
            }
        }
        bitmap.recycle();
        view.animate().scaleX(0f).scaleY(0f).alpha(0f).setDuration(150).start();
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f).setDuration(1000);
        animator.addUpdateListener(a -> {
            progress = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.addListener(new android.animation.AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(android.animation.Animator a) {
                pieces.clear();
                detach();
            }
        });
        animator.start();
    }

    private void detach() {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) parent.removeView(this);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (float[] p : pieces) {
            paint.setColor((int) p[4]);
            paint.setAlpha((int) (Color.alpha((int) p[4]) * (1 - progress)));
            float size = p[5] * (1 - progress * 0.5f);
            float x = p[0] + p[2] * progress, y = p[1] + p[3] * progress;
            canvas.drawRect(x, y, x + size, y + size, paint);
        }
    }
}
