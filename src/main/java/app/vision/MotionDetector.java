package app.vision;

import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.RotatedRect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.opencv.video.BackgroundSubtractorMOG2;
import org.opencv.video.Video;

import java.util.ArrayList;
import java.util.List;

import app.control.button.CameraController;

/**
 * Motion detection (mode 8): compares each frame with the learned background and reports the
 * largest moving area as event "AI:8" with the fields of describeTarget; "-1:::0:::0:::0:::0:::0"
 * once when the motion stops. The first frame only starts the background and reports nothing.
 */
public class MotionDetector extends FrameProcessor2 {
    /** Frames are analysed at a quarter of their size. */
    private static final int SCALE = 4;
    private final BackgroundSubtractorMOG2 subtractor = Video.createBackgroundSubtractorMOG2(200, 25, false);
    private long lastUpdate = 0;
    private boolean moving = false;
    private boolean hasBackground = false;

    public MotionDetector(CameraController view) {
        super(view);
    }

    @Override
    protected void processMat(CameraController view, Mat mat) {
        super.processMat(view, mat);
        if (System.currentTimeMillis() - lastUpdate < 100) return;
        lastUpdate = System.currentTimeMillis();

        Mat small = new Mat();
        Imgproc.resize(mat, small, new Size(mat.width() / SCALE, mat.height() / SCALE));
        Imgproc.cvtColor(small, small, Imgproc.COLOR_RGBA2GRAY);
        Imgproc.GaussianBlur(small, small, new Size(5, 5), 0);
        Mat mask = new Mat();
        subtractor.apply(small, mask);
        if (!hasBackground) {
            hasBackground = true;
            mask.release();
            small.release();
            return;
        }
        Imgproc.threshold(mask, mask, 127, 255, Imgproc.THRESH_BINARY);
        Imgproc.dilate(mask, mask, new Mat(), new Point(-1, -1), 2);

        List<MatOfPoint> contours = new ArrayList<>();
        Mat hierarchy = new Mat();
        Imgproc.findContours(mask, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
        Rect best = null;
        double bestArea = small.total() * 0.01;
        for (MatOfPoint c : contours) {
            double area = Imgproc.contourArea(c);
            if (area > bestArea) {
                bestArea = area;
                best = Imgproc.boundingRect(c);
            }
            c.release();
        }

        if (best != null) {
            RotatedRect target = new RotatedRect(
                    new Point((best.x + best.width / 2.0) * SCALE, (best.y + best.height / 2.0) * SCALE),
                    new Size(best.width * SCALE, best.height * SCALE), 0);
            mapRotatedRect(target);
            moving = true;
            view.postMessageObj(27, target);
            sendEvent("AI:8", describeTarget(view, target));
        } else if (moving) {
            moving = false;
            view.postMessageObj(27, null);
            sendEvent("AI:8", "-1:::0:::0:::0:::0:::0");
        }
        hierarchy.release();
        mask.release();
        small.release();
    }
}
