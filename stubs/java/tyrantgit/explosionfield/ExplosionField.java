// Stand-in for the ExplosionField library (tyrantgit.explosionfield): a transparent view laid
// over the activity window that breaks a view's picture into pieces flying apart and fading out,
// while the view itself shrinks away.
package tyrantgit.explosionfield;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ExplosionField extends View {
    private static final int GRID = 8;
    private static final long DURATION = 1024;

    private final List<Explosion> explosions = new ArrayList<>();
    private final int[] location = new int[2];
    private final Paint paint = new Paint();
    private final Random random = new Random();
    private int expandX;
    private int expandY;

    public ExplosionField(Context context) {
        super(context);
    }

    public static ExplosionField attach2Window(Activity activity) {
        ViewGroup rootView = (ViewGroup) activity.findViewById(Window.ID_ANDROID_CONTENT);
        ExplosionField field = new ExplosionField(activity);
        rootView.addView(field, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return field;
    }

    /** Widens the area the pieces start from by dx and dy pixels on each side. */
    public void expandExplosionBound(int dx, int dy) {
        expandX = dx;
        expandY = dy;
    }

    public void explode(final View view) {
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            return;
        }
        Rect r = new Rect();
        view.getGlobalVisibleRect(r);
        getLocationOnScreen(location);
        int[] viewLocation = new int[2];
        view.getLocationOnScreen(viewLocation);
        r.offsetTo(viewLocation[0] - location[0], viewLocation[1] - location[1]);
        r.inset(-expandX, -expandY);

        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        final Explosion explosion = new Explosion(bitmap, r);
        explosions.add(explosion);

        view.animate().setDuration(150).scaleX(0f).scaleY(0f).alpha(0f).start();

        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f).setDuration(DURATION);
        animator.addUpdateListener(a -> {
            explosion.progress = (float) a.getAnimatedValue();
            invalidate();
            if (explosion.progress >= 1f) {
                explosions.remove(explosion);
                explosion.bitmap.recycle();
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Explosion e : explosions) {
            e.draw(canvas);
        }
    }

    private class Explosion {
        final Bitmap bitmap;
        final Rect bound;
        final float[] dx = new float[GRID * GRID];
        final float[] dy = new float[GRID * GRID];
        float progress;

        Explosion(Bitmap bitmap, Rect bound) {
            this.bitmap = bitmap;
            this.bound = bound;
            float reach = Math.max(bound.width(), bound.height()) * 1.5f;
            for (int i = 0; i < dx.length; i++) {
                dx[i] = (random.nextFloat() - 0.5f) * 2f * reach;
                dy[i] = (random.nextFloat() - 0.8f) * 2f * reach;
            }
        }

        void draw(Canvas canvas) {
            if (progress >= 1f || bitmap.isRecycled()) {
                return;
            }
            int pw = bitmap.getWidth() / GRID;
            int ph = bitmap.getHeight() / GRID;
            if (pw == 0 || ph == 0) {
                return;
            }
            paint.setAlpha((int) (255 * (1f - progress)));
            Rect src = new Rect();
            Rect dst = new Rect();
            for (int row = 0; row < GRID; row++) {
                for (int col = 0; col < GRID; col++) {
                    int i = row * GRID + col;
                    src.set(col * pw, row * ph, col * pw + pw, row * ph + ph);
                    // Pieces fly outwards and fall as time goes on.
                    int x = bound.left + col * bound.width() / GRID + (int) (dx[i] * progress);
                    int y = bound.top + row * bound.height() / GRID + (int) (dy[i] * progress
                            + bound.height() * 2f * progress * progress);
                    int size = (int) (Math.max(pw, ph) * (1f - progress * 0.7f));
                    dst.set(x, y, x + size, y + size);
                    canvas.drawBitmap(bitmap, src, dst, paint);
                }
            }
        }
    }
}
