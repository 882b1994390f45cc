package app.vision;

import com.daltavex.bitblockly.ui.FaceManageActivity;

import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.RotatedRect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

import java.io.IOException;

import app.control.button.CameraController;
import facedetect.ServiceHelper;

/**
 * Face tracking (modes 1 and 7): follows the largest face in view and reports it as event
 * "AI:<mode>" with the fields of describeTarget; "-1:::0:::0:::0:::0:::0" once when it is lost.
 */
public class CascadeDetector extends FrameProcessor2 {
    private final int mode;
    private ServiceHelper detector;
    private long lastUpdate = 0;
    private boolean lost = true;

    public CascadeDetector(CameraController view, int mode) {
        super(view);
        this.mode = mode;
        detector = view.getFaceDetector();
        if (detector == null) {
            try {
                detector = new ServiceHelper(FaceManageActivity.getModelDir());
            } catch (IOException e) {
                view.getOsdView().setBottomText("人脸模型未安装", true);
            }
        }
    }

    @Override
    protected void processMat(CameraController view, Mat mat) {
        super.processMat(view, mat);
        if (detector == null) return;
        if (System.currentTimeMillis() - lastUpdate < 100) return;
        lastUpdate = System.currentTimeMillis();

        Mat faces = detector.detectRgba(mat);
        int i = ServiceHelper.largest(faces);
        if (i >= 0) {
            double x = faces.get(i, 0)[0], y = faces.get(i, 1)[0];
            double w = faces.get(i, 2)[0], h = faces.get(i, 3)[0];
            RotatedRect target = new RotatedRect(new Point(x + w / 2, y + h / 2), new Size(w, h), 0);
            mapRotatedRect(target);
            lost = false;
            view.postMessageObj(27, target);
            sendEvent("AI:" + mode, describeTarget(view, target));
        } else if (!lost) {
            lost = true;
            view.postMessageObj(27, null);
            sendEvent("AI:" + mode, "-1:::0:::0:::0:::0:::0");
        }
        faces.release();
    }
}
