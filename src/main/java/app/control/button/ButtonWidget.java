/*
 * Renders one button component of a block program and carries out the commands written into its
 * text. Highlighting the button runs applyCommand, which parses a prefixed command (p#, i#, m#,
 * s#, z#, a#, r#, d#, q# or l#). It updates the ButtonModel and sets change flags or
 * pendingSource. updateView later uses those flags to animate alpha and rotation, redo the layout,
 * load an image, video, web page, QR code, drawn shape or camera overlay, and render the label.
 * Touch and drag input reach the workspace matcher as button:<index>:down, :drag and :up events,
 * and collision queries compare rotated screen rectangles of two buttons.
 */
package app.control.button;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.Log;
import android.util.Size;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.daltavex.bitblockly.StringMatcher;
import com.daltavex.bitblockly.ui.BitBlocklyActivity;
import com.daltavex.bitblockly.ui.BlocklyInputDialog;
import com.daltavex.bitcore.AppConfig;
import com.daltavex.bitsensorctrlcenter.utils.ui.LedTextView;
import com.daltavex.bitmaker.R;
import com.daltavex.bitsensorctrlcenter.bitbasic.ui.ProjectBrowserActivity;
import com.daltavex.bitsensorctrlcenter.utils.ui.CameraOSDView;
import com.daltavex.bitsensorctrlcenter.utils.ui.DraggableView;
import com.bumptech.glide.Glide;
import com.otaliastudios.cameraview.controls.Facing;
import com.plattysoft.leonids.ParticleSystem;
import com.universalvideoview.UniversalVideoView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.daltavex.bitsensorctrlcenter.dialog.WebViewDialog;

import menu.PopupMenuItem;

import cache.CacheSignature;

import text.TextConverter;

import tyrantgit.explosionfield.ExplosionField;

import app.ui.BitfontTagHandler;
import app.ui.ViewAnimator2;

import app.util.AppUtils2;
import app.util.DialogHelper;
import app.util.MediaLink;
import app.util.ViewSizeUtils;

import app.vision.ColorTracker;
import app.vision.FrameProcessor2;

/**
 * 按键部件视图：负责按键的显示、触摸交互，以及执行按键指令（位置、大小、透明度、旋转、图像、视频、网页、摄像头等）。
 */
public class ButtonWidget extends ComponentView<ButtonModel> {
    /**
     * Supplies the context, handler, activity, camera, OSD view and remote-mode state; every
     * camera start, stop and facing change made here goes through it.
     */
    private final CameraController host; // 宿主角色控制器
    private View ctrlView; // 视图
    /**
     * Pixel size of the image currently shown, or null when unknown. The shape and image branches
     * of updateView use it as the aspect ratio when the model's width or height is negative.
     */
    private Size imageSize = null; // 图形大小
    /**
     * Written by applyCommand (i# and q#) and read and cleared by updateView. It is volatile, so a
     * value written on one thread is visible to the thread that runs updateView.
     */
    private volatile String pendingSource = null; // 未载入的图形或视频
    /**
     * The source last kept by updateView. A repeated image source is not reloaded, a repeated
     * video that is still playing is left alone, and a repeated web source is reloaded or re-run
     * rather than loaded again.
     */
    private String loadedSource = null; // 已载入的图形或视频
    /**
     * These change flags are set by applyCommand or by fadeOut, fillCanvas and requestRefresh, and
     * updateView clears each one once it has applied it.
     */
    private boolean alphaChanged = false;
    private boolean rotationChanged = false;
    private boolean sizeChanged = false; // 大小(位置)发生了变化
    private boolean refreshPending = false; // 按键刷新（抖动）
    /**
     * Text for the next QR bitmap, set by q#. An i# command clears it.
     */
    private String qrText = null; // 二维码文本内容
    /**
     * Only controls the half-alpha press feedback in onTouch; down and up events are reported
     * whatever its value.
     */
    private boolean touchEnabled = true;
    private View overlayView = null; // 摄像头画面视图
    // 视频播放器
    private UniversalVideoView videoView = null;
    // LED文本
    private LedTextView ledView = null;
    // 网页视图
    private WebView webView = null;
    /**
     * True until the first label render; BitfontTagHandler.applyBitfont runs once per view, on
     * that first render only.
     */
    private boolean fontApplied = true;
    /**
     * Set to true by fillCanvas and never cleared here. When true, getScreenRect returns the whole
     * canvas, touches do not dim the view, setDraggable shows the hide menu, and scale type 1
     * crops instead of fitting.
     */
    private boolean filled = false; // 填满画布
    private boolean explodePending = false; // 按钮将要爆炸
    /**
     * Raised by showTextEditor and showChoiceMenu. It is lowered when text is inserted or the
     * dialog or popup is dismissed, which releases their polling loop.
     */
    private boolean dialogWaiting = false; // 弹窗等待中
    private boolean clampX = true; // 中心x的偏移量超出时循环回绕
    private boolean clampY = true; // 中心y的偏移量超出时循环回绕
    /**
     * Both LED values are set by the l# command and passed to the LedTextView at the next label
     * update.
     */
    private int paintColor = Color.RED; // LED文字颜色
    private boolean drawBg = false; // LED绘制背景
    /**
     * 最后加载的图片路径，用于重新加载
     */
    private String lastImagePath = null;

    /**
     * Names accepted by kb: sources for keys other than single letters and digits. sendKeyByName
     * lowercases the name before the lookup, so "Enter" and "ENTER" both reach KEYCODE_ENTER.
     */
    private static final Map<String, Integer> keyCodeMap = new HashMap<>();

    static {
        keyCodeMap.put("up", KeyEvent.KEYCODE_DPAD_UP); // 上
        keyCodeMap.put("down", KeyEvent.KEYCODE_DPAD_DOWN); // 下
        keyCodeMap.put("left", KeyEvent.KEYCODE_DPAD_LEFT); // 左
        keyCodeMap.put("right", KeyEvent.KEYCODE_DPAD_RIGHT); // 右
        keyCodeMap.put("enter", KeyEvent.KEYCODE_ENTER); // 回车
        keyCodeMap.put("space", KeyEvent.KEYCODE_SPACE); // 空格
        keyCodeMap.put("esc", KeyEvent.KEYCODE_ESCAPE); // 退出
        keyCodeMap.put("pgup", KeyEvent.KEYCODE_PAGE_UP); // 上一页
        keyCodeMap.put("pgdown", KeyEvent.KEYCODE_PAGE_DOWN); // 下一页
        keyCodeMap.put("tab", KeyEvent.KEYCODE_TAB); // 切换
        keyCodeMap.put("del", KeyEvent.KEYCODE_FORWARD_DEL); // 删除
        keyCodeMap.put("backsapce", KeyEvent.KEYCODE_DEL); // 退格
        keyCodeMap.put("f1", KeyEvent.KEYCODE_F1); // f1
        keyCodeMap.put("f2", KeyEvent.KEYCODE_F2); // f2
        keyCodeMap.put("f3", KeyEvent.KEYCODE_F3); // f3
        keyCodeMap.put("f4", KeyEvent.KEYCODE_F4); // f4
        keyCodeMap.put("f5", KeyEvent.KEYCODE_F5); // f5
        keyCodeMap.put("f6", KeyEvent.KEYCODE_F6); // f6
        keyCodeMap.put("f7", KeyEvent.KEYCODE_F7); // f7
        keyCodeMap.put("f8", KeyEvent.KEYCODE_F8); // f8
        keyCodeMap.put("f9", KeyEvent.KEYCODE_F9); // f9
        keyCodeMap.put("f10", KeyEvent.KEYCODE_F10); // f10
        keyCodeMap.put("f11", KeyEvent.KEYCODE_F11); // f11
        keyCodeMap.put("f12", KeyEvent.KEYCODE_F12); // f12
    }

    /**
     * 角色视图构建函数
     *
     * @param host        宿主角色控制器
     * @param button 按键数据
     */
    public ButtonWidget(CameraController host, ButtonModel button) {
        // The base view is built from host's application context, so dialogs and the web view use
        // host.getActivity() instead.
        super(host.getAppContext(), button);
        this.host = host;
    }

    /**
     * The clampX and clampY flags decide whether an m# move past the canvas edge wraps the centre
     * back in (see clampOffsetX).
     */
    public void setClampX(boolean b) {
        this.clampX = b;
    }

    public void setClampYEnabled(boolean b) {
        this.clampY = b;
    }

    /**
     * Puts the typed text inside the same HTML wrapper the old label had. For the prefix "<font
     * color=red>", the closing part becomes "<font>" and then "</font>", so typing Hi gives "<font
     * color=red>Hi</font>".
     */
    private void onInsertText(String htmlPrefix, ButtonModel button, String text) {
        if (htmlPrefix.length() > 0) {
            button.setText(htmlPrefix + text + htmlPrefix.replaceAll("<font [^>]*?>", "<font>").replaceAll("<", "</"));
        } else {
            button.setText(text);
        }
        // Setting the highlight runs applyCommand on the new text, so text typed as a command,
        // such as p#10#20, is carried out at once.
        setHighlighted(true);
        // Clearing the flag ends the polling loop in showTextEditor when it was opened with
        // isManual.
        dialogWaiting = false;
    }

    private void onTextDialogDismiss() {
        dialogWaiting = false;
    }

    /**
     * Anchors the input dialog on this button's root view; it is posted through host's handler
     * when showTextEditor is waiting.
     */
    private void showTextDialog(BlocklyInputDialog inputDialog) {
        inputDialog.show(getView());
    }

    /**
     * Decides from the type of the viewCtrl child: LED text can be resized and a plain TextView
     * cannot. A layout without viewCtrl, or with any other view type, counts as resizable.
     */
    @Override
    protected boolean isSizeChangeable() {
        View v = getView().findViewById(R.id.viewCtrl);
        if (v != null) {
            if (v instanceof LedTextView) {
                return true;
            } else if (v instanceof TextView) {
                return false;
            }
        }
        return true;
    }

    /**
     * ctrlView falls back from viewCtrl to imageView to the root. Many later calls change its
     * alpha and visibility, so it must never stay null after inflation.
     */
    @Override
    protected View inflateView() {
        View view = super.inflateView();
        ctrlView = view.findViewById(R.id.viewCtrl);
        if (ctrlView == null) {
            ctrlView = view.findViewById(R.id.imageView);
        }
        if (ctrlView == null) {
            ctrlView = view;
        }
        // Only buttons whose index appears in host.interactiveKeys get the touch listener. The
        // others are made non-focusable and non-clickable, so touches pass through them.
        if (host.interactiveKeys.contains(getComponent().getIndex())) {
            enableTouch();
        } else {
            ctrlView.setFocusable(false);
            ctrlView.setClickable(false);
            setTouchEnabled(false);
        }
        return view;
    }

    /**
     * Returns the button's area in canvas units. In a non-zero camera mode with an overlay it is
     * the OSD active rectangle, converted from px to dp and shifted by the button's top-left
     * corner. If the active rectangle is null the result is null, and the collision methods then
     * report no contact.
     */
    public Rect getScreenRect() {
        ButtonModel button = getComponent();
        if (host.getCurrentMode() != 0 && overlayView != null) {
            // 对象区域
            CameraOSDView osdView = host.getOsdView();
            Rect rectActive = osdView.getActiveRect();
            if (rectActive == null) return null;
            // 按钮位置
            int buttonLeft = Math.round(button.getX() - button.getWidth() / 2);
            int buttonTop = Math.round(button.getY() - button.getHeight() / 2);
            return new Rect(
                    AppUtils2.pxToDp(osdView.getContext(), rectActive.left) + buttonLeft,
                    AppUtils2.pxToDp(osdView.getContext(), rectActive.top) + buttonTop,
                    AppUtils2.pxToDp(osdView.getContext(), rectActive.right) + buttonLeft,
                    AppUtils2.pxToDp(osdView.getContext(), rectActive.bottom) + buttonTop
                );
        }
        // A filled button covers the whole inherited size, without dividing by scale.
        if (isFilled()) {
            return new Rect(0, 0, size.getWidth(), size.getHeight());
        }
        // Corners are the centre plus or minus half the size, multiplied by the model scale. For
        // example, x=100, y=50, w=40, h=20 at scale 2 give (160, 80, 240, 120).
        float tlx = (button.getX() - button.getWidth() / 2) * button.getScaleX();
        float tly = (button.getY() - button.getHeight() / 2) * button.getScaleY();
        float brx = (button.getX() + button.getWidth() / 2) * button.getScaleX();
        float bry = (button.getY() + button.getHeight() / 2) * button.getScaleY();
        return new Rect(Math.round(tlx), Math.round(tly), Math.round(brx), Math.round(bry));
    }

    public String getLoadedSource() {
        return loadedSource;
    }

    public boolean isFilled() {
        return filled;
    }

    public boolean hasOverlay() {
        return (overlayView != null);
    }

    /**
     * Switches this button's camera overlay and the host's remote mode together. A null overlay
     * tears the camera down. Changing between local and remote closes the camera first. A request
     * for the same mode keeps the current view attached and only restarts colour tracking.
     * Otherwise the old overlay is stopped and removed, and the new one fills viewContainer.
     */
    private void setOverlay(View overlay, View root, boolean isRemote) {
        boolean change = true;
        // An overlay already exists: decide whether the camera pipeline has to be restarted
        // (change stays true) or can be reused (change becomes false).
        if (this.overlayView != null) {
            if (overlay == null) {
                // 该按键关闭窗口，则停止摄像头
                host.stopCamera();
                // The view is removed while overlayView still points at it, because removeOverlay
                // works through that field.
                removeOverlay();
                this.overlayView = null;
            } else if (host.isRemoteMode()) {
                // 该按键原来是远程模式
                if (!isRemote) {
                    // 本地模式启动摄像头，先关闭远程图传
                    host.closeCamera();
                } else {
                    // 仍然是远程模式，则无需操作摄像头
                    change = false;
                }
            } else if (isRemote) {
                // 原来是本地模式，但需要远程模式，则先关闭摄像头
                host.closeCamera();
            } else {
                change = false;
            }
            // Each branch with an existing overlay ends by recording the requested mode, including
            // when it goes back to local after a close.
            host.setRemoteMode(isRemote);
        } else if (overlay != null) {
            // 该按键是首次设置窗口
            host.setRemoteMode(isRemote);
        }
        // Reuse path: the view is not re-added, because the same camera view is already in the
        // container.
        if (!change) {
            this.overlayView = overlay;
            FrameProcessor2 processor = host.getProcessor();
            if (processor instanceof ColorTracker) {
                ((ColorTracker) processor).startTracking();
            }
            return;
        }
        // Stops the old camera before the new view is attached, so two captures never run against
        // one view.
        if (this.overlayView != null) {
            host.stopCamera();
        }
        this.overlayView = overlay;
        // removeOverlay runs after overlayView has been replaced, so it detaches the new view from
        // any earlier parent before it is added again.
        removeOverlay();
        if (overlay != null) {
            ViewGroup viewContainer = root.findViewById(R.id.viewContainer);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            viewContainer.addView(overlay, params);
        }
    }

    /**
     * Detaches overlayView from whatever ViewGroup holds it; does nothing when overlayView is null
     * or has no parent.
     */
    private void removeOverlay() {
        if (overlayView != null) {
            ViewParent parent = overlayView.getParent();
            if (parent instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) parent;
                vg.removeView(overlayView);
            }
        }
    }

    /**
     * Moves the centre by offsetX in model units. When the centre passes more than half the width
     * beyond either canvas edge, it wraps to (canvas width / scaleX) minus the old x. For example,
     * with canvas 800 px, scale 2, x=390, width 40 and offset +40: 430 > 420, so x becomes 400 -
     * 390 = 10.
     */
    private float clampOffsetX(ButtonModel button, float offsetX) {
        float x = button.getX() + offsetX;
        if (size != null && clampX) {
            float w = size.getWidth() / button.getScaleX();
            if (offsetX > 0) {
                if (x > button.getWidth() / 2 + w) {
                    x = -(button.getX() - w);
                }
            } else {
                if (x < -button.getWidth() / 2) {
                    x = w - button.getX();
                }
            }
        }
        return x;
    }

    /**
     * Same wrap rule as clampOffsetX on the vertical axis. For example, with canvas height 600,
     * scaleY 1, y=10, height 20 and offset -40: -30 < -10, so y becomes 600 - 10 = 590.
     */
    private float clampOffsetY(ButtonModel button, float offsetY) {
        float y = button.getY() + offsetY;
        if (size != null && clampY) {
            float h = size.getHeight() / button.getScaleY();
            if (offsetY > 0) {
                if (y > button.getHeight() / 2 + h) {
                    y = -(button.getY() - h);
                }
            } else {
                if (y < -button.getHeight() / 2) {
                    y = h - button.getY();
                }
            }
        }
        return y;
    }

    /**
     * Builds an event string such as "button:3:down" and passes it to the workspace matcher with
     * the index "3" as its argument. With no workspace, nothing is reported.
     */
    private void reportEvent(String decorator) {
        StringMatcher matcher = getWorkspace();
        if (matcher == null) return;
        String event = "button" + ":" + getComponent().getIndex() + decorator;
        matcher.matches(event, "" + getComponent().getIndex());
    }

    /**
     * Each time the view is shown it starts empty: the image bitmap is cleared and any web view is
     * torn down. Later sources are loaded again through pendingSource.
     */
    @Override
    public void onShown() {
        super.onShown();
        View root = getView();
        ImageView imageView = root.findViewById(R.id.imageView);
        if (imageView != null) {
            imageView.setImageBitmap(null);
        }
        destroyWebView();
    }

    /**
     * Stops loading and removes the WebView from its parent before destroy(), then nulls the field
     * so loadWebPage builds a new one next time.
     */
    private void destroyWebView() {
        if (webView != null) {
            webView.stopLoading();
            ViewParent parent = webView.getParent();
            if (parent instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) parent;
                vg.removeView(webView);
            }
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
    }

    /**
     * Keeps imageSize in step with the bitmap actually displayed, so later aspect-ratio sizing
     * uses real pixel dimensions; a null bitmap resets it to unknown.
     */
    private void setBitmapAndSize(ImageView imageView, Bitmap bitmap) {
        if (bitmap != null) {
            this.imageSize = new Size(bitmap.getWidth(), bitmap.getHeight());
        } else {
            this.imageSize = null;
        }
        imageView.setImageBitmap(bitmap);
    }

    private void setPreviewBitmap(ImageView imageView, Bitmap qrBitmap) {
        setBitmapAndSize(imageView, qrBitmap);
    }

    /**
     * Runs on the daemon thread started by updateView. The bitmap is built off the handler's
     * thread, and only setting it on the ImageView is posted back. A null result leaves the
     * previous image in place.
     */
    private void loadQrBitmap(ImageView imageView) {
        Bitmap qrBitmap = AppUtils2.createQrCode(qrText, 200, 200);
        if (qrBitmap != null) {
            host.getHandler().post(() -> setPreviewBitmap(imageView, qrBitmap));
        }
    }

    /**
     * Reads the image size synchronously with a bounds-only decode, so updateView can size the
     * button right away while Glide loads the pixels asynchronously. A missing file or a null path
     * clears the image and both size fields.
     */
    private void loadImageFile(ImageView imageView, String imagePath) {
        if (imagePath != null) {
            File file = new File(imagePath);
            if (file.exists()) {
                // 只读取图片尺寸，不生成bitmap
                final BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(imagePath, options);
                // If the file cannot be decoded, BitmapFactory leaves outWidth and outHeight at
                // -1, so imageSize can hold negative dimensions.
                imageSize = new Size(options.outWidth, options.outHeight);
                lastImagePath = imagePath;
                // The signature is the file's modification time, so an edited file at the same
                // path misses Glide's cache while an unchanged one reuses it.
                Glide.with(imageView.getContext())
                        .load(imagePath)
                        .signature(new CacheSignature(file.lastModified()))
                        .into(imageView);
                return;
            }
        }
        // A missing or null path also clears lastImagePath, so a later fillCanvas reload does not
        // fetch a stale file.
        lastImagePath = null;
        imageSize = null;
        imageView.setImageBitmap(null);
    }

    /**
     * Plays a video source, creating the UniversalVideoView on first use and adding it to
     * viewContainer at full size. A null path stops playback, or does nothing if no player exists.
     * The same path as loadedSource returns early while it is playing. A different path stops the
     * old video first.
     */
    private void playVideo(String path, View root) {
        if (videoView != null) {
            if (path == null) {
                videoView.stopPlayback();
                return;
            } else if (path.equals(loadedSource)) {
                if (videoView.isPlaying()) {
                    return;
                }
            } else {
                videoView.stopPlayback();
            }
        } else {
            if (path == null) {
                return; // 无事可做。
            }
            videoView = new UniversalVideoView(getContext());
            videoView.setFitXY(true);
            ViewGroup viewContainer = root.findViewById(R.id.viewContainer);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            viewContainer.addView(videoView, params);
        }
        // Sources are relative to the directory returned by BitBlocklyActivity.getDeviceModel(). A
        // .bitlnk file holds a MediaLink, and the player is given the path stored in that link; an
        // unreadable link starts nothing.
        String filePath = BitBlocklyActivity.getDeviceModel() + "/" + path;
        if (path.endsWith(".bitlnk")) {
            MediaLink mediaLink = MediaLink.read(new File(filePath));
            if (mediaLink != null) {
                videoView.setVideoPath(mediaLink.getPath());
                videoView.start();
            }
        } else {
            videoView.setVideoPath(filePath);
            videoView.start();
        }
    }

    /**
     * Drives the button's WebView from a source string. js: runs script, kb: injects a key, a bare
     * scheme shows a blank page, and any other string is loaded as a URL. A path equal to
     * loadedSource re-runs the script or key, or reloads the page, instead of loading it again.
     */
    private void loadWebPage(String path, View root) {
        if (webView != null) {
            if (path == null) {
                destroyWebView();
                return;
            } else if (path.equals(loadedSource)) {
                // For js: sources the text after the three-character prefix is the script; for
                // example "js:alert(1)" runs "alert(1)".
                if (path.startsWith("js:")) {
                    String js = path.substring(3);
                    webView.evaluateJavascript(js, ButtonWidget::logJsResult);
                } else if (path.startsWith("kb:")) {
                    String s = path.substring(3);
                    sendKeyByName(s);
                } else {
                    webView.reload();
                }
                return;
            }
        } else {
            // The WebView is created only when there is both a path and an activity. It is
            // configured by ProjectBrowserActivity.setupWebView and fills viewContainer.
            BitBlocklyActivity activity = host.getActivity();
            if (path == null || activity == null) {
                return; // 无事可做。
            }
            webView = new WebView(activity);
            // Hardware layer rendering, with remote content debugging switched off for every
            // WebView in the process, since setWebContentsDebuggingEnabled is static.
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            WebView.setWebContentsDebuggingEnabled(false);
            ProjectBrowserActivity.setupWebView(webView, activity, null, null, activity.getRootView());
            ViewGroup viewContainer = root.findViewById(R.id.viewContainer);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            viewContainer.addView(webView, params);
        }
        if (path.equals("https://") || path.equals("http://")) {
            webView.loadUrl("about:blank");
            return;
        } else if (path.startsWith("js:")) {
            String js = path.substring(3);
            webView.evaluateJavascript(js, ButtonWidget::logJsResultOnLoad);
        } else if (path.startsWith("kb:")) {
            String s = path.substring(3);
            sendKeyByName(s);
        } else {
            if (path.endsWith(".html")) {
                String content = BitBlocklyActivity.getDeviceModel() + "/" + path;
                if (new File(content).exists()) {
                    path = "file://" + content;
                }
            }
            webView.loadUrl(path);
        }
    }

    /**
     * Stops the player if one exists; the view argument only lets it serve as a click listener.
     */
    private void stopVideo(View button) {
        if (videoView != null) {
            videoView.stopPlayback();
        }
    }

    /**
     * Play/pause for mode 2. A playing video is paused if possible, a paused one with a position
     * past zero continues, and a stopped one is resumed and started from the beginning.
     */
    private void togglePlayback(View view) {
        if (videoView.isPlaying()) {
            if (videoView.canPause()) {
                videoView.pause();
            }
        } else if (videoView.canPause() && videoView.getCurrentPosition() > 0) {
            videoView.start();
        } else {
            videoView.resume();
            videoView.start();
        }
    }

    /**
     * Returns 1 while a video is playing and 0 otherwise, including when there is no player or the
     * player throws.
     */
    public int isVideoPlaying() {
        int playing = 0;
        try {
            if (videoView != null && videoView.isPlaying()) {
                playing = 1;
            }
        } catch (Exception ignored) {
        }
        return playing;
    }

    /**
     * Lists the host's preview sizes and lets the user choose the photo or the AI source
     * resolution. It is not offered in remote mode or when no sizes are known. The current entry
     * is marked with a red label when there are fewer than 10 entries, or with a check mark in
     * longer lists.
     */
    private void showResolutionMenu(boolean usePhotoMode) {
        Activity activity = host.getActivity();
        if (activity == null) return;
        if (host.isRemoteMode()) {
            DialogHelper.showToastText("远程摄像头模式下不可设置");
            return;
        }
        List<com.otaliastudios.cameraview.size.Size> previewSizes = host.getPreviewSizes();
        if (previewSizes == null || previewSizes.size() == 0) {
            return;
        }
        int index = -1;
        String title = null;
        String message = null;
        if (usePhotoMode) {
            index = host.getPhotoSourceIndex();
            title = "拍照预览 分辨率";
            message = "拍照分辨率可以适当设置大一些，更清晰，拍照时需要更多的存储空间。" +
                    "默认480x640左右";
        } else {
            index = host.getAiSourceIndex();
            title = "AI摄像头 分辨率";
            message = "AI分辨率在保证显示效果的前提下，设置尽量小，可以提高识别速度！" +
                    "一般为240x320左右";
        }
        ArrayList<String> items = new ArrayList<>();
        // Item positions match the previewSizes indices, so the index received by onCameraChoice
        // can be passed to the host without mapping.
        for (int i = 0; i < previewSizes.size(); i++) {
            if (i == index) {
                if (previewSizes.size() < 10) {
                    items.add("<font color=red>当前: </font>" + previewSizes.get(i).toString());
                } else {
                    items.add("\u2714\ufe0e " + previewSizes.get(i).toString());
                }
            } else {
                items.add(previewSizes.get(i).toString());
            }
        }
        // Cancel uses the activity's cancel string, and a choice is sent to onCameraChoice with
        // the same photo/AI mode the menu was built for.
        DialogHelper.createItemDialog(activity, title, message, items, ((di, i) -> onCameraChoice(usePhotoMode, di, i)), activity.getString(R.string.cancel), null, true, -index).show();
    }

    /**
     * Passes the chosen list position directly to the host as the new source index for the
     * selected mode.
     */
    private void onCameraChoice(boolean usePhotoMode, DialogInterface di, int i) {
        if (usePhotoMode) {
            host.setPhotoSourceIndex(i, true);
        } else {
            host.setAiSourceIndex(i, true);
        }
    }

    private static void logJsResultOnLoad(String value) {
        Log.e("webview", value);
    }

    private static void logJsResult(String value) {
        Log.e("webview", value);
    }

    /**
     * Position 0 opens the resolution menu. Position 1 exists only in photo mode outside remote
     * mode (see showCameraSettings) and toggles auto flash. Returning true marks the click as
     * handled.
     */
    private boolean onCameraOptionClick(boolean usePhotoMode, int itemPosition, PopupMenuItem menuItem) {
        switch (itemPosition) {
            case 0:
                showResolutionMenu(usePhotoMode);
                break;
            case 1:
                // Toggles auto flash by setting it to the opposite of its current state.
                host.setFlashEnabled(!host.isAutoFlash());
                break;
        }
        return true;
    }

    /**
     * The only item hides the full-canvas button. Root alpha becomes 0 and both the drag handle
     * and ctrlView are removed from layout, so the button no longer blocks touches.
     */
    private boolean onHideMenuClick(View root, DraggableView dragView, int itemPosition, PopupMenuItem popupMenuItem) {
        if (itemPosition == 0) {
            root.setAlpha(0);
            dragView.setVisibility(View.GONE);
            ctrlView.setVisibility(View.GONE);
        }
        return true;
    }

    /**
     * Popup for a filled button, anchored on textViewInfo. It offers one item that hides the
     * full-screen button.
     */
    private void showOverlayMenu(DraggableView dragView, View clicked) {
        View contentView = getView();
        if (contentView == null) return;

        me.kareluo.ui.PopupMenuView popupMenu = new me.kareluo.ui.PopupMenuView(clicked.getContext());
        popupMenu.setOrientation(1);
        ArrayList<PopupMenuItem> items = new ArrayList<>();
        items.add(new PopupMenuItem("隐藏全屏按钮"));

        popupMenu.setMenuItems(items);
        popupMenu.setOnMenuClickListener((position, menuItem) -> onHideMenuClick(contentView, dragView, position, menuItem));
        popupMenu.show(contentView.findViewById(R.id.textViewInfo));
    }

    /**
     * In edit mode, a click opens the event blocks for this button type and index in the activity.
     */
    private void notifyComponentClick(View view) {
        BitBlocklyActivity activity = host.getActivity();
        if (activity != null) {
            activity.showComponentEventBlocks(view, ComponentFactory.ComponentType.ctrlUIComponentTypeButton, getComponent().getIndex());
        }
    }

    /**
     * Posted 500 ms after an explosion, so the control is back to full size and alpha for its next
     * appearance.
     */
    private void restoreCtrlView() {
        ctrlView.setScaleX(1f);
        ctrlView.setScaleY(1f);
        ctrlView.setAlpha(1f);
    }

    /**
     * Reports presses as :down and releases or cancels as :up, and dims the view to half alpha
     * while pressed. Returning false for move and other actions leaves them to other listeners.
     */
    private boolean onTouch(View view, MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_MOVE) return false;// 避免不需要的移动事件
        // A button faded to scale about 0 ignores touches and lets them pass through. Its alpha is
        // reset in case it had been left dimmed.
        if (getComponent().getScale() <= 0.0001) {
            view.setAlpha(1f);
            return false;
        }
        if (action == MotionEvent.ACTION_DOWN) {
            // Filled buttons, and buttons with touch feedback turned off, are not dimmed, but the
            // down event is still reported.
            if (touchEnabled && !filled) {
                view.setAlpha(0.5f);
            }
            reportEvent(":down");
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            view.setAlpha(1f);
            reportEvent(":up");
        } else {
            return false;
        }
        return true;
    }

    public void setTouchEnabled(boolean b) {
        touchEnabled = b;
    }

    /**
     * Advances the LED text by one step. It does nothing until updateView has found a LedTextView
     * and stored it in ledView.
     */
    public void scrollLedText() {
        if (ledView != null) {
            ledView.step();
        }
    }

    /**
     * Sets the two corner icons. Mode 1 is camera (close and settings), mode 2 is video (stop and
     * play/pause), and any other value hides both. Nothing changes if the layout lacks either
     * icon.
     */
    private void setButtonMode(View root, int mode) {
        ImageView imageViewClose = root.findViewById(R.id.imageViewClose);
        ImageView imageViewSetting = root.findViewById(R.id.imageViewSetting);
        if (imageViewClose != null && imageViewSetting != null) {
            if (mode == 1) {
                imageViewClose.setImageResource(R.drawable.ic_close_black_24dp);
                imageViewClose.setVisibility(View.VISIBLE);
                imageViewClose.setOnClickListener((v) -> confirmCloseCamera(root, v));
                imageViewSetting.setImageResource(R.drawable.ic_settings_white_24dp);
                imageViewSetting.setVisibility(View.VISIBLE);
                imageViewSetting.setOnClickListener((v) -> showCameraSettings(v));
            } else if (mode == 2) {
                imageViewSetting.setImageResource(R.drawable.ic_play_arrow_white_24dp);
                imageViewSetting.setVisibility(View.VISIBLE);
                imageViewSetting.setOnClickListener((v) -> togglePlayback(v));
                imageViewClose.setImageResource(R.drawable.ic_stop_white_24dp);
                imageViewClose.setVisibility(View.VISIBLE);
                imageViewClose.setOnClickListener((v) -> stopVideo(v));
            } else {
                imageViewClose.setVisibility(View.GONE);
                imageViewSetting.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Asks for confirmation before the close icon shuts down the camera.
     */
    private void confirmCloseCamera(View root, View v) {
        DialogHelper.showYesNoPopup(host.getActivity(), v, "确定要关闭摄像头吗？", true, new DialogHelper.ChoiceListener() {

            @Override
            public void onConfirm() {
                v.setVisibility(View.GONE);
                // The confirm handler runs the same teardown as the $关闭摄像头$ source: clear the
                // image, stop the video, remove the overlay, hide the icons and hide ctrlView.
                if (overlayView != null) {
                    ImageView imageView = root.findViewById(R.id.imageView);
                    setBitmapAndSize(imageView, null);
                    playVideo(null, root);
                    setOverlay(null, root, false);
                    setButtonMode(root, 0);
                    if (ctrlView.getVisibility() == View.VISIBLE) {
                        ctrlView.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onCancel() {
            }

        });
    }

    /**
     * Builds the camera settings popup. The first item sets the resolution for the current mode.
     * The flash item, with a check or cross icon showing its state, is added only for a local
     * camera in photo mode.
     */
    private void showCameraSettings(View view) {
        me.kareluo.ui.PopupMenuView popupMenu = new me.kareluo.ui.PopupMenuView(host.getActivity());
        ArrayList<PopupMenuItem> items = new ArrayList<>();
        // Mode 0 means photo preview and any other mode the AI camera. The flag is captured once,
        // so the menu acts on the mode that was current when it opened.
        boolean usePhotoMode = host.getCurrentMode() == 0;
        items.add(usePhotoMode ? new PopupMenuItem("设置拍照预览分辨率")
                : new PopupMenuItem("设置AI摄像头分辨率"));
        if (!host.isRemoteMode() && usePhotoMode) {
            PopupMenuItem flashItem = new PopupMenuItem("拍照自动闪光灯");
            if (host.isAutoFlash()) {
                flashItem.setIcon(AppUtils2.getDrawableSafe(host.getAppContext(), R.drawable.ic_check_white_24dp));
            } else {
                flashItem.setIcon(AppUtils2.getDrawableSafe(host.getAppContext(), R.drawable.ic_close_white_24dp));
            }
            items.add(flashItem);
        }
        popupMenu.setMenuItems(items);
        popupMenu.setOrientation(1);
        popupMenu.setOnMenuClickListener((position, menuItem) -> onCameraOptionClick(usePhotoMode, position, menuItem));
        popupMenu.show(view);
    }

    /**
     * Menu version of onInsertText. The chosen item's title replaces the label, inside the old
     * HTML wrapper.
     */
    private boolean onInsertTextSelected(final String htmlPrefix, ButtonModel button, int itemPosition, PopupMenuItem popupMenuItem) {
        if (htmlPrefix.length() > 0) {
            // For example, the prefix "<font color=red>" first becomes "<font>" and then
            // "</font>", which closes the tag around the chosen title.
            String htmlPostfix = htmlPrefix.replaceAll("<font [^>]*?>", "<font>").replaceAll("<", "</");
            button.setText(htmlPrefix + popupMenuItem.getTitle().toString() + htmlPostfix);
        } else {
            button.setText(popupMenuItem.getTitle().toString());
        }
        setHighlighted(true);
        dialogWaiting = false;
        return true;
    }

    private void onPopupDismiss() {
        dialogWaiting = false;
    }

    private static void showPopup(me.kareluo.ui.PopupMenuView popupMenu, View root) {
        popupMenu.show(root);
    }

    /**
     * Parses "name[,action]". A single letter or digit maps arithmetically to its key code; for
     * example "b,1" is KEYCODE_A+1 with action 1, a key-down only. Longer names go through
     * keyCodeMap, and unknown names or other single characters send nothing.
     */
    private void sendKeyByName(String param) {
        String[] args = param.split(",", 2);
        String s = args[0];
        int len = s.length();
        if (len == 0) return;
        int action = 0;
        // A missing or non-numeric action stays 0, which sendKey treats as a full down-and-up
        // press.
        if (args.length == 2) {
            try {
                action = Integer.parseInt(args[1]);
            } catch (Exception ignored) {
            }
        }
        // The lowercase conversion happens after the length is measured and before both the
        // character range checks and the map lookup, so case does not matter.
        s = s.toLowerCase();
        if (len == 1) {
            char c = s.charAt(0);
            if ('0' <= c && c <= '9') {
                sendKey(KeyEvent.KEYCODE_0 + c - '0', action);
            } else if ('a' <= c && c <= 'z') {
                sendKey(KeyEvent.KEYCODE_A + c - 'a', action);
            }
            return;
        } else {
            Integer keyCode = keyCodeMap.get(s);
            if (keyCode != null) {
                sendKey(keyCode, action);
            }
        }
    }

    /**
     * Focuses the WebView on the calling thread and then injects the key through Instrumentation
     * on a new thread, because its synchronous send methods do not run on the main thread. Action
     * 1 sends down, 2 sends up, and any other value sends a full press. A failure is logged.
     */
    private void sendKey(final int keyCode, final int action) {
        if (!webView.isFocused()) {
            webView.requestFocus();
        }
        new Thread() {
            @Override
            public void run() {
                try {
                    Instrumentation inst = new Instrumentation();
                    switch (action) {
                        case 1:
                            inst.sendKeySync(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
                            break;
                        case 2:
                            inst.sendKeySync(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
                            break;
                        default:
                            inst.sendKeyDownUpSync(keyCode);
                            break;
                    }
                } catch (Exception e) {
                    Log.e("sendKeyCode", e.toString());
                }
            }
        }.start();
    }


    /**
     * Reloads the last image from disk with a signature based on the current time. The signature
     * always differs, so Glide skips its cache, and the current drawable stays as a placeholder
     * until the new image arrives. Used after a filled button is resized.
     */
    private void reloadPreviewImage() {
        View root = getView();
        if (root == null) return;
        ImageView imageView = root.findViewById(R.id.imageView);
        if (imageView == null) return;
        if (lastImagePath != null) {
            Glide.with(imageView.getContext())
                    .load(lastImagePath)
                    .signature(new CacheSignature(System.currentTimeMillis()))
                    .placeholder(imageView.getDrawable())
                    .into(imageView);
        }
    }

    /**
     * Returns the button to its editable resting state. Rotation is reset to 0 (with a 200 ms turn
     * from the model's previous delta), the button is made fully visible, and its bounds are laid
     * out. If the bounds lie entirely off the canvas, it is pulled back to the nearest edge and a
     * warning toast is shown.
     */
    private void showControl() {
        View root = getView();
        ImageView imageViewSetting = root.findViewById(R.id.imageViewSetting);
        if (imageViewSetting != null) {
            imageViewSetting.setVisibility(View.GONE);
        }
        ButtonModel button = getComponent();
        // The rotation is set first, so the animation runs from 0 minus the model's rotation delta
        // to 0.
        button.setRotation(0);
        RotateAnimation rotateAnimation = new RotateAnimation(button.getRotation() - button.getRotationDelta(), button.getRotation(),
                RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(200);
        rotateAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        rotateAnimation.setFillAfter(true);
        root.startAnimation(rotateAnimation);
        root.setAlpha(1);
        if (ctrlView != null) {
            ctrlView.setAlpha(1);
            ctrlView.setVisibility(View.VISIBLE);
        }
        root.setVisibility(View.VISIBLE);
        // Bounds are in dp and converted to px for layout. Canvas limits are size divided by
        // scale; for example, an 800 px canvas at scaleX 2 gives sizeW 400.
        final Rect bounds = button.getBounds();
        if (size != null && bounds != null) {
            int w = AppUtils2.dpToPx(getContext(), bounds.width());
            int h = AppUtils2.dpToPx(getContext(), bounds.height());
            int l = AppUtils2.dpToPx(getContext(), bounds.left);
            int t = AppUtils2.dpToPx(getContext(), bounds.top);
            int sizeW = Math.round(size.getWidth() / button.getScaleX());
            int sizeH = Math.round(size.getHeight() / button.getScaleY());
            boolean ok = true;
            // Only bounds entirely past an edge are moved: right <= 0 goes to left 0, and left >=
            // sizeW is placed so that its right side meets the canvas edge.
            if (bounds.right <= 0) {
                l = 0;
                ok = false;
            } else if (bounds.left >= sizeW) {
                l = AppUtils2.dpToPx(getContext(), sizeW) - w;
                ok = false;
            }
            if (bounds.bottom <= 0) {
                t = 0;
                ok = false;
            } else if (bounds.top >= sizeH) {
                t = AppUtils2.dpToPx(getContext(), sizeH) - h;
                ok = false;
            }
            try {
                // Zero width and height are passed as -1 so ViewSizeUtils keeps the view's own
                // size. Buttons narrower than 33 units show their index as info text.
                if (w == 0 && h == 0) {
                    ViewSizeUtils.setSizeAndMarginScaled(root, l, t, -1, -1, button.getScaleX(), button.getScaleY());
                } else {
                    if (bounds.width() < 33) {
                        setInfoText("" + button.getIndex());
                    }
                    ViewSizeUtils.setSizeAndMarginScaled(root, l, t, w, h, button.getScaleX(), button.getScaleY());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // One toast per call, shown if either axis had to be pulled back.
            if (!ok) DialogHelper.showToastTextWithDuration("部分按钮坐标超出屏幕！", 2);
        }
    }

    /**
     * Makes ctrlView clickable and focusable and routes its touches to onTouch. The lint
     * suppression covers a touch listener that never calls performClick.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void enableTouch() {
        ctrlView.setClickable(true);
        ctrlView.setFocusable(true);
        ctrlView.setOnTouchListener((view, event) -> onTouch(view, event));
    }

    /**
     * Returns true if at least one corner of this button, after its own rotation, lies inside the
     * other button's rectangle. Mapping through the other button's inverse rotation puts the
     * corners in that button's unrotated frame, where a plain Rect test works. A scale of 0 on
     * either button returns false.
     */
    protected boolean overlapsOther(ButtonWidget buddy) {
        ButtonModel button1 = getComponent();
        ButtonModel button2 = buddy.getComponent();
        if (button1.getScale() == 0 || button2.getScale() == 0) {
            return false;
        }
        Rect rect1 = getScreenRect();
        Rect rect2 = buddy.getScreenRect();
        if (rect1 == null || rect2 == null) return false;
        Matrix mtxA = buildRotationMatrix(rect1, false);
        Matrix mtxB = buddy.buildRotationMatrix(rect2, true);
        // The eight floats are the four corners as x,y pairs: top-left, bottom-right, bottom-left,
        // top-right.
        float[] corners = new float[8];
        corners[0] = rect1.left;
        corners[1] = rect1.top;
        corners[2] = rect1.right;
        corners[3] = rect1.bottom;
        corners[4] = rect1.left;
        corners[5] = rect1.bottom;
        corners[6] = rect1.right;
        corners[7] = rect1.top;
        // The corners are rotated forward around this button's pivot, then backwards around the
        // other button's pivot.
        mtxA.mapPoints(corners);
        mtxB.mapPoints(corners);
        boolean flag = false;
        for (int i = 0; i < 4; i++) {
            flag = rect2.contains((int) corners[i * 2], (int) corners[i * 2 + 1]);
            if (flag) {
                break;
            }
        }
        return flag;
    }

    /**
     * relationMode 0 is a two-way overlap test that runs overlapsOther in both directions. Mode 1
     * needs all four corners inside the other rectangle. Mode 2 tests the centre, 3 to 6 the left,
     * right, top and bottom edge midpoints, and 7 to 10 the top-left, top-right, bottom-left and
     * bottom-right corners. Any other mode returns false.
     */
    public boolean collidesWith(ButtonWidget buddy, int relationMode) {
        if (relationMode == 0) {
            // Checking both directions also catches the case where the other button lies entirely
            // inside this one, with none of this button's corners inside it.
            return overlapsOther(buddy) || buddy.overlapsOther(this);
        }
        ButtonModel button1 = getComponent();
        ButtonModel button2 = buddy.getComponent();
        if (button1.getScale() == 0 || button2.getScale() == 0) {
            return false;
        }
        Rect rect1 = getScreenRect();
        Rect rect2 = buddy.getScreenRect();
        if (rect1 == null || rect2 == null) return false;
        Matrix mtxA = buildRotationMatrix(rect1, false);
        Matrix mtxB = buddy.buildRotationMatrix(rect2, true);
        // Every mode uses the same two matrices: forward rotation for this button and inverse
        // rotation for the other, as in overlapsOther.
        switch (relationMode) {
            case 1:
                float[] corners = new float[8];
                corners[0] = rect1.left;
                corners[1] = rect1.top;
                corners[2] = rect1.right;
                corners[3] = rect1.bottom;
                corners[4] = rect1.left;
                corners[5] = rect1.bottom;
                corners[6] = rect1.right;
                corners[7] = rect1.top;
                mtxA.mapPoints(corners);
                mtxB.mapPoints(corners);
                boolean allCornersInside = true;
                for (int i = 0; i < 4; i++) {
                    boolean flag = rect2.contains((int) corners[i * 2], (int) corners[i * 2 + 1]);
                    if (!flag) {
                        allCornersInside = false;
                        break;
                    }
                }
                return allCornersInside;
            case 2:
                return isPointInRect(rect1.centerX(), rect1.centerY(), mtxA, rect2, mtxB);
            case 3:
                return isPointInRect(rect1.left, rect1.top + rect1.height() / 2.0F, mtxA, rect2, mtxB);
            case 4:
                return isPointInRect(rect1.right, rect1.top + rect1.height() / 2.0F, mtxA, rect2, mtxB);
            case 5:
                return isPointInRect(rect1.left + rect1.width() / 2.0F, rect1.top, mtxA, rect2, mtxB);
            case 6:
                return isPointInRect(rect1.left + rect1.width() / 2.0F, rect1.bottom, mtxA, rect2, mtxB);
            case 7:
                return isPointInRect(rect1.left, rect1.top, mtxA, rect2, mtxB);
            case 8:
                return isPointInRect(rect1.right, rect1.top, mtxA, rect2, mtxB);
            case 9:
                return isPointInRect(rect1.left, rect1.bottom, mtxA, rect2, mtxB);
            case 10:
                return isPointInRect(rect1.right, rect1.bottom, mtxA, rect2, mtxB);
        }
        return false;
    }

    /**
     * Moves one point of this button into the other button's unrotated frame and tests it against
     * that rectangle. Coordinates are truncated to int before the test.
     */
    private boolean isPointInRect(float x, float y, Matrix mtxA, Rect rect2, Matrix mtxB) {
        float[] corners = new float[2];
        corners[0] = x;
        corners[1] = y;
        mtxA.mapPoints(corners);
        mtxB.mapPoints(corners);
        return rect2.contains((int) corners[0], (int) corners[1]);
    }

    /**
     * Builds a rotation matrix about this button's pivot, negated when inverse is true. With a
     * camera overlay in a non-zero mode it uses the OSD active-rectangle angle around the
     * rectangle centre, and returns the identity if rect is null.
     */
    public Matrix buildRotationMatrix(Rect rect, boolean inverse) {
        final Matrix matrix = new Matrix();
        ButtonModel button = getComponent();
        float px;
        float py;
        if (host.getCurrentMode() != 0 && overlayView != null) {
            if (rect != null) {
                CameraOSDView osdView = host.getOsdView();
                Log.e("activeRect", rect.toString() + "    " + osdView.getActiveRectAngle());
                if (inverse)
                    matrix.setRotate(-osdView.getActiveRectAngle(), rect.centerX(), rect.centerY());
                else
                    matrix.setRotate(osdView.getActiveRectAngle(), rect.centerX(), rect.centerY());
            }
            return matrix;
        }
        // 根据停靠方式确定旋转点位置
        switch (button.getKeyCode()) {
            // Key codes 1 to 4 pick the left-middle, right-middle, top-middle and bottom-middle
            // pivots. They match the fractional pivots updateView uses for its rotate animation,
            // so collisions follow what is drawn.
            case 1:
                px = rect.left;
                py = rect.centerY();
                break;
            case 2:
                px = rect.right;
                py = rect.centerY();
                break;
            case 3:
                px = rect.centerX();
                py = rect.top;
                break;
            case 4:
                px = rect.centerX();
                py = rect.bottom;
                break;
            case 0:
            default:
                px = rect.centerX();
                py = rect.centerY();
                break;
        }
        if (inverse) {
            matrix.setRotate(-button.getRotation(), px, py);
        } else {
            matrix.setRotate(button.getRotation(), px, py);
        }
        return matrix;
    }

    /**
     * Sets up the drag handle in one of three states. A filled button opens the hide menu on
     * click. An editor-filling layout shows a dashed frame, uses move mode 0 with drag messages,
     * and opens event blocks on click. Otherwise the handle is a runtime drag that reports events,
     * or is hidden when disabled.
     */
    public void setDraggable(boolean enabled, int draggableMode, boolean filling) {
        DraggableView dragView = getDragView();
        if (dragView != null) {
            if (isFilled()) {
                dragView.setBackground(null);
                dragView.setParentView(null);
                dragView.setOnTouchUpListener(null);
                dragView.setOnClickListener((v) -> showOverlayMenu(dragView, v));
            } else if (filling) {
                dragView.setBackground(AppUtils2.getDrawableSafe(dragView.getContext(), R.drawable.rect_style_lightgray_dash));
                dragView.setMoveMode(0);
                dragView.setEnableMessage(true);
                bindDragListener();
                dragView.setOnClickListener((v) -> notifyComponentClick(v));
            } else {
                dragView.setEnableMessage(false);
                dragView.setOnTouchUpListener(null);
                dragView.setBackground(null);
                if (enabled) {
                    dragView.setVisibility(View.VISIBLE);
                    dragView.setMoveMode(draggableMode);
                    dragView.setOnComponentDragListener(new DraggableView.ComponentDragListener() {
                        @Override
                        public void onDragStart() {
                            reportEvent(":down");
                        }

                        @Override
                        public void onDragMove(float dx, float dy) {
                            // Drag offsets arrive in px as the top-left corner. They are converted
                            // to dp, divided by scale, and half the size is added, because the
                            // model stores the centre.
                            ButtonModel button = getComponent();
                            button.setPosition(AppUtils2.pxToDp(dragView.getContext(), dx / button.getScaleX()) + button.getWidth() / 2
                                    , AppUtils2.pxToDp(dragView.getContext(), dy / button.getScaleY()) + button.getHeight() / 2);
                            reportEvent(":drag");
                        }

                        @Override
                        public void onDragEnd() {
                            reportEvent(":up");
                        }
                    });
                } else {
                    // When dragging is disabled the handle is hidden as well as unlinked, so it no
                    // longer captures touches over the button.
                    dragView.setOnDragListener(null);
                    dragView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Stretches the button over the whole canvas. The bounds become the canvas size divided by
     * scale plus one, so rounding cannot leave a gap; for example, 800 px at scaleX 2 gives width
     * 401. sizeChanged makes the next updateView redo the layout.
     */
    public void fillCanvas() {
        filled = true;
        ButtonModel button = getComponent();
        Rect bounds = new Rect(0, 0, Math.round(size.getWidth() / button.getScaleX()) + 1,
                Math.round(size.getHeight() / button.getScaleY()) + 1);
        button.setBounds(bounds, true);
        button.setWidth(bounds.width());
        button.setHeight(bounds.height());
        sizeChanged = true;
        // Calls the base method directly, so the current text is not re-run as a command by
        // applyCommand.
        super.setHighlighted(true);
    }

    /**
     * Sets the label to "a#0" and the scale to 0, and marks an explosion. The next updateView
     * breaks the control apart and fades it to hidden. The base method is called directly, so
     * applyCommand does not parse "a#0" again.
     */
    public void fadeOut() {
        ButtonModel button = getComponent();
        button.setText("a#0");
        button.setScale(0.0f);
        alphaChanged = true;
        explodePending = true;
        ButtonWidget.super.setHighlighted(true);
    }

    /**
     * A true highlight always runs applyCommand on the current text, so every command runs once
     * each time the button is highlighted.
     */
    @Override
    public void setHighlighted(boolean selected) {
        super.setHighlighted(selected);
        if (selected) {
            applyCommand();
        }
    }

    /**
     * Type 1 keeps the aspect ratio: it crops when the button is filled and fits inside otherwise.
     * Any other value stretches the image to the view.
     */
    public void setImageScaleType(int scaleType) {
        View root = getView();
        if (root == null) return;
        ImageView imageView = root.findViewById(R.id.imageView);
        if (imageView == null) return;
        if (scaleType == 1) {
            imageView.setScaleType(isFilled() ? ImageView.ScaleType.CENTER_CROP
                    : ImageView.ScaleType.FIT_CENTER);
        } else {
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        }
    }

    /**
     * Opens the text input with the label's plain text preselected. The HTML wrapper is kept aside
     * so onInsertText can put the answer back inside it. With isManual the show is posted to
     * host's handler, and this thread polls until the dialog ends, so the call must not run on
     * that handler's thread.
     */
    public void showTextEditor(boolean isManual) {
        final View root = getView();
        if (root == null) return;
        dialogWaiting = true;
        final ButtonModel button = getComponent();
        String htmlPrefix = "";
        String htmlText = button.getHtmlText();
        String defaultText = htmlText;
        // The prefix runs from the first "<" to the last ">" before the first "</". For "<font
        // color=red>Hi</font>" the prefix is "<font color=red>" and the default text is "Hi".
        if (htmlText.contains("<")) {
            int start = htmlText.indexOf("<");
            if (start >= 0) {
                int end = htmlText.indexOf("</");
                if (end > 0) {
                    String textHtml = htmlText.substring(start, end);
                    int index = textHtml.lastIndexOf(">");
                    if (index > 0) {
                        htmlPrefix = textHtml.substring(0, index + 1);
                        defaultText = textHtml.substring(index + 1);
                    }
                }
            }
        } else if (htmlText.length() > 2 && htmlText.startsWith("#", 1)) {
            defaultText = "";
        }
        final String _htmlPrefix = htmlPrefix;
        BlocklyInputDialog inputDialog = new BlocklyInputDialog(
                host.getActivity(), defaultText, "text",
                data -> onInsertText(_htmlPrefix, button, data));
        inputDialog.setOnDismissListener(() -> onTextDialogDismiss());
        // The loop checks dialogWaiting every 10 ms. onInsertText and the dismiss listener clear
        // it.
        if (isManual) {
            host.getHandler().post(() -> showTextDialog(inputDialog));
            while (dialogWaiting) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } else {
            inputDialog.show(root);
        }
    }

    @Override
    public String getTitle() {
        return getContext().getString(R.string.button);
    }

    /**
     * Offers the options in a "|"-separated string as a popup menu. For example "Red|Green|Blue"
     * gives three items. The chosen item replaces the label inside the old HTML prefix, and
     * isManual blocks the caller in the same way as showTextEditor.
     */
    public void showChoiceMenu(String choices, boolean isManual) {
        final View root = getView();
        if (root == null) return;
        dialogWaiting = true;
        final ButtonModel button = getComponent();
        String htmlPrefix = "";
        String htmlText = button.getHtmlText();
        if (htmlText.contains("<")) {
            int start = htmlText.indexOf("<");
            if (start >= 0) {
                int end = htmlText.indexOf("</");
                if (end > 0) {
                    String textHtml = htmlText.substring(start, end);
                    int index = textHtml.lastIndexOf(">");
                    if (index > 0) {
                        htmlPrefix = textHtml.substring(0, index + 1);
                    }
                }
            }
        }
        ArrayList<PopupMenuItem> items = new ArrayList<>();
        // The split uses an escaped pipe, because split takes a regular expression and an
        // unescaped "|" would split between every character.
        String[] vals = choices.split("\\|");
        for (String s : vals) {
            items.add(new PopupMenuItem(s));
        }
        me.kareluo.ui.PopupMenuView popupMenu = new me.kareluo.ui.PopupMenuView(host.getActivity());
        popupMenu.setMenuItems(items);
        popupMenu.setOrientation(1);
        final String _htmlPrefix = htmlPrefix;
        popupMenu.setOnMenuClickListener((itemPosition, popupMenuItem) -> onInsertTextSelected(_htmlPrefix, button, itemPosition, popupMenuItem));
        popupMenu.setOnDismissListener(() -> onPopupDismiss());
        if (isManual) {
            host.getHandler().post(() -> showPopup(popupMenu, root));
            while (dialogWaiting) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } else {
            popupMenu.show(root);
        }
    }

    /**
     * Makes the next updateView shake the button once. The base setHighlighted is called directly,
     * so the current command text is not run again.
     */
    public void requestRefresh() {
        refreshPending = true;
        ButtonWidget.super.setHighlighted(true);
    }

    /**
     * Bursts particles that use the source button's current image as the sprite. Nothing is
     * emitted until the source has a known image size, a view, an ImageView and a non-zero size.
     * Bad parameters are clamped: count at least 1, life at least 1 ms, speed and scale ranges
     * made non-empty, and rotation and fade at least 0.
     */
    public void spawnParticles(ButtonWidget source, int count, double lifeInSeconds, double minSpeed, double maxSpeed,
                               int minAngle, int maxAngle, double minScale, double maxScale,
                               double rotationSpeed, double fadeOutDurationSeconds) {
        Activity activity = host.getActivity();
        if (activity == null || source.imageSize == null) return;
        final View root = source.getView();
        if (root == null) return;
        final ImageView imageView = root.findViewById(R.id.imageView);
        if (imageView == null) return;
        if (source.getComponent().getWidth() == 0 || source.getComponent().getHeight() == 0) return;
        // Angles are shifted by -90 before they are passed to the emitter. A maximum of 360 is
        // first lowered to 359, so the range 0..360 becomes 270..269 instead of the same value
        // twice.
        minAngle = normalizeAngle(minAngle);
        maxAngle = normalizeAngle(maxAngle == 360 ? 359 : maxAngle);
        if (count <= 0) {
            count = 1;
        }
        if (lifeInSeconds < 0.001) {
            lifeInSeconds = 0.001;
        }
        if (minSpeed < 0) {
            minSpeed = 0;
        }
        if (maxSpeed < minSpeed) {
            maxSpeed = minSpeed + 0.001;
        }
        if (minScale <= 0) {
            minScale = 0.01;
        }
        if (maxScale < minScale) {
            maxScale = minScale + 0.001;
        }
        if (rotationSpeed < 0) {
            rotationSpeed = 0;
        }
        if (fadeOutDurationSeconds < 0) {
            fadeOutDurationSeconds = 0;
        }
        // The OSD active rectangle is read even without an overlay; it is used only in the overlay
        // branch.
        CameraOSDView osdView = host.getOsdView();
        Rect rectActive = osdView.getActiveRect();
        Drawable drawable = imageView.getDrawable();
        ParticleSystem emitter = new ParticleSystem(activity,
                count, drawable, (long) (lifeInSeconds * 1000), R.id.layoutContent);
        emitter.setSpeedModuleAndAngleRange(
                (float) minSpeed, (float) maxSpeed, minAngle, maxAngle)
                .setRotationSpeed((float) rotationSpeed)
                .setScaleRange((float) minScale, (float) maxScale)
                .setFadeOut((int) (fadeOutDurationSeconds * 1000));
        // With an overlay and an active rectangle, the emitter receives the rectangle centre plus
        // the button's top-left corner in px, together with count. Otherwise the particles burst
        // from this button's own view.
        if (hasOverlay()) {
            if (rectActive != null) {
                ButtonModel button = getComponent();
                int buttonLeft = AppUtils2.dpToPx(activity, Math.round(button.getX() - button.getWidth() / 2));
                int buttonTop = AppUtils2.dpToPx(activity, Math.round(button.getY() - button.getHeight() / 2));
                emitter.m(rectActive.centerX() + buttonLeft, rectActive.centerY() + buttonTop, count, null);
            } else {
                emitter.oneShot(getView(), count);
            }
        } else {
            emitter.oneShot(getView(), count);
        }
    }

    /**
     * Subtracts 90 and wraps negative results into 0..359; for example 0 gives 270, 90 gives 0 and
     * 359 gives 269.
     */
    private int normalizeAngle(int ang) {
        ang -= 90;
        if (ang < 0) {
            ang += 360;
        }
        return ang;
    }

    /**
     * Applies everything applyCommand left pending, in order: alpha or explosion, rotation, shake,
     * source loading, label text and layout. All animations are then started together as one set
     * on root. A null label or view skips the whole update and leaves the flags set.
     */
    @Override
    public void updateView() {
        final ButtonModel button = getComponent();
        String text = button.getHtmlText();
        final View root = getView();
        if (text == null || root == null) {
            return;
        }
        // A single set with a shared interpolator and fill-after holds the fade and the rotation,
        // so each keeps its end state.
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.setFillAfter(true);
        final float sx = button.getScale();
        if (alphaChanged) {
            alphaChanged = false;
            // 按钮爆炸消失
            if (explodePending) {
                // The explosion runs on ctrlView and grows the blast area by 50 dip on each axis;
                // any exception from it is only logged.
                explodePending = false;
                final BitBlocklyActivity activity = host.getActivity();
                if (activity != null) {
                    ExplosionField explosionField = ExplosionField.attach2Window(activity);
                    explosionField.expandExplosionBound(WebViewDialog.dip2px(50), WebViewDialog.dip2px(50));//爆炸范围
                    try {
                        explosionField.explode(ctrlView);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // restoreCtrlView runs 500 ms later and resets ctrlView to full scale and
                    // alpha, so it can appear again after a later a# command.
                    host.getHandler().postDelayed(() -> restoreCtrlView(), 500);
                }
            }
            // A change of at least 0.1 fades over 500 ms, and smaller changes are applied at once.
            // For example, going from 0 to 1 starts the fade at 0.05, so the button is visible
            // straight away.
            if (Math.abs(button.getPreviousScale() - sx) >= 0.1) {
                float oldValue = button.getPreviousScale();
                // 原来透明度太小则从最小可见值开始
                if (oldValue < 0.05f) {
                    oldValue = 0.05f;
                }
                if (ctrlView.getVisibility() != View.VISIBLE) {
                    ctrlView.setVisibility(View.VISIBLE);
                }
                // At the end the view alpha is set to the target, and ctrlView is hidden if the
                // target is 0.05 or below.
                root.setAlpha(oldValue);
                final float newValue = sx;
                AlphaAnimation alphaAnimation = new AlphaAnimation(oldValue, newValue);
                alphaAnimation.setDuration(500);
                alphaAnimation.setFillAfter(true);
                alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        root.setAlpha(newValue);
                        // 如果新的透明度太小，则隐藏
                        if (newValue <= 0.05f && ctrlView.getVisibility() == View.VISIBLE) {
                            ctrlView.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                animationSet.addAnimation(alphaAnimation);
            } else {
                // Alpha of 0.05 or less also removes ctrlView from layout, so a nearly invisible
                // button takes no touches through it.
                root.setAlpha(sx);
                if (sx <= 0.05f) {
                    if (ctrlView.getVisibility() == View.VISIBLE) {
                        ctrlView.setVisibility(View.GONE);
                    }
                } else {
                    if (ctrlView.getVisibility() != View.VISIBLE) {
                        ctrlView.setVisibility(View.VISIBLE);
                    }
                }
            }
        } else {
            // A rotation without an alpha change still applies the model scale as alpha and
            // visibility, so a rotated button keeps its fade state.
            if (rotationChanged) {
                root.setAlpha(sx);
                if (sx <= 0.05f) {
                    if (ctrlView.getVisibility() == View.VISIBLE) {
                        ctrlView.setVisibility(View.GONE);
                    }
                } else {
                    if (ctrlView.getVisibility() != View.VISIBLE) {
                        ctrlView.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
        // A size change moves the rotation pivot. The current angle is then applied again from and
        // to the same value, so the view stays rotated about the new pivot.
        boolean rotateAndSizeChanged = (button.getRotation() != 0 && sizeChanged);
        // 按键旋转角度已变化或者由于大小变化导致旋转点发生变化
        if (rotationChanged || rotateAndSizeChanged) {
            rotationChanged = false;
            float px;
            float py;
            switch (button.getKeyCode()) {
                case 1:
                    // 左中
                    px = 0;
                    py = 0.5f;
                    break;
                case 2:
                    // 右中
                    px = 1;
                    py = 0.5f;
                    break;
                case 3:
                    // 上中
                    px = 0.5f;
                    py = 0;
                    break;
                case 4:
                    // 下中
                    px = 0.5f;
                    py = 1;
                    break;
                default:
                case 0:
                    // 居中
                    px = 0.5f;
                    py = 0.5f;
                    break;
            }
            // A normal rotation turns from the old angle (current minus delta) to the new one over
            // 50 ms; for example, r#30 from 0 animates from 0 to 30.
            float fromDegrees;
            if (rotateAndSizeChanged) {
                fromDegrees = button.getRotation();
            } else {
                fromDegrees = button.getRotation() - button.getRotationDelta();
            }
            RotateAnimation rotateAnimation = new RotateAnimation(fromDegrees, button.getRotation(), RotateAnimation.RELATIVE_TO_SELF, px, RotateAnimation.RELATIVE_TO_SELF, py);
            rotateAnimation.setDuration(50);
            rotateAnimation.setFillAfter(true);
            animationSet.addAnimation(rotateAnimation);
        }
        // Set only by requestRefresh; shakes root once.
        if (refreshPending) {
            refreshPending = false;
            ViewAnimator2.shake(root, 1);
        }
        final ImageView imageView = root.findViewById(R.id.imageView);
        if (imageView != null) {
            // Sources that are not web are media, shapes, QR codes or camera markers. They close
            // any web view first, and only media files are remembered in loadedSource.
            if (pendingSource != null) {
                if (!pendingSource.startsWith("https://")
                        && !pendingSource.startsWith("http://")
                        && !pendingSource.startsWith("js:")
                        && !pendingSource.startsWith("kb:")
                        && !pendingSource.endsWith(".html")) {
                    // Passing null tears down the web view, because a web view in front would hide
                    // an image or video.
                    loadWebPage(null, root);
                    lastImagePath = null;
                    if (sx > 0.05 && ctrlView.getVisibility() != View.VISIBLE) {
                        ctrlView.setVisibility(View.VISIBLE);
                    }
                    // 仅媒体文件在加载后记为已载入
                    boolean keepSource = false;
                    // The finally block clears pendingSource even when a branch returns or throws,
                    // and sets loadedSource to the source only when keepSource is true.
                    try {
                        // 加载视频、图片、形状、二维码或启动摄像头
                        switch (pendingSource) {
                            // Front camera: if the device has two or more cameras and the back one
                            // is running, it is stopped before switching facing. Capture then
                            // starts, and the image and video are cleared behind the overlay.
                            case "$前置摄像头$":
                                setOverlay(host.getCameraView(), root, false);
                                if (CameraController.cameraCount >= 2) {
                                    if (host.getFacing() == Facing.BACK) {
                                        host.stopCamera();
                                    }
                                    host.setFacing(Facing.FRONT);
                                }
                                host.startCapture();
                                setBitmapAndSize(imageView, null);
                                playVideo(null, root);
                                setButtonMode(root, 1);
                                break;
                            case "$后置摄像头$":
                                setOverlay(host.getCameraView(), root, false);
                                if (CameraController.cameraCount >= 2) {
                                    if (host.getFacing() == Facing.FRONT) {
                                        host.stopCamera();
                                    }
                                    host.setFacing(Facing.BACK);
                                }
                                host.startCapture();
                                setBitmapAndSize(imageView, null);
                                playVideo(null, root);
                                setButtonMode(root, 1);
                                break;
                            case "$关闭摄像头$":
                                setBitmapAndSize(imageView, null);
                                playVideo(null, root);
                                setOverlay(null, root, false);
                                setButtonMode(root, 0);
                                if (ctrlView.getVisibility() == View.VISIBLE) {
                                    ctrlView.setVisibility(View.GONE);
                                }
                                break;
                            // The QR bitmap is built on a daemon thread. Negative sizes are
                            // repaired here in the meantime: one negative side copies the other,
                            // and both negative give 200 by 200.
                            case "$二维码$": {
                                Thread qrThread = new Thread(() -> loadQrBitmap(imageView));
                                qrThread.setDaemon(true);
                                qrThread.start();
                                float width = button.getWidth();
                                float height = button.getHeight();
                                if (width < 0 || height < 0) {
                                    if (height >= 0) {
                                        button.setWidth(height);
                                    } else if (width >= 0) {
                                        button.setHeight(width);
                                    } else {
                                        button.setWidth(200);
                                        button.setHeight(200);
                                    }
                                    // Bounds are fixed only if they are still negative, so bounds
                                    // set by the user are kept.
                                    final Rect bounds = button.getBounds();
                                    if (bounds != null) {
                                        if (bounds.width() < 0 || bounds.height() < 0) {
                                            bounds.right = bounds.left + (int) button.getWidth();
                                            bounds.bottom = bounds.top + (int) button.getHeight();
                                            button.setBounds(bounds, true);
                                        }
                                    }
                                }
                                playVideo(null, root);
                                setOverlay(null, root, false);
                                setButtonMode(root, 0);
                                break;
                            }
                            // Remote camera uses the same camera view as local, but with remote
                            // mode on; setOverlay closes any local capture first.
                            case "$远程摄像头$":
                                setOverlay(host.getCameraView(), root, true);
                                setBitmapAndSize(imageView, null);
                                playVideo(null, root);
                                setButtonMode(root, 1);
                                break;
                            default:
                                // For example, "$shape$2,#FF0000,3,false,0,90" draws a red open
                                // quarter arc with stroke width 3. Fewer than four fields clears
                                // the video and overlay and returns, skipping the rest of this
                                // update.
                                if (pendingSource.startsWith("$shape$")) {
                                    // 形状格式：$shape$类型,颜色,线宽,是否填充[,起始角度[,终止角度]]
                                    String[] args = pendingSource.split(",", 6);
                                    if (args.length < 4) {
                                        playVideo(null, root);
                                        setOverlay(null, root, false);
                                        setButtonMode(root, 0);
                                        return;
                                    }
                                    float startAngle = 0;
                                    float endAngle = 360;
                                    if (args.length >= 5) {
                                        try {
                                            startAngle = Float.parseFloat(args[4]);
                                        } catch (Exception ignored) {
                                        }
                                        if (args.length >= 6) {
                                            try {
                                                endAngle = Float.parseFloat(args[5]);
                                            } catch (Exception ignored) {
                                            }
                                        }
                                    }
                                    // Without a known image size, shapes use a 100 by 100 base for
                                    // the aspect ratio.
                                    int baseWidth = 100;
                                    int baseHeight = 100;
                                    if (imageSize != null) {
                                        baseWidth = imageSize.getWidth();
                                        baseHeight = imageSize.getHeight();
                                    }
                                    float sizeX = button.getWidth();
                                    float sizeY = button.getHeight();
                                    // One negative side is worked out from the other using the
                                    // base ratio. For example, with a 200x100 base, height 50 and
                                    // width -1, the width becomes 100. Both negative take the base
                                    // size.
                                    if (sizeX < 0 || sizeY < 0) {
                                        // 按照原图比例绘制
                                        if (sizeY >= 0) {
                                            sizeX = sizeY * baseWidth / baseHeight;
                                            button.setWidth(sizeX);
                                        } else if (sizeX >= 0) {
                                            sizeY = sizeX * baseHeight / baseWidth;
                                            button.setHeight(sizeY);
                                        } else {
                                            sizeX = baseWidth;
                                            sizeY = baseHeight;
                                            button.setWidth(sizeX);
                                            button.setHeight(sizeY);
                                        }
                                        final Rect bounds = button.getBounds();
                                        if (bounds != null) {
                                            if (bounds.width() < 0 || bounds.height() < 0) {
                                                bounds.right = bounds.left + (int) button.getWidth();
                                                bounds.bottom = bounds.top + (int) button.getHeight();
                                                button.setBounds(bounds, true);
                                            }
                                        }
                                    }
                                    // Multiplied by scale, so the bitmap is drawn at screen pixel
                                    // size rather than model units.
                                    sizeX = sizeX * button.getScaleX();
                                    sizeY = sizeY * button.getScaleY();
                                    Bitmap bitmap = Bitmap.createBitmap((int) (sizeX), (int) (sizeY), Bitmap.Config.ARGB_8888);
                                    boolean filledShape = false;
                                    try {
                                        filledShape = Boolean.parseBoolean(args[3]);
                                    } catch (Exception ignored) {
                                    }
                                    float strokeWidth = 1;
                                    try {
                                        strokeWidth = Float.parseFloat(args[2]);
                                    } catch (Exception ignored) {
                                    }
                                    // A stroke width of 0 or less on an unfilled shape draws
                                    // nothing, which leaves a transparent bitmap of the right
                                    // size.
                                    if (strokeWidth > 0 || filledShape) {
                                        Canvas canvas = new Canvas(bitmap);
                                        Paint paint = new Paint();
                                        // A negative stroke width keeps the paint's default width.
                                        // The FILL style is used when the shape is filled and the
                                        // stroke is 0 or less.
                                        if (strokeWidth >= 0) {
                                            paint.setStrokeWidth(strokeWidth);
                                        }
                                        int color = Color.BLACK;
                                        try {
                                            color = Color.parseColor(args[1]);
                                        } catch (Exception ignored) {
                                        }
                                        paint.setColor(color);
                                        // Unfilled shapes are outlines. Filled shapes with a
                                        // positive stroke get FILL_AND_STROKE, so the outline adds
                                        // to the fill.
                                        if (!filledShape) {
                                            paint.setStyle(Paint.Style.STROKE);
                                        } else {
                                            if (strokeWidth <= 0) {
                                                paint.setStyle(Paint.Style.FILL);
                                            } else {
                                                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                                            }
                                        }
                                        paint.setAntiAlias(true);
                                        // The bounds are inset by half the stroke, so a stroke
                                        // centred on the edge stays inside the bitmap.
                                        RectF bounds = new RectF(0, 0, sizeX, sizeY);
                                        bounds.inset(strokeWidth / 2, strokeWidth / 2);
                                        // The radius is half the bitmap diagonal, so a wedge from
                                        // the centre reaches past every corner. For 100x100 it is
                                        // about 70.7.
                                        double radius2 = sizeX * sizeX / 4 + sizeY * sizeY / 4;
                                        float radius = (float) Math.sqrt(radius2);
                                        RectF rectF = new RectF(
                                                bounds.centerX() - radius,
                                                bounds.centerY() - radius,
                                                bounds.centerX() + radius,
                                                bounds.centerY() + radius);
                                        Path pathToBeDrawn = new Path();
                                        Path clipPath = new Path();
                                        paint.setStrokeJoin(Paint.Join.ROUND);
                                        switch (args[0]) {
                                            case "$shape$1":  // 矩形扇区
                                                pathToBeDrawn.addRect(bounds, Path.Direction.CW);
                                                // The wedge runs from startAngle through the sweep
                                                // to the centre and is closed. Intersecting it with
                                                // the rectangle keeps only the sector between the
                                                // two angles. Angles are in degrees, clockwise from
                                                // the positive x axis.
                                                clipPath.addArc(rectF, startAngle, endAngle - startAngle);
                                                clipPath.lineTo(rectF.centerX(), bounds.centerY());
                                                clipPath.close();
                                                pathToBeDrawn.op(clipPath, Path.Op.INTERSECT);
                                                canvas.drawPath(pathToBeDrawn, paint);
                                                break;
                                            case "$shape$2":  // 圆弧
                                                // With useCenter set to filledShape, a filled arc is
                                                // drawn as a pie slice and an unfilled one as an
                                                // open curve.
                                                canvas.drawArc(bounds, startAngle, endAngle - startAngle,
                                                        filledShape, paint);
                                                break;
                                            case "$shape$3":  // 三角形
                                                // The triangle uses the centre and two points at
                                                // half the shorter side, at the start and end
                                                // angles. For example, 100x100 with no stroke, 0 and
                                                // 90 give (50,50), (100,50) and (50,100).
                                                float cornerDistance = Math.min(bounds.width(), bounds.height()) / 2;
                                                pathToBeDrawn.moveTo(bounds.centerX(), bounds.centerY());
                                                pathToBeDrawn.lineTo(
                                                        (float) (bounds.centerX() + cornerDistance * Math.cos(startAngle * Math.PI / 180)),
                                                        (float) (bounds.centerY() + cornerDistance * Math.sin(startAngle * Math.PI / 180))
                                                );
                                                pathToBeDrawn.lineTo(
                                                        (float) (bounds.centerX() + cornerDistance * Math.cos(endAngle * Math.PI / 180)),
                                                        (float) (bounds.centerY() + cornerDistance * Math.sin(endAngle * Math.PI / 180))
                                                );
                                                pathToBeDrawn.close();
                                                canvas.drawPath(pathToBeDrawn, paint);
                                                break;
                                            default:  // 椭圆扇区
                                                pathToBeDrawn.addOval(bounds, Path.Direction.CW);
                                                clipPath.addArc(rectF, startAngle, endAngle - startAngle);
                                                clipPath.lineTo(rectF.centerX(), bounds.centerY());
                                                clipPath.close();
                                                pathToBeDrawn.op(clipPath, Path.Op.INTERSECT);
                                                canvas.drawPath(pathToBeDrawn, paint);
                                                break;
                                        }
                                    }
                                    setBitmapAndSize(imageView, bitmap);
                                    playVideo(null, root);
                                    setOverlay(null, root, false);
                                    setButtonMode(root, 0);
                                } else {
                                    // Only this branch of the try block sets keepSource, so only
                                    // media files are remembered in loadedSource.
                                    keepSource = true;
                                    // A .bitlnk link is resolved against the project directory. An
                                    // unreadable link clears the overlay and video and shows
                                    // nothing new.
                                    if (pendingSource.endsWith(".bitlnk")) {
                                        String filePath = BitBlocklyActivity.getDeviceModel() + "/" + pendingSource;
                                        File file = new File(filePath);
                                        MediaLink mediaLink = MediaLink.read(file);
                                        if (mediaLink == null) {
                                            setOverlay(null, root, false);
                                            playVideo(null, root);
                                            setButtonMode(root, 0);
                                        } else {
                                            float width = button.getWidth();
                                            float height = button.getHeight();
                                            // Negative sizes become 100 on each negative side,
                                            // because a linked file's pixel size is not read here.
                                            if (width < 0 || height < 0) {
                                                if (width < 0) {
                                                    button.setWidth(100);
                                                }
                                                if (height < 0) {
                                                    button.setHeight(100);
                                                }
                                                final Rect bounds = button.getBounds();
                                                if (bounds != null) {
                                                    if (bounds.width() < 0 || bounds.height() < 0) {
                                                        bounds.right = bounds.left + (int) button.getWidth();
                                                        bounds.bottom = bounds.top + (int) button.getHeight();
                                                        button.setBounds(bounds, true);
                                                    }
                                                }
                                            }
                                            // The linked type is turned into an extension, for
                                            // example "mp4" into ".mp4", so the same video check
                                            // can be used.
                                            if (AppConfig.isVideoFile("." + mediaLink.getType())) {
                                                setBitmapAndSize(imageView, null);
                                                setOverlay(null, root, false);
                                                playVideo(pendingSource, root);
                                                setButtonMode(root, 2);
                                            } else {
                                                // The linked image goes through Glide only if the
                                                // source changed. imageSize is set to unknown
                                                // because it is not decoded here, and the signature
                                                // is the link file's modification time.
                                                if (loadedSource == null || !loadedSource.equals(pendingSource)) {
                                                    imageSize = null;
                                                    lastImagePath = mediaLink.getPath();
                                                    Glide.with(imageView.getContext())
                                                            .load(lastImagePath)
                                                            .signature(new CacheSignature(file.lastModified()))
                                                            .into(imageView);
                                                }
                                                setOverlay(null, root, false);
                                                playVideo(null, root);
                                                setButtonMode(root, 0);
                                            }
                                        }
                                    } else if (AppConfig.isVideoFile(pendingSource)) {
                                        // The video is played before the image is cleared and the
                                        // overlay removed, and the icons switch to play/stop.
                                        playVideo(pendingSource, root);
                                        setBitmapAndSize(imageView, null);
                                        setOverlay(null, root, false);
                                        setButtonMode(root, 2);
                                    } else {
                                        if (loadedSource == null || !loadedSource.equals(pendingSource)) {
                                            // A name that is not a viewable file gets ".png"
                                            // added; for example "cat" loads "cat.png" from the
                                            // project directory.
                                            String alphaExtInfo = AppConfig.isViewableFile(pendingSource)?pendingSource:pendingSource + ".png";
                                            loadImageFile(imageView, BitBlocklyActivity.getDeviceModel() + "/" + alphaExtInfo);
                                        }
                                        // 按照原图比例绘制
                                        int baseWidth = 500;
                                        int baseHeight = 500;
                                        if (imageSize != null) {
                                            baseWidth = imageSize.getWidth();
                                            baseHeight = imageSize.getHeight();
                                        }
                                        // The base is 500 by 500 when the image size is unknown.
                                        // For example, a 300x150 image with width 100 and height
                                        // -1 gets height 100*150/300 = 50.
                                        float sizeX = button.getWidth();
                                        float sizeY = button.getHeight();
                                        if (sizeX < 0 || sizeY < 0) {
                                            if (sizeY >= 0) {
                                                button.setWidth(sizeY * baseWidth / baseHeight);
                                            } else if (sizeX >= 0) {
                                                button.setHeight(sizeX * baseHeight / baseWidth);
                                            } else {
                                                button.setWidth(baseWidth);
                                                button.setHeight(baseHeight);
                                            }
                                            final Rect bounds = button.getBounds();
                                            if (bounds != null) {
                                                if (bounds.width() < 0 || bounds.height() < 0) {
                                                    bounds.right = bounds.left + (int) button.getWidth();
                                                    bounds.bottom = bounds.top + (int) button.getHeight();
                                                    button.setBounds(bounds, true);
                                                }
                                            }
                                        }
                                        setOverlay(null, root, false);
                                        playVideo(null, root);
                                        setButtonMode(root, 0);
                                    }
                                }
                                break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // loadedSource keeps media sources only. Shapes, QR codes and camera
                        // markers leave it null, so the same marker given again is processed
                        // again.
                        loadedSource = keepSource ? pendingSource : null;
                        pendingSource = null;
                    }
                } else {
                    // 加载网页
                    loadWebPage(pendingSource, root);
                    // Web sources clear the image, video and overlay, so the WebView is the only
                    // content shown.
                    setBitmapAndSize(imageView, null);
                    playVideo(null, root);
                    setOverlay(null, root, false);
                    setButtonMode(root, 0);
                    float width = button.getWidth();
                    float height = button.getHeight();
                    if (width < 0 || height < 0) {
                        if (height >= 0) {
                            button.setWidth(height);
                        } else if (width >= 0) {
                            button.setHeight(width);
                        } else {
                            button.setWidth(200);
                            button.setHeight(200);
                        }
                        final Rect bounds = button.getBounds();
                        if (bounds != null) {
                            if (bounds.width() < 0 || bounds.height() < 0) {
                                bounds.right = bounds.left + (int) button.getWidth();
                                bounds.bottom = bounds.top + (int) button.getHeight();
                                button.setBounds(bounds, true);
                            }
                        }
                    }
                    lastImagePath = null;
                    // Web sources are always remembered, so the same js: or kb: string given again
                    // runs again, and the same URL given again reloads.
                    loadedSource = pendingSource;
                    pendingSource = null;
                }
                // Alignment is applied again after any source change, because the branches above
                // may have changed the model's width and height.
                button.applyAlignment();
            }
            // The label is redrawn only when the model says it changed, and the flag is cleared
            // before rendering.
            if (button.isLabelChanged()) {
                String displayText = button.getExpression();
                button.clearLabelChanged();
                TextView textView = root.findViewById(R.id.textView);
                if (textView != null) {
                    // Custom bitfont markup is applied to the TextView once, on the first label
                    // render, before the HTML text is set.
                    if (fontApplied) {
                        fontApplied = false;
                        BitfontTagHandler.applyBitfont(textView, displayText);
                    }
                    // Runs of two spaces become "&nbsp; " so HTML does not collapse them. For
                    // example, four spaces become "&nbsp; &nbsp; ".
                    String html = "<html><body>" + displayText.replaceAll(" {2}", "&nbsp; ") + "</body></html>";
                    Context context = host.getAppContext();
                    textView.setText(Html.fromHtml(html, null, new BitfontTagHandler(context, "bitfont")));
                }
            }
        } else {
            // A layout without an ImageView cannot show sources, so a pending source is dropped
            // instead of waiting.
            pendingSource = null;
            if (button.isLabelChanged()) {
                String displayText = button.getExpression();
                button.clearLabelChanged();
                View textCtrl = root.findViewById(R.id.viewCtrl);
                if (textCtrl != null) {
                    // The LedTextView is remembered for scrollLedText, and the LED settings from
                    // l# are applied before its text is converted by TextConverter.toLedText.
                    if (textCtrl instanceof LedTextView) {
                        ledView = (LedTextView) textCtrl;
                        ledView.setPaintColor(paintColor);
                        ledView.setDrawBg(drawBg);
                        ledView.setText(TextConverter.toLedText(displayText));
                    } else {
                        if (fontApplied) {
                            fontApplied = false;
                            BitfontTagHandler.applyBitfont((TextView) textCtrl, displayText);
                        }
                        // Same escaping of double spaces and HTML wrapping as the image-layout
                        // branch.
                        String html = "<html><body>" + displayText.replaceAll(" {2}", "&nbsp; ") + "</body></html>";
                        TextView textView = (TextView) textCtrl;
                        Context context = host.getAppContext();
                        textView.setText(Html.fromHtml(html, null, new BitfontTagHandler(context, "bitfont")));
                    }
                }
            }
        }
        // The layout is redone from the model: the centre minus half the size, converted from dp
        // to px, gives the top-left margin, and ViewSizeUtils applies the scale. For example,
        // x=100 and width 40 give a left of 80 dp.
        if (sizeChanged) {
            sizeChanged = false;
            try {
                ViewSizeUtils.setSizeAndMarginScaled(root,
                        AppUtils2.dpToPx(getContext(), button.getX() - button.getWidth() / 2.0F),
                        AppUtils2.dpToPx(getContext(), button.getY() - button.getHeight() / 2.0F),
                        AppUtils2.dpToPx(getContext(), button.getWidth()),
                        AppUtils2.dpToPx(getContext(), button.getHeight()),
                        button.getScaleX(), button.getScaleY());
                // A filled image is reloaded after the new layout is posted, so Glide sizes it to
                // the new view bounds.
                if (filled && imageView != null) {
                    imageView.post(() -> reloadPreviewImage());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The old animation is cleared first, so a new set replaces it instead of starting from a
        // leftover transform.
        if (animationSet.getAnimations().size() > 0) {
            root.clearAnimation();
            root.startAnimation(animationSet);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.blockly_item_button;
    }

    /**
     * Any video stops on every visibility change. The web view pause and the edit-mode setup run
     * 200 ms later through the handler.
     */
    @Override
    public void setVisible(boolean visible) {
        if (videoView != null) {
            videoView.stopPlayback();
        }
        host.getHandler().postDelayed(() -> onWebViewVisible(visible), 200);
        super.setVisible(visible);
    }

    /**
     * The web view is paused whether the button is shown or hidden. Showing it also restores the
     * name label, the editor drag frame and the resting layout; any exception from showControl is
     * ignored.
     */
    private void onWebViewVisible(boolean visible) {
        if (webView != null) {
            webView.stopLoading();
            webView.onPause();
        }
        if (visible) {
            setInfoText(getUniqueName());
            setDraggable(true, 0, true);
            try {
                showControl();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Parses the label as "code#args" and changes the model. It sets the flags or pendingSource
     * that updateView then applies. A label that matches no prefix changes nothing, and parse
     * errors are logged without changing state.
     */
    private void applyCommand() {
        ButtonModel button = getComponent();
        String htmlText = button.getHtmlText();
        if (htmlText == null) return;
        // p#x#y moves the centre to whole-number coordinates; for example "p#10.7#20" places it at
        // (10, 20).
        if (htmlText.startsWith("p#")) {
            String[] args = htmlText.split("#", 3);
            try {
                int x = (int) Float.parseFloat(args[1]);
                int y = (int) Float.parseFloat(args[2]);
                button.setPosition(x, y);
                sizeChanged = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (htmlText.startsWith("i#")) {
            // i#w#h#source changes the size and queues an image, video, web page or marker source.
            // Any previous QR text is dropped.
            qrText = null;
            String[] args = htmlText.split("#", 4);
            if (args.length == 4) {
                try {
                    int w = (int) Float.parseFloat(args[1]);
                    int h = (int) Float.parseFloat(args[2]);
                    // A negative side is scaled to keep the current aspect ratio. For example,
                    // with a 200x50 button, "i#100#-1#cat" gives 100x25; without a usable current
                    // size the missing side becomes -1, for updateView to work out later.
                    if (w >= 0 && h >= 0) {
                        button.setWidth(w);
                        button.setHeight(h);
                    } else {
                        float fullWidth = button.getWidth();
                        float fullHeight = button.getHeight();
                        if (w >= 0) {
                            button.setWidth(w);
                            if (fullWidth > 0) {
                                button.setHeight(w * fullHeight / fullWidth);
                            } else {
                                button.setHeight(-1);
                            }
                        } else if (h >= 0) {
                            button.setHeight(h);
                            if (fullHeight > 0) {
                                button.setWidth(h * fullWidth / fullHeight);
                            } else {
                                button.setWidth(-1);
                            }
                        }
                    }
                    // The source is taken from everything after the third "#", so it may itself
                    // contain "#".
                    pendingSource = args[3];
                    sizeChanged = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (htmlText.startsWith("m#")) {
            // m#dir#step moves by step: dir 0 is horizontal, 1 vertical and 2 along the current
            // heading. Any other dir returns without moving.
            String[] args = htmlText.split("#", 3);
            if (args.length == 3) {
                try {
                    int dir = (int) Float.parseFloat(args[1]);
                    float step = Float.parseFloat(args[2]);
                    float nx, ny;
                    if (dir == 0) {
                        // 水平移动
                        nx = clampOffsetX(button, step);
                        ny = button.getY();
                    } else if (dir == 1) {
                        // 垂直移动
                        nx = button.getX();
                        ny = clampOffsetY(button, step);
                    } else if (dir == 2) {
                        // 沿当前方向移动
                        double radians = button.getRotation() * Math.PI / 180.0;
                        // A heading of 0 degrees points up: rotation 0 and step 10 give dx=0,
                        // dy=-10; rotation 90 gives dx=10, dy≈0. Each axis wraps separately.
                        nx = clampOffsetX(button, (float) Math.sin(radians) * step);
                        ny = clampOffsetY(button, -step * (float) Math.cos(radians));
                    } else {
                        return;
                    }
                    button.setPosition(nx, ny);
                    sizeChanged = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (htmlText.startsWith("s#")) {
            // s#w#h sets the size. If one side is negative, the other side is kept and the missing
            // one is scaled from the current ratio. For example, a 60x20 button with "s#-1#30"
            // becomes 90x30; if both are negative nothing changes.
            try {
                String[] args = htmlText.split("#", 3);
                float w = Float.parseFloat(args[1]);
                float h = Float.parseFloat(args[2]);
                if (w < 0 || h < 0) {
                    // 如果宽度或者高度有其中一个有效，则按照比例计算出另一个缺项的大小，以便保持比例
                    if (h >= 0 && button.getHeight() > 0) {
                        button.setWidth(button.getWidth() * h / button.getHeight());
                        button.setHeight(h);
                    } else if (w >= 0 && button.getWidth() > 0) {
                        button.setHeight(button.getHeight() * w / button.getWidth());
                        button.setWidth(w);
                    }
                } else {
                    button.setWidth(w);
                    button.setHeight(h);
                }
                sizeChanged = true;
                button.applyAlignment();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (htmlText.startsWith("z#")) {
            // z#ratio multiplies both sides by a positive ratio; for example 1.5 turns 40x20 into
            // 60x30. A ratio of 0 or below is ignored.
            String[] args = htmlText.split("#", 2);
            try {
                float ratio = Float.parseFloat(args[1]);
                if (ratio > 0) {
                    float w = button.getWidth() * ratio;
                    float h = button.getHeight() * ratio;
                    button.setWidth(w);
                    button.setHeight(h);
                    sizeChanged = true;
                    button.applyAlignment();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (htmlText.startsWith("a#")) {
            // a#alpha stores the opacity in the model scale. Values above 1 are clamped to 1 and
            // negative values leave it unchanged, but alphaChanged is set either way.
            String[] args = htmlText.split("#", 2);
            try {
                float alpha = Float.parseFloat(args[1]);
                if (alpha > 1.0f) {
                    button.setScale(1.0f);
                } else if (alpha >= 0) {
                    button.setScale(alpha);
                }
                // Setting this flag makes updateView compare the new scale with the previous one
                // and either fade or set it directly.
                alphaChanged = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (htmlText.startsWith("r#")) {
            // r#delta adds a whole-degree amount to the current rotation.
            String[] args = htmlText.split("#", 2);
            try {
                int value = (int) Float.parseFloat(args[1]);
                button.addRotation(value);
                rotationChanged = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (htmlText.startsWith("d#")) {
            // d#degrees sets an absolute whole-degree rotation.
            String[] args = htmlText.split("#", 2);
            try {
                int value = (int) Float.parseFloat(args[1]);
                button.setRotation(value);
                rotationChanged = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (htmlText.startsWith("q#")) {
            // 二维码方案
            String[] args = htmlText.split("#", 4);
            // q#w#h#text sets the size as given and queues the QR marker with the text after the
            // third "#". Negative sides are repaired by updateView.
            if (args.length == 4) {
                try {
                    int w = (int) Float.parseFloat(args[1]);
                    int h = (int) Float.parseFloat(args[2]);
                    button.setWidth(w);
                    button.setHeight(h);
                    qrText = args[3];
                    pendingSource = "$二维码$";
                    sizeChanged = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (htmlText.startsWith("l#")) {
            // LED字库指令
            String[] args = htmlText.split("#", 4);
            // l#w#h#rotate,background,color sets up the LED text. Non-positive sizes default to
            // 100 by 50. Rotation becomes 90 or 0, and the background flag and colour are stored
            // for the next label render.
            if (args.length == 4) {
                try {
                    int w = (int) Float.parseFloat(args[1]);
                    int h = (int) Float.parseFloat(args[2]);
                    if (h <= 0) {
                        h = 50;
                    }
                    if (w <= 0) {
                        w = 100;
                    }
                    button.setWidth(w);
                    button.setHeight(h);
                    sizeChanged = true;
                    // The options are read only when all three comma-separated fields are present;
                    // otherwise the rotation, background and colour stay as they were.
                    args = args[3].split(",", 3);
                    if (args.length == 3) {
                        rotationChanged = false;
                        try {
                            // Boolean.parseBoolean gives false for anything other than "true" in
                            // any case. An unrecognised colour makes Color.parseColor throw, which
                            // leaves red.
                            rotationChanged = Boolean.parseBoolean(args[0]);
                        } catch (Exception e) {
                        }
                        if (rotationChanged) {
                            // 旋转显示
                            button.setRotation(90);
                        } else {
                            button.setRotation(0);
                        }
                        drawBg = false;
                        try {
                            drawBg = Boolean.parseBoolean(args[1]);
                        } catch (Exception e) {
                        }
                        paintColor = Color.RED;
                        try {
                            paintColor = Color.parseColor(args[2]);
                        } catch (Exception e) {
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
