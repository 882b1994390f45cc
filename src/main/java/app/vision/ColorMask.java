/*
 * Builds a colour mask from an HSV range and finds the largest matching blob in a frame. setColor
 * or setHsvRange fills the lower and upper bounds first. detect then shrinks the frame, thresholds
 * it against those bounds, dilates the mask and keeps the biggest outer contour scaled back to
 * input coordinates. findTarget turns that stored contour into a minimum-area rotated rectangle.
 * The Mat fields are reused on every call, so one instance serves one frame stream at a time.
 */
package app.vision;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.RotatedRect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

public class ColorMask {

    /**
     * An OpenCV Scalar always carries four values, so setHsvRange can fill slot 3 even though only
     * one value is given here.
     */
    private final Scalar lowerBound = new Scalar(.0);
    private final Scalar upperBound = new Scalar(.0);
    private final Mat hsvMat = new Mat();
    private final Mat maskMat = new Mat();
    private final Mat workMat = new Mat();
    private final Mat edgeMat = new Mat();
    private final Mat hierarchyMat = new Mat();
    /**
     * Contour chosen by the latest detect call, in full-size input coordinates, or null when
     * nothing matched.
     */
    private MatOfPoint bestContour = null;
    private final List<MatOfPoint> contours = new ArrayList<>();


    /**
     * Returns null when the last detect kept no contour; otherwise the smallest rotated rectangle
     * around it, in input-image pixels.
     */
    public RotatedRect findTarget() {
        if (bestContour != null) {
            MatOfPoint2f cr = new MatOfPoint2f(bestContour.toArray());
            return Imgproc.minAreaRect(cr);
        }
        return null;
    }

    //检探测
    public void detect(Mat mat) {

        // Two pyrDown steps halve each side twice, so the work image is a quarter of the input's
        // width and height; the factor 4 applied below undoes this.
        Imgproc.pyrDown(mat, hsvMat);
        Imgproc.pyrDown(hsvMat, hsvMat);

        //2、颜色过滤
        Imgproc.cvtColor(hsvMat, maskMat, 67);
        Core.inRange(maskMat, lowerBound, upperBound, workMat);

        // An empty kernel means the default 3x3 element, which closes small gaps so a patchy blob
        // gives one outer contour rather than fragments.
        Imgproc.dilate(workMat, edgeMat, new Mat());

        //3、查找轮廓
        MatOfPoint maxContour = null;
        Imgproc.findContours(edgeMat, contours, hierarchyMat, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
        // Starting at zero means a contour with zero area is never chosen; if every contour has
        // zero area, bestContour becomes null.
        double maxArea = 0;
        for (MatOfPoint contour : contours) {
            double area = Imgproc.contourArea(contour);
            if (area > maxArea) {
                maxArea = area;
                maxContour = contour;
            }
        }

        if (maxContour != null) {
            //相应尺度修正
            Core.multiply(maxContour, new Scalar(4.0, 4.0), maxContour);
            bestContour = maxContour;
        } else {
            bestContour = null;
        }

        // Only the list is emptied; the chosen contour object stays referenced by bestContour
        // until the next call.
        contours.clear();
    }

    public void setHsvRange(Scalar hsv) {
        //以hsv为中心点，另外两个分量为上下限，分创建HSV范围
        double h = hsv.val[0];
        double s = hsv.val[1];
        double v = hsv.val[2];
        double gapH = 15;
        // Stronger colours get wider margins: S of 100 or more gets 50, below 100 gets 25, and V
        // is split the same way at 125.
        double gapS = s < 100 ? 25 : 50;
        double gapV = v < 125 ? 25 : 50;

        double lowH = 0;
        double lowS = 0;
        double lowV = 0;
        double highH = 255;
        double highS = 255;
        double highV = 255;

        // Example: pure red from setColor arrives as H 0, S 255, V 255, takes this branch with
        // gaps 15/50/50 and ends as H 0..15, S 205..255, V 205..255 after clamping.
        if (s > 43 && v > 46) {
            //颜色饱满全力，识别彩色
            lowH = h - gapH;
            highH = h + gapH;
            lowS = s - gapS;
            highS = s + gapS;
            lowV = v - gapV;
            highV = v + gapV;

            if (lowH < 0) lowH = 0;
            if (highH > 255) highH = 255;
            if (lowS < 44) lowS = 44;
            if (highS > 255) highS = 255;
            if (lowV < 47) lowV = 47;
            if (highV > 255) highV = 255;

        } else if (s <= 30 && v >= 201) {
            //应该是白色
            lowH = 0;
            highH = 255;
            lowS = s - gapS;
            highS = s + gapS;
            lowV = v - gapV;
            highV = v + gapV;

            if (lowS < 0) lowS = 0;
            if (highS > 30) highS = 30;
            if (lowV < 201) lowV = 201;
            if (highV > 255) highV = 255;

        } else if (s <= 43 && v >= 46 && v <= 200) {
            //应该是灰色
            lowH = 0;
            highH = 255;
            lowS = s - gapS;
            highS = s + gapS;
            lowV = v - gapV;
            highV = v + gapV;

            if (lowS < 0) lowS = 0;
            if (highS > 43) highS = 43;
            if (lowV < 46) lowV = 46;
            if (highV > 200) highV = 200;


        } else {
            //已经接近黑而暗了
            lowH = 0;
            highH = 255;
            // Reached by anything the branches above miss, e.g. S 35 with V 220, and here the
            // range is only held inside 0..255.
            lowS = s - gapS;
            highS = s + gapS;
            lowV = v - gapV;
            highV = v + gapV;

            if (lowS < 0) lowS = 0;
            if (highS > 255) highS = 255;
            if (lowV < 0) lowV = 0;
            if (highV > 255) highV = 255;

        }
        //以上数据采用HSV模式，H、S、V取值均为0~255
        lowerBound.val[0] = lowH;
        upperBound.val[0] = highH;
        lowerBound.val[1] = lowS;
        upperBound.val[1] = highS;
        lowerBound.val[2] = lowV;
        upperBound.val[2] = highV;
        lowerBound.val[3] = 0;
        upperBound.val[3] = 255;
    }

    /**
     * Android reports H in 0..360 degrees and S, V in 0..1; e.g. pure blue gives H 240, S 1, V 1,
     * scaled to 170, 255, 255.
     */
    public void setColor(int htmlColor) {
        float[] hsv = new float[3];
        Color.colorToHSV(htmlColor, hsv);
        //将H从0~360、S和V从0~1转换为0~255的取值范围
        Scalar mat = new Scalar(255f * hsv[0] / 360, 255f * hsv[1], 255f * hsv[2]);
        setHsvRange(mat);
    }
}
