/*
 * Hosts a CameraView preview, swapping the library's grid layer for a CameraOSDView, and sends
 * each preview frame, or each bitmap from a remote DeviceConnector, to the one active
 * FrameProcessor2. switchMode picks that processor, chooses the photo or AI preview size, sets the
 * overlay texts and reopens the camera through a delayed task on the handler. The old processor is
 * released under frameLock, so it never sees a frame after release. Photos go to MQTT through the
 * JSParser when it accepts them; otherwise they are saved on the photoQueue, with an optional
 * watermark. Activity lifecycle calls come in through onPause/onResume; destroy tears down and
 * runs finishDestroy 500 ms later.
 */
package app.control.button;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.media.MediaActionSound;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.daltavex.bitblockly.AppSettings;
import com.daltavex.bitblockly.JSParser;
import com.daltavex.bitblockly.StringMatcher;
import com.daltavex.bitblockly.ui.AIModelManageActivity;
import com.daltavex.bitblockly.ui.BitBlocklyActivity;
import com.daltavex.bitblockly.ui.FaceManageActivity;
import com.daltavex.bitcore.AppConfig;
import com.daltavex.bitcore.LocalService;
import com.daltavex.bitsensorctrlcenter.utils.ui.CameraOSDView;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.controls.Facing;
import com.otaliastudios.cameraview.controls.Flash;
import com.otaliastudios.cameraview.frame.Frame;
import com.otaliastudios.cameraview.internal.GridLinesLayout;
import com.otaliastudios.cameraview.size.Size;
import com.otaliastudios.cameraview.size.SizeSelectors;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import app.device2.BitFrameDecoder;
import app.device2.DeviceConnector;
import app.util.AppUtils2;
import app.util.BitmapUtils;
import app.util.DialogHelper;
import app.util.FileUtils;
import app.util.ReflectUtils;
import app.vision.ColorTracker;
import app.vision.CascadeDetector;
import app.vision.FaceProcessor;
import app.vision.FrameProcessor2;
import app.vision.MotionDetector;
import app.vision.ObjectTracker;
import app.vision.QrCodeDetector;
import app.vision.SensorNames;

import facedetect.ServiceHelper;

import facerecog.FaceRecognizer;


import queue.TaskQueue;

import sensor.CodeText;

import speech2.AsrResultDispatcher;
import speech2.VoiceController;

import ui.control.AccelerometerPage;
import ui.control.ControlPanel;
import ui.control.CustomControlPage;

/**
 * 摄像头控制器，管理摄像头采集、离线/联机处理模式切换及结果显示。
 */
public class CameraController {

    static {
        // Loaded once, when the class loads, before any instance creates OpenCV objects such as
        // frameSize. The served OpenCV jar unpacks and loads its own native library.
        nu.pattern.OpenCV.loadLocally();
    }

    /**
     * 摄像头数量
     */
    public static int cameraCount;

    /**
     * 远程模式标志
     */
    private boolean remoteMode = false;

    /**
     * 显示区域的宽高比。
     */
    private double aspectRatio = 1;

    /**
     * 图像流连接
     */
    private DeviceConnector streamClient = null;

    /**
     * 设备朝向
     */
    private int orientation = 1;
    /**
     * 内部拍照保存队列
     */
    private final TaskQueue photoQueue;
    /**
     * Weak, so the controller does not keep the activity alive; methods below check get() for null
     * before touching it.
     */
    private final WeakReference<BitBlocklyActivity> activityRef;
    /**
     * 后台服务
     */
    private LocalService service = null;
    public Set<Integer> faceIndices = new HashSet<>();
    public Set<Integer> colorIndices = new HashSet<>();
    /**
     * Buttons whose events the running program handles; only these take touches.
     */
    public Set<Integer> interactiveKeys = new HashSet<>();
    /**
     * Only showRemoteResult uses it, to stamp the bottom overlay text with the time a remote frame
     * arrived.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.CHINA);
    /**
     * 拍照时使用的名字。
     */
    private String pendingPhotoName = "";
    //======================== 人脸识别相关 ========================================================
    /**
     * 人脸检测辅助
     */
    private ServiceHelper faceDetector = null;
    /**
     * 人脸识别辅助
     */
    private FaceRecognizer faceRecognizer = null;
    /**
     * 物体识别模型配置文件名
     */
    private String modelName = null;
    /**
     * 已选择的物体索引，0基数
     */
    private final Set<Integer> selectedIndices = new HashSet<>();
    /**
     * 标签
     */
    private ArrayList<String> labels = new ArrayList<>();
    /**
     * 最终结果输出
     */
    private String outputNode = "output";
    /**
     * 回调对象
     */
    public StringMatcher callback = null;
    private final ComponentFactory messageStore;

    /**
     * 显示区域尺寸
     */
    protected org.opencv.core.Size frameSize;

    /**
     * Bound to the activity. It receives the messages built by the post* helpers and runs the
     * delayed tasks (reopenTask, refreshColorTracking, finishDestroy). finishDestroy releases it.
     */
    private final MessageHandler handler;

    /**
     * 恢复时，如果开着摄像头，则继续打开摄像头
     */
    private boolean resumeOpen = false;

    /**
     * Started in onResume and stopped in onPause and destroy.
     */
    private final CodeText sensorHelper;
    /**
     * Set only by requestRemoteCapture, and only when a stream connector exists in remote mode.
     * Cleared first thing in takeRemotePhoto.
     */
    private boolean remoteCaptureRequested = false;

    /**
     * 图像处理初始化
     */
    public CameraController(BitBlocklyActivity activity) {
        activityRef = new WeakReference<>(activity);
        photoQueue = new TaskQueue();
        handler = new MessageHandler(activity);

        sensorHelper = new CodeText(activity);
        messageStore = new ComponentFactory();

        // 查询可用摄像头数量
        CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        // cameraCount is static, so all instances share it. If listing the cameras throws, it
        // keeps its previous value, which is 0 if no listing has ever succeeded.
        try {
            String[] cameraIdList = manager.getCameraIdList();
            cameraCount = cameraIdList.length;
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }

        // One executor thread for frame processing and a pool of two frames, so onFrame calls
        // arrive one at a time.
        cameraView = new CameraView(activity);
        cameraView.setFrameProcessingExecutors(1);
        cameraView.setFrameProcessingPoolSize(2);
        // 创建OSDView
        osdView = new CameraOSDView(activity);
        // Reflection reads the view's private grid field. If the grid is found, osdView takes its
        // child index, the grid is removed, the field is pointed at osdView and the grid colour
        // and mode carry over. If the field yields null, osdView is never added to the CameraView.
        GridLinesLayout grid = (GridLinesLayout) ReflectUtils.getFieldValue(CameraView.class.getName(), cameraView, "mGridLinesLayout");
        if (grid != null) {
            // CameraView带了一个GridLinesLayout，我们需要把它替换掉
            for (int i = 0; i < cameraView.getChildCount(); i++) {
                View view = cameraView.getChildAt(i);
                if (grid == view) {
                    cameraView.addView(osdView, i);
                    cameraView.removeView(grid);
                    ReflectUtils.setFieldValue(CameraView.class.getName(), cameraView, "mGridLinesLayout", osdView);
                    osdView.setGridColor(grid.getGridColor());
                    osdView.setGridMode(grid.getGridMode());
                    break;
                }
            }
        }

        // Empty until updateViewSize fills it on the first layout pass.
        frameSize = new org.opencv.core.Size();

        // Runs on every global layout of osdView, so frameSize and aspectRatio follow size and
        // rotation changes.
        osdView.getViewTreeObserver().addOnGlobalLayoutListener(this::updateViewSize);

        cameraView.addCameraListener(new CameraListener() {

            @Override
            public void onPictureTaken(@NonNull PictureResult result) {
                // A picture the controlling phone asked for goes to it over MQTT.
                JSParser parser = getParser();
                if (parser != null && parser.publishPhoto(result.getData())) {
                    return;
                }
                // A photo not taken by the parser is saved with pendingPhotoName as its watermark
                // text. The name is then cleared, so it marks only this one photo.
                photoQueue.execute(new SavePhotoTask(result.getData(), pendingPhotoName));
                pendingPhotoName = "";
            }

        });

        // 设置帧回调
        cameraView.addFrameProcessor(this::onFrame);
    }

    /**
     * Sets the music stream volume with FLAG_PLAY_SOUND, which also plays the system feedback
     * sound. Any exception is printed and swallowed, so callers learn nothing of a failure.
     */
    public static void setVolume(AudioManager manager, int vol) {
        try {
            manager.setStreamVolume(AudioManager.STREAM_MUSIC, vol, AudioManager.FLAG_PLAY_SOUND);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 根据优先级高、尺寸小的原则，找到合适的预览尺寸
     * AI处理时使用
     */
    @NonNull
    private List<Size> chooseAiPreviewSize(@NonNull List<Size> sizes) {
        // Also stores the offered list for getPreviewSizes; the last chooser to run wins. A saved
        // index that is inside the list is used unchanged. Otherwise the list is scanned and the
        // chosen index is saved. The result holds one size, or is empty when the library offers
        // none.
        previewSizes = sizes;
        List<Size> result = new ArrayList<>();
        if (sizes.size() > 0) {
            int index = getAiSourceIndex();
            boolean isValid = false;
            if (index >= 0 && index < sizes.size()) {
                // 设置正常，有效
                isValid = true;
            }

            if (!isValid) {
                // 遍历所有可用的尺寸
                int smallest = 0;
                // Starts above any real side length, so the first size always becomes the first
                // smallest candidate.
                int min = 1000000;
                int maxSide = -1;
                int i = 0;

                for (; i < sizes.size(); i++) {
                    Size big = sizes.get(i);
                    int ss = Math.min(big.getHeight(), big.getWidth());
                    int s = Math.max(big.getHeight(), big.getWidth());
                    // Uses <=, so among sizes with equal longest sides the later one is kept as
                    // smallest.
                    if (s <= min) {
                        //最小的尺寸记录一下，以备后用。
                        min = s;
                        smallest = i;
                    }

                    // Long and short sides are compared, so 320x240 and 240x320 both match.
                    // Example: for [1280x720, 640x480, 320x240, 176x144], the loop breaks at index
                    // 2.
                    if (s == 320 && ss == 240) {
                        // 期望尺寸
                        index = i;
                        break;
                    } else if (maxSide < 0 && s <= 350 && ss <= 250) {
                        // 合适的分辨率，目前较小的
                        maxSide = i;
                    }
                }

                // i reaches the size only when no exact match broke the loop. Example: for
                // [1280x720, 352x288, 240x160], 352 exceeds 350, so maxSide is 2 (240x160). For
                // [1920x1080, 1280x720], nothing fits, so smallest (index 1) is used.
                if (i == sizes.size()) {
                    if (maxSide >= 0) {
                        index = maxSide;
                    } else {
                        index = smallest;
                    }
                }

                // Saved with applyImmediately false, so choosing a size inside the library
                // callback never starts a mode switch.
                setAiSourceIndex(index, false);
            }

            if (index >= 0 && index < sizes.size()) {
                result.add(sizes.get(index));
            }
        }
        return result;
    }

    /**
     * 根据优先级高、尺寸小的原则，找到合适的预览尺寸
     * 拍照时使用.
     */
    @NonNull
    private List<Size> choosePhotoPreviewSize(@NonNull List<Size> sizes) {
        // Same scheme as chooseAiPreviewSize, but it aims at 640x480 and falls back to sizes
        // within 700x500. It reads and writes the photo index instead.
        previewSizes = sizes;
        List<Size> result = new ArrayList<>();
        if (sizes.size() > 0) {
            int index = getPhotoSourceIndex();
            boolean isValid = false;
            if (index >= 0 && index < sizes.size()) {
                // 设置正常，有效
                isValid = true;
            }

            if (!isValid) {
                // 遍历所有可用的尺寸
                int smallest = 0;
                int min = 1000000;
                int maxSide = -1;
                int i = 0;

                for (; i < sizes.size(); i++) {
                    Size big = sizes.get(i);
                    int ss = Math.min(big.getHeight(), big.getWidth());
                    int s = Math.max(big.getHeight(), big.getWidth());
                    if (s <= min) {
                        //最小的尺寸记录一下，以备后用。
                        min = s;
                        smallest = i;
                    }

                    if (s == 640 && ss == 480) {
                        // 期望尺寸
                        index = i;
                        break;
                    } else if (maxSide < 0 && s <= 700 && ss <= 500) {
                        // 合适的分辨率，目前较小的
                        maxSide = i;
                    }
                }

                // Example: for [1920x1080, 720x480, 352x288], 720 exceeds 700 and 352x288 fits, so
                // index 2 is chosen and stored.
                if (i == sizes.size()) {
                    if (maxSide >= 0) {
                        index = maxSide;
                    } else {
                        index = smallest;
                    }
                }

                setPhotoSourceIndex(index, false);
            }

            if (index >= 0 && index < sizes.size()) {
                result.add(sizes.get(index));
            }
        }
        return result;
    }

    /**
     * destroy sets it to null. Methods that check it do nothing after that.
     */
    private CameraView cameraView;

    /**
     * The selector runs when the library next picks a stream size, so switchMode applies it before
     * scheduling a camera reopen.
     */
    private void applyAiPreviewSize() {
        cameraView.setPreviewStreamSize(this::chooseAiPreviewSize);
    }

    private void applyPhotoPreviewSize() {
        cameraView.setPreviewStreamSize(this::choosePhotoPreviewSize);
    }

    /**
     * 记录显示区域的尺寸，并计算宽高比。
     */
    private void updateViewSize() {
        // Sizes are stored in dp. Example: 360x270 dp gives an aspectRatio of 1.333. Before the
        // first layout both are 0, and the double division then yields NaN.
        frameSize.width = AppUtils2.pxToDp(osdView.getContext(), osdView.getWidth());
        frameSize.height = AppUtils2.pxToDp(osdView.getContext(), osdView.getHeight());
        aspectRatio = frameSize.width / frameSize.height;
    }

    //================================== 处理过程独占数据 ===========================

    private CameraOSDView osdView;
    /**
     * 当前模式，-1 表示未设置
     */
    private int currentMode = -1;
    /**
     * volatile, because switchMode and stopCamera write it on the caller's thread and onFrame
     * reads it on the frame thread.
     */
    private volatile FrameProcessor2 processor;
    /**
     * Held while a frame is processed and while a processor is released.
     */
    private final Object frameLock = new Object();

    /**
     * 图像处理回调
     */
    private void onFrame(Frame frame) {
        // Release also takes frameLock, after the field is set to null. A frame already running
        // keeps its copy until it finishes, and later frames read null. A released processor
        // therefore never gets a frame. Exceptions are printed, so one bad frame does not break
        // the library's frame thread.
        synchronized (frameLock) {
            FrameProcessor2 current = processor;
            if (current != null) {
                try {
                    current.onFrame(frame);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * 退出，释放资源并销毁对象。
     */
    public void destroy() {
        // Order: stop the sensors, detach the remote frame listener, destroy the camera view and
        // recycle the overlay bitmap. Handler and UI release follow 500 ms later in finishDestroy.
        if (sensorHelper != null) {
            sensorHelper.stop();
        }
        if (streamClient != null) {
            streamClient.setBitmapListener(null);
        }

        if (cameraView != null) {
            // 关闭摄像头
            cameraView.destroy();
            cameraView = null;
        }
        osdView.recycleBitmap();

        handler.postDelayed(this::finishDestroy, 500);
    }

    public void closeCamera() {
        if (cameraView != null && cameraView.isOpened()) {
            cameraView.close();
        }
    }

    private void finishDestroy() {
        handler.release();

        BitBlocklyActivity activity = activityRef.get();
        if (activity != null) {
            ControlPanel ui = activity.getBlocklyUiController();
            if (ui != null) {
                ui.release();
            }
        }
    }

    /**
     * Forwards to the program's StringMatcher and ignores its result. Does nothing when no
     * callback is set.
     */
    public void notifyCallback(String message, String param) {
        if (callback != null) {
            callback.matches(message, param);
        }
    }


    /**
     * 显示唤醒词冲突提示
     */
    private void showWakeWordConflict() {
        BitBlocklyActivity activity = activityRef.get();
        if (activity == null) {
            return;
        }
        DialogHelper.showTextMessage(activity, "语音识别不可用\"你好比特\"或\"哈喽比特\"，与唤醒词冲突！");
    }

    /**
     * 显示任务计划错误提示
     */
    private void showInvalidTaskName() {
        BitBlocklyActivity activity = activityRef.get();
        if (activity == null) {
            return;
        }
        DialogHelper.showTextMessage(activity, "任务计划命令名不可仅为 # 或 #*");
    }

    /**
     * 延迟启动颜色跟踪
     */
    private void refreshColorTracking() {
        if (processor instanceof ColorTracker) {
            ((ColorTracker) processor).startTracking();
        }
    }

    /**
     * 登记一个语音识别命令词
     *
     * @param text 待登记的命令词
     * @return 命令词索引，0基数
     */
    public int registerAsrCommand(String text) {
        // The text is trimmed before every check. Empty text, the two wake words and the task-plan
        // names "#" and "#*" return -1. Wake words and task-plan names also post a dialog. An
        // existing entry with the same text returns its index; otherwise the command is appended
        // to the activity's own list. Example: with ["前进"], " 前进 " returns 0 and "后退" returns 1.
        BitBlocklyActivity activity = activityRef.get();
        if (activity == null) {
            return -1;
        }
        text = text.trim();
        if (text.length() == 0) {
            return -1;
        }
        if (text.equals("你好比特") || text.equals("哈喽比特")) {
            // 名称与唤醒词冲突
            handler.post(this::showWakeWordConflict);
            return -1;
        }

        if (text.equals("#") || text.equals("#*")) {
            // 任务计划特殊名
            handler.post(this::showInvalidTaskName);
            return -1;
        }

        ArrayList<VoiceController.AsrCommand> models = activity.getAsrCmds();
        // 查询已存在的
        for (int i = 0; i < models.size(); i++) {
            VoiceController.AsrCommand model = models.get(i);
            if (model.getText().equals(text)) {
                // 已登记
                return i;
            }
        }

        // 未登记，记录之
        models.add(new VoiceController.AsrCommand(AsrResultDispatcher.getInstance(), text));
        return models.size() - 1;
    }


    public Context getAppContext() {
        return activityRef.get();
    }

    public BitBlocklyActivity getActivity() {
        return activityRef.get();
    }


    /**
     * 清除上次处理结果，恢复初始状态。
     */
    public void clearResult() {
        osdView.setBitmapBg(null, true);
    }

    /**
     * The open state is recorded whether or not the camera gets closed. The camera is closed only
     * while a program runs.
     */
    public void onPause() {
        sensorHelper.stop();

        // 暂停时，记录当前摄像头打开状态
        if (cameraView != null) {
            resumeOpen = cameraView.isOpened();

            // 暂停时，关闭摄像头
            BitBlocklyActivity activity = getActivity();
            if (activity != null && activity.isProgramRunning()) {
                cameraView.close();
            }
        }
    }

    public void onResume() {
        // Reopens only if the camera was open at pause time and a program is still running.
        sensorHelper.start();

        if (cameraView != null) {
            BitBlocklyActivity activity = getActivity();
            if (resumeOpen && activity != null && activity.isProgramRunning()) {
                cameraView.open(); // 重新打开摄像头
            }
        }
    }


    /**
     * 摄像头打开时间
     */
    private long lastOpenTime = 0;
    /**
     * 重新打开摄像头的处理器，在{@link #handler}中使用
     */
    private final Runnable reopenTask = () -> {
        // Checked when the task runs, not when it is posted. If the program stopped or the camera
        // was opened during the delay, it does nothing.
        BitBlocklyActivity activity = getActivity();
        if (activity != null && activity.isProgramRunning() && !cameraView.isOpened()) {
            cameraView.open();
        }
    };

    /**
     * Does nothing in remote mode. The camera is closed now and reopened by reopenTask later; any
     * pending reopen is cancelled first, so only one is queued.
     */
    private void scheduleCameraOpen() {
        if (remoteMode) {
            return;
        }
        handler.removeCallbacks(reopenTask);
        if (cameraView.isOpened()) {
            cameraView.close();
        }

        // Example: startCapture sets lastOpenTime at t=0. A switch at t=400 ms waits 1000 ms, and
        // one at t=3000 ms waits 200 ms.
        int delay = System.currentTimeMillis() - lastOpenTime < 1000 ? 1000 : 200;
        handler.postDelayed(reopenTask, delay);
    }


    /**
     * 切换图像处理模式。
     *
     * @param mode 处理模式:
     *             <ul>
     *             <li><code>0</code> 正常拍照模式；</li>
     *             <li><code>1</code> 人脸跟踪模式；</li>
     *             <li><code>2</code> 颜色跟踪模式；</li>
     *             <li><code>3</code> 人脸识别模式；</li>
     *             <li><code>5</code> 二维码识别模式；</li>
     *             <li><code>6</code> 颜色识别模式；</li>
     *             <li><code>7</code> 人脸跟踪模式；</li>
     *             <li><code>8</code> 运动检测模式；</li>
     *             <li><code>9</code> 物体跟踪。</li>
     *             </ul>
     */
    public void switchMode(int mode) {
        // Mode changes are ignored unless a parser exists and reports busy, and mode is not
        // negative. Mode 4 and modes above 9 reach the default case.
        JSParser parser = getParser();
        if (parser == null || !parser.isBusy() || mode < 0) {
            return;
        }

        // Repeating the current mode keeps the processor. Mode 2 re-arms colour tracking and mode
        // 3 turns face detection back on; other modes do nothing.
        if (currentMode == mode) {
            // 模式未变
            if (mode == 2) {
                // 颜色跟踪模式，重新启动跟踪
                if (processor != null && processor instanceof ColorTracker) {
                    ((ColorTracker) processor).startTracking();
                }
            } else if (mode == 3) {
                // 人脸识别
                if (processor != null && processor instanceof FaceProcessor) {
                    ((FaceProcessor) processor).setDetecting(true);
                }
            }
            return;
        }

        // The camera is reopened only when entering or leaving photo mode 0, or when no mode was
        // set. Only those moves change between the photo and AI preview sizes. Example: 1→2 keeps
        // the stream, 0→2 and -1→5 reopen it. Mode 0 itself always reopens.
        boolean needStartVideo = mode == 0 || currentMode == 0 || currentMode == -1;
        // currentMode is recorded before the cameraView check, so after destroy the mode is still
        // stored while nothing else happens.
        currentMode = mode;
        // Detach first, then release under frameLock (see onFrame). The field is then null, so
        // each AI case below builds a new processor.
        if (processor != null) {
            FrameProcessor2 faceDetector = processor;
            processor = null;
            synchronized (frameLock) {
                faceDetector.release();
            }
        }

        if (cameraView == null) {
            return;
        }

        osdView.setCrossEnable(true);

        if (!remoteMode) {
            // 更新预览尺寸
            if (mode == 0) {
                applyPhotoPreviewSize();
            } else {
                applyAiPreviewSize();
            }
        }

        if (remoteMode) {
            osdView.setBottomText("网络获取中...", false);
        } else {
            osdView.setBottomText(null, false);
        }
        switch (mode) {
            case 1:
            case 7:
                // 人脸跟踪模式
                osdView.setTopText("人脸跟踪", false);
                // 打开摄像头
                if (!remoteMode && needStartVideo) {
                    scheduleCameraOpen();
                }

                // Modes 1 and 7 share CascadeDetector, which receives the mode number.
                if (processor == null || (!(processor instanceof CascadeDetector))) {
                    processor = new CascadeDetector(this, mode);
                }
                osdView.setGridEnabled(true);
                break;

            case 2:
                // 颜色跟踪模式。
                osdView.setTopText("颜色跟踪", false);
                // 打开摄像头
                if (!remoteMode && needStartVideo) {
                    scheduleCameraOpen();
                }

                if (processor == null || (!(processor instanceof ColorTracker))) {
                    processor = new ColorTracker(this);
                }

                // A local camera starts tracking 2 s later through refreshColorTracking. That
                // method checks the processor is still a ColorTracker by then, since the mode may
                // have changed meanwhile.
                if (!remoteMode) {
                    // 本地摄像头时延迟2s再启动跟踪
                    handler.postDelayed(this::refreshColorTracking, 2000);
                } else {
                    ((ColorTracker) processor).startTracking();
                }
                osdView.setGridEnabled(true);
                break;

            case 3:
                // 人脸识别
                osdView.setTopText("人脸识别", false);
                // 打开摄像头
                if (!remoteMode && needStartVideo) {
                    scheduleCameraOpen();
                }

                if (processor == null || (!(processor instanceof FaceProcessor))) {
                    processor = new FaceProcessor(this);
                }
                osdView.setGridEnabled(true);
                break;

            case 5:
                // 二维码识别
                osdView.setTopText("二维码识别", false);
                // 打开摄像头
                if (!remoteMode && needStartVideo) {
                    scheduleCameraOpen();
                }

                if (processor == null || (!(processor instanceof QrCodeDetector))) {
                    processor = new QrCodeDetector(this);
                }
                osdView.setGridEnabled(true);
                break;

            case 6:
                // 颜色识别
                osdView.setTopText("颜色识别", false);
                // 打开摄像头
                if (!remoteMode && needStartVideo) {
                    scheduleCameraOpen();
                }

                if (processor == null || (!(processor instanceof SensorNames))) {
                    processor = new SensorNames(this);
                }
                osdView.setGridEnabled(true);
                break;

            case 8:
                // 运动检测模式
                osdView.setTopText("运动检测", false);
                // 打开摄像头
                if (!remoteMode && needStartVideo) {
                    scheduleCameraOpen();
                }

                if (processor == null || (!(processor instanceof MotionDetector))) {
                    processor = new MotionDetector(this);
                }
                osdView.setGridEnabled(true);
                break;

            case 9:
                // 物体跟踪
                osdView.setTopText("物体跟踪", false);
                // 打开摄像头
                if (!remoteMode && needStartVideo) {
                    scheduleCameraOpen();
                }

                if (processor == null || (!(processor instanceof ObjectTracker))) {
                    processor = new ObjectTracker(this);
                }
                osdView.setGridEnabled(true);
                break;

            // Photo mode has no processor, so takePhoto takes a real picture. The biggest picture
            // size and the saved flash setting are applied before the reopen is scheduled.
            case 0:
                // 拍照模式
                osdView.setCrossEnable(false);
                osdView.setTopText(null, false);
                if (!remoteMode) {
                    // 在scheduleCameraOpen()之前设置拍照尺寸
                    cameraView.setPictureSize(SizeSelectors.biggest());
                    applyFlashMode();
                    scheduleCameraOpen();
                }
                osdView.setGridEnabled(false);
                break;

            // Opens the camera without any processor, so frames are ignored.
            default:
                // 默认模式，不做AI处理
                osdView.setTopText(null, false);
                if (!remoteMode && needStartVideo) {
                    scheduleCameraOpen();
                }
                osdView.setGridEnabled(true);
                break;
        }

        // 延迟清除叠加显示
        osdView.postDelayed(this::clearOverlay, 500);
    }

    /**
     * 清除叠加显示
     */
    private void clearOverlay() {
        // switchMode posts this 500 ms after each mode change, to clear the cell selection, target
        // and background left by the previous mode.
        osdView.setCellSelection(-1, 0, false);
        osdView.setActiveTarget(null, false);
        osdView.setBitmapBg(null, false);
        osdView.postInvalidate();
    }

    /**
     * The post* helpers take a pooled Message, fill what/arg1/arg2/obj and send it to
     * MessageHandler, which interprets the ids. Processors receive this controller in their
     * constructors and can report through these.
     */
    public void postMessageObj(int messageId, Object obj) {
        Message msg = handler.obtainMessage();
        msg.what = messageId;
        msg.obj = obj;
        handler.sendMessage(msg);
    }

    public void postMessageWithArgs(int messageId, int arg1, int arg2) {
        Message msg = handler.obtainMessage();
        msg.what = messageId;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        handler.sendMessage(msg);
    }

    public void postMessageWithObj(int messageId, int arg1, int arg2, Object obj) {
        Message msg = handler.obtainMessage();
        msg.what = messageId;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        msg.obj = obj;
        handler.sendMessage(msg);
    }

    public void postMessageArg(int messageId, int arg1) {
        Message msg = handler.obtainMessage();
        msg.what = messageId;
        msg.arg1 = arg1;
        handler.sendMessage(msg);
    }

    public void postEmptyMessage(int messageId) {
        handler.sendEmptyMessage(messageId);
    }

    public void postMessageWithArgAndObj(int messageId, int arg, Object obj) {
        Message msg = handler.obtainMessage();
        msg.what = messageId;
        msg.arg1 = arg;
        msg.obj = obj;
        handler.sendMessage(msg);
    }

    /**
     * Null until a preview-size chooser has run. Afterwards it is the last list the library
     * offered.
     */
    public List<Size> getPreviewSizes() {
        return previewSizes;
    }

    /**
     * With a processor active, the processor is asked for its output and a shutter click plays;
     * the MediaActionSound is created once and reused. Without one, a remote frame is saved or a
     * local picture goes to onPictureTaken.
     */
    public void takePhoto() {
        if (processor != null) {
            processor.requestOutput();
            if (shutterSound == null) {
                shutterSound = new MediaActionSound();
            }
            shutterSound.play(MediaActionSound.SHUTTER_CLICK);
        } else {
            // 拍照处理
            if (remoteMode) {
                // In remote mode a copy of the current background frame is saved, if it is still
                // valid: the view owns the frame, and the save task recycles what it saved.
                Bitmap bmp = osdView.getBitmapBg();
                if (bmp != null && !bmp.isRecycled()) {
                    savePhoto(bmp.copy(bmp.getConfig(), false));
                }
            } else {
                cameraView.takePicture();
            }
        }
    }
    private List<Size> previewSizes = null;

    /**
     * The photo size is applied before switchMode(0), which acts only while the parser is busy.
     * lastOpenTime is set after the switch, so only later switches see it. The screen is kept on
     * in both local and remote mode.
     */
    public void startCapture() {
        if (!remoteMode) {
            if (cameraView != null) {
                applyPhotoPreviewSize();
                switchMode(0);

                lastOpenTime = System.currentTimeMillis();
            }
        }

        Activity activity = getActivity();
        if (activity != null) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Releases the processor the same way switchMode does, resets every overlay element and sets
     * currentMode to -1. The next switchMode then does a full setup and reopens the camera.
     */
    public void stopCamera() {
        closeCamera();
        if (processor != null) {
            FrameProcessor2 faceDetector = processor;
            processor = null;
            synchronized (frameLock) {
                faceDetector.release();
            }
        }
        osdView.setCellSelection(-1, 0, false);
        osdView.setActiveTarget(null, false);
        osdView.setBitmapBg(null, false);
        osdView.setCrossEnable(false);
        osdView.setTopText(null, false);
        osdView.setGridEnabled(false);
        osdView.invalidate();
        currentMode = -1;

        clearResult();
        Activity activity = getActivity();
        if (activity != null) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    private MediaActionSound shutterSound = null;

    public Facing getFacing() {
        return cameraView.getFacing();
    }

    /**
     * Written only inside synchronized setBrightness and read without a lock by getBrightness;
     * volatile makes the new value visible.
     */
    private volatile float brightness;

    public int getCurrentMode() {
        return currentMode;
    }

    public Handler getHandler() {
        return handler;
    }

    /**
     * Acts only when no mode is set (currentMode -1). On API 23 and later, torch mode is set on
     * the first camera id. Older versions open a legacy Camera and keep it in legacyCamera until
     * the torch is turned off, then release it. A second "on" while it is held does nothing.
     */
    public void setTorch(boolean on) {

        if (currentMode != -1) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)//安卓6.0用给的api
        {
            Context context = getAppContext();
            if (context == null) {
                return;
            }
            CameraManager camManager = (CameraManager) context
                    .getSystemService(Context.CAMERA_SERVICE);
            String cameraId = null;//第一个摄像头ID
            try {
                String[] camId = camManager.getCameraIdList();//获取手机所有摄像头
                cameraId = camId[0];
                camManager.setTorchMode(cameraId, on);//打开/关闭手电筒
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        } else {// 安卓6.0之前用这个
            if (legacyCamera == null && on) {// 创建Camera对象并开启闪光灯
                legacyCamera = Camera.open();
                Camera.Parameters param = legacyCamera.getParameters();
                param.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                legacyCamera.setParameters(param);
            } else if (legacyCamera != null && !on) {// 关闭闪光灯并释放
                Camera.Parameters param = legacyCamera.getParameters();
                param.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                legacyCamera.setParameters(param);
                legacyCamera.release();
                legacyCamera = null;
            }
        }
    }

    private android.hardware.Camera legacyCamera = null;

    public float getBrightness() {
        return brightness;
    }

    /**
     * Values above 1 become 1. Negative values are replaced by the AI threshold percentage / 100,
     * for example 65 → 0.65, or by 0.8 when there are no settings. Values from 0 to 1 are stored
     * unchanged.
     */
    public synchronized void setBrightness(float aiBrightness) {
        if (aiBrightness > 1.f) {
            aiBrightness = 1.f;
        } else if (aiBrightness < 0) {
            AppSettings settings = AppSettings.getInstance();
            if (settings != null) {
                aiBrightness = settings.getAiThreshold() / 100.f;
            } else {
                aiBrightness = 0.8f;
            }
        }

        this.brightness = aiBrightness;
    }

    public double getAspectRatio() {
        return aspectRatio;
    }

    public CameraView getCameraView() {
        return cameraView;
    }

    /**
     * Changes only the flag and the bottom text. It neither closes the camera nor switches mode;
     * scheduleCameraOpen reads the flag at call time.
     */
    public void setRemoteMode(boolean remoteMode) {
        this.remoteMode = remoteMode;
        if (remoteMode) {
            osdView.setBottomText("网络获取中...", true);
        } else {
            osdView.setBottomText(null, true);
        }
    }

    public boolean isRemoteMode() {
        return remoteMode;
    }

    public LocalService getService() {
        return service;
    }

    /**
     * Binds the stream right away, so the service's current connection starts delivering frames.
     */
    public void setService(LocalService service) {
        this.service = service;
        bindStream();
    }

    public void sendBitmapToProcessor(Bitmap pic) {
        if (processor != null) {
            processor.processBitmap(pic);
        }
    }

    /**
     * DeviceConnector listener. The parameter shadows the field and is passed on as the isMqtt
     * flag. Frames that arrive while the controller is not in remote mode are recycled at once
     * instead of shown.
     */
    public void onRemoteFrame(@Nullable Bitmap pic, boolean remoteMode) {
        if (pic == null) {
            return;
        }

        if (this.remoteMode) {
            showRemoteResult(pic, remoteMode);
        } else {
            pic.recycle();
        }
    }

    public CustomControlPage getPhotoHelper() {
        BitBlocklyActivity activity = activityRef.get();
        if (activity != null) {
            return activity.getBlocklyUiController().getCtrlPanel();
        }
        return null;
    }

    public JSParser getParser() {
        BitBlocklyActivity activity = getActivity();
        if (activity == null) {
            return null;
        }
        return activity.getJsParser();
    }

    /**
     * Clears the pending request first. An enabled MQTT camera takes priority over the stream
     * connector. If neither is available, nothing else happens.
     */
    public void takeRemotePhoto() {
        remoteCaptureRequested = false;
        CustomControlPage parent = getPhotoHelper();
        if (parent == null) {
            return;
        }
        JSParser parser = getParser();
        if (parser != null && parser.isMqttCameraEnabled()) {
            parent.startWaiting(50);
            parser.takeMqttPhoto();
        } else if (streamClient != null) {
            parent.startWaiting(5);
            streamClient.runPendingCommand();
        }
    }

    /**
     * streamClient is replaced by the current connection even when that is null. The listener is
     * attached only to a non-null connection, so calling this again after a reconnect rebinds.
     */
    public void bindStream() {
        if (this.service == null) {
            return;
        }
        DeviceConnector connection = service.getConnection();
        this.streamClient = connection;
        if (connection != null) {
            connection.setBitmapListener(this::onRemoteFrame);
        }
    }

    /**
     * The bitmap goes to the processor first, then becomes the overlay background. The label reads
     * "远程 " for MQTT and "局域网 " otherwise, followed by the HH:mm:ss time.
     */
    public void showRemoteResult(Bitmap bitmap, boolean isMqtt) {
        if (bitmap != null) {
            sendBitmapToProcessor(bitmap);
        }

        osdView.setBottomText((isMqtt ? "远程 " : "局域网 ") + timeFormat.format(new Date()), false);
        osdView.setBitmapBg(bitmap, true);
    }

    /**
     * The task recycles the bitmap after saving, so callers must pass one they no longer use;
     * takePhoto passes a copy. The pending name applies to this photo only.
     */
    public void savePhoto(Bitmap pic) {
        photoQueue.execute(new SavePhotoTask(pic, pendingPhotoName));
        pendingPhotoName = "";
    }

    /**
     * Holds either JPEG bytes or a Bitmap and runs on photoQueue, one save after another.
     */
    private class SavePhotoTask implements Runnable {

        private byte[] jpegData = null;
        private Bitmap bitmap = null;
        private final String fileSuffix;

        public SavePhotoTask(byte[] data, String suffix) {
            super();
            jpegData = data;
            fileSuffix = suffix;
        }

        public SavePhotoTask(Bitmap bitmap, String suffix) {
            super();
            this.bitmap = bitmap;
            fileSuffix = suffix;
        }

        @Override
        public void run() {
            BitBlocklyActivity activity = activityRef.get();

            try {
                // One folder per month with a subfolder per day under AppConfig.pictureDir. mkdirs
                // creates any missing levels.
                String dirName = AppConfig.pictureDir
                        + new SimpleDateFormat("/yyyy-MM/dd/", Locale.CHINA).format(new Date());
                new File(dirName).mkdirs();
                // hh is the 12-hour clock field (01–12). SSS adds milliseconds, so photos taken in
                // the same second get different names.
                String fileName = dirName
                        + new SimpleDateFormat("yyyy-MM-dd_hh-mm-ss_SSS", Locale.CHINA).format(new Date())
                        + ".jpg";
                // A non-empty suffix is drawn as a watermark, with JPEG bytes decoded first. With
                // no suffix, bytes are written unchanged and a bitmap is encoded as JPEG.
                if (fileSuffix.length() > 0) {
                    // 加上文字后保存
                    if (bitmap == null) {
                        bitmap = BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length);
                    }
                    BitmapUtils.saveJpeg(BitmapUtils.drawWatermark(bitmap, fileSuffix), fileName);
                } else if (bitmap == null) {
                    // JPEG数据直接保存文件
                    FileUtils.writeBytes(jpegData, fileName);
                } else {
                    // 直接保存Bitmap
                    BitmapUtils.saveJpeg(bitmap, fileName);
                }
                jpegData = null;

                // 通知图库更新
                FileUtils.notifyMediaScanner(activity, fileName);
            } catch (Exception ex) {
                // Any failure shows its message as a toast. The recycling below still runs.
                DialogHelper.showToastText(ex.getLocalizedMessage());
            }
            // Recycles the given or decoded bitmap whether or not saving succeeded.
            if (bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }
        }
    }

    public String getModelName() {
        return modelName;
    }

    public String getOutputNode() {
        return outputNode;
    }

    public Set<Integer> getSelectedIndices() {
        return selectedIndices;
    }

    public ArrayList<String> getLabels() {
        return labels;
    }

    public CodeText getSensorHelper() {
        return sensorHelper;
    }

    public ComponentFactory getMessageStore() {
        return messageStore;
    }

    /**
     * Resets the model name, selection, labels and output node first. A null fileName just leaves
     * them reset. The config's "outnet" value overrides the output node, and labels then refers to
     * the config's own list. The labels argument is a "|"-separated set of names mapped to indices
     * in that list. Example: with [cat, dog, person], "dog||bird|cat" selects {1, 0}; empty and
     * unknown names are skipped.
     */
    public void loadModel(String fileName, String labels) {
        this.modelName = fileName;
        this.selectedIndices.clear();
        this.labels.clear();
        outputNode = "output";
        if (fileName != null) {
            AIModelManageActivity.ModelConfig info = AIModelManageActivity.loadModelConfig(fileName);
            if (info != null) {
                Object value = info.values.get("outnet");
                if (value != null) {
                    outputNode = (String) value;
                }
                this.labels = info.labels;
                if (labels != null) {
                    String[] list = labels.split("\\|");
                    for (String label : list) {
                        if (label.length() > 0) {
                            int index = this.labels.indexOf(label);
                            if (index >= 0) {
                                this.selectedIndices.add(index);
                            }
                        }
                    }
                }
            } else {
                // 找不到当前模型
                postEmptyMessage(19);

                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                DialogHelper.showTwoButtonDialog(activity,
                        "选择的物体跟踪模型不正常，请在AI模型管理界面重新下载该模型。",
                        "提示", "管理模型", v -> StopModelManageActivity(activity, v),
                        activity.getString(android.R.string.cancel), null);

            }
        }
    }

    /**
     * Button handler for that dialog. It starts AIModelManageActivity and does not use the clicked
     * view.
     */
    private static void StopModelManageActivity(Activity activity, View v) {
        Intent intent = new Intent(activity, AIModelManageActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Must be called before setListener, which iterates this list.
     */
    public void setProcessors(ArrayList<ComponentView<?>> processors) {
        this.processors = processors;
    }

    private ArrayList<ComponentView<?>> processors;

    public FrameProcessor2 getProcessor() {
        return processor;
    }

    public FaceRecognizer getFaceRecognizer() {
        return faceRecognizer;
    }

    /**
     * Looks the token up in the service's device monitor. Returns null when no service is set.
     */
    public BitFrameDecoder findCommand(String token) {
        if (service == null) {
            return null;
        }
        return service.getMonitor().getDevice(token);
    }

    /**
     * -1, the default, means no size has been chosen yet, and the chooser then picks one
     * automatically.
     */
    public int getAiSourceIndex() {
        return AppConfig.getSensorPrefs().getInt("aiCameraSourceIndex", -1);
    }

    /**
     * With applyImmediately, currentMode is reset so switchMode rebuilds the current mode, which
     * re-runs the size chooser.
     */
    public void setAiSourceIndex(int index, boolean applyImmediately) {
        SharedPreferences.Editor editor = AppConfig.getSensorPrefsEditor();
        editor.putInt("aiCameraSourceIndex", index).apply();

        if (applyImmediately) {
            int old = currentMode;
            currentMode = -1;
            switchMode(old);
        }
    }

    public int getPhotoSourceIndex() {
        return AppConfig.getSensorPrefs().getInt("photoCameraSourceIndex", -1);
    }

    public void setPhotoSourceIndex(int index, boolean applyImmediately) {
        SharedPreferences.Editor editor = AppConfig.getSensorPrefsEditor();
        editor.putInt("photoCameraSourceIndex", index).apply();
        if (applyImmediately) {
            forceSwitchMode(currentMode);
        }
    }

    public boolean isAutoFlash() {
        return AppConfig.getSensorPrefs().getBoolean("cameraAutoFlash", false);
    }

    /**
     * Reads the flash back after setting it. The preference is saved only if the library kept the
     * requested value. Otherwise, or with no camera view, a toast reports it.
     */
    public void setFlashEnabled(boolean isChecked) {
        Flash flash = Flash.OFF;
        if (cameraView != null) {
            if (isChecked) {
                flash = Flash.AUTO;
            }
            cameraView.setFlash(flash);
            // 看看设置是否成功
            if (cameraView.getFlash() == flash) {
                // 设置成功，保存 PREF
                SharedPreferences.Editor editor = AppConfig.getSensorPrefsEditor();
                editor.putBoolean("cameraAutoFlash", isChecked).apply();
                return;
            }
        }

        DialogHelper.showToastText("当前不支持开启闪光灯！");
    }


    /**
     * Resetting currentMode skips the same-mode shortcut and makes needStartVideo true. The
     * processor is rebuilt and the camera reopened, provided the parser is busy. If it is not,
     * currentMode stays -1.
     */
    public void forceSwitchMode(int mode) {
        currentMode = -1;
        switchMode(mode);
    }

    /**
     * Applies the saved preference. If AUTO reads back as OFF, the preference is cleared so later
     * photo-mode switches stop asking for it.
     */
    private void applyFlashMode() {

        boolean isChecked = isAutoFlash();
        if (cameraView != null) {
            cameraView.setFlash(isChecked ? Flash.AUTO : Flash.OFF);
            // 看看设置是否成功
            if (isChecked && cameraView.getFlash() == Flash.OFF) {
                // 设置失败
                SharedPreferences.Editor editor = AppConfig.getSensorPrefsEditor();
                editor.putBoolean("cameraAutoFlash", false).apply();
            }
        }
    }

    public int getOrientation() {
        return orientation;
    }

    /**
     * Sampling rate of the phone sensors a program opens (MessageHandler message 5 starts them
     * with getOrientation()): SensorManager.SENSOR_DELAY_FASTEST (0) when fast, else
     * SENSOR_DELAY_GAME (1), the initial value.
     */
    public void setSampleFast(boolean fast) {
        orientation = fast ? 0 : 1;
    }

    /**
     * Writes the same field as setSampleFast, so whichever of the two runs last decides what
     * getOrientation returns.
     */
    public void setFrontFacing(boolean frontFacing) {
        if (frontFacing) {
            // 前置摄像头，自拍模式
            this.orientation = 0;
        } else {
            // 后置
            this.orientation = 1;
        }
    }

    public AccelerometerPage getTrackerState() {
        BitBlocklyActivity activity = activityRef.get();
        if (activity != null) {
            return activity.getBlocklyUiController().getDevicePanel();
        }
        return null;
    }

    public void setFacing(Facing facing) {
        cameraView.setFacing(facing);
    }

    public boolean isBackFacing() {
        return cameraView.getFacing() == Facing.BACK;
    }

    /**
     * Does nothing until the face model is ready. Detector and recognizer are each built once from
     * the model folder. If one fails to load, its field stays null and the next call tries again.
     */
    public void startFaceRecognize() {
        if (!FaceManageActivity.isModelReady()) {
            return;
        }

        if (faceDetector == null) {
            try {
                this.faceDetector = new ServiceHelper(FaceManageActivity.getModelDir());
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        if (faceRecognizer == null) {
            try {
                faceRecognizer = new FaceRecognizer(FaceManageActivity.getModelDir());
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    public ServiceHelper getFaceDetector() {
        return faceDetector;
    }

    /**
     * The name is drawn as a watermark on the next saved photo only, then cleared.
     */
    public void setPendingPhotoName(String name) {
        pendingPhotoName = name;
    }

    /**
     * Has an effect only while colour tracking (a ColorTracker) is the active processor.
     */
    public void setColorIndex(int index) {
        if (processor != null && processor instanceof ColorTracker) {
            ((ColorTracker) processor).setColor(index);
        }
    }

    public StringMatcher getCallback() {
        return callback;
    }

    /**
     * Also gives every registered component the new matcher, so setProcessors must run first.
     */
    public void setListener(StringMatcher m) {
        callback = m;
        for (ComponentView<?> pageItem : processors) {
            pageItem.setWorkspace(m);
        }
    }

    public CameraOSDView getOsdView() {
        return osdView;
    }

    public org.opencv.core.Size getFrameSize() {
        return frameSize;
    }

    /**
     * Ignored unless remote mode is on and a stream connector is bound.
     */
    public void requestRemoteCapture() {
        if (streamClient != null && remoteMode) {
            remoteCaptureRequested = true;
        }
    }

    public boolean isRemoteCaptureRequested() {
        return remoteCaptureRequested;
    }

    /**
     * Returns the program document's isLandscape() value, or false once the activity is gone.
     */
    public boolean isAsrEnabled() {
        BitBlocklyActivity activity = getActivity();
        if (activity != null) {
            return activity.getProgramDocument().isLandscape();
        }
        return false;
    }
}
