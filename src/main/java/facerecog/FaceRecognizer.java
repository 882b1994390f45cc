package facerecog;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.objdetect.FaceRecognizerSF;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Recognises faces against the faces registered in the face model directory (OpenCV SFace,
 * MODEL_FILE). Each registered face is a file "<name>.face" holding its feature vector.
 */
public class FaceRecognizer {
    public static final String MODEL_FILE = "face_recognition_sface.onnx";
    public static final String FACE_SUFFIX = ".face";
    /** Cosine similarity from which two faces count as the same person. */
    private static final double MATCH_THRESHOLD = 0.363;

    private final FaceRecognizerSF recognizer;
    private final File dir;
    private final Map<String, Mat> faces = new LinkedHashMap<>();

    public FaceRecognizer(String modelDir) throws IOException {
        dir = new File(modelDir);
        File model = new File(dir, MODEL_FILE);
        if (!model.isFile()) {
            throw new FileNotFoundException(model.getAbsolutePath());
        }
        recognizer = FaceRecognizerSF.create(model.getAbsolutePath(), "");
        reload();
    }

    /** Reads the registered faces from the directory. */
    private void reload() throws IOException {
        faces.clear();
        File[] files = dir.listFiles((d, name) -> name.endsWith(FACE_SUFFIX));
        if (files == null) return;
        for (File f : files) {
            String name = f.getName().substring(0, f.getName().length() - FACE_SUFFIX.length());
            faces.put(name, readFeature(f));
        }
    }

    /** Feature vector of one face (row of a detector result) in a BGR image. */
    private Mat feature(Mat bgr, Mat faceRow) {
        Mat aligned = new Mat();
        recognizer.alignCrop(bgr, faceRow, aligned);
        Mat feature = new Mat();
        recognizer.feature(aligned, feature);
        aligned.release();
        return feature.clone();
    }

    /** Name of the registered face the face matches best, or null when none matches. */
    public synchronized String recognize(Mat bgr, Mat faceRow) {
        Mat feature = feature(bgr, faceRow);
        String best = null;
        double bestScore = MATCH_THRESHOLD;
        for (Map.Entry<String, Mat> e : faces.entrySet()) {
            double score = recognizer.match(feature, e.getValue(), FaceRecognizerSF.FR_COSINE);
            if (score >= bestScore) {
                bestScore = score;
                best = e.getKey();
            }
        }
        feature.release();
        return best;
    }

    /** Registers the face under the name (replacing one of the same name) and stores it. */
    public synchronized void register(String name, Mat bgr, Mat faceRow) throws IOException {
        Mat feature = feature(bgr, faceRow);
        writeFeature(new File(dir, name + FACE_SUFFIX), feature);
        faces.put(name, feature);
    }

    private static Mat readFeature(File f) throws IOException {
        try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
            int n = in.readInt();
            float[] values = new float[n];
            for (int i = 0; i < n; i++) values[i] = in.readFloat();
            Mat m = new Mat(1, n, CvType.CV_32F);
            m.put(0, 0, values);
            return m;
        }
    }

    private static void writeFeature(File f, Mat feature) throws IOException {
        int n = (int) feature.total();
        float[] values = new float[n];
        feature.get(0, 0, values);
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(f))) {
            out.writeInt(n);
            for (float v : values) out.writeFloat(v);
        }
    }
}
