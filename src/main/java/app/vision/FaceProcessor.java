package app.vision;

import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.RotatedRect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

import app.control.button.CameraController;
import facedetect.ServiceHelper;
import facerecog.FaceRecognizer;

/**
 * Face recognition (mode 3): while detecting, looks for the largest face and matches it against
 * the registered faces. The first face found ends the detection (setDetecting(true) starts the
 * next one) and is reported as event "AI:3": "name:::" + the fields of describeTarget, with an
 * empty name for an unknown face.
 */
public class FaceProcessor extends FrameProcessor2 {
    private volatile boolean detecting = true;
    private long lastUpdate = 0;

    public FaceProcessor(CameraController view) {
        super(view);
    }

    public void setDetecting(boolean detecting) {
        this.detecting = detecting;
    }

    @Override
    protected void processMat(CameraController view, Mat mat) {
        super.processMat(view, mat);
        if (!detecting) return;
        if (System.currentTimeMillis() - lastUpdate < 300) return;
        lastUpdate = System.currentTimeMillis();

        ServiceHelper detector = view.getFaceDetector();
        FaceRecognizer recognizer = view.getFaceRecognizer();
        if (detector == null || recognizer == null) return;

        Mat bgr = new Mat();
        Imgproc.cvtColor(mat, bgr, Imgproc.COLOR_RGBA2BGR);
        Mat faces = detector.detect(bgr);
        int i = ServiceHelper.largest(faces);
        if (i >= 0) {
            detecting = false;
            String name = recognizer.recognize(bgr, faces.row(i));
            double x = faces.get(i, 0)[0], y = faces.get(i, 1)[0];
            double w = faces.get(i, 2)[0], h = faces.get(i, 3)[0];
            RotatedRect target = new RotatedRect(new Point(x + w / 2, y + h / 2), new Size(w, h), 0);
            mapRotatedRect(target);
            view.postMessageObj(27, target);
            sendEvent("AI:3", (name == null ? "" : name) + ":::" + describeTarget(view, target));
        }
        faces.release();
        bgr.release();
    }
}
