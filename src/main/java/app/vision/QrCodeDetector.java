package app.vision;

import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.RotatedRect;
import org.opencv.imgproc.Imgproc;
import org.opencv.objdetect.QRCodeDetector;

import app.control.button.CameraController;

/**
 * QR code reading (mode 5): reports each decoded text as event "AI:5": "text:::" + the fields of
 * describeTarget. The same text is reported again only after 3 s.
 */
public class QrCodeDetector extends FrameProcessor2 {
    private final QRCodeDetector detector = new QRCodeDetector();
    private long lastUpdate = 0;
    private String lastText = "";
    private long lastTextTime = 0;
    private boolean shown = false;

    public QrCodeDetector(CameraController view) {
        super(view);
    }

    @Override
    protected void processMat(CameraController view, Mat mat) {
        super.processMat(view, mat);
        if (System.currentTimeMillis() - lastUpdate < 300) return;
        lastUpdate = System.currentTimeMillis();

        Mat gray = new Mat();
        Imgproc.cvtColor(mat, gray, Imgproc.COLOR_RGBA2GRAY);
        Mat points = new Mat();
        String text = detector.detectAndDecode(gray, points);
        if (text != null && text.length() > 0 && !points.empty()) {
            MatOfPoint2f corners = new MatOfPoint2f(points.reshape(2, 4));
            RotatedRect target = Imgproc.minAreaRect(corners);
            mapRotatedRect(target);
            shown = true;
            view.postMessageObj(27, target);
            long now = System.currentTimeMillis();
            if (!text.equals(lastText) || now - lastTextTime > 3000) {
                lastText = text;
                lastTextTime = now;
                sendEvent("AI:5", text + ":::" + describeTarget(view, target));
            }
            corners.release();
        } else if (shown) {
            shown = false;
            view.postMessageObj(27, null);
        }
        points.release();
        gray.release();
    }
}
