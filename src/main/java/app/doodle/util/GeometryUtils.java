/*
 * Static drawing helpers that turn two points into an angle in degrees, rotate points and vectors,
 * scale a Rect about a centre and draw a rectangle from corners in any order. A nested resizer
 * listens for global layout passes and sets the height of the window's content view to the visible
 * area while the soft keyboard is shown.
 */
package app.doodle.util;

import log.Log2;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.FrameLayout;

public class GeometryUtils {

    /**
     * 软键盘弹出时，按可见区域重新调整窗口内容布局的高度。
     *
     * @param window 需要调整的窗口
     */
    public static void attach(Window window) {
        // The instance is kept alive only by the layout listener it registers on the view.
        new SoftKeyboardResizer(window);
    }

    //从A点 指向 B点的 矢量的 角度(度数)
    public static float angleOf(float xa, float ya, float xb, float yb) {
        float xd = xb - xa;
        float yd = yb - ya;
        // atan gives -90..90 degrees and the branches below map the result onto 0..360; from (0,0)
        // to (-1,-1) atan gives 45 and the third-quadrant branch adds 180 for 225, while (1,-1)
        // gives -45 + 360 = 315.
        float a = (float) ((float) Math.atan(yd / xd) / (2 * Math.PI) * 360);
        // When xd is zero the division yields an infinite or NaN value, but these branches replace
        // it; identical points give 0.
        if (xd >= 0 && yd == 0)
            a = 0;
        else if (xd < 0 && yd == 0)
            a = 180;
        else if (xd == 0 && yd > 0)
            a = 90;
        else if (xd == 0 && yd < 0)
            a = 270;
        else if (xd > 0 && yd > 0) {
            //第一象限，角度不变
        } else if ((xd < 0 && yd > 0) || (xd < 0 && yd < 0)) {
            //第二、三象限
            a = a + 180;
        } else if (xd > 0 && yd < 0) {
            //第四象限
            a = a + 360;
        }
        // Every call is logged at error level.
        Log2.e("jdx", "[" + xa + "," + ya + "]:[" + xb + "," + yb + "] = " + a);
        return a;
    }

    public static class SoftKeyboardResizer {
        private View contentView;
        private FrameLayout.LayoutParams contentParams;
        /**
         * Starts at 0, so the first layout pass resizes unless the visible bottom is also 0.
         */
        private int lastVisibleBottom;          //标记 上一次计算得到的可见区域底部 位置

        private int getVisibleBottom() {
            Rect r = new Rect();
            contentView.getWindowVisibleDisplayFrame(r);  //计算出软键盘显示后，可见区域的 底部坐标位置
            return r.bottom;
        }

        private void resize() {
            int visibleBottom = getVisibleBottom();
            // Acting only on a changed bottom avoids looping, since requestLayout triggers another
            // global layout callback.
            if (visibleBottom != lastVisibleBottom) {
                int rootHeight = contentView.getRootView().getHeight();                  //根视图的 高度 即窗口的高度
                int resetHeight = rootHeight - visibleBottom;  //整个高度 减去 可见区域底部的位置 即软键盘的高度
                // With root height 2000, a visible bottom of 1200 means 800 > 500 and sets height
                // 1200, while a bottom of 1900 means 100 and restores 2000.
                if (resetHeight > (rootHeight / 4))
                    contentParams.height = rootHeight - resetHeight;  //以弹出软键盘时底部的位置重调布局的高度 以适配底部的软键盘 高度
                else
                    contentParams.height = rootHeight;   //若 软键盘高度 没有rootHeight/4,即软键盘没有弹出,则重调布局的高度填满父窗口
                contentView.requestLayout();
                lastVisibleBottom = visibleBottom;
            }

        }

        private SoftKeyboardResizer(Window window) {
            // The content's first child must carry FrameLayout.LayoutParams, or the cast below
            // throws.
            FrameLayout content = (FrameLayout) window.findViewById(android.R.id.content);
            contentView = content.getChildAt(0);
            contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    resize();
                }
            });
            contentParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();
        }

    }

    public static void drawCircle(Canvas canvas, float x, float y, float radius, Paint paint) {
        canvas.drawCircle(x, y, radius, paint);
    }

    public static void drawNormalizedRect(Canvas canvas, float xa, float ya, float xb, float yb, final Paint paint) {
        // Corners are swapped as needed so drawRect always gets left < right and top < bottom.
        if (xa < xb) {
            if (ya < yb)
                canvas.drawRect(xa, ya, xb, yb, paint);
            else
                canvas.drawRect(xa, yb, xb, ya, paint);
        } else {
            if (ya < yb)
                canvas.drawRect(xb, ya, xa, yb, paint);
            else
                canvas.drawRect(xb, yb, xa, ya, paint);
        }
    }

    //在定义的中心点(xc,yc),将 点(x,y)绕其旋转angle角度，得到的坐标点存储在p中；
    public static PointF rotatePoint(PointF p, final float angle, final float x, final float y, final float xc, final float yc) {
        // Any multiple of 360, including 0 and negatives, copies the point unchanged and skips
        // trigonometry.
        if (angle % 360 == 0) {
            p.x = x;
            p.y = y;
            return p;
        }
        float angle_pi = (float) (angle * Math.PI / 180);
        // With screen y pointing down a positive angle turns clockwise; (1,0) about the origin by
        // 90 gives (0,1).
        p.x = (float) ((x - xc) * Math.cos(angle_pi) - (y - yc) * Math.sin(angle_pi) + xc);
        p.y = (float) ((x - xc) * Math.sin(angle_pi) + (y - yc) * Math.cos(angle_pi) + yc);
        return p;
    }

    //旋转 矢量(x,y)  angle_pi 为旋转角（弧度）；isNormalized 时将结果长度缩放为 radius
    public static double[] rotateVector(final float x, final float y, double angle_pi, boolean isNormalized, double radius) {
        double[] arr = new double[2];
        double vx = x * Math.cos(angle_pi) - y * Math.sin(angle_pi);
        double vy = x * Math.sin(angle_pi) + y * Math.cos(angle_pi);
        if (isNormalized) {
            // A zero-length rotated vector divides 0 by 0 and both components become NaN.
            double vector_length = Math.sqrt(vx * vx + vy * vy);
            vx = vx / vector_length * radius;
            vy = vy / vector_length * radius;
        }
        arr[0] = vx;
        arr[1] = vy;
        return arr;
    }

    //scale a rect object's size around a center point(xc,yc);
    public static void scaleRect(Rect rect, float scale_ratio, float xc, float yc) {
        // Each edge moves to the centre plus its scaled offset; left 10, centre 20 and ratio 2
        // give 0, and the +0.5 rounds to nearest only for positive results because the int cast
        // truncates toward zero.
        rect.left = (int) (xc - (xc - rect.left) * scale_ratio + 0.5f);
        rect.right = (int) (xc - (xc - rect.right) * scale_ratio + 0.5f);
        rect.top = (int) (yc - (yc - rect.top) * scale_ratio + 0.5f);
        rect.bottom = (int) (yc - (yc - rect.bottom) * scale_ratio + 0.5f);
    }
}
