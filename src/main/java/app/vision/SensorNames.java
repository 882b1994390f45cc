/*
 * Names the colour at the centre of the view. Every 200 ms, processMat converts an 8x8 patch at
 * the frame centre, classifies each of its 64 pixels into an index of colorNames through
 * classifyColor, and takes the most frequent index. That index is reported together with the RGB
 * of one patch pixel, as a message and as an "AI:6" program event.
 */
package app.vision;

import android.graphics.Color;
import android.util.SparseIntArray;

import com.daltavex.bitblockly.JSParser;
import com.daltavex.bitcore.AppConfig;

import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;

import app.control.button.CameraController;

public class SensorNames extends FrameProcessor2 {

    /**
     * Names in the order of classifyColor's return values, picked once by the app language when
     * the class loads.
     */
    public static String[] colorNames;

    static {
        if (AppConfig.isEnglish()) {
            colorNames = new String[]{"black", "gray", "white", "red", "orange", "yellow", "green", "cyan", "blue", "purple"};
        } else {
            colorNames = new String[]{"黑色", "灰色", "白色", "红色", "橙色", "黄色", "绿色", "青色", "蓝色", "紫色"};
        }
    }

    private long lastUpdate = 0;

    public SensorNames(CameraController view) {
        super(view);
    }

    private int toColorIndex(double[] hsv) {
        int h = (int) hsv[0];
        int s = (int) hsv[1];
        int v = (int) hsv[2];
        return classifyColor(h, s, v);
    }

    private void reportColor(int index, int rgb) {
        CameraController view = getView();
        if (view == null) return;

        view.postMessageWithArgs(22, 4, rgb);
        JSParser parser = getParser();
        if (parser != null) {
            parser.getEventListener().onEvent("AI:6",
                    index + ":::" + rgb + ":::0:::0:::0:::0");
        }
    }

    @Override
    protected void processMat(CameraController view, Mat mat) {
        super.processMat(view, mat);
        if (System.currentTimeMillis() - lastUpdate < 200) return;
        lastUpdate = System.currentTimeMillis();

        //获取画面中央的点
        int w = mat.width() / 2;
        int h = mat.height() / 2;
        //1、获取中心8*8的取样区域
        Rect rect = new Rect();
        rect.x = w - 4;
        rect.y = h - 4;
        rect.width = 8;
        rect.height = 8;
        Mat roi = mat.submat(rect);
        Mat rangeMat = new Mat();
        //2、颜色转换
        Imgproc.cvtColor(roi, rangeMat, 41);
        //3、统计获取该模式
        SparseIntArray colorTypes = new SparseIntArray();
        int value;
        // Counts pixels per colour index; a missing key reads as 0, so the first hit stores 1.
        for (int y = 0; y < rangeMat.rows(); y++) {
            for (int x = 0; x < rangeMat.cols(); x++) {
                int index = toColorIndex(rangeMat.get(y, x));
                value = colorTypes.get(index);
                colorTypes.put(index, value + 1);
            }
        }
        h = 0;
        w = 0;
        // Strict comparison lets the lowest index win a tie, e.g. 20 gray and 20 white pixels
        // report gray.
        for (int i = 0; i <= 9; i++) {
            if (colorTypes.get(i) > h) {
                h = colorTypes.get(i);
                w = i;
            }
        }


        //4、上报结果
        double[] color = roi.get(3, 3);
        int rgb = Color.rgb((int) color[0], (int) color[1], (int) color[2]);
        reportColor(w, rgb);
        rangeMat.release();
        roi.release();
    }

    private int classifyColor(int h, int s, int v) {

        //按HSV取值划分颜色，返回值为colorNames中的下标

        //我们就设置这些颜色，，其余为黑色
        if (s > 43 && v > 46) {
            // Hue bands for saturated pixels, e.g. h 100 falls in 91..124 and returns 8 (blue),
            // while hues above 155 wrap back to red.
            if (h <= 10 || h > 155) return 3;
            else if (h <= 20) return 4;
            else if (h <= 34) return 5;
            else if (h <= 70) return 6;
            else if (h <= 90) return 7;
            else if (h <= 124) return 8;
            else if (h <= 155) return 9;
        } else if (s <= 30 && v >= 201) {
            return 2;
        } else if (s <= 43 && (v >= 46 && v <= 200)) {
            return 1;
        }
        // Also reached by bright, lightly saturated pixels that fit neither white nor gray, e.g. s
        // 35 with v 220.
        return 0;
    }
}
