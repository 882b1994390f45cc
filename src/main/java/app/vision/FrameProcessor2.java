/*
 * Base for camera-frame analysers: it turns incoming images into an RGBA Mat, keeps the scale and
 * offsets that map frame pixels to view pixels, and hands each frame to processMat, which
 * subclasses override. Camera frames enter through onFrame, which converts the YUV bytes with
 * RenderScript, rotates or flips them to suit the view and calls processMat on the calling thread.
 * Bitmaps enter through processBitmap, which copies into the shared rgbaMat and wakes a worker
 * thread that calls processMat under the same object lock. After release, both entry points return
 * at once.
 */
package app.vision;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;

import com.daltavex.bitblockly.JSParser;
import com.otaliastudios.cameraview.frame.Frame;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.RotatedRect;
import org.opencv.core.Size;

import app.control.button.CameraController;
import com.daltavex.bitsensorctrlcenter.utils.ui.CameraOSDView;

public abstract class FrameProcessor2 {

    private final RenderScript renderScript;
    private final ScriptIntrinsicYuvToRGB yuvToRgb;
    /**
     * Single RGBA buffer shared by both entry paths and read by the worker thread; each new frame
     * overwrites it.
     */
    private final Mat rgbaMat;
    /**
     * Created from the first camera frame and reused for every later one.
     */
    private Allocation inputAllocation, outputAllocation;
    private Type.Builder typeBuilder;


    private ProcessLoop worker;
    private Thread workerThread = null;

    /**
     * True while onFrame runs; release spins on it so RenderScript is not destroyed
     * mid-conversion.
     */
    private final AtomicBoolean processing = new AtomicBoolean(false);
    /**
     * Set by requestOutput and consumed by the next processMat call.
     */
    private final AtomicBoolean outputRequested = new AtomicBoolean(false);
    protected final AtomicBoolean stopped = new AtomicBoolean(false);

    /**
     * Frame height over width after any swap, compared with the camera aspect ratio to choose
     * which scale the map methods apply.
     */
    private double viewAspect = 1.0;
    private double scaleX = 1.0, scaleY = 1.0;
    private double offsetX = 0.0, offsetY = 0.0;
    /**
     * Read once from the controller in the constructor; a zero width or height makes both entry
     * paths skip every frame.
     */
    protected Size viewSize;

    protected WeakReference<CameraController> viewRef;

    public FrameProcessor2(CameraController view) {
        viewRef = new WeakReference<>(view);
        rgbaMat = new Mat();
        renderScript = RenderScript.create(view.getAppContext());
        yuvToRgb = ScriptIntrinsicYuvToRGB.create(renderScript, Element.U8_4(renderScript));
        viewSize = view.getFrameSize();
    }

    /**
     * 将图像进行方向旋转
     *
     * @param src 原始图像
     * @param r   方向参数
     * @return 方位旋转后的图像
     */
    static public Mat rotateMat(Mat src, int r) {
        // Transposing swaps width and height before the flip; r = 1 gives a 90 degree clockwise
        // turn, while r = -1 also mirrors both axes.
        Mat m1 = new Mat();
        Core.transpose(src, m1);
        Mat mat = new Mat();
        Core.flip(m1, mat, r);
        // The intermediate is freed here; the caller owns the returned Mat and must release it.
        m1.release();
        return mat;
    }

    /**
     * Uses the latest frame's scales: when viewAspect is below the camera aspect, everything
     * scales by scaleX and the vertical edges also shift by offsetX; when above, everything scales
     * by scaleY and the horizontal edges shift by offsetY; when equal, only scaleX applies.
     */
    public void mapRect(Rect rect) {
        CameraController cam = this.viewRef.get();
        if (cam == null) return;

        double aspect = cam.getAspectRatio();
        if (viewAspect < aspect) {
            rect.left *= scaleX;
            rect.top = (int) (rect.top * scaleX - offsetX);
            rect.right *= scaleX;
            rect.bottom = (int) (rect.bottom * scaleX - offsetX);
        } else if (viewAspect > aspect) {
            rect.left = (int) (rect.left * scaleY - offsetY);
            rect.top *= scaleY;
            rect.right = (int) (rect.right * scaleY - offsetY);
            rect.bottom *= scaleY;
        } else {
            rect.left *= scaleX;
            rect.top *= scaleX;
            rect.right *= scaleX;
            rect.bottom *= scaleX;
        }

    }

    /**
     * Same choice as mapRect, but only the origin is shifted since width and height are lengths.
     */
    public void mapOpenCvRect(org.opencv.core.Rect rect) {
        CameraController cam = this.viewRef.get();
        if (cam == null) return;

        double aspect = cam.getAspectRatio();
        if (viewAspect < aspect) {
            rect.x *= scaleX;
            rect.y = (int) (rect.y * scaleX - offsetX);
            rect.width *= scaleX;
            rect.height *= scaleX;
        } else if (viewAspect > aspect) {
            rect.x = (int) (rect.x * scaleY - offsetY);
            rect.y *= scaleY;
            rect.width *= scaleY;
            rect.height *= scaleY;
        } else {
            rect.x *= scaleX;
            rect.y *= scaleY;
            rect.width *= scaleX;
            rect.height *= scaleY;
        }

    }

    /**
     * Same rule applied in place to the centre and size; the angle is left unchanged, and each
     * shifted centre coordinate is truncated to a whole pixel.
     */
    public void mapRotatedRect(RotatedRect rect) {
        CameraController cam = this.viewRef.get();
        if (cam == null) return;
        double aspect = cam.getAspectRatio();
        if (viewAspect < aspect) {
            rect.center.x *= scaleX;
            rect.center.y = (int) (rect.center.y * scaleX - offsetX);
            rect.size.width *= scaleX;
            rect.size.height *= scaleX;
        } else if (viewAspect > aspect) {
            rect.center.x = (int) (rect.center.x * scaleY - offsetY);
            rect.center.y *= scaleY;
            rect.size.width *= scaleY;
            rect.size.height *= scaleY;
        } else {
            rect.center.x *= scaleX;
            rect.center.y *= scaleY;
            rect.size.width *= scaleX;
            rect.size.height *= scaleY;
        }

    }

    public CameraController getView() {
        return viewRef.get();
    }

    /**
     * Event fields for a target already mapped to view pixels, as the colour tracker reports them:
     * "region:::x%:::y%:::w%:::h%:::angle" (region is row-major over the OSD grid, x/y are -100..100
     * from the centre, w/h percent of the view).
     */
    protected String describeTarget(CameraController view, RotatedRect target) {
        CameraOSDView osdView = view.getOsdView();
        int x = (int) target.center.x;
        int y = (int) target.center.y;
        // Holding each cell size at 1 or more keeps the division below defined when the grid has
        // more cells than the view has pixels.
        int xInt = Math.max(1, (int) viewSize.width / osdView.getGridColCount());
        int yInt = Math.max(1, (int) viewSize.height / osdView.getGridRowCount());
        int regIdx = x / xInt + y / yInt * osdView.getGridColCount();
        double halfW = viewSize.width / 2.0;
        double halfH = viewSize.height / 2.0;
        int percX = (int) ((x - halfW) * 100 / halfW);
        int percY = (int) ((y - halfH) * 100 / halfH);
        int wPerc = (int) (100 * target.size.width / viewSize.width);
        int hPerc = (int) (100 * target.size.height / viewSize.height);
        // Unlike ColorTracker.reportPosition, the angle is passed through without the 90 degree
        // adjustment.
        return regIdx + ":::" + percX + ":::" + percY + ":::" + wPerc + ":::" + hPerc + ":::" + (int) target.angle;
    }

    /** Sends a program event ("AI:<mode>") when a program is running. */
    protected void sendEvent(String name, String value) {
        JSParser parser = getParser();
        if (parser != null) {
            parser.getEventListener().onEvent(name, value);
        }
    }

    public JSParser getParser() {
        CameraController view = viewRef.get();
        if (view != null) {
            return view.getParser();
        }
        return null;
    }

    public synchronized void onFrame(Frame frame) {
        processing.set(true);
        CameraController view = viewRef.get();
        // Every early exit has to clear processing, otherwise release would spin forever.
        if (stopped.get() || view == null || viewSize.width == 0 || viewSize.height == 0 || rgbaMat == null) {
            processing.set(false);
            return;
        }

        try {
        byte[] data = frame.getData();
        int yuvHeight = frame.getSize().getHeight();
        int yuvWidth = frame.getSize().getWidth();
        try {
            // Each RenderScript object is built only once, from this frame's byte length and size,
            // and then reused.
            if (typeBuilder == null)
                typeBuilder = new Type.Builder(renderScript, Element.U8(renderScript)).setX(data.length);
            if (inputAllocation == null)
                inputAllocation = Allocation.createTyped(renderScript, typeBuilder.create(), Allocation.USAGE_SCRIPT);
            if (outputAllocation == null) {
                Type.Builder rgbaType = new Type.Builder(renderScript, Element.RGBA_8888(renderScript)).setX(yuvWidth).setY(yuvHeight);
                outputAllocation = Allocation.createTyped(renderScript, rgbaType.create(), Allocation.USAGE_SCRIPT);
            }
            inputAllocation.copyFrom(data);
        } catch (Exception e) {
            e.printStackTrace();
            processing.set(false);
            return;
        }
        yuvToRgb.setInput(inputAllocation);
        yuvToRgb.forEach(outputAllocation);

        // A temporary bitmap carries the RenderScript output into the Mat and is recycled straight
        // away.
        Bitmap bmp = Bitmap.createBitmap(yuvWidth, yuvHeight, Bitmap.Config.ARGB_8888);
        outputAllocation.copyTo(bmp);
        Utils.bitmapToMat(bmp, rgbaMat);
        bmp.recycle();

        //由于画面可能有旋转，因此此处需要交换宽高后再计算缩放与偏移
        int wR = yuvWidth;
        int hR = yuvHeight;
        if (view.isAsrEnabled()) {
            wR = yuvHeight;
            hR = yuvWidth;
        }
        // Example: a 640x480 frame without swap on a 1080x1920 view gives viewAspect 0.75, scaleX
        // 1080/480 = 2.25, scaleY 1920/640 = 3, offsetX (640*2.25 - 1920)/2 = -240 and offsetY
        // (480*3 - 1080)/2 = 180.
        viewAspect = hR / (double) wR;
        scaleX = viewSize.width / hR;
        scaleY = viewSize.height / wR;
        offsetX = (wR * scaleX - viewSize.height) / 2.0;
        offsetY = (hR * scaleY - viewSize.width) / 2.0;

        // Each branch hands processMat a frame oriented for the view; temporary Mats are released
        // as soon as processMat returns, so a subclass must not keep them.
        if (view.isBackFacing()) {
            if (view.isAsrEnabled()) {
                processMat(view, rgbaMat);
            } else {
                Mat mat = rotateMat(rgbaMat, 1);
                processMat(view, mat);
                mat.release();
            }
        } else {
            int dgr = frame.getRotationToView();
            if (view.isAsrEnabled()) {
                // With the swap active, a front frame at 180 degrees is flipped vertically (code
                // 0) and any other rotation is mirrored horizontally (code 1).
                if (dgr == 180) {
                    Mat mat = new Mat();
                    Core.flip(rgbaMat, mat, 0);
                    processMat(view, mat);
                    mat.release();
                } else {
                    Mat mat = new Mat();
                    Core.flip(rgbaMat, mat, 1);
                    processMat(view, mat);
                    mat.release();
                }

            } else {
                // Without the swap, 90 degrees needs only a transpose; every other rotation goes
                // through rotateMat with the both-axis flip.
                if (dgr == 90) {
                    Mat mat = new Mat();
                    Core.transpose(rgbaMat, mat);
                    processMat(view, mat);
                    mat.release();
                } else {
                    Mat mat = rotateMat(rgbaMat, -1);
                    processMat(view, mat);
                    mat.release();
                }

            }

        }

        } finally {
            // Clears the flag on every path once conversion has started, including an exception
            // thrown from processMat.
            processing.set(false);
        }
    }

    public synchronized void processBitmap(Bitmap bitmap) {
        CameraController cam = viewRef.get();
        if (stopped.get() || cam == null || viewSize.width == 0 || viewSize.height == 0) {
            return;
        }

        int h = bitmap.getHeight();
        int w = bitmap.getWidth();
        // Unlike onFrame, the aspect here is width over height and the scales use the bitmap's own
        // sides with no swap.
        viewAspect = w / (double) h;
        scaleX = viewSize.width / w;
        scaleY = viewSize.height / h;
        offsetX = (h * scaleX - viewSize.height) / 2.0;
        offsetY = (w * scaleY - viewSize.width) / 2.0;

        // Written while holding the object lock, which the worker also takes before reading
        // rgbaMat, so a frame is not replaced mid-analysis.
        Utils.bitmapToMat(bitmap, rgbaMat);
        // The first bitmap starts the worker, which then lives until release interrupts it.
        if (workerThread == null) {
            worker = new ProcessLoop(this);
            workerThread = new Thread(worker);
            workerThread.setName("imageProcess");
            workerThread.start();
        }

        // Signals coalesce: bitmaps arriving while the worker is busy cause only one more pass,
        // over the newest rgbaMat.
        worker.signal();
    }

    protected void processMat(CameraController view, Mat mat) {
        // At most one frame is saved per requestOutput; subclasses call this first, so the photo
        // shows the frame before their own work.
        if (outputRequested.get()) {
            outputRequested.set(false);
            Bitmap bmp = Bitmap.createBitmap(mat.width(), mat.height(), Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(mat, bmp);
            view.savePhoto(bmp);
        }
    }

    public void release() {
        // Order matters: mark stopped so new frames return early, interrupt the worker, wait for
        // the current camera frame, join the worker, and only then destroy RenderScript and the
        // shared Mat; a second call returns at once.
        if (stopped.get()) {
            return;
        }

        stopped.set(true);

        //通知线程停止
        try {
            if (workerThread != null) {
                workerThread.interrupt();
            }
        } catch (Exception e) {
        }
        //等待该帧的处理完成
        while (processing.get()) {
        }

        //释放原有内存
        try {
            if (workerThread != null) {
                workerThread.join();
            }
        } catch (Exception e) {
        }
        yuvToRgb.destroy();
        renderScript.destroy();
        rgbaMat.release();
    }

    /**
     * Store the next processed frame as a photo
     */
    public void requestOutput() {
        outputRequested.set(true);
    }

    /**
     * Worker body for processBitmap; the field holds the owner weakly, but run keeps it in a local
     * for the whole loop.
     */
    private static class ProcessLoop implements Runnable {

        private boolean signaled = false;
        private final WeakReference<FrameProcessor2> ownerRef;

        ProcessLoop(FrameProcessor2 owner) {
            ownerRef = new WeakReference<>(owner);
        }

        /**
         * The flag is set under the monitor before notifying, so a signal sent while run is busy
         * is not lost: the next pass sees it and skips the wait.
         */
        public void signal() {
            synchronized (this) {
                signaled = true;
                this.notify();
            }
        }

        @Override
        public void run() {
            // Returns at once if the owner or controller is already gone; the controller found
            // here is used for every later frame.
            FrameProcessor2 owner = ownerRef.get();
            if (owner == null) return;
            CameraController view = owner.getView();
            if (view == null) return;

            // Ends when the thread is interrupted, at this check or during the wait; an interrupt
            // during processMat ends the loop at the next check.
            while (!Thread.interrupted()) {
                synchronized (this) {
                    if (!signaled) {
                        try {
                            this.wait();
                        } catch (InterruptedException ie) {
                            break;
                        }
                    }
                    signaled = false;
                }
                // Takes the lock also held by onFrame and processBitmap, so analysis never
                // overlaps a frame being written.
                synchronized (owner) {
                    owner.processMat(view, owner.rgbaMat);
                }
            }
        }
    }
}
