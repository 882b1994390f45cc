package app.vision;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.RotatedRect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.opencv.video.TrackerMIL;

import app.control.button.CameraController;

/**
 * Object tracking (mode 9): takes the object in the centre of the view (a box of a quarter of
 * the frame) and follows it, reporting event "AI:9" with the fields of describeTarget;
 * "-1:::0:::0:::0:::0:::0" once when it is lost. The MIL tracker always gives a box, so the object
 * counts as lost when its box no longer has about the mean colour the object had at the start.
 */
public class ObjectTracker extends FrameProcessor2 {
    private TrackerMIL tracker = null;
    private boolean restart = true;
    private boolean lost = false;
    private long lastUpdate = 0;
    /** Mean colour of the start box. */
    private Scalar look;

    public ObjectTracker(CameraController view) {
        super(view);
    }

    @Override
    protected void processMat(CameraController view, Mat mat) {
        super.processMat(view, mat);
        if (System.currentTimeMillis() - lastUpdate < 50) return;
        lastUpdate = System.currentTimeMillis();

        Mat rgb = new Mat();
        Imgproc.cvtColor(mat, rgb, Imgproc.COLOR_RGBA2RGB);
        if (restart) {
            restart = false;
            lost = false;
            int w = rgb.width() / 4, h = rgb.height() / 4;
            Rect start = new Rect((rgb.width() - w) / 2, (rgb.height() - h) / 2, w, h);
            tracker = TrackerMIL.create();
            tracker.init(rgb, start);
            look = meanColour(rgb, start);
        } else if (tracker != null) {
            Rect box = new Rect();
            Scalar now = tracker.update(rgb, box) ? meanColour(rgb, box) : null;
            double diff = 0;
            for (int i = 0; now != null && i < 3; i++) diff += Math.abs(now.val[i] - look.val[i]);
            if (now != null && diff < 120) {
                RotatedRect target = new RotatedRect(new Point(box.x + box.width / 2.0, box.y + box.height / 2.0),
                        new Size(box.width, box.height), 0);
                mapRotatedRect(target);
                lost = false;
                view.postMessageObj(27, target);
                sendEvent("AI:9", describeTarget(view, target));
            } else if (!lost) {
                lost = true;
                view.postMessageObj(27, null);
                sendEvent("AI:9", "-1:::0:::0:::0:::0:::0");
            }
        }
        rgb.release();
    }

    /** Mean colour of the part of the box inside the image, or null when none of it is. */
    private static Scalar meanColour(Mat rgb, Rect box) {
        int x0 = Math.max(box.x, 0), y0 = Math.max(box.y, 0);
        int x1 = Math.min(box.x + box.width, rgb.width()), y1 = Math.min(box.y + box.height, rgb.height());
        if (x1 <= x0 || y1 <= y0) return null;
        Mat part = rgb.submat(y0, y1, x0, x1);
        Scalar mean = Core.mean(part);
        part.release();
        return mean;
    }
}
