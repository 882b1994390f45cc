package app.vision;

import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.RotatedRect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.opencv.video.TrackerMIL;

import app.control.button.CameraController;

/**
 * Object tracking (mode 9): takes the object in the centre of the view (a box of a quarter of
 * the frame) and follows it, reporting event "AI:9" with the fields of describeTarget;
 * "-1:::0:::0:::0:::0:::0" once when it is lost.
 */
public class ObjectTracker extends FrameProcessor2 {
    private TrackerMIL tracker = null;
    private boolean restart = true;
    private boolean lost = false;
    private long lastUpdate = 0;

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
            tracker = TrackerMIL.create();
            tracker.init(rgb, new Rect((rgb.width() - w) / 2, (rgb.height() - h) / 2, w, h));
        } else if (tracker != null) {
            Rect box = new Rect();
            if (tracker.update(rgb, box)) {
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
}
