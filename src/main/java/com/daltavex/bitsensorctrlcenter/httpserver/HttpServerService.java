/*
 * Runs as a bound, sticky Android service that owns an AndServer HTTP server on port 10001 and
 * holds the latest screen and camera JPEG snapshots that its handlers serve. onCreate builds the
 * server with the info, screenshot, camera, upload, projects and clipboard handlers and an
 * asset-backed website, and every handler holds a reference back to this service. startServer and
 * stopServer then create, start and discard the Server instance. Screen frames arrive through a
 * ScreenCapture listener and camera frames through a FrameProcessor; each is compressed to JPEG in
 * a reused buffer and published in a byte-array field that handlers read. Server start and stop
 * reach activities as HttpServerStatusReceiver broadcasts, and the share flag is passed on to
 * InfoHandler.
 */
package com.daltavex.bitsensorctrlcenter.httpserver;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.Binder;
import android.os.IBinder;

import androidx.annotation.NonNull;

import com.daltavex.bitcore.AppConfig;
import com.otaliastudios.cameraview.frame.Frame;
import com.otaliastudios.cameraview.frame.FrameProcessor;
import com.otaliastudios.cameraview.size.Size;
import com.yanzhenjie.andserver.AndServer;
import com.yanzhenjie.andserver.Server;

import java.io.ByteArrayOutputStream;

import app.util.AppUtils;
import app.util.ScreenCapture;

public class HttpServerService extends Service  {

    public static final int PORT = 10001;

    /**
     * Returned by onBind so a client bound to the service can reach this instance directly.
     */
    public class HttpServerBinder extends Binder {
        public HttpServerService getService() {
            return HttpServerService.this;
        }
    }

    private String accessCode = "";//访问码
    /**
     * An epoch-millisecond deadline, set one hour ahead by regenerateAccessCode and pushed forward
     * again every time getAccessCode is read.
     */
    private long accessCodeValidTime = 0;//访问码有效期
    /**
     * The server listener sets this true when the server starts and false when it stops;
     * setAllowAccessOnce can also write it.
     */
    private boolean allowAccessOnce = false;//是否已经允许了
    private AssetManager mAssetManager;
    private AndServer andServer;
    private Server mServer;//http服务器对象
    private ScreenCapture screenShotter = null;//截屏
    /**
     * Only the sign is used: negative picks JPEG quality 5, zero picks 40 and positive picks 80.
     * The value is persisted in sensor prefs.
     */
    private int screenShotQuality =0;//屏幕分享的质量
    private FrameProcessor cameraFrameProcessor = null;//相机的回调
    /**
     * Reused across frames through reset() so each capture does not allocate a new 100 KiB buffer;
     * only the copied byte array is published.
     */
    private ByteArrayOutputStream screenShotOutStream = null;//截屏的临时数据
    private ByteArrayOutputStream cameraShotOutStream = null;//拍照的临时数据
    /**
     * A one-shot request flag. It starts true, so the first camera frame after sharing is enabled
     * is captured; the frame processor clears it and cameraShoot sets it again.
     */
    private boolean needToShootCamera = true;
    private BitProjectsHandler mBitProjectsHandler;
    private InfoHandler infoHandler;
    /**
     * Gates camera capture and mirrors InfoHandler's share state; only setShareEnabled changes it.
     */
    private boolean shareEnabled = false;

    private String curProjectDir = null;

    /**
     * Arms the frame processor to encode the next frame it receives while sharing is enabled.
     */
    public void cameraShoot() {
        needToShootCamera = true;
    }

    /**
     * Installs a listener on the current ScreenCapture that turns each delivered bitmap into a
     * JPEG and then recycles the bitmap. Does nothing when no capture source is set.
     */
    public void doShoot() {
        if (screenShotter == null) return;
        screenShotter.setListener(bitmap -> {
            if (bitmap == null || bitmap.isRecycled()) return;
            if (screenShotOutStream == null) {
                screenShotOutStream = new ByteArrayOutputStream(100 * 1024);
            }
            screenShotOutStream.reset();
            // Example: a screenShotQuality of -2 gives 5, 0 keeps 40 and 3 gives 80.
            int quality = 40;
            if (screenShotQuality < 0) quality = 5;
            else if (screenShotQuality > 0) quality = 80;
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, screenShotOutStream);
            // toByteArray returns a copy, so the published array is unaffected when the stream is
            // reset for the next frame.
            screenShotJpegData = screenShotOutStream.toByteArray();
            bitmap.recycle();
        });
    }

    /**
     * Reading the code also extends its validity to one hour from now, so each read keeps a
     * displayed code alive.
     */
    public String getAccessCode() {
        accessCodeValidTime = System.currentTimeMillis()+60*60*1000;
        return accessCode;
    }

    public long getAccessCodeValidTime() {
        return accessCodeValidTime;
    }

    /**
     * Lazily creates one processor and returns the same instance on later calls. It encodes one
     * frame per cameraShoot request: it treats the frame data as NV21 at the frame's size and
     * compresses the whole frame to JPEG quality 50.
     */
    public FrameProcessor getCameraFrameProcessor() {
        if (cameraFrameProcessor == null) {
            cameraFrameProcessor = new FrameProcessor() {
                @Override
                public void process(@NonNull Frame frame) {
                    if (needToShootCamera && shareEnabled) {
                        // Cleared before encoding so that later frames are skipped until
                        // cameraShoot rearms the flag.
                        needToShootCamera = false;
                        if (cameraShotOutStream == null) {
                            cameraShotOutStream = new ByteArrayOutputStream(100 * 1024);
                        }
                        cameraShotOutStream.reset();
                        Size size = frame.getSize();

                        int w = size.getWidth();
                        int h = size.getHeight();
                        byte[] cameraShotJpegData = frame.getData();

                        YuvImage yuvImage = new YuvImage(cameraShotJpegData, ImageFormat.NV21, w, h, null);
                        yuvImage.compressToJpeg(new Rect(0, 0, w, h), 50, cameraShotOutStream);
                        // Qualified with the outer class because the local variable of the same
                        // name shadows the field.
                        HttpServerService.this.cameraShotJpegData = cameraShotOutStream.toByteArray();
                    }
                }
            };
        }
        return cameraFrameProcessor;
    }

    public byte[] getCameraShotJpegData() {
        return cameraShotJpegData;
    }

    public InfoHandler getInfoHandler() {
        return infoHandler;
    }

    public byte[] getScreenShotJpegData() {
        return screenShotJpegData;
    }

    public int getScreenShotQuality() {
        return screenShotQuality;
    }

    public boolean isAllowAccessOnce() {
        return allowAccessOnce;
    }

    public boolean isScreenShotEnabled() {
        return screenShotter != null;
    }

    public boolean isServerStarted() {
        return (mServer != null && mServer.isRunning());
    }

    /**
     * Builds a rotated copy of a w×h YUV420 semi-planar buffer of w*h*3/2 bytes. The luma loop
     * emits the last source column first, read top to bottom, so the output is h wide and w tall.
     * Example: w=4, h=2 gives a 12-byte result whose first two bytes are source Y[3] and Y[7].
     */
    private byte[] rotateYUV420Degree270(byte[] data, int imageWidth, int imageHeight)
    {
        byte [] yuv = new byte[imageWidth*imageHeight*3/2];
        // Rotate the Y luma
        int k = 0;
        for(int i=imageWidth-1;i>=0;i--) {
            for(int j=0;j<imageHeight;j++) {
                yuv[k] = data[j*imageWidth+i];
                k++;
            }
        }
        // Rotate the U and V color components
        int udx = imageWidth*imageHeight;
        // Chroma moves as interleaved byte pairs (columns i-1 and i of each half-height chroma
        // row), walking pair columns from the right while keeping the two bytes of each pair in
        // order.
        for(int i=imageWidth-1;i>0;i-=2){
            for(int j=0;j<imageHeight/2;j++){
                yuv[udx] = data[imageWidth*imageHeight+j*imageWidth+i-1];
                udx++;
                yuv[udx] = data[imageWidth*imageHeight+j*imageWidth+i];
                udx++;
            }
        }

        return yuv;
    }

    /**
     * Uses the same layout as the 270 variant, but the luma loop takes column 0 first, read bottom
     * to top. Example: w=4, h=2 puts source Y[4] and then Y[0] first.
     */
    private byte[] rotateYUV420Degree90(byte[] data, int imageWidth, int imageHeight)
    {
        byte [] yuv = new byte[imageWidth*imageHeight*3/2];
        // Rotate the Y luma
        int k = 0;
        for(int i=0;i<imageWidth;i++){
            for(int j=imageHeight-1;j>=0;j--){
                yuv[k] = data[j*imageWidth+i];
                k++;
            }
        }
        // Rotate the U and V color components
        int u = imageWidth*imageHeight*3/2-1;
        for(int i=imageWidth-1;i>0;i-=2){
            for(int j=0;j<imageHeight/2;j++){
                yuv[u] = data[imageWidth*imageHeight+j*imageWidth+i];
                u--;
                yuv[u] = data[imageWidth*imageHeight+j*imageWidth+(i-1)];
                u--;
            }
        }

        return yuv;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private HttpServerBinder binder = new HttpServerBinder();

    /**
     * Builds the server but does not start it; startServer must be called before any request is
     * accepted. infoHandler and mBitProjectsHandler are kept in fields because setShareEnabled and
     * startServer reach them later.
     */
    @Override
    public void onCreate() {
        mAssetManager = getAssets();

        infoHandler = new InfoHandler(this);
        mBitProjectsHandler = new BitProjectsHandler(this);
        mBitProjectsHandler.setRootPath(AppConfig.bitmakeDir);
        // 初始化服务端。
        andServer = new AndServer.Build()
                .port(PORT)           // 设置端口号。
                .timeout(10000)
                // 注册Handler并设置URL，在创建Server时有一个根目录，相对根目录的URL才使用此注册
                .registerHandler("info", infoHandler)
                .registerHandler("screenshot", new ScreenShotHandler(this))
                .registerHandler("camera", new CameraHandler(this))
                .registerHandler("upload", new RequestUploadHandler(this))
                .registerHandler("projects", mBitProjectsHandler)
                .registerHandler("clipboard", new BitClipboardHandler(this))
                .website(new BitWebsite(this, mAssetManager, "website")) // asset下面的路径
                .listener(mListener)
                .build();

        // Restores the persisted quality; the default of 0 means JPEG 40.
        screenShotQuality = AppConfig.getSensorPrefs().getInt("screenShotQuality", 0);
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        // Turning sharing off first lets InfoHandler stop its virtual device server and NSD
        // registration before the HTTP server goes down.
        setShareEnabled(false);
        stopServer();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it has been killed.
        return START_STICKY;
    }

    /**
     * Replaces the code with an 8-character string from AppUtils.randomString and restarts its
     * one-hour validity window.
     */
    public void regenerateAccessCode() {
        //重新生成访问码
        accessCode = AppUtils.randomString(8);
        accessCodeValidTime = System.currentTimeMillis()+60*60*1000;
    }

    public void setAllowAccessOnce(boolean allowAccessOnce) {
        this.allowAccessOnce = allowAccessOnce;
    }

    /**
     * The field changes at once, while apply() writes the preference asynchronously.
     */
    public void setScreenShotQuality(int screenShotQuality) {
        this.screenShotQuality = screenShotQuality;
        AppConfig.getSensorPrefs().edit().putInt("screenShotQuality", screenShotQuality).apply();
    }

    /**
     * Stops the previous capture source before replacing it. Passing null just stops capture; a
     * non-null source gets the JPEG listener installed.
     */
    public void setScreenShotter(ScreenCapture screenShotter) {
        if (this.screenShotter != null) {
            this.screenShotter.stop();
        }
        this.screenShotter = screenShotter;
        if (screenShotter != null) {
            doShoot();
        }
    }

    private byte[] screenShotJpegData = null;
    private byte[] cameraShotJpegData = null;

    /**
     * The start and stop callbacks toggle allowAccessOnce and broadcast the change; onError does
     * nothing.
     */
    private Server.Listener mListener = new Server.Listener() {
        @Override
        public void onStarted() {
            allowAccessOnce = true;
            HttpServerStatusReceiver.serverStart(HttpServerService.this);
        }

        @Override
        public void onStopped() {
            allowAccessOnce = false;
            HttpServerStatusReceiver.serverStop(HttpServerService.this);
        }

        @Override
        public void onError(Exception e) {
        }
    };



    /**
     * Also starts or stops InfoHandler's virtual device server, so it relies on onCreate having
     * built infoHandler.
     */
    public void setShareEnabled(boolean shareEnabled) {
        this.shareEnabled = shareEnabled;
        infoHandler.setShareEnable(shareEnabled);
    }

    /**
     * Creates the Server only when none exists, and refreshes the project root on every call. If
     * the server is already running it only broadcasts the has-started status. Otherwise it
     * generates a fresh access code before starting, and the start broadcast comes later from the
     * listener's onStarted.
     */
    public void startServer() {
        if (mServer == null) mServer = andServer.createServer();
        mBitProjectsHandler.setRootPath(AppConfig.bitmakeDir);
        if (mServer.isRunning()) {
            HttpServerStatusReceiver.serverHasStarted(this);
        }
        else {
            regenerateAccessCode();
            mServer.start();
        }
    }

    /**
     * Drops the Server reference even when the server was not running, so the next startServer
     * creates a new instance; screen capture is also stopped and cleared.
     */
    public void stopServer() {
        if (mServer != null && mServer.isRunning()) mServer.stop();
        mServer = null;
        if (screenShotter != null) {
            screenShotter.stop();
            screenShotter = null;
        }
    }
}
