package facedetect;

import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.opencv.objdetect.FaceDetectorYN;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Face detector over the face model directory (OpenCV YuNet, MODEL_FILE). Each detected face is
 * one row of 15 floats: x, y, w, h, five landmark points and the score.
 */
public class ServiceHelper {
    public static final String MODEL_FILE = "face_detection_yunet.onnx";

    private final FaceDetectorYN detector;

    public ServiceHelper(String modelDir) throws IOException {
        File model = new File(modelDir, MODEL_FILE);
        if (!model.isFile()) {
            throw new FileNotFoundException(model.getAbsolutePath());
        }
        detector = FaceDetectorYN.create(model.getAbsolutePath(), "", new Size(320, 320), 0.8f, 0.3f, 20);
    }

    /** Faces found in a BGR image, one row each (empty when none). */
    public synchronized Mat detect(Mat bgr) {
        detector.setInputSize(bgr.size());
        Mat faces = new Mat();
        detector.detect(bgr, faces);
        return faces;
    }

    /** Same as detect, for an RGBA camera frame. */
    public Mat detectRgba(Mat rgba) {
        Mat bgr = new Mat();
        Imgproc.cvtColor(rgba, bgr, Imgproc.COLOR_RGBA2BGR);
        Mat faces = detect(bgr);
        bgr.release();
        return faces;
    }

    /** Row index of the largest face of a detect result, or -1 when there is none. */
    public static int largest(Mat faces) {
        int best = -1;
        double bestArea = 0;
        for (int i = 0; i < faces.rows(); i++) {
            double area = faces.get(i, 2)[0] * faces.get(i, 3)[0];
            if (area > bestArea) {
                bestArea = area;
                best = i;
            }
        }
        return best;
    }
}
