/*
 * Tracks one colour across camera frames and reports where it is. startTracking asks for a sample;
 * the next processed frame averages a 20x20 patch at its centre, turns that average into both a
 * display colour and an HSV range on the ColorMask, and switches to tracking. Later frames run the
 * mask, map the rectangle found to view pixels, and send its grid region, offsets, size and angle
 * as messages and an "AI:2" program event. Work is throttled to one frame per 100 ms.
 */
package app.vision;

import android.graphics.Color;

import com.daltavex.bitblockly.JSParser;
import com.daltavex.bitsensorctrlcenter.utils.ui.CameraOSDView;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.RotatedRect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

import app.control.button.CameraController;

public class ColorTracker extends FrameProcessor2 {

    /**
     * 0 does nothing, 1 samples the centre once on the next frame, 2 detects on every frame; state
     * 2 is reached only through the sampling step.
     */
    private int state = 0;
    private int selectedColor = 0;
    private long lastUpdate = 0;
    /**
     * Starts at -2 so the first frame without a target still reports -1 once; after that, misses
     * stay silent until a target is seen again.
     */
    private int lastIndex = -2;

    private final ColorMask tracker;
    private Scalar targetHsv = new Scalar(255);

    public ColorTracker(CameraController view) {
        super(view);
        tracker = new ColorMask();
    }

    private void reportTarget(int index, int x, int y, int w, int h, int angle) {
        CameraController view = getView();
        if (view == null) return;
        // Recorded before sending, so the -1 check in processMat compares against the last value
        // reported; nothing is recorded when the view is gone.
        lastIndex = index;

        view.postMessageWithArgs(22, index, selectedColor);

        JSParser parser = getParser();
        if (parser != null) {
            parser.getEventListener().onEvent("AI:2",
                    index + ":::" + selectedColor + ":::" + x + ":::" + y
                            + ":::" + w + ":::" + h + ":::" + angle);
        }
    }

    @Override
    protected void processMat(CameraController view, Mat mat) {
        super.processMat(view, mat);

        if (System.currentTimeMillis() - lastUpdate < 100) return;
        lastUpdate = System.currentTimeMillis();

        if (state == 1) {

            state = 2;
            //1、先以中点为中心，获取一个小矩形
            Rect rect = new Rect();
            rect.x = mat.width() / 2 - 10;
            rect.y = mat.height() / 2 - 10;
            rect.width = 20;
            rect.height = 20;
            Mat roi = mat.submat(rect);
            //2. 获取该矩形所有像素点的平均值
            Mat hsvMat = new Mat();
            Imgproc.cvtColor(roi, hsvMat, 67);
            // sumElems adds each channel over all 400 pixels, and dividing by count gives the
            // mean, e.g. a hue sum of 68000 becomes 170.
            targetHsv = Core.sumElems(hsvMat);

            int count = rect.width * rect.height;
            for (int i = 0; i < targetHsv.val.length; i++) {
                targetHsv.val[i] /= count;
            }
            hsvMat.release();
            roi.release();
            float[] hsvFloat = new float[3];
            // Reverses the 0..255 scaling used by ColorMask.setColor, e.g. hue 170 becomes 240
            // degrees.
            hsvFloat[0] = 360f * (float) targetHsv.val[0] / 255f;
            hsvFloat[1] = (float) targetHsv.val[1] / 255f;
            hsvFloat[2] = (float) targetHsv.val[2] / 255f;
            selectedColor = Color.HSVToColor(hsvFloat);
            //3. 根据该平均值设置过滤范围
            tracker.setHsvRange(targetHsv);
        } else if (state == 2) {


            tracker.detect(mat);
            RotatedRect target = tracker.findTarget();
            if (target != null) {

                // Converts from frame pixels to view pixels in place, which reportPosition needs
                // because its percentages are taken against viewSize.
                mapRotatedRect(target);
                reportPosition(target);

                view.postMessageObj(27, target);
            } else if (lastIndex != -1) {
                reportTarget(-1, 0, 0, 0, 0, 0);

                view.postMessageObj(27, null);
            }
        }
    }

    protected void reportPosition(RotatedRect target) {
        CameraController view = viewRef.get();
        if (view == null) return;
        CameraOSDView osdView = view.getOsdView();

        int x = (int) target.center.x;
        int y = (int) target.center.y;
        int xInt = (int) viewSize.width / osdView.getGridColCount();
        int yInt = (int) viewSize.height / osdView.getGridRowCount();
        // Row-major region: with a 640x480 view and a 3x3 grid, cells are 213x160, so a centre at
        // (400, 300) is column 1, row 1, index 1 + 1*3 = 4, and percX is (400 - 320) * 100 / 320 =
        // 25.
        int regIdx = x / xInt + y / yInt * osdView.getGridColCount();

        double halfW = viewSize.width / 2.0;
        double percX = (x - halfW) * 100 / halfW;
        double halfH = viewSize.height / 2.0;
        double percY = (y - halfH) * 100 / halfH;
        double wPerc = 100 * target.size.width / viewSize.width;
        double hPerc = 100 * target.size.height / viewSize.height;

        int angle = (target.size.width < target.size.height) ?
                (int) target.angle : (int) target.angle + 90;
        reportTarget(regIdx, (int) percX, (int) percY, (int) wPerc, (int) hPerc, angle);
    }


    public void startTracking() {
        state = 1;
    }

    /**
     * Sets the mask range and display colour directly without touching state, so it takes effect
     * only once tracking is in state 2; a later startTracking overwrites both from a new centre
     * sample.
     */
    public void setColor(int color) {
        tracker.setColor(color);
        selectedColor = color;
    }
}
