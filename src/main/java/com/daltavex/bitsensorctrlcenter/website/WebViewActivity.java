/*
 * Runs a WebView browser for a learning portal and for a local Wi-Fi module configuration page,
 * and links page events to native features. setupWebView picks the start URL from the intent,
 * saved state or preferences, and onCreate loads it, wrapped in a sign-in URL when a password is
 * stored. The WebClient and ChromeClient inner classes react to navigation, progress, titles and
 * fullscreen video. Pages call back into the activity through the methods exposed under the
 * bitmakerWebView JavaScript name, which post their work to mainHandler. Shared fields such as
 * pageUrl, refreshUrl, downloadPath, timer and the infoHider priority connect these callbacks, so
 * the order in which they are updated matters.
 */
package com.daltavex.bitsensorctrlcenter.website;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.http.SslError;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import app.audio.PlayDialogHelper;

import com.daltavex.bitblockly.BoardManager;
import com.daltavex.bitblockly.ui.BitBlocklyActivity;
import com.daltavex.bitcore.AppConfig;
import com.daltavex.bitcore.LocalService;
import com.daltavex.bitmaker.R;
import com.daltavex.bitsensorctrlcenter.BitMakeService;
import com.daltavex.bitsensorctrlcenter.BitSensorApplication;
import com.daltavex.bitsensorctrlcenter.FileBrowserActivity;
import com.daltavex.bitsensorctrlcenter.bitbasic.ui.ProjectBrowserActivity;
import com.daltavex.bitsensorctrlcenter.device.piano_guide.DeviceViewPianoGuide;
import com.daltavex.bitsensorctrlcenter.dialog.LinkFileDialog;
import com.daltavex.bitsensorctrlcenter.dialog.WebViewDialog;
import com.daltavex.zxing.ScanQRCodeActivity;
import com.danikula.videocache.HttpProxyCacheServer;
import com.github.lzyzsd.circleprogress.CircleProgress;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.universalvideoview.UniversalMediaController;
import com.universalvideoview.UniversalVideoView;

import app.scan.ServiceBoundActivity;
import app.scan.ListSelectDialog;

import app.article.ProgramSerializer;

import app.dornevia.web.Downloader;
import app.dornevia.web.UserSession;
import app.dornevia.web.WebViewChromeClient;

import app.wifi.NetworkUtil;
import app.wifi.WifiScanUtil;

import app.util.AppUtils;
import app.util.AppUtils2;
import app.util.BitmapUtils;
import app.util.DialogHelper;
import app.util.FileIntents;
import app.util.FileUtils;
import app.util.SnackbarHelper;

import app.util2.LayoutFixer;

import app.web.CookieHelper;

import httpcore.HttpClient;

import httpclient.DownloadHandle;
import httpclient.HttpCallback;
import httpclient.MultipartParams;
import httpclient.UploadCancelable;
import httpclient.UploadRequest;

import menu.PopupMenuItem;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class WebViewActivity extends ServiceBoundActivity implements Toolbar.OnMenuItemClickListener {

    /**
     * Request code for the LoginActivity started by openLoginPage; onActivityResult reloads
     * through a sign-in URL for any result other than a cancel.
     */
    private static final int REQUEST_CODE_USER_CHANGED = 11;

    /**
     * Request code for ScanQRCodeActivity; a RESULT_OK answer carries the decoded text in the
     * "result" extra, which goes to handleScanResult.
     */
    private static final int REQUEST_CODE_SCAN_QR = 111;

    /**
     * Main-thread handler that moves JavaScript bridge calls, network callbacks and delayed steps
     * onto the UI thread; removeCallbacks on infoHider only works because every banner hide is
     * posted through this same handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ViewGroup fullScreenLayout; //全屏视频容器
    private boolean fullscreen = false; //是否处于全屏状态
    private ViewGroup progressLayout; //加载进度条父布局
    private ProgressBar progressBar; //加载进度条
    private WebView webView;
    private WebViewChromeClient chromeClient;
    private View videoLayout;
    private View videoBackground;
    private UniversalVideoView videoView;
    private UniversalMediaController mediaController;
    /**
     * Inline size of videoLayout, captured on the first switch to fullscreen while both values are
     * still zero and written back when fullscreen ends; zero means nothing has been saved yet.
     */
    private int savedVideoWidth = 0;
    private int savedVideoHeight = 0;

    /**
     * Floating button shown on article pages; its tag holds the article id that onFabClick reads,
     * and onPageStarted hides it on every navigation.
     */
    private FloatingActionButton fabAction;
    private TextView fabHintText;

    private ViewGroup infoLayout;
    private TextView infoText;
    private CircleProgress downloadProgress;
    private TextView downloadFileNameText;
    private View downloadProgressView;
    private ImageView loadingView;
    private View closeButtonView;

    private boolean registerMode = false; //当前处于注册账号界面模式
    private WifiManager wifiManager;

    private Toolbar bottomToolbar;

    /**
     * Start page chosen in setupWebView; it is kept in saved state and reloaded by the home menu
     * item.
     */
    private String homeUrl;
    /**
     * Launch action that switches modes: ACTION_PUBLISH_BITMAKER links a project to an article,
     * ACTION_LOAD_QRCODE finishes after a QR code is saved, and ACTION_SIMPLE_MODE leaves the
     * toolbar menu out.
     */
    private String intentAction;

    /**
     * Handle of the one in-app download that may be running; a new downloadFile call, the cancel
     * button and onDestroy each cancel it.
     */
    private DownloadHandle downloadHandle = null;
    /**
     * Target path of the in-app download; null means there is no download or it was cancelled or
     * failed, and onDownloadComplete then ignores a late success.
     */
    private String downloadPath;

    private String imageSavePath = null; //图片保存位置
    private String audioSavePath = null; //音频保存位置

    /**
     * Lets the module configuration hint appear at most once per activity instance.
     */
    private boolean configHintShown;

    /**
     * Paths of partial ".tmp" files left by failed downloads; onDestroy deletes each one and
     * clears the set.
     */
    private final Set<String> tempFiles = new HashSet<>();


    /**
     * Service bound in onCreate; it stays null until onServiceConnected runs, becomes null again
     * on disconnect, and is passed to BoardManager.pickDevice after a QR code is saved.
     */
    private LocalService localService = null;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            localService = ((LocalService.LocalBinder) service).getService();

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            localService = null;
        }
    };

    /**
     * Page-load watchdog created in onPageStarted and cancelled by onPageFinished; onDestroy sets
     * it to null so that a late watchdog post does nothing.
     */
    private Timer timer;

    private WebChromeClient.CustomViewCallback customViewCallback = null; //进入全屏时的回调，用于退出全屏
    private String pageUrl = ""; //最近一次要打开的学生页面地址
    private String refreshUrl = ""; //页面错误时，错误页中刷新按钮要跳转的地址

    /**
     * One runnable reused for every banner hide, so showInfoBanner can cancel a pending hide
     * before it schedules a new one.
     */
    private final InfoHider infoHider = new InfoHider();

    /**
     * Time of the last back press that reached the close prompt; a second press within 2000 ms
     * closes the activity.
     */
    private long lastBackTime = 0L;

    /**
     * Runs when the apk progress dialog goes away, whether the download completed or its button
     * was pressed; cancelling the timer stops the 3-second polling of DownloadManager, and in
     * landscape the system bars are hidden again.
     */
    private void onDownloadDialogDismissed(Timer timer, DialogInterface dialog) {
        timer.cancel();
        if (isLandscape()) {
            hideSystemUi();
        }
    }


    /**
     * In landscape the dialog opens its own window, which would show the status and navigation
     * bars again, so that window is made fullscreen and immersive as soon as it appears.
     */
    private void onDownloadDialogShown(ProgressDialog alertDialog, DialogInterface dialog) {
        if (isLandscape()) {
            Window window = alertDialog.getWindow();
            if (window == null)
                return;

            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

            View decorView = window.getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }


    /**
     * Intent action values compared with intentAction; they are matched as whole strings and never
     * parsed.
     */
    private static final String ACTION_LOAD_QRCODE = "bitmaker_ACTION_LOAD_QRCODE";

    private static final String ACTION_PUBLISH_BITMAKER = "bitmaker_ACTION_PUBLISH_BITMAKER";

    private static final String ACTION_SIMPLE_MODE = "SimpleMode";


    /**
     * Chooses which server folder layout openArticleFromId uses for the download URL.
     */
    private enum PageType {
        pageTypeUserArticle,
        pageTypeCourseArticle
    }

    /**
     * Resolves a relative link against the folder of baseUrl: anything not starting with "http"
     * gets everything up to and including the last slash of baseUrl put in front of it, so
     * "song.json" against ".../scores/index.html" becomes ".../scores/song.json". Absolute links,
     * a null baseUrl, or a baseUrl without a slash leave url unchanged.
     */
    public static String resolveUrl(String url, String baseUrl) {

        if (!url.startsWith("http")) {
            //相对路径

            if (baseUrl != null) {

                int pos = baseUrl.lastIndexOf("/");
                if (pos >= 0) {
                    url = baseUrl.substring(0, pos + 1) + url;
                }
            }
        }
        return url;
    }

    // 转义后可安全放入JS单引号字符串中
    private static String escapeJs(String text) {
        // Backslashes are doubled first so that the escapes added afterwards are not doubled
        // again; for example it's becomes it\'s and a line break becomes \n. A null text yields
        // the bare word null, and callers place it inside quotes.
        if (text == null)
            return "null";
        return text.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    @JavascriptInterface //一定要加注解，要不然，webview里无法访问
    public void selectAP(String ssidInputId) {

        // JavaScript bridge calls arrive on a WebView background thread, so the picker dialog is
        // posted to the main thread; ssidInputId names the page function that will receive the
        // chosen network.
        mainHandler.post(() -> showWifiPicker(ssidInputId));
    }


    @JavascriptInterface //一定要加注解，要不然，webview里无法访问
    public void findBestWifiChannel(String channelInputId) {

        // Posted to the main thread like the other bridge methods; channelInputId is passed on to
        // WifiScanUtil, and the result goes to the page's selectApChannel function.
        mainHandler.post(() -> applyBestChannel(channelInputId));
    }


    /**
     * Upload step run after the user confirms a large file in publishArticle; it finishes the
     * activity after publishing, just as the direct path does.
     */
    private void uploadArticle(int articleId, long deviceId, File file, View v) {
        publishBitmakerFile(this, "" + articleId, deviceId, file, true, progressLayout);
    }

    private static void showView(View view) {
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Cancels an upload from the close icon. The listener is removed first so repeated taps do
     * nothing, then the progress view is hidden and its text reset for the next use. The progress
     * text lives either in the view itself or in a textViewProgress child.
     */
    private static void cancelUpload(UploadCancelable uploadTask, View progressView, View closeView) {
        uploadTask.cancel();
        closeView.setOnClickListener(null);
        DialogHelper.showToastText("正在取消，请等待");
        progressView.setVisibility(View.GONE);
        if (progressView instanceof TextView) {
            ((TextView) progressView).setText(R.string.please_wait);
        } else if (progressView instanceof ViewGroup) {
            TextView textViewProgress = progressView.findViewById(R.id.textViewProgress);
            if (textViewProgress != null) {
                textViewProgress.setText(R.string.please_wait);
            }
        }
    }

    /**
     * Uploads a file to the portal as a multipart request and reports the outcome in dialogs. The
     * form carries a signParams value over the device id and the article id in that order, both
     * ids, and the file. progressView is shown before sending and hidden on either result, and a
     * close icon inside it, when present, cancels the request. When finishAfterPublish is true the
     * activity finishes after the user answers the success dialog.
     */
    public static void publishBitmakerFile(Activity activity, String articleId, long deviceId, File file,
                                           boolean finishAfterPublish, View progressView) {
        // Posted through the view so the call works from any thread.
        progressView.post(() -> showView(progressView));

        MultipartParams params = new MultipartParams();
        params.put("ms", Downloader.signParams(new String[]{String.valueOf(deviceId), articleId}));
        params.put("deviceId", String.valueOf(deviceId));
        params.put("articleId", articleId);
        params.putFile("f_file[]", file);

        UploadRequest request = new UploadRequest();
        request.url = "https://www.eduportal.example/2/?m=DeviceArticle&a=uploadBitmakerFile";
        request.method = 1;

        UploadCancelable uploadTask = new CookieHelper.UploadTask(request, params, new HttpCallback() {

            private void hide(View view) {
                view.setVisibility(View.GONE);
                resetProgressText();
            }

            // Confirm button of the success dialog: opens the article list in a new page and, when
            // requested, finishes the caller.
            private void openArticleList(View view) {
                Downloader.openWebPage(activity, "https://m.eduportal.example/Student/NmyArticle.aspx");
                if (finishAfterPublish) {
                    activity.finish();
                }
            }

            private void closeAfterPublish(View view) {
                if (finishAfterPublish) {
                    activity.finish();
                }
            }

            // Restores the waiting text so the shared progress view shows the default message the
            // next time it appears.
            private void resetProgressText() {
                if (progressView instanceof TextView) {
                    ((TextView) progressView).setText(R.string.please_wait);
                } else if (progressView instanceof ViewGroup) {
                    TextView textViewProgress = progressView.findViewById(R.id.textViewProgress);
                    if (textViewProgress != null) {
                        textViewProgress.setText(R.string.please_wait);
                    }
                }
            }

            @Override
            public void onError(int code, String errms) {
                progressView.post(() -> hide(progressView));

                DialogHelper.showTextMessage(activity, "发布失败, 检查网络是否通畅!");
            }


            // The reply may have text in front of the JSON object, so parsing starts at the first
            // '{'. A "result" value of true offers to open the article list; otherwise the
            // URL-encoded "info" is decoded and shown. A parse or cast failure, a null map, or a
            // reply without '{' all end in the data error message.
            @Override
            public void onSuccess(String t) {
                progressView.post(() -> hide(progressView));

                int pos = t.indexOf('{');
                if (pos >= 0) {
                    String result = t.substring(pos);
                    Gson gson = new Gson();
                    try {
                        HashMap<String, Object> response
                                = gson.fromJson(result, new TypeToken<HashMap<String, Object>>() {
                        }.getType());
                        if (response == null) {
                            DialogHelper.showTextMessage(activity, "发布失败, 数据错误!");
                            return;
                        }

                        Object boolResult = response.get("result");
                        // A missing result counts as failure; a value that is not a Boolean throws
                        // and lands in the catch below.
                        boolean ok = boolResult != null && (Boolean) boolResult;
                        if (ok) {
                            DialogHelper.showConfirmDialog(activity, activity.getString(R.string.publish_ok_query_show_article_list),
                                    activity.getString(R.string.query), this::openArticleList, this::closeAfterPublish);
                        } else {

                            String info = (String) response.get("info");
                            DialogHelper.showTextMessage(activity, URLDecoder.decode(info, "UTF-8"));
                        }
                    } catch (Exception ex) {
                        DialogHelper.showTextMessage(activity, "发布失败, 数据错误!");
                        ex.printStackTrace();
                    }
                    return;
                }

                DialogHelper.showTextMessage(activity, "发布失败, 数据错误!");
            }

        }).build();

        // The close icon is optional; without it the upload cannot be cancelled from this view.
        ImageView closeView = progressView.findViewById(R.id.imageViewClose);
        if (closeView != null) {
            closeView.setOnClickListener(view -> cancelUpload(uploadTask, progressView, view));
        }
        new HttpClient.HttpClientBuilder().setRequest(uploadTask).execute();
    }

    /**
     * Publishes with a fixed device id and does not finish the caller afterwards.
     */
    public static void publishFile(Activity activity, String articleId, File file, View progressView) {
        publishBitmakerFile(activity, articleId, 4294967295L, file, false, progressView);
    }

    @JavascriptInterface //一定要加注解，要不然，webview里无法访问
    public void shareCurrentPage() {

        // The title falls back to a string resource while the page has none yet.
        mainHandler.post(() -> {
            String title = webView.getTitle();
            if (title == null)
                title = getString(R.string.share_webpage);
            WebViewDialog.shareWebPage(WebViewActivity.this, webView.getUrl(), title);
        });
    }

    /**
     * Never returns null, so callers can run endsWith and substring on the result.
     */
    private String getPageTitle() {

        String title = webView.getTitle();
        if (title == null)
            title = "";
        return title;

    }

    /**
     * Links the project named in the launch intent to an article. The project folder is zipped
     * into the upload cache under a bucket folder of the article id rounded down to a multiple of
     * 500, so id 12345 goes to "12000/12345.bitapp.zip". Without a filePath extra, or when zipping
     * fails, nothing happens.
     */
    private void publishArticle(int articleId, View v) {

        Intent intent = getIntent();
        long deviceId = intent.getLongExtra("deviceId", 4294967295L);
        String filePath = intent.getStringExtra("filePath");

        if (filePath == null)
            return;

        int upload_path = articleId - articleId % 500;

        String zipPath = AppConfig.getUploadCachePath() + "/" + upload_path + "/" + articleId + ".bitapp.zip";
        File zipFile = new File(zipPath);
        zipFile.getParentFile().mkdirs();

        if (!ProjectBrowserActivity.zipProject(new File(filePath), zipPath)) {
            return;
        }

        // The size in the message divides by 1024000, so a 6144000-byte zip reads "6.0MB" and
        // falls into the confirmation range. Files above 20480000 bytes are refused, files above
        // 5120000 bytes need a confirmation, and smaller ones upload at once.
        String strFileSize = String.format(Locale.getDefault(), "%.1fMB", zipFile.length() / 1024000.0f);
        if (zipFile.length() > 20480000L) {
            DialogHelper.showTextMessage(WebViewActivity.this, "要发布的文件太大（" + strFileSize + "）, 文件必须<=20MB!");
            return;
        } else if (zipFile.length() > 5120000L) {
            DialogHelper.showQueryDialog(WebViewActivity.this, "要发布的文件较大（" + strFileSize + "）, 注意流量，确定要发布吗？",
                    view -> uploadArticle(articleId, deviceId, zipFile, view));
            return;
        }

        publishBitmakerFile(WebViewActivity.this, "" + articleId, deviceId, zipFile, true,
                progressLayout);


    }

    @JavascriptInterface //一定要加注解，要不然，webview里无法访问
    public void playMVideo(String url) {
        // playMVideoUrl forwards to showAndPlayVideo, which posts playVideo once more.
        mainHandler.post(() -> playMVideoUrl(url));
    }


    /**
     * Configures the WebView and settles homeUrl, intentAction and the mode fields; onCreate reads
     * these fields right afterwards, so this must run before the toolbar is set up and before the
     * first load.
     */
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void setupWebView(Bundle savedInstanceState) {

        webView = findViewById(R.id.webViewContent);


        registerForContextMenu(webView);

        Intent intent = getIntent();
        Uri uri = intent.getData();
        // Hardware acceleration is on by default; the toggle in the more menu writes this
        // preference, and it only takes effect here on the next launch.
        if (!AppConfig.getSensorPrefs().getBoolean("webViewHardwareAcc", true)) {

            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        WebSettings webSettings = webView.getSettings();
        // Form autofill data is neither saved nor kept from earlier sessions.
        webSettings.setSaveFormData(false);
        webView.clearFormData();

        //允许启用javascript脚本
        webSettings.setJavaScriptEnabled(true);
        //开启定位
        webSettings.setGeolocationEnabled(true);
        //允许JS自动打开窗口
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        webSettings.setAllowContentAccess(true);

        webSettings.setAllowFileAccess(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);

        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);

        webSettings.setLoadsImagesAutomatically(true);

        webSettings.setLoadWithOverviewMode(true);

        webSettings.setAppCacheEnabled(true);

        webSettings.setAllowFileAccessFromFileURLs(true);

        webSettings.setUserAgentString(WebViewDialog.getUserAgentForIPadWechat());

        // Exposes this activity's @JavascriptInterface methods to pages as window.bitmakerWebView;
        // the scripts injected in onPageFinished call onGoback and checkCourseCode through this
        // name.
        webView.addJavascriptInterface(this, "bitmakerWebView");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        // After recreation the saved fields win; the intent extras such as isRegisterMode and the
        // two save paths are read only on a fresh start.
        if (savedInstanceState != null) {
            homeUrl = savedInstanceState.getString("homeUrl");
            intentAction = savedInstanceState.getString("intentAction");
        } else {

            // Start URL order: the "url" extra, then a data URI on the portal host (a bitapp
            // scheme is rewritten to http), then the last URL saved by onDestroy, and finally the
            // student list page.
            String url = intent.getStringExtra("url");
            if (url != null) {
                homeUrl = url;
            } else {

                if (uri != null && uri.getHost() != null && uri.getScheme() != null && uri.getHost().contains("eduportal.example")) {
                    if (uri.getScheme().equalsIgnoreCase("bitapp")) {
                        homeUrl = uri.toString().replaceFirst("bitapp", "http");
                    } else {
                        homeUrl = uri.toString();
                    }
                } else {
                    homeUrl = AppConfig.getSensorPrefs().getString("lastUrl", "");
                    if (homeUrl == null || homeUrl.length() == 0)
                        homeUrl = "https://m.eduportal.example/Student/Slist.aspx";
                }
            }
            intentAction = intent.getAction();
            registerMode = intent.getBooleanExtra("isRegisterMode", false);

            //可以通过指定这两项，把网页上指定文件保存到本地
            imageSavePath = intent.getStringExtra("imageSavePath");
            audioSavePath = intent.getStringExtra("audioSavePath");

        }


        // Module configuration pages, bundled app pages and the register and password pages are
        // always fetched fresh; every other page uses the normal cache rules.
        if (homeUrl != null && (homeUrl.startsWith("http://10.10.10")
                || homeUrl.startsWith("https://www.eduportal.example/upfile/portalapp/BitSensorCtrlCenter/")
                || homeUrl.startsWith("https://m.eduportal.example/Register1.aspx") || homeUrl.startsWith("https://m.eduportal.example/MiMa.aspx") ||
                homeUrl.startsWith("https://m.eduportal.example/MiMa_en.aspx")))
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE); //不使用缓存
        else
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT); // 默认缓存机制


        // The chrome client drives progress, titles, login detection and fullscreen page video;
        // WebClient routes links and runs the page-finished scripts.
        chromeClient = new ChromeClient(this, webView);

        webView.setWebChromeClient(chromeClient);
        webView.setWebViewClient(new WebClient());
        webView.setDownloadListener(this::onDownloadRequested);
    }

    /**
     * Handles file links the WebView cannot show. The file name is whatever follows "filename=" in
     * Content-Disposition, or null so that downloadFile takes it from the URL. A file on another
     * host while a portal page is open needs explicit confirmation, which then forces the
     * download; cancelling reloads the page.
     */
    private void onDownloadRequested(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {

        String fileName = null;

        if (contentDisposition != null && contentDisposition.contains("filename=")) {
            String tokens[] = contentDisposition.split("filename=");
            fileName = tokens[1];
        }

        if (webView.getUrl().contains("eduportal.example") && !url.contains("eduportal.example")) {
            final String finalFileName = fileName;
            DialogHelper.showConfirmDialog(WebViewActivity.this,
                    "要下载的文件不在星火科创营网站上,请确认该文件是否安全.(部分原因是电信宽带DNS被劫持,强迫用户下载360安全卫士等APP)\n"
                            + "如果是DNS被劫持, 请点取消后尝试重新下载!\n" +
                            "下载链接:" + url + "\n确定一定要下载吗?",
                    "非星火科创营文件确认",
                    v -> startDownload(url, finalFileName, true),
                    view -> webView.reload());
            return;
        }

        startDownload(url, fileName, false);
    }


    /**
     * Check run before downloadFile. On Android Q and later an apk needs the install-unknown-apps
     * permission, so the user is sent to settings instead. On mobile data the user always
     * confirms; on other networks forceDownload skips the usual confirmation because the caller
     * has already asked.
     */
    private void startDownload(String url, String fileName, boolean forceDownload) {

        if (url.endsWith(".apk") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !getPackageManager().canRequestPackageInstalls()) {
            DialogHelper.showQueryDialog(WebViewActivity.this,
                    "安装应用需要打开未知来源权限，请去设置中开启权限",
                    this::openUnknownSourcesSettings);
            return;
        }

        if (NetworkUtil.isMobileConnected(getApplicationContext())) {
            DialogHelper.showQueryDialog(WebViewActivity.this,
                    "当前使用的是\"移动网络数据\", 下载需要消耗一定流量, 流量资费由移动网络运营商收取.\n\n确定要下载吗?",
                    v -> onDownloadConfirm(url, fileName, v));
        } else {
            if (forceDownload)
                downloadFile(url, fileName);
            else
                DialogHelper.showQueryDialog(WebViewActivity.this,
                        WebViewActivity.this.getString(R.string.query_download),
                        v -> onDownloadConfirm(url, fileName, v));
        }
    }

    /**
     * Opens the system page that allows installs from this package.
     */
    private void openUnknownSourcesSettings(View view) {
        Uri packageURI = Uri.parse("package:" + getApplicationContext().getPackageName());
        startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI));
    }

    private void onFullscreenCloseClick(View view) {
        exitFullscreenVideo();
    }

    private void onBoardSelected(int boarType, int menuId, long uid) {
        // Callback from BoardManager.pickDevice; the selection is forwarded with the bottom
        // toolbar as the anchor view.
        BoardManager.startBoardSelection(this, bottomToolbar, boarType, menuId, uid);
    }

    private void onCloseClick(View view) {
        finish();
    }

    /**
     * Shown after a piano score has been written; the positive button closes the browser, and
     * cancel only dismisses the dialog.
     */
    private void showSaveSuccessDialog() {
        DialogHelper.showTwoButtonDialog(WebViewActivity.this, "请到钢琴指挥家主界面加载!", "保存成功",
                "关闭浏览器", this::onCloseClick, WebViewActivity.this.getString(android.R.string.cancel),
                null);
    }

    /**
     * Stores a code text read from a QR code as the temporary program and sets the share_code
     * flag. RESULT_OK tells the caller something was saved; in QR loading mode the activity ends,
     * otherwise the user picks a device next.
     */
    private void saveCodeFromQr(String code, View view) {
        ProgramSerializer.saveTemporary("", code);
        SharedPreferences.Editor editor = AppConfig.getBasicPrefs().edit();
        editor.putBoolean("share_code", true);
        editor.apply();
        setResult(RESULT_OK);
        DialogHelper.showToastWithDuration(R.string.code_save_to_temp_space, Toast.LENGTH_LONG);

        if (intentAction != null && intentAction.equals(ACTION_LOAD_QRCODE)) {
            finish();
        } else {
            BoardManager.pickDevice(bottomToolbar, localService, this::onBoardSelected);
        }
    }

    /**
     * Writes the text as the whole file, replacing any existing content; success is reported
     * through mainHandler, failure with a message dialog.
     */
    private void writeFile(final File file, final String text, View view) {

        try {
            BufferedWriter out = new BufferedWriter(new FileWriter(file));
            out.write(text);
            out.flush();
            out.close();

            mainHandler.post(this::showSaveSuccessDialog);

        } catch (IOException e) {

            e.printStackTrace();
            DialogHelper.showTextMessage(WebViewActivity.this, "保存失败!");
        }
    }

    /**
     * Reads the course id from a URL such as "...?id=37": splitting on '=' must give exactly two
     * parts, and the second must parse to a positive number. Anything else, such as extra query
     * parameters, does nothing.
     */
    private void checkCourseCodeUrl() {
        String url = webView.getUrl();
        if (url == null)
            return;

        String tokens[] = url.split("=");
        if (tokens.length != 2)
            return;

        int cid = 0;
        try {
            cid = Integer.parseInt(tokens[1]);
        } catch (Exception ignored) {
        }


        if (cid <= 0)
            return;

        openArticleFromId(cid, PageType.pageTypeCourseArticle);
    }

    private void onLoginCancel(View view) {
        finish();
    }

    /**
     * Clears cookies and opens LoginActivity with the stored account and the URL to return to; the
     * result comes back as REQUEST_CODE_USER_CHANGED.
     */
    private void openLoginPage(String url) {
        UserSession userSession = UserSession.load(WebViewActivity.this);
        Downloader.removeCookie(WebViewActivity.this);
        Intent intent = new Intent(WebViewActivity.this, LoginActivity.class);
        intent.putExtra("userName", userSession.getUserName());
        intent.putExtra("password", userSession.getPassword());
        intent.putExtra("lastUrl", url);
        intent.putExtra("relogin", true);

        startActivityForResult(intent, REQUEST_CODE_USER_CHANGED);
    }

    /**
     * Refuses the network the phone is connected to now; otherwise closes the list and calls the
     * page function named by ssidInputId with the escaped name, so ssidInputId "setSsid" and name
     * "Lab" load javascript:setSsid('Lab').
     */
    private void onWifiPicked(String SSID, String ssidInputId, ListSelectDialog dlg, String name) {
        if (name.compareToIgnoreCase(SSID) == 0) {

            DialogHelper.showTextMessage(WebViewActivity.this, "不可连接到自身的Wi-Fi上！");
        } else {
            dlg.dismiss();
            String javascript = "javascript:" + ssidInputId + "('" + escapeJs(name) + "')";
            webView.loadUrl(javascript);
        }
    }

    /**
     * Works only while Wi-Fi is on; the dialog message shows the current SSID so the user can
     * avoid choosing it.
     */
    private void showWifiPicker(String ssidInputId) {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null && wifiManager.isWifiEnabled()) {

            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            String SSID = wifiInfo.getSSID();

            ListSelectDialog dialog = new ListSelectDialog(this, (dlg, name) -> onWifiPicked(SSID, ssidInputId, dlg, name));
            dialog.setTitle("选择要连接的Wi-Fi");
            dialog.setMessage(Html.fromHtml("当前Wi-Fi的SSID: " + "<font color=yellow>" + SSID + "</font>" + ",<br>不可连接到自身的Wi-Fi上！"));
            dialog.show();
        } else {
            DialogHelper.showTextMessage(WebViewActivity.this, "Wi-Fi未开启，无法设置！");
        }
    }

    /**
     * Uses the latest results from getScanResults, which does not start a new scan; the number
     * WifiScanUtil picks is passed to the page's selectApChannel function and shown in a toast.
     */
    private void applyBestChannel(String channelInputId) {
        int bestChannel2p4 = WifiScanUtil.pickBestChannel(true, wifiManager.getScanResults(), channelInputId);

        webView.loadUrl("javascript:selectApChannel(" + bestChannel2p4 + ")");

        DialogHelper.showToastTextWithDuration("选择最佳信道为 " + bestChannel2p4, 1);
    }


    private void onDownloadConfirm(String url, String name, View v) {
        downloadFile(url, name);
    }

    /**
     * Article downloads are saved under the page title with the ".bitapp.zip" extension.
     */
    private void onArticleDownloadConfirm(String url, String title, View v) {
        downloadFile(url, title + ".bitapp.zip");
    }

    @JavascriptInterface //一定要加注解，要不然，webview里无法访问
    public void onGoback() {

        // Called by the page's back-button hook injected in onPageFinished and by onKeyDown; the
        // back logic itself runs on the main thread.
        mainHandler.post(this::onBackPressedInternal);
    }

    @JavascriptInterface //一定要加注解，要不然，webview里无法访问
    public void openTaobaoGoods(String good_id) {

        // Returns early when AppUtils2.isDoubleClick reports a repeat, so one double tap in the
        // page opens only one screen.
        if (AppUtils2.isDoubleClick()) {
            return;
        }

        mainHandler.post(() -> openTaobaoGoodsPage(good_id));
    }


    @JavascriptInterface //一定要加注解，要不然，webview里无法访问
    public void openInDialog(String url) {

        if (AppUtils2.isDoubleClick()) {
            return;
        }

        // Uses runOnUiThread instead of mainHandler; both run the dialog on the main thread.
        runOnUiThread(() -> openInDialogUrl(url));
    }

    private void openInDialogUrl(String url) {
        WebViewDialog.showWebviewDialog(this, url, false, true, null, null, true);
    }

    private void openTaobaoGoodsPage(String goodId) {
        AppUtils2.openTaobaoGoods(this, goodId);
    }

    private void openTaobaoShopPage(String shopId) {
        AppUtils2.openTaobaoShop(this, shopId);
    }


    private void onFabClick(View view) {

        // The tag is set only by showDownloadFab or showLinkArticleFab, so a null tag means no
        // article was detected on this page.
        Object articleIdObj = view.getTag();
        if (articleIdObj == null)
            return;

        handleArticleAction((Integer) articleIdObj);
    }

    /**
     * In publish mode the user must confirm first, because linking replaces the file the article
     * already has; in other modes the article's code archive is downloaded.
     */
    private void handleArticleAction(int articleId) {
        if (intentAction != null && intentAction.equals(ACTION_PUBLISH_BITMAKER)) {
            DialogHelper.showQueryDialog(WebViewActivity.this,
                    "确定要把文件关联到此文章吗?\n\n关联之后, 文章原有的文件会被覆盖，请谨慎操作！！！",
                    view -> publishArticle(articleId, view));
        } else {
            openArticleFromId(articleId, PageType.pageTypeUserArticle);
        }
    }


    @JavascriptInterface //一定要加注解，要不然，webview里无法访问
    public void openTaobaoShop(String shop_id) {

        if (AppUtils2.isDoubleClick()) {
            return;
        }

        mainHandler.post(() -> openTaobaoShopPage(shop_id));
    }

    @JavascriptInterface //一定要加注解，要不然，webview里无法访问
    public void sharePage(String url) {

        WebViewDialog.shareUrl(this, url);

    }


    @JavascriptInterface //一定要加注解，要不然，webview里无法访问
    public void onShowBitWebMenu() {
        mainHandler.post(WebViewActivity::showWebMenu);

    }

    /**
     * Stops the page-load watchdog; the field is not cleared here, so the watchdog's own null
     * check only trips after onDestroy.
     */
    public void cancelTimer() {
        if (timer == null) {
            return;
        }

        try {
            timer.cancel();
            timer.purge();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @JavascriptInterface //一定要加注解，要不然，webview里无法访问
    public void showAndPlayVideo(String url) {
        // Plays the URL in the native video layer instead of the page's player; see playVideo.
        mainHandler.post(() -> playVideo(url));
    }


    @JavascriptInterface //一定要加注解，要不然，webview里无法访问
    public void showUploadAlert() {
        mainHandler.post(WebViewActivity.this::showUploadWarning);

    }

    private void showUploadWarning() {
        DialogHelper.showTextMessage(WebViewActivity.this,
                "注意：我的照片，我的视频，我的作品, 只能在电脑浏览器上传。\n\n这三个栏目的内容记录着每位学生的成长轨迹，一旦上传就不可删除，请谨慎上传。");
    }

    /**
     * Called by the page with the article's author; blank authors are ignored, otherwise
     * onPageAuthor decides which button appears.
     */
    @JavascriptInterface
    public void getPageAuthor(String author) {

        author = author.trim();
        if (author.length() == 0) {
            return;
        }

        final String finalAuthor = author;
        mainHandler.post(() -> onPageAuthor(finalAuthor));
    }


    @JavascriptInterface
    public void checkCourseCode() {
        // Bound to the download button on book detail pages by a script injected in
        // onPageFinished.
        mainHandler.post(WebViewActivity.this::checkCourseCodeUrl);
    }


    @JavascriptInterface
    public void takeMVideo() {
        mainHandler.post(WebViewActivity::onTakeVideo);
    }


    private void playMVideoUrl(String url) {

        showAndPlayVideo(url);
    }


    /**
     * Decides the floating button for an article page. In publish mode it appears only when the
     * logged-in name matches the author, ignoring case; in other modes any article can be
     * downloaded. URLs shorter than the article prefix, or with a non-numeric tail, do nothing.
     */
    private void onPageAuthor(String author) {
        String url = webView.getUrl();
        if (url == null)
            return;

        int articleId;
        try {
            // 文章页地址 https://m.eduportal.example/Student/NDetailsArticle.aspx?id= (60个字符) 之后是文章ID
            articleId = Integer.parseInt(url.substring(60));
        } catch (Exception ignored) {
            return;
        }

        if (intentAction != null && intentAction.equals(ACTION_PUBLISH_BITMAKER)) {
            UserSession userSession = UserSession.load(this);
            String loginName = userSession.getUserName();

            if (loginName.equalsIgnoreCase(author)) {
                showLinkArticleFab(articleId);
            }
        } else {

            showDownloadFab(articleId);
        }
    }

    /**
     * Both buttons share fabAction; only the icon, the hint text and the article id stored in the
     * tag differ.
     */
    @SuppressLint("RestrictedApi")
    private void showDownloadFab(int articleId) {

        fabAction.setImageResource(R.drawable.ic_file_download_white_24dp);
        fabHintText.setText("下载\n代码");
        fabAction.setVisibility(View.VISIBLE);
        fabHintText.setVisibility(View.VISIBLE);

        fabAction.setTag(articleId);
    }

    @SuppressLint("RestrictedApi")
    private void showLinkArticleFab(int articleId) {
        fabAction.setImageResource(R.drawable.ic_add_black_24dp);
        fabHintText.setText("关联\n文章");
        fabAction.setVisibility(View.VISIBLE);
        fabHintText.setVisibility(View.VISIBLE);
        fabAction.setTag(articleId);
    }

    /**
     * Builds the archive URL of an article: course articles sit in one flat folder, while user
     * articles sit in buckets of 500 ids, as in publishArticle. The six-character site suffix is
     * cut from the page title, and the title then names the downloaded file.
     */
    private void openArticleFromId(int articleId, PageType pageType) {
        String url;
        if (pageType == PageType.pageTypeCourseArticle) {
            url = "https://www.eduportal.example/2/upfile/bitmakerfile/course/" + articleId + ".bitapp.zip";
        } else {
            url = "https://www.eduportal.example/2/upfile/bitmakerfile/" + (articleId - articleId % 500) + "/" + articleId + ".bitapp.zip";
        }

        String title = getPageTitle();
        if (title.endsWith("-星火科创营")) {
            title = title.substring(0, title.length() - 6).trim();
        }

        if (NetworkUtil.isMobileConnected(getApplicationContext())) {
            final String finalUrl = url;
            final String finalTitle = title;
            DialogHelper.showQueryDialog(WebViewActivity.this,
                    "当前使用的是\"移动网络数据\", 下载需要消耗一定流量, 流量资费由移动网络运营商收取.\n\n确定要下载吗?",
                    view -> onArticleDownloadConfirm(finalUrl, finalTitle, view));
        } else {
            downloadFile(url, title + ".bitapp.zip");
        }
    }


    /**
     * Builds the screen in a fixed order: setupWebView comes first because the toolbar menu
     * depends on intentAction and updateBackMenuItem needs webView. Views are looked up and mostly
     * hidden, the service is bound, and the first page loads after a 500 ms delay; temp files are
     * cleaned 1500 ms after start.
     */
    @SuppressLint("RestrictedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        if (isLandscape()) {
            LayoutFixer.assist(this);
        }

        downloadPath = null;

        configHintShown = false;
        savedVideoHeight = 0;
        savedVideoWidth = 0;

        setupWebView(savedInstanceState);

        bottomToolbar = findViewById(R.id.toolbarBottom);
        bottomToolbar.setNavigationIcon(R.drawable.ic_close_white_24dp);
        bottomToolbar.setNavigationOnClickListener(this::onNavigationClick);

        // Simple mode shows only the app title; with no menu inflated, updateBackMenuItem finds no
        // back item and changes nothing.
        if (!ACTION_SIMPLE_MODE.equals(intentAction)) {
            bottomToolbar.inflateMenu(R.menu.webview);
            bottomToolbar.setOnMenuItemClickListener(this);
            bottomToolbar.setTitle("");
        } else {
            bottomToolbar.setTitle(R.string.app_title);
        }

        updateBackMenuItem();

        if (registerMode) {
            bottomToolbar.setVisibility(View.GONE);
        }

        closeButtonView = findViewById(R.id.imageViewClose);

        fullScreenLayout = findViewById(R.id.layoutFullScreenVideo);
        closeButtonView.setOnClickListener(this::onFullscreenCloseClick);

        videoView = findViewById(R.id.videoView);
        videoLayout = findViewById(R.id.video_layout);
        videoBackground = findViewById(R.id.videoBackground);
        mediaController = findViewById(R.id.media_controller);
        videoLayout.setVisibility(View.GONE);
        videoBackground.setVisibility(View.GONE);

        videoView.setMediaController(mediaController);


        // Follows UniversalVideoView's fullscreen switch: entering fullscreen stretches
        // videoLayout to its parent and hides the close icon, and leaving it restores the size
        // saved the first time.
        videoView.setVideoViewCallback(new UniversalVideoView.VideoViewCallback() {
            @Override
            public void onScaleChange(boolean isFullscreen) {
                fullscreen = isFullscreen;
                if (isFullscreen) {
                    closeButtonView.setVisibility(View.GONE);

                    ViewGroup.LayoutParams layoutParams = videoLayout.getLayoutParams();
                    // Only the first entry records the size, so a later fullscreen does not store
                    // MATCH_PARENT as the inline size.
                    if (savedVideoWidth == 0 && savedVideoHeight == 0) {
                        savedVideoWidth = layoutParams.width;
                        savedVideoHeight = layoutParams.height;
                    }
                    layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;

                    videoLayout.setLayoutParams(layoutParams);

                } else {
                    closeButtonView.setVisibility(View.VISIBLE);

                    ViewGroup.LayoutParams layoutParams = videoLayout.getLayoutParams();
                    layoutParams.width = savedVideoWidth;
                    layoutParams.height = savedVideoHeight;
                    videoLayout.setLayoutParams(layoutParams);
                }
            }

            @Override
            public void onPause(MediaPlayer mp) {
            }

            @Override
            public void onStart(MediaPlayer mp) {
            }

            @Override
            public void onBufferingStart(MediaPlayer mp) {
            }

            @Override
            public void onBufferingEnd(MediaPlayer mp) {
            }


        });

        // Binds BitMakeService; localService is filled in asynchronously, and onDestroy unbinds
        // it.
        bindService(new Intent(this, BitMakeService.class), serviceConnection, Context.BIND_AUTO_CREATE);

        fabHintText = findViewById(R.id.textViewFabActionHint);
        fabAction = findViewById(R.id.fabAction);
        fabHintText.setVisibility(View.GONE);
        fabAction.setVisibility(View.GONE);
        fabAction.setOnClickListener(this::onFabClick);

        infoLayout = findViewById(R.id.layoutInfo);
        infoText = findViewById(R.id.textViewInfo);
        infoLayout.setVisibility(View.GONE);

        ImageView infoCloseButton = findViewById(R.id.imageViewCloseInfo);
        infoCloseButton.setOnClickListener(this::onInfoCloseClick);

        progressLayout = findViewById(R.id.layoutProgress);
        progressLayout.setVisibility(View.VISIBLE);
        progressBar = findViewById(R.id.progressBarLoadProgress);


        downloadProgress = findViewById(R.id.downloadProgressBar);
        downloadFileNameText = findViewById(R.id.textViewDownloadFileName);
        downloadProgressView = findViewById(R.id.layoutDownloadProgressView);
        downloadProgressView.setVisibility(View.GONE);


        TextView textViewCloseDownload = findViewById(R.id.textViewCancel);
        textViewCloseDownload.setOnClickListener(this::onDownloadCancelClick);
        TextView textViewManageDownload = findViewById(R.id.textViewManageDownload);
        textViewManageDownload.setOnClickListener(this::onManageDownloadClick);

        loadingView = findViewById(R.id.imageViewLoading);
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // Register mode skips copying the stored cookies into the WebView.
        if (!registerMode) {
            WebViewDialog.syncCookies(webView);
        }

        if (savedInstanceState != null) {
            // After recreation the saved current page is reloaded, except that a login page is
            // replaced by the site root.
            String url = savedInstanceState.getString("curUrl");
            if (url != null) {
                if (url.startsWith("https://m.eduportal.example/Login.aspx")) {
                    url = "https://m.eduportal.example/";

                }

                final String finalUrl = url;

                mainHandler.postDelayed(() -> loadUrlInWebView(finalUrl), 500);
            }
        } else {
            // pageUrl records the target so onPageFinished can tell when the server sent a student
            // page request to the home page, which means a login is needed.
            pageUrl = homeUrl;
            checkWifiFirmwareUpdate(homeUrl, false);

            // Register mode always loads homeUrl unchanged, even on these hosts.
            if ((homeUrl.contains("eduportal.example") || homeUrl.contains("learnhub.example") || homeUrl.contains("maker-site.example")) && !registerMode) {
                //要带上登录信息才能访问服务器

                mainHandler.postDelayed(this::loadHomeWithLogin, 500);
            } else {
                mainHandler.postDelayed(this::loadHome, 500);
            }
        }

        mainHandler.postDelayed(this::cleanupTempFiles, 1500);

    }

    /**
     * In audio-save mode the audio manager opens on that folder; otherwise a file browser opens at
     * the download folder, showing files only.
     */
    private void onManageDownloadClick(View view) {
        if (audioSavePath != null) {
            BitBlocklyActivity.openAudioManager(this, audioSavePath);
        } else {
            Intent intent = new Intent(this, FileBrowserActivity.class);
            intent.putExtra("rootPath", AppConfig.getDownloadDir());
            intent.putExtra("showFolder", false);
            startActivity(intent);
        }
    }

    /**
     * Clearing downloadPath makes onDownloadComplete ignore a success that still arrives after the
     * cancel.
     */
    private void onDownloadCancelClick(View view) {
        if (downloadHandle != null) {
            downloadHandle.cancel();
        }

        downloadProgressView.setVisibility(View.GONE);
        downloadPath = null;
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onResume() {
        super.onResume();
        if (isLandscape()) {
            hideSystemUi();
        }

        webView.onResume();

        // Pins the orientation the activity last had, as reported by the base class.
        if (getWasLandscape()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

    }

    /**
     * Dispatches results: login, QR scan, and every other request code to the chrome client's
     * onActivityResult2.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == REQUEST_CODE_USER_CHANGED) {
            if (resultCode == RESULT_CANCELED) {
                DialogHelper.showToastText("您取消了登录");
            } else {

                // A successful login without a lastUrl extra returns to the student list page; the
                // stored account is then signed in through a sign-in URL.
                String lastUrl = intent != null ? intent.getStringExtra("lastUrl") : null;

                if (lastUrl == null) {

                    lastUrl = "https://m.eduportal.example/Student/Slist.aspx";
                }

                UserSession userSession = UserSession.load(WebViewActivity.this);
                String url = Downloader.buildSignInUrlForApp(userSession.getUserName(), userSession.getPassword(), null, lastUrl);
                webView.loadUrl(url);
            }

        } else if (requestCode == REQUEST_CODE_SCAN_QR) {
            if (resultCode == RESULT_OK) {
                String qrResult = intent.getStringExtra("result");
                handleScanResult(qrResult);
            }
        } else {
            chromeClient.onActivityResult2(requestCode, resultCode, intent);
        }
    }


    private void loadHome() {
        loadUrlInWebView(homeUrl);

    }

    private void loadUrlInWebView(String url) {
        webView.loadUrl(url);
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }


    /**
     * Signs in only when a password is stored; an empty password loads homeUrl unchanged. In
     * publish mode a banner with priority 10 tells the user to pick an article.
     */
    private void loadHomeWithLogin() {

        UserSession userSession = UserSession.load(this);
        if (userSession.getPassword().length() > 0) {
            String url = Downloader.buildSignInUrlForApp(userSession.getUserName(), userSession.getPassword(), null, homeUrl);
            loadUrlInWebView(url);

            if (intentAction != null && intentAction.equals(ACTION_PUBLISH_BITMAKER)) {
                showInfoBanner("当前处于发布代码模式，请选择要关联的文章", 10);
            }
        } else {
            loadUrlInWebView(homeUrl);
        }
    }

    /**
     * Back handling closes the first visible layer: inline video, then the download panel, then
     * fullscreen page video, and only then page history. For native video in fullscreen,
     * fullscreen ends after 200 ms and the video layer stays open until the next back press.
     */
    private void onBackPressedInternal() {

        if (videoLayout.getVisibility() == View.VISIBLE) {
            if (fullscreen)
                mainHandler.postDelayed(this::exitFullscreen, 200);
            else
                exitFullscreenVideo();
        } else if (downloadProgressView.getVisibility() == View.VISIBLE) {
            downloadProgressView.setVisibility(View.GONE);
        } else if (fullScreenLayout.getVisibility() == View.VISIBLE) {
            if (customViewCallback != null) {
                customViewCallback.onCustomViewHidden();
            }
        } else {
            goBackOrClose(true);
        }
    }

    /**
     * Goes back in history when possible; otherwise, with confirmClose, the first press shows a
     * snackbar with a close action, and a second press within 2000 ms finishes.
     */
    private void goBackOrClose(boolean confirmClose) {
        if (webView.canGoBack()) {
            webView.goBack();
        } else if (confirmClose) {

            if (System.currentTimeMillis() - lastBackTime > 2000L) {
                SnackbarHelper.makeLong(webView, getString(R.string.query_close)).setWarningStyle()
                        .setAction(getString(R.string.close), this::onLoginCancel).show();
                lastBackTime = System.currentTimeMillis();
            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    private void exitFullscreen() {
        videoView.setFullscreen(false);
    }


    private void refreshSystemUi() {
        if (isLandscape()) {
            hideSystemUi();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        super.onWindowFocusChanged(hasFocus);


        if (hasFocus) {
            // Hides the bars again 100 ms after focus returns, for example when a dialog closes.
            mainHandler.postDelayed(this::refreshSystemUi, 100);
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        webView.onPause();
        videoView.pause();
    }

    /**
     * Saves what onCreate and setupWebView read back: the start URL, the page on screen and the
     * launch action.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("homeUrl", homeUrl);
        outState.putString("curUrl", webView.getUrl());
        outState.putString("intentAction", intentAction);


        super.onSaveInstanceState(outState);
    }

    /**
     * Runs before any child sees the touch: each press hides the system bars again in landscape
     * and closes the keyboard when the touch falls outside the WebView.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (isLandscape()) {
                hideSystemUi();
            }

            if (!AppUtils2.isPointInView(webView, ev.getX(), ev.getY())) {
                AppUtils2.hideKeyboardFor(this);
            }
        }
        return super.dispatchTouchEvent(ev);
    }


    /**
     * Adds share, open and copy items for a long-pressed link; item ids 1 to 3 select the action,
     * and the menu order differs from the id order.
     */
    public static void addLinkContextMenu(final Activity activity, final WebView webView, ContextMenu menu, String linkURL) {

        MenuItem.OnMenuItemClickListener onContextMenuClickListener =
                item -> {
                    webView.getUrl();
                    switch (item.getItemId()) {
                        case 1:
                            webView.loadUrl(linkURL);
                            return true;
                        case 2:
                            if (AppUtils.copyToClipboard(activity, linkURL))
                                DialogHelper.showToastTextWithDuration(AppConfig.isEnglish() ? "The URL has been copied to the clipboard" : "链接地址已复制到剪贴板!", 1);
                            else {
                                DialogHelper.showToastTextWithDuration("当前系统不支持操作剪贴板!", 3);
                            }
                            return true;
                        case 3:
                            WebViewDialog.shareUrl(activity, linkURL);
                            return true;
                    }

                    return false;
                };

        menu.add(0, 3, 0, "分享目标网页").setOnMenuItemClickListener(onContextMenuClickListener);
        menu.add(0, 1, 0, "打开目标链接").setOnMenuItemClickListener(onContextMenuClickListener);
        menu.add(0, 2, 0, "复制链接地址").setOnMenuItemClickListener(onContextMenuClickListener);


    }

    /**
     * Downloads a file chosen in the page. With no name given, the name is the last URL segment;
     * it is then URL-decoded and cut to its last path part, so "a%2Fb.zip" ends up as "b.zip". Apk
     * files go to the system DownloadManager with a polling dialog; all other files use the in-app
     * downloader and the progress panel, replacing any download already running.
     */
    @SuppressLint("SetTextI18n")
    public void downloadFile(String url, String name) {

        final String requestedName = name;
        if (name == null) {
            name = url.substring(url.lastIndexOf("/") + 1);
        }

        try {
            name = URLDecoder.decode(name, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        name = new File(name).getName();


        if (url.endsWith(".apk")) {
            DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setDestinationInExternalPublicDir("dornevia", "tmp/" + name);


            // 在通知栏显示下载信息
            request.setTitle(getString(R.string.app_title) + "：" + name);
            // 设置下载时允许显示下载界面
            request.setVisibleInDownloadsUi(true);
            // 允许在移动网络和WiFi下进行下载
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE |
                    DownloadManager.Request.NETWORK_WIFI);
            // 下载中和下载完成后都在通知栏显示
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            long downloadId = downloadManager.enqueue(request);   //记录下载进程ID

            // A new timer for each dialog; its tasks run on the timer thread, so each check moves
            // to the UI thread, and the dialog's dismiss listener cancels the timer.
            Timer timer = new Timer();
            final String finalName = name;

            final ProgressDialog alertDialog = new ProgressDialog(this);
            alertDialog.setOnDismissListener(dialog -> onDownloadDialogDismissed(timer, dialog));
            alertDialog.setOnShowListener(dialog -> onDownloadDialogShown(alertDialog, dialog));
            alertDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.setTitle(getString(R.string.download_apk));
            alertDialog.setMessage(name + " 等待下载");
            alertDialog.setProgress(0);
            // Dialog buttons dismiss the dialog, which cancels the polling timer, while
            // DownloadManager keeps downloading.
            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.backgroud_download), (dlgObj, which) ->
            {
                DialogHelper.showTextMessage(WebViewActivity.this, "已进入后台下载，可下拉系统状态栏，查看下载状态");
            });
            alertDialog.show();

            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(() -> updateDownloadDialog(downloadId, finalName, alertDialog));
                }
            };

            // The first check runs after 3 seconds and then every 3 seconds.
            timer.schedule(task, 3000, 3000);
            return;
        }


        downloadProgressView.setVisibility(View.VISIBLE);

        if (downloadHandle != null) {
            downloadHandle.cancel();
        }

        downloadFileNameText.setText(getString(R.string.preparing_for_download) + "\n" + name);
        downloadProgress.setPrefixText("");
        downloadProgress.setProgress(0);
        downloadProgress.setOnClickListener(null);

        // In audio-save mode only audio URLs are accepted and the file goes straight into that
        // folder; the slash is added only when missing, so names join correctly.
        if (audioSavePath != null) {
            if (!AppConfig.isAudioFile(url)) {

                DialogHelper.showTextMessage(WebViewActivity.this, "当前模式下只能下载声音文件!");
                return;
            }
            if (!audioSavePath.endsWith("/"))
                audioSavePath += "/";

            downloadPath = audioSavePath + name;
        } else {
            downloadPath = AppConfig.getDownloadDir() + "/" + name;
        }

        final String finalName1 = name;
        downloadHandle = Downloader.downloadFile(downloadPath, url,
                (downloadByteSize, totalByteSize) -> updateDownloadProgress(finalName1, downloadByteSize, totalByteSize),
                new HttpCallback() {

                    private void retryDownload(String url, String name, View v) {
                        downloadFile(url, name);
                    }

                    // On failure the progress circle turns into a retry button. The partial file
                    // is deleted, its ".tmp" sibling is left for onDestroy, and retry passes the
                    // originally requested name, so a null name is derived again from the URL.
                    @Override
                    @SuppressLint("SetTextI18n")
                    public void onError(int code, String errorStrMsg) {

                        String tip = AppConfig.isEnglish() ? "Retry" : "点击重试 ";
                        downloadProgress.setPrefixText(tip);
                        downloadFileNameText.setText(WebViewActivity.this.getString(R.string.download_failed) + "\n" + finalName1);
                        (new File(downloadPath)).delete();

                        tempFiles.add(downloadPath + ".tmp");
                        downloadPath = null;
                        downloadProgress.setOnClickListener(v -> retryDownload(url, requestedName, v));
                    }

                    @Override
                    public void onSuccess(String t) {


                        WebViewActivity.this.onDownloadComplete(finalName1);
                    }
                });

    }

    /**
     * A null downloadPath means the user cancelled or an error cleared it, so a late success is
     * ignored. Otherwise the circle becomes a button labelled install or open.
     */
    private void onDownloadComplete(String finalName1) {
        if (downloadPath == null)
            return;

        downloadProgress.setProgress(100);

        String tip;
        if (downloadPath.endsWith(".apk")) {


            if (AppConfig.isEnglish())
                tip = "Install ";
            else
                tip = "点击安装 ";
        } else {
            if (AppConfig.isEnglish())
                tip = "Open ";
            else
                tip = "点击打开 ";
        }

        downloadProgress.setPrefixText(tip);
        downloadFileNameText.setText(getString(R.string.download_successful) + "\n" + finalName1);
        downloadProgress.setOnClickListener(this::openDownloadedFile);
    }

    /**
     * A negative total means the size is unknown, so a fixed 20 percent and the received kB are
     * shown. Otherwise 5120000 of 10240000 bytes gives 50 and "5000/10000kB".
     */
    private void updateDownloadProgress(String name, long downloadByteSize, long totalByteSize) {
        if (totalByteSize < 0) {
            downloadProgress.setProgress(20);
            downloadFileNameText.setText(downloadByteSize / 1024 + "kB\n" + name);
        } else {
            int v = (int) (downloadByteSize * 100 / totalByteSize);
            downloadProgress.setProgress(v);
            downloadFileNameText.setText(downloadByteSize / 1024 + "/" + totalByteSize / 1024 + "kB\n" + name);
        }
    }

    /**
     * Reads the download's status row once per tick; a missing status or reason column ends the
     * tick. Paused shows the reason, running shows the percent, success dismisses the dialog
     * (which stops the timer), and failure leaves the dialog open with an error message.
     */
    private void updateDownloadDialog(long downloadId, String name, ProgressDialog alertDialog) {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        DownloadManager manager = (DownloadManager) getApplicationContext().getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor cursor = manager.query(query);
        if (cursor.moveToFirst()) {

            int status_index = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
            int reason_index = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);

            if (status_index == -1 || reason_index == -1) {
                cursor.close();
                return;
            }

            int status = cursor.getInt(status_index);
            int reason = cursor.getInt(reason_index);

            switch (status) {
                case DownloadManager.STATUS_PAUSED:
                    String reasonStrMsg;
                    switch (reason) {
                        case DownloadManager.PAUSED_QUEUED_FOR_WIFI:
                            //等待 wifi 打开，排队下载
                            reasonStrMsg = "请连接WiFi再下载";
                            break;
                        case DownloadManager.PAUSED_WAITING_FOR_NETWORK:
                            //等待网络重新连接
                            reasonStrMsg = "请连接网络再下载";
                            break;
                        case DownloadManager.PAUSED_WAITING_TO_RETRY:
                            //等待重试
                            reasonStrMsg = "请等待重试";
                            break;
                        default:
                            reasonStrMsg = "未知原因，请等待";
                    }

                    alertDialog.setMessage(name + "... 下载暂停，" + reasonStrMsg);
                    break;
                case DownloadManager.STATUS_PENDING:
                    alertDialog.setMessage("等待下载... " + name);
                    break;
                case DownloadManager.STATUS_RUNNING:
                    long bytes_downloaded = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    long bytes_total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                    int percent = (int) (bytes_downloaded * 100 / bytes_total);
                    alertDialog.setProgress(percent);

                    alertDialog.setMessage(getString(R.string.downloading) + "... " + name);
                    break;
                case DownloadManager.STATUS_SUCCESSFUL:
                    alertDialog.dismiss();
                    break;
                case DownloadManager.STATUS_FAILED:
                    alertDialog.setMessage(getString(R.string.download_failed) + "... " + name);

                    break;
            }
        }
        cursor.close();
    }


    /**
     * Opens the finished download by type: a ".bitapp" project in the project browser, audio in
     * the player dialog, anything else through a view intent. A project file also triggers the
     * cancel button, which hides the panel and clears downloadPath.
     */
    private void openDownloadedFile(View view) {
        if (!new File(downloadPath).exists()) {
            DialogHelper.showToastTextWithDuration(getString(R.string.file_not_exist_could_not_open), 3);
            return;
        }

        if (downloadPath.endsWith(".bitapp")) {
            ProjectBrowserActivity.openProjectFile(new File(downloadPath), null, WebViewActivity.this, true,
                    new CookieHelper.ActionCallback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onFailure() {

                        }
                    });
            TextView textViewCancel = findViewById(R.id.textViewCancel);
            textViewCancel.callOnClick();
            return;
        }

        if (AppConfig.isAudioFile(downloadPath)) {
            PlayDialogHelper.showRecordPlayDialog(this, downloadPath, true);
            return;
        }

        Intent intent = FileIntents.createOpenIntent(WebViewActivity.this, downloadPath);
        if (intent != null) {
            try {
                if (downloadPath.endsWith(".apk"))
                    DialogHelper.showToastText(getString(R.string.installation_has_started_please_wait));
                startActivity(intent);
            } catch (Exception ex) {
                DialogHelper.showToastTextWithDuration("没有APP可打开本文件", 3);
            }
        }


    }

    /**
     * Routes text from a QR code. Web, mail and map URIs open in a new window after confirmation.
     * Tagged texts start with a marker whose length sets the substring offset: 14 characters for
     * the piano and code tags, 17 for the firmware tag. Any other text can be copied to the
     * clipboard.
     */
    private void handleScanResult(String qrResult) {

        if (qrResult == null) {
            DialogHelper.showToastTextWithDuration("无效二维码!", 3);
            return;
        }

        if (qrResult.startsWith("http://") || qrResult.startsWith("https://") || qrResult.startsWith("mailto:") ||
                qrResult.startsWith("geo:")) {
            DialogHelper.showQueryDialog(WebViewActivity.this, "确定要访问该地址吗？\n\n" + qrResult,
                    view -> openQrUrl(qrResult, view));
        } else {

            final String finalQrResult = qrResult;
            if (qrResult.startsWith("#[URLBitPiano]")) {
                String strUrl = qrResult.substring(14).trim();
                // Relative score links resolve against the current page; see resolveUrl.
                downloadBitPianoJsonFileFromUrl(resolveUrl(strUrl, webView.getUrl()));

            } else if (qrResult.startsWith("#[URLBitMaker]")) {
                String strUrl = qrResult.substring(14).trim();

                // Bare paths are placed under the portal's upload folder; full URLs are accepted
                // only for the portal host.
                if (!strUrl.startsWith("http://") && !strUrl.startsWith("https://")) {
                    strUrl = "https://www.eduportal.example/upfile/" + strUrl;
                } else {
                    if (!strUrl.contains("eduportal.example")) {
                        DialogHelper.showTextMessage(WebViewActivity.this, "只能下载星火科创营网站中的创客代码文件!");
                        return;
                    }
                }

                downloadCodeFileFromUrl(strUrl);
            } else if (qrResult.startsWith("#[URLBitFirmware]")) {
                String strUrl = qrResult.substring(17).trim();
                final String downloadUrl = "https://www.eduportal.example/2/?m=FwMarket&a=get&id=" + strUrl;
                DialogHelper.showToastText("正在下载比特创造固件文件...");
                Downloader.open(downloadUrl, new HttpCallback() {
                    @Override
                    public void onError(int code, String errms) {


                        DialogHelper.showToastTextWithDuration("下载比特创造固件失败!", 3);
                    }

                    private void openFirmwareManager(View view) {
                        FileBrowserActivity.openFirmwares(WebViewActivity.this);
                    }

                    // The firmware file name comes from Content-Disposition after a trailing
                    // semicolon is removed; only a single "filename=" part ending in ".bitfw" is
                    // saved, under a unique name in the firmware folder. Anything else is reported
                    // as malformed data.
                    @Override
                    public void onSuccessBytes(Map<String, String> headers, byte[] bytes) {

                        String info = headers.get("Content-Disposition");
                        if (info != null) {
                            if (info.endsWith(";"))
                                info = info.substring(0, info.length() - 1);

                            String s[] = info.split("filename=");
                            if (s.length == 2) {

                                String fileName = s[1];
                                if (fileName.endsWith(".bitfw")) {

                                    File firmwareFile = FileUtils.createUniqueFile(new File(AppConfig.firmwareDir), fileName, null, null);
                                    String filePath = firmwareFile.getAbsolutePath();
                                    FileUtils.writeBytes(bytes, filePath);
                                    DialogHelper.showQueryDialog(WebViewActivity.this, "比特创造固件文件已保存到：\n" + filePath + "\n\n需要查看固件吗？",
                                            this::openFirmwareManager);
                                    return;
                                }
                            }
                        }

                        DialogHelper.showTextMessage(WebViewActivity.this, "收到的数据不符合规范，下载固件失败！");

                    }

                });


            } else {
                DialogHelper.showQueryDialog(this, "无法自动处理该二维码内容，点击确定复制到剪贴板：\n\n" + finalQrResult,
                        view -> copyQrText(finalQrResult, view));
            }
        }
    }

    private void onNavigationClick(View view) {
        finish();
    }

    /**
     * Listener for LinkFileDialog; the created link text is not used in the toast.
     */
    private static void showMediaLinkCreated(String text) {
        DialogHelper.showToastText("创建媒体链接成功!");
    }

    /**
     * Saves an image into imageSavePath under a yyyyMMddHHmmss timestamp followed by the source
     * file name from its seventh character on, so source "123456cat.jpg" becomes
     * "<timestamp>cat.jpg". Png, gif and svg files are copied unchanged, others are recompressed
     * at high quality. Results are shown through webView.post, so this method may run off the UI
     * thread.
     */
    private void saveImageFromUrl(String src) {
        String savePath = imageSavePath;
        String newName = (!savePath.endsWith("/") ? savePath + "/" : savePath)
                + new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date());
        final String finalNewName = newName + new File(src).getName().substring(6);

        boolean saved = !finalNewName.endsWith(".png") && !finalNewName.endsWith(".gif") && !finalNewName.endsWith(".svg")
                ? BitmapUtils.compressFile(src, BitmapUtils.Quality.high, finalNewName)
                : FileUtils.copyFile(src, finalNewName);
        if (saved) {
            Drawable drawable = BitmapDrawable.createFromPath(finalNewName);
            webView.post(() -> showImageAddedToast(drawable));
        } else {
            webView.post(WebViewActivity::showAddImageFailed);
        }
    }

    private static void showAddImageFailed() {
        DialogHelper.showToastText("添加图片失败!");
    }

    private void showImageAddedToast(Drawable drawable) {
        DialogHelper.showPopupMenuWithIcon(WebViewActivity.this, bottomToolbar, "添加图片到当前项目成功!", drawable,
                false, 5000, null);
    }


    private static void onTakeVideo() {
    }

    private static void showWebMenu() {
    }

    /**
     * Hides the info banner and resets its priority to 0, so once a banner times out any new
     * message can show again.
     */
    private class InfoHider implements Runnable {

        private int priority = 0;

        int getPriority() {
            return priority;
        }

        void setPriority(int priority) {
            this.priority = priority;
        }

        @Override
        public void run() {
            infoText.setText("");
            infoLayout.setVisibility(View.GONE);
            infoLayout.setOnClickListener(null);
            priority = 0;
        }
    }

    /**
     * Shows a message in the banner for 15 seconds unless a banner with a higher priority is still
     * up; equal priority replaces it. Page titles use 0, hints 10 and the firmware update notice
     * 100. In landscape the toolbar title is used and no priority is recorded; register mode shows
     * nothing.
     */
    private void showInfoBanner(String info, int priority) {

        if (registerMode)
            return;

        if (priority < infoHider.getPriority()) {
            return;
        }

        if (isLandscape()) {
            bottomToolbar.setTitle(info);
        } else {

            mainHandler.removeCallbacks(infoHider);
            infoHider.setPriority(priority);
            infoText.setText(info);
            infoLayout.setVisibility(View.VISIBLE);
            mainHandler.postDelayed(infoHider, 15000);
        }
    }

    /**
     * Leaves fullscreen first so the saved inline size is restored, then stops playback and hides
     * the video layer.
     */
    private void exitFullscreenVideo() {

        if (fullscreen)
            videoView.setFullscreen(false);
        videoView.stopPlayback();
        videoLayout.setVisibility(View.GONE);
        videoBackground.setVisibility(View.GONE);
    }

    /**
     * Plays through the caching proxy when the application provides one, so repeated plays can
     * come from the cache; otherwise the URL is streamed directly.
     */
    private void playVideo(String url) {

        videoLayout.setVisibility(View.VISIBLE);
        videoBackground.setVisibility(View.VISIBLE);
        mediaController.setTitle(webView.getTitle());

        HttpProxyCacheServer proxy = BitSensorApplication.getHttpProxyCacheServer();
        if (proxy != null) {
            String proxyUrl = proxy.getProxyUrl(url);
            videoView.setVideoPath(proxyUrl);
        } else {
            videoView.setVideoPath(url);
        }
        videoView.start();
    }


    /**
     * Back is always consumed here; the banner is closed and the same path as the page's back
     * button runs.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            infoLayout.setVisibility(View.GONE);
            infoLayout.setOnClickListener(null);
            onGoback();
            return true;

        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Handles bottom toolbar items; every click is reported as handled.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.menu_item_more) {

            boolean acceleratedGraph = AppConfig.getSensorPrefs().getBoolean("webViewHardwareAcc", true);

            ArrayList<PopupMenuItem> items = new ArrayList<>();
            items.add(new PopupMenuItem(R.string.menu_item_forward).setIcon(AppUtils2.getDrawableSafe(this, R.drawable.ic_play_next_arrow_white_24dp)));
            items.add(new PopupMenuItem(R.string.help).setIcon(AppUtils2.getDrawableSafe(this, R.drawable.ic_help_outline_white_24dp)));
            items.add(new PopupMenuItem(R.string.menu_item_download_manage).setIcon(AppUtils2.getDrawableSafe(this, R.drawable.ic_file_download_white_24dp)));

            if (acceleratedGraph)
                items.add(new PopupMenuItem(R.string.menu_item_hardware_acc).setIcon(AppUtils2.getDrawableSafe(this, R.drawable.ic_done_white_24dp)));
            else
                items.add(new PopupMenuItem(R.string.menu_item_hardware_acc));

            items.add(new PopupMenuItem(R.string.menu_item_rotate).setIcon(AppUtils2.getDrawableSafe(this, R.drawable.ic_screen_rotation_white_24dp)));

            // The firmware repair item is added only on a module configuration page, where it
            // becomes the sixth entry and reaches onMoreMenuItem as position 5.
            String url = webView.getUrl();
            if (url != null && url.startsWith("http://10.10.10") && url.startsWith(".254", 16)) {
                items.add(new PopupMenuItem(R.string.menu_item_force_upgrade_bitwifi_firmware));
            }

            // 弹出"更多"菜单
            me.kareluo.ui.PopupMenuView popupMenu = new me.kareluo.ui.PopupMenuView(this);

            popupMenu.setMenuItems(items);
            popupMenu.setOrientation(1);
            // Dispatch goes by position, so it relies on the order in which the items were added
            // above.
            popupMenu.setOnMenuClickListener((p, menuItem) -> onMoreMenuItem(acceleratedGraph, p, menuItem));
            View menuItemView = AppUtils2.findToolbarMenuItem(bottomToolbar, R.id.menu_item_more);
            popupMenu.show(menuItemView);
        } else if (itemId == R.id.menu_item_share_dornevia_page) {
            WebViewDialog.shareWebPage(this, webView.getUrl(), getPageTitle());
        } else if (itemId == R.id.menu_item_refresh) {
            webView.reload();
        } else if (itemId == R.id.menu_item_back) {
            webView.goBack();
        } else if (itemId == R.id.menu_item_scan_qrcode) {
            DialogHelper.showToastText("扫描二维码");
            switchToScanQRCodeActivity();
        } else if (itemId == R.id.menu_item_home) {
            webView.loadUrl(homeUrl);
        }

        return true;
    }

    /**
     * p is the position in the popup list: forward, help manual, download manager, hardware
     * acceleration toggle, rotation, and firmware repair.
     */
    private boolean onMoreMenuItem(boolean acceleratedGraph, int p, PopupMenuItem menuItem) {
        switch (p) {
            case 0:
                webView.goForward();
                break;
            case 1:
                webView.loadUrl("https://www.eduportal.example/2/?m=Bitmaker&a=manual&id=2");
                break;
            case 2:
                Intent intent = new Intent(WebViewActivity.this, FileBrowserActivity.class);
                intent.putExtra("rootPath", AppConfig.getDownloadDir());
                intent.putExtra("showFolder", false);
                intent.putExtra("titlePrefix", getString(R.string.menu_item_download_manage));
                startActivity(intent);
                break;
            case 3:
                DialogHelper.showQueryDialog(WebViewActivity.this,
                        acceleratedGraph ? "确定要关闭硬件加速吗?\n如果浏览器显示正常,建议不要关闭硬件加速。" : "确定要开启硬件加速吗?\n部分系统开启硬件加速,会导致浏览器显示异常。",
                        view -> toggleHardwareAcc(acceleratedGraph, view));
                break;
            case 4:
                if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                else
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case 5:
                checkWifiFirmwareUpdate(webView.getUrl(), true);
                break;
        }
        return true;
    }

    private void switchToScanQRCodeActivity() {
        startActivityForResult(new Intent(this, ScanQRCodeActivity.class), REQUEST_CODE_SCAN_QR);
    }

    private void checkWifiFirmwareUpdate(final String url, boolean forceUpdate) {

        if (url == null)
            return;

        if (!(url.startsWith("http://10.10.10") && url.startsWith(".254", 16)))
            return;

        String host;
        int pos = url.indexOf("/", 7);
        if (pos == -1) {
            host = url.substring(7);
        } else {
            host = url.substring(7, pos);
        }

        if (forceUpdate) {
            String query = "确定要<font color=yellow>强制更新修复比特Wi-Fi系统</font>吗？(一般用于修复故障系统)<br><br>更新后，系统更加稳定，并且增加更多的功能。<br>更新过程中要保证Wi-Fi模块不断电，且与App保持相连，否则可能会更新失败产生未知故障！";
            final String finalhost = host;
            DialogHelper.showQueryDialog(WebViewActivity.this, Html.fromHtml(query), new View.OnClickListener() {

                private final ProgressDialog progressDialog = new ProgressDialog(WebViewActivity.this);

                @Override
                public void onClick(View v) {

                    String msg = "正在更新比特Wi-Fi系统，请耐心等待...\n(超过5分钟则可能更新失败)";
                    progressDialog.setMessage(msg);
                    progressDialog.setCancelable(false);
                    progressDialog.show();

                    BitWifiUpdater bitWifiUpdater = new BitWifiUpdater(WebViewActivity.this, finalhost,
                            new BitWifiUpdater.UpdateListener() {
                                @Override
                                public void onCheckFailed(BitWifiUpdater updater) {

                                }

                                @Override
                                public void onUpdateAvailable(BitWifiUpdater updater) {

                                }

                                @Override
                                public void onUpdateFailed(BitWifiUpdater bitWifiUpdater, String info) {

                                    progressDialog.dismiss();
                                    infoLayout.setVisibility(View.GONE);
                                    infoLayout.setOnClickListener(null);

                                    // A non-null info is a failure reason; a null info is treated
                                    // as success and leads to the reboot prompt.
                                    if (info != null) {
                                        DialogHelper.showTextMessage(WebViewActivity.this, "比特Wi-Fi升级失败，原因：\n\n" + info);
                                        return;
                                    }

                                    DialogHelper.showQueryDialog(WebViewActivity.this,
                                            Html.fromHtml("比特Wi-Fi升级成功！！！" + "<br>需要重启才能生效，确定要重启吗？<br>重启之后请重新连接Wi-Fi."),
                                            view -> {
                                                // After the reboot request the page can no longer
                                                // load, so the error page is shown with the current
                                                // URL as its refresh target, and a broadcast asks
                                                // listeners to close their connection.
                                                bitWifiUpdater.rebootWifi();
                                                refreshUrl = webView.getUrl();
                                                showErrorPage(webView);

                                                Intent intent = new Intent("CLOSE_CONNECTION_ACTION_STRING");
                                                sendBroadcast(intent);
                                            });
                                }

                            });

                    bitWifiUpdater.startUpdate();
                }
            });
        } else {

            BitWifiUpdater bitWifiUpdater = new BitWifiUpdater(this, host, new BitWifiUpdater.UpdateListener() {

                // One dialog per listener, shown by startWithProgress and dismissed in
                // onUpdateFailed.
                private final ProgressDialog progressDialog = new ProgressDialog(WebViewActivity.this);

                private void startWithProgress(BitWifiUpdater bitWifiUpdater) {
                    String msg = "正在更新比特Wi-Fi系统，请耐心等待...\n(超过5分钟则可能更新失败)";
                    progressDialog.setMessage(msg);
                    progressDialog.setCancelable(false);
                    progressDialog.show();

                    bitWifiUpdater.startUpdate();
                }

                private void onStartClick(BitWifiUpdater bitWifiUpdater, View view) {
                    startWithProgress(bitWifiUpdater);
                }

                private void onUpdateClick(BitWifiUpdater bitWifiUpdater, View view) {
                    startWithProgress(bitWifiUpdater);
                }

                private void confirmUpdate(BitWifiUpdater bitWifiUpdater, View v) {

                    String query = "确定要更新比特Wi-Fi系统吗？\n\n更新后，系统更加稳定，并且增加更多的功能。\n更新过程中要保证Wi-Fi模块不断电，且与App保持相连，否则可能会更新失败产生未知故障！";
                    DialogHelper.showQueryDialog(WebViewActivity.this, query, view -> onUpdateClick(bitWifiUpdater, view));
                }

                private void rebootClick(BitWifiUpdater bitWifiUpdater, View view) {
                    bitWifiUpdater.rebootWifi();
                }

                @Override
                public void onUpdateFailed(BitWifiUpdater bitWifiUpdater, String info) {

                    progressDialog.dismiss();
                    infoLayout.setVisibility(View.GONE);
                    infoLayout.setOnClickListener(null);

                    if (info != null) {
                        DialogHelper.showTextMessage(WebViewActivity.this, "比特Wi-Fi升级失败，原因：\n\n" + info);
                        return;
                    }

                    DialogHelper.showQueryDialog(WebViewActivity.this, "比特Wi-Fi升级成功！需要重启才能生效，确定要重启吗？",
                            view -> rebootClick(bitWifiUpdater, view));
                }

                // Even when the version check fails, the user can start the update, as in the
                // forced repair path.
                @Override
                public void onCheckFailed(BitWifiUpdater bitWifiUpdater) {
                    DialogHelper.showQueryDialog(WebViewActivity.this,
                            Html.fromHtml("检查比特Wi-Fi系统版本失败，可能是Wi-Fi模块系统异常，确定要<font color=yellow>强制更新修复比特Wi-Fi系统</font>吗？<br><br>更新后，系统更加稳定，并且增加更多的功能。<br>更新过程中要保证Wi-Fi模块不断电，且与App保持相连，否则可能会更新失败产生未知故障！"),
                            view -> onStartClick(bitWifiUpdater, view));
                }

                @Override
                public void onUpdateAvailable(BitWifiUpdater bitWifiUpdater) {

                    showInfoBanner("比特Wi-Fi系统有新版本，点击更新！", 100);
                    infoLayout.setOnClickListener(view -> confirmUpdate(bitWifiUpdater, view));
                }
            });

            bitWifiUpdater.checkUpdate();
        }
    }

    /**
     * Ids match addImageContextMenu. Saving and QR decoding both run ImageDownloadTask with a
     * callback; saving passes a null callback when imageSavePath is unset. Item 4 acts only in
     * image-save mode.
     */
    private boolean onImageContextMenuItem(String downloadUrl, MenuItem item) {

        final String currentUrl = webView.getUrl();
        switch (item.getItemId()) {

            case 1:
                new ImageDownloadTask(this, downloadUrl, currentUrl, imageSavePath != null ? this::saveImageFromUrl : null).execute(new String[0]);
                return true;
            case 2:
                new ImageDownloadTask(this, downloadUrl, currentUrl, this::decodeQrAsync).execute(new String[0]);
                return true;
            case 3:
                if (AppUtils.copyToClipboard(this, downloadUrl)) {
                    DialogHelper.showToastTextWithDuration(getString(R.string.image_url_copied_to_clipboard), 1);
                } else {
                    DialogHelper.showToastTextWithDuration("当前系统不支持操作剪贴板!", 3);
                }
                return true;
            case 4:
                if (imageSavePath != null) {
                    LinkFileDialog dlg = new LinkFileDialog(this);
                    dlg.setListener(WebViewActivity::showMediaLinkCreated);
                    dlg.showWithDefaults(imageSavePath, "", downloadUrl, "");
                }
                return true;
        }
        return false;
    }


    private void addImageContextMenu(ContextMenu menu, String link) {

        final String downloadUrl = link;
        MenuItem.OnMenuItemClickListener onMenuItemClickListener = item -> onImageContextMenuItem(downloadUrl, item);
        menu.add(0, 1, 0, "保存图片到手机").setOnMenuItemClickListener(onMenuItemClickListener);
        if (imageSavePath != null)
            menu.add(0, 4, 0, "创建媒体链接").setOnMenuItemClickListener(onMenuItemClickListener);
        menu.add(0, 2, 0, "识别图片二维码").setOnMenuItemClickListener(onMenuItemClickListener);
        menu.add(0, 3, 0, "复制图片地址").setOnMenuItemClickListener(onMenuItemClickListener);
    }

    /**
     * Long press on the WebView: images get the image menu and plain links the link menu; other
     * hit types add no items.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.please_choose_operation);

        if (v instanceof WebView) {
            WebView.HitTestResult result = ((WebView) v).getHitTestResult();

            switch (result.getType()) {
                case WebView.HitTestResult.IMAGE_TYPE:
                case WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE:
                    addImageContextMenu(menu, result.getExtra());
                    break;
                case WebView.HitTestResult.SRC_ANCHOR_TYPE:
                    String linkURL = result.getExtra();
                    addLinkContextMenu(this, webView, menu, linkURL);
                    break;
            }
        }

    }


    private void onInfoCloseClick(View view) {

        infoLayout.setVisibility(View.GONE);
        infoLayout.setOnClickListener(null);
    }

    /**
     * Teardown order: stop the watchdog and the service, save the current page and scroll position
     * for the next launch, then blank, detach and destroy the WebView, cancel any download and
     * delete the recorded temp files. Preview and 404 pages, or a missing URL, save the student
     * list page instead.
     */
    @Override
    protected void onDestroy() {

        webView.stopLoading();
        cancelTimer();
        timer = null;

        try {
            unbindService(serviceConnection);
            Log.i("ProjectBrowserActivity", "ProjectBrowserActivity 销毁,关闭服务...");
        } catch (Exception ignored) {
        }

        localService = null;
        serviceConnection = null;

        // getUrl and getScrollY must be read before the WebView is destroyed below.
        String url = webView.getUrl();
        if (url == null || url.contains("Student/PreviewArticle.aspx") || url.contains("404.aspx")) {
            AppConfig.getSensorPrefsEditor().putString("lastUrl", "https://m.eduportal.example/Student/Slist.aspx").apply();
            AppConfig.getSensorPrefsEditor().putInt("lastScrollPos", 0).apply();

        } else {
            AppConfig.getSensorPrefsEditor().putString("lastUrl", url).apply();
            AppConfig.getSensorPrefsEditor().putInt("lastScrollPos", webView.getScrollY()).apply();
        }

        webView.loadData("", "text/html; charset=UTF-8", null);

        ViewGroup webviewParent = findViewById(R.id.webviewParent);
        webviewParent.removeView(webView);
        webView.removeAllViews();
        webView.destroy();


        if (downloadHandle != null) {
            downloadHandle.cancel();
        }

        for (String tempFile : tempFiles) {
            new File(tempFile).delete();
        }
        tempFiles.clear();

        super.onDestroy();
    }

    private void copyQrText(String qrResult, View view) {

        DialogHelper.showToastWithDuration(R.string.copied_to_clipboard, 1);
        AppUtils.setClipboardText(AppUtils.getClipboardManager(this), qrResult);
    }

    private void openQrUrl(String qrResult, View view) {
        DialogHelper.showToastText("在新窗口打开二维码中的地址...");

        Downloader.openWebPage(this, qrResult);
    }

    /**
     * Decodes a QR code from an image file and hands the text to handleScanResult on the main
     * thread, or shows the invalid-code toast.
     */
    private void decodeQrAsync(String src) {

        String qrResult = AppUtils2.decodeQrCodeFile(src, "UTF-8");

        if (qrResult != null) {

            mainHandler.post(() -> handleQrCode(qrResult));
        } else {
            mainHandler.post(WebViewActivity::showInvalidQr);
        }
    }


    private static void showInvalidQr() {
        DialogHelper.showToastText("无效二维码!");
    }


    private void handleQrCode(String qrResult) {

        DialogHelper.showToastText("正在处理二维码!");

        handleScanResult(qrResult);
    }


    /**
     * Stops the current load and shows the bundled error page; onPageFinished sets its refresh
     * link from refreshUrl, so refreshUrl must be set before this call.
     */
    private void showErrorPage(WebView mWebView) {

        mWebView.stopLoading();
        mWebView.loadUrl("file:///android_asset/error.htm");
    }


    /**
     * Stores the opposite of the current setting; setupWebView reads it only on the next launch.
     */
    private void toggleHardwareAcc(boolean enabled, View v) {
        AppConfig.getSensorPrefsEditor().putBoolean("webViewHardwareAcc", !enabled).apply();
        DialogHelper.showTextMessage(WebViewActivity.this, "硬件加速配置在下次打开浏览器的时候才生效。");
        updateBackMenuItem();
    }

    /**
     * Enables the back item only when there is history; it runs at creation, after each finished
     * page and after the acceleration toggle.
     */
    private void updateBackMenuItem() {
        Menu menu = bottomToolbar.getMenu();
        if (menu == null)
            return;

        AppUtils2.showOverflowIcons(menu);
        MenuItem item = menu.findItem(R.id.menu_item_back);
        if (item != null) {
            item.setEnabled(webView.canGoBack());
        }
    }


    /**
     * Expects a text whose first line starts with "#[Bit" and has a title after the closing
     * bracket, and whose second line holds the name; a missing line or bracket throws and is
     * reported as invalid code.
     */
    private void handleCodeText(String qrResult) {

        if (qrResult.startsWith("#[Bit")) {

            String[] lines = qrResult.split("\n");
            try {
                String name = lines[1];
                String question = "代码已下载, 确定要编辑吗?";

                if (intentAction != null && intentAction.equals(ACTION_LOAD_QRCODE)) {
                    question = "代码已下载, 确定要加载吗?";
                }
                DialogHelper.showQueryDialog(WebViewActivity.this, question
                                + "\n\n代码预览：\n" + lines[0].split("]")[1].trim() + "\n" + name,
                        view -> saveCodeFromQr(qrResult, view));
            } catch (Exception ex) {
                DialogHelper.showTextMessage(WebViewActivity.this, "无效的代码");
            }

        } else {

            DialogHelper.showTextMessage(WebViewActivity.this, "无效的代码");
        }
    }


    private void downloadCodeFileFromUrl(String strUrl) {
        DialogHelper.showToastText("正在下载比特创造代码文件...");
        Downloader.open(strUrl, new HttpCallback() {
            @Override
            public void onError(int code, String errms) {
                DialogHelper.showToastTextWithDuration("下载比特创造代码文件失败!", 3);
            }

            @Override
            public void onSuccess(String t) {
                handleCodeText(t);
                DialogHelper.showToastTextWithDuration("下载比特创造代码文件成功!", 1);
            }
        });
    }

    /**
     * Downloads a guide score and offers to save it; see showPianoScoreSave.
     */
    private void downloadBitPianoJsonFileFromUrl(String strUrl) {
        DialogHelper.showToastText("正在下载乐谱...");
        Downloader.open(strUrl, new HttpCallback() {
            @Override
            public void onError(int code, String errms) {
                DialogHelper.showToastTextWithDuration("下载乐谱失败!", 3);

            }

            @Override
            public void onSuccess(String t) {
                showPianoScoreSave(t);
                DialogHelper.showToastTextWithDuration("下载乐谱成功!", 1);
            }
        });
    }

    /**
     * Line endings become \n so the saved file and the line split agree. After the validity check,
     * the second line without its first six characters is the name, and an existing file of that
     * name is overwritten only after confirmation.
     */
    private void showPianoScoreSave(String t1) {

        String t = t1.replace("\r\n", "\n");
        String lines[] = t.split("\n");
        if (!DeviceViewPianoGuide.checkBitPianoCodeValid(this, lines)) {
            return;
        }

        String name = lines[1].substring(6).trim();
        String fileName = AppConfig.bitPianoDir + "/" + name + ".bitpiano";
        File file = new File(fileName);
        String question = "确定要保存该引导琴谱吗?\n\n";
        if (file.exists())
            question = "文件已存在, 确定要覆盖该引导琴谱吗?\n\n";
        DialogHelper.showQueryDialog(WebViewActivity.this,
                question + name, view -> writeFile(file, t, view));
    }

    /**
     * Deletes leftover ".tmp" and ".apk" files in the download folder, then hides the startup
     * loading image; onCreate runs it once, 1500 ms after start.
     */
    private void cleanupTempFiles() {
        String homePath = AppConfig.getDownloadDir();

        File homeDir = new File(homePath);

        File[] files = homeDir.listFiles((dir, name) -> isTempFile(dir, name));

        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        loadingView.setVisibility(View.GONE);
    }

    /**
     * Filter for cleanupTempFiles; it matches on the name suffix alone and ignores dir.
     */
    private static boolean isTempFile(File dir, String name) {
        return name.endsWith(".tmp") || name.endsWith(".apk");
    }

    /**
     * Chrome client that updates the activity's progress views and banners; each callback fetches
     * the activity from the base class and returns early when it is gone.
     */
    public static class ChromeClient extends WebViewChromeClient {

        /**
         * Last progress value; checkLoginRedirect acts only when the page had fully loaded.
         */
        private int lastProgress = 0;
        /**
         * Prevents LoginActivity from opening twice for the same redirect; reset 1000 ms later.
         */
        private boolean loginRedirectHandled = false;

        public ChromeClient(WebViewActivity activity, WebView webView) {

            super(activity, webView, null);
        }

        private void resetLoginFlag() {
            loginRedirectHandled = false;
        }
        /**
         * Runs 500 ms after a login page finished. If the WebView is still on the login form, the
         * load is stopped and LoginActivity opens once, returning to the site root afterwards.
         */
        private void checkLoginRedirect() {
            WebViewActivity activity =  (WebViewActivity) getActivity();
            if (activity == null)
                return;

            if (lastProgress != 100)
                return;

            activity.webView.stopLoading();

            if (loginRedirectHandled)
                return;

            String url = activity.webView.getUrl();
            if (url == null || !url.startsWith( "https://m.eduportal.example/Login.aspx"))
                return;

            loginRedirectHandled = true;

            DialogHelper.showToastTextWithDuration("请登录！", 3);
            activity.openLoginPage("https://m.eduportal.example/");
            activity.mainHandler.postDelayed(this::resetLoginFlag, 1000);
        }

        /**
         * Progress below 25 shows an indeterminate bar, 25 to 94 a determinate one, and 95 or more
         * hides it. At 100 the finished URL triggers page-specific hints: an old-system upload
         * warning, the login check, register and password hints, a one-time configuration hint,
         * and account fill-in on the question site's register page.
         */
        @Override
        public void onProgressChanged(WebView view, int newProgress) {

            WebViewActivity activity =  (WebViewActivity) getActivity();
            if (activity == null)
                return;

            lastProgress = newProgress;

            if (newProgress == 100) {
                activity.progressBar.setProgress(100);
                activity.progressLayout.setVisibility(View.GONE);

                String url = view.getUrl();
                if (url == null)
                    return;

                if (url.startsWith("https://m.eduportal.example/Student/NupImg.aspx") //上传照片
                        || url.startsWith("https://m.eduportal.example/Student/NupVideo.aspx")
                ) {
                    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {

                        String systemVersion = Build.VERSION.RELEASE;

                        // Build.VERSION.RELEASE is compared as text, so only these three exact
                        // version names show the hint.
                        if (systemVersion.compareTo("4.4.2") == 0 || systemVersion.compareTo("4.4.1") == 0 || systemVersion.compareTo("4.4") == 0) {

                            String info = "";
                            info += "系统版本低于5.0，如无法上传,请改用QQ等第三方浏览器，或者在电脑上操作";

                            activity.showInfoBanner(info, 10);
                        }
                    }
                } else if (url.startsWith("https://m.eduportal.example/Login.aspx")) {

                    activity.mainHandler.postDelayed(this::checkLoginRedirect, 500);
                } else if (url.equals("https://m.eduportal.example/Register1.aspx") || url.equals("https://m.eduportal.example/Register_en.aspx") ) {
                    activity.showInfoBanner("注册完请点左上角按钮关闭",10);
                } else if (url.equals("https://m.eduportal.example/MiMa.aspx") || url.equals("https://m.eduportal.example/MiMa_en.aspx") ) {
                    activity.showInfoBanner("操作完请点左上角按钮关闭",10);

                }else if (!activity.configHintShown
                        && url.startsWith("http://10.10.10") && url.indexOf(".254") == 16) {

                    activity.showInfoBanner("配置保存按钮在屏幕最下方", 10);
                    activity.configHintShown = true;
                } else if (url.startsWith("https://www.eduportal.example/upfile/portalapp/bitqa/?qa=register")) {

                    UserSession userSession = UserSession.load(activity);

                    String userName = userSession.getUserName();
                    String password = userSession.getPassword();

                    // Without a stored account the page note is replaced by a demand to sign in
                    // first; with one, the escaped name and password are filled in and the
                    // register button is enabled.
                    if (userName.length() == 0 || password.length() == 0) {
                        String js = "document.getElementsByClassName('qa-form-tall-note')[0].innerHtml='<font color=red>必须先在比特创造APP中登录比特账号再访问本注册页面！</font>';\n";
                        view.loadUrl("javascript:" + js);
                    } else {
                        String js = "document.getElementsByClassName('qa-form-tall-note')[0].style.display='none';\ndocument.getElementById('handle').value='"
                                + escapeJs(userName) + "';\ndocument.getElementById('password').value='" + escapeJs(password)
                                + "';\nvar btn = document.getElementById('btnRegister');\nbtn.innerText='注册'; btn.disabled=false";
                        view.loadUrl("javascript:" + js);
                    }
                }

            } else if (newProgress < 25) {
                activity.progressLayout.setVisibility(View.VISIBLE);
                activity.progressBar.setIndeterminate(true);

            } else {


                activity.loadingView.setVisibility(View.GONE);
                if (newProgress < 95) {

                    activity.progressLayout.setVisibility(View.VISIBLE);
                    activity.progressBar.setIndeterminate(false);
                    activity.progressBar.setProgress(newProgress);
                } else {

                    activity.progressBar.setProgress(100);
                    activity.progressLayout.setVisibility(View.GONE);
                }

            }

        }

        /**
         * Asks the user about each geolocation request and does not remember the choice (third
         * argument false); when the activity is gone the request is denied.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin,
                                                       GeolocationPermissions.Callback callback) {
            WebViewActivity activity = (WebViewActivity) getActivity();
            if (activity == null) {
                callback.invoke(origin, false, false);
                return;
            }
            DialogHelper.showConfirmDialog(activity, origin + " 请求获取您的位置信息，确定允许吗？", "位置权限",
                    v -> callback.invoke(origin, true, false),
                    v -> callback.invoke(origin, false, false));
        }


        /**
         * Page video entering fullscreen: the WebView is hidden, the player view is moved into
         * fullScreenLayout in landscape, and the callback is stored so that back can end
         * fullscreen.
         */
        @SuppressLint("SourceLockedOrientationActivity")
        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {

            WebViewActivity activity =  (WebViewActivity) getActivity();
            if (activity == null)
                return;

            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);


            getWebView().setVisibility(View.INVISIBLE);
            activity.fullScreenLayout.removeAllViews();
            activity.fullScreenLayout.setVisibility(View.VISIBLE);
            activity.fullScreenLayout.addView(view);
            activity.customViewCallback = callback;
        }

        // 视频播放退出全屏时调用
        @SuppressLint("SourceLockedOrientationActivity")
        @Override
        public void onHideCustomView() {

            WebViewActivity activity =  (WebViewActivity) getActivity();
            if (activity == null)
                return;

            // Portrait is restored only if the activity was not in landscape before.
            if (!activity.getWasLandscape())
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            getWebView().setVisibility(View.VISIBLE);
            activity.fullScreenLayout.removeAllViews();
            activity.fullScreenLayout.setVisibility(View.GONE);


        }

        /**
         * Cleans the title and shows it with priority 0, so it never replaces a hint of higher
         * priority. Titles naming the portal host become a placeholder, the site suffix is
         * removed, and any other portal path becomes the site name.
         */
        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);

            WebViewActivity activity =  (WebViewActivity) getActivity();
            if (activity == null)
                return;

            if (title == null || title.contains("www.eduportal.example"))
                title = "无标题";
            else if (title.endsWith("-星火科创营")) {

                title = title.substring(0, title.length() - 6);
            } else if (title.contains("eduportal.example/")) {

                title = "星火科创营";
            }

            activity.showInfoBanner(title, 0);
        }

    }

    /**
     * Routes navigation and handles finished pages; its callbacks run on the main thread, so it
     * uses activity fields directly.
     */
    private class WebClient extends WebViewClient {

        /**
         * Any certificate error cancels the load instead of going on.
         */
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            handler.cancel();
        }

        /**
         * Returns true when the app handled the link itself and the WebView must not load it.
         * Market, mail and map links go to other apps; ".bitmaker.txt" links are rewritten to
         * their upload folder and imported; the lab page is blocked on mobile data; student pages
         * are recorded in pageUrl and loaded; audio files without a query are downloaded.
         */
        private boolean handleUrl(WebView view, String url) {

            if (url.startsWith("market:")
                    || url.startsWith("mailto:") || url.startsWith("geo:")) {   //打开系统市场，邮箱，地图应用
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    DialogHelper.showToastTextWithDuration("没有APP可打开该链接", 3);
                }
                return true;
            } else if (url.endsWith(".bitmaker.txt")) {

                if (url.contains("index.php?f=")) {
                    // For example ".../index.php?f=x.bitmaker.txt" becomes
                    // ".../upfile/bitmakerfile/x.bitmaker.txt".
                    url = url.replace("index.php?f=", "upfile/bitmakerfile/");
                } else {
                    url = url.replace("/?f=", "upfile/bitmakerfile/");
                }

                downloadCodeFileFromUrl(url);
                return true;
            } else if (url.startsWith("https://m.eduportal.example/Laboratory.aspx")) {

                if (!NetworkUtil.isMobileConnected(getApplicationContext())) {
                    return false;
                }

                DialogHelper.showTextMessage(WebViewActivity.this, "当前使用的是\"移动网络数据\", 目前 \"实验室联盟\" 页面所消耗的流量较大，只能在Wi-Fi下进行浏览！");
                return true;
            } else if (url.startsWith("https://m.eduportal.example/Student/")) {
                pageUrl = url;
                return false;
            } else if (canOpenUrl(url) || imageSavePath != null || audioSavePath != null) {
                if (AppConfig.isAudioFile(url) && !url.contains("?")) {

                    String fileName = FileUtils.getFileName(url);
                    startDownload(url, fileName, false);

                    return true;
                } else {
                    return false;
                }
            } else {
                DialogHelper.showTextMessage(WebViewActivity.this, "不允许打开该链接！");
            }

            return true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Both overrides share handleUrl, so links are treated the same whichever one the
            // system calls.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                return handleUrl(view, request.getUrl().toString());
            }
            return super.shouldOverrideUrlLoading(view, request);
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleUrl(view, url);
        }

        /**
         * evaluateJavascript returns the body text as a JSON string literal, so the value compared
         * is the quoted and escaped form of {"r":"0"}; that reply leads to the invalid-login
         * message.
         */
        private void checkSignInResult(String t) {
            if (t.equals("\"{\\\"r\\\":\\\"0\\\"}\"")) {
                mainHandler.post(this::showInvalidLogin);
            }
        }

        private void showInvalidLogin() {
            DialogHelper.showMessageWithDismiss(WebViewActivity.this,
                    R.string.alert_login_info_invalid,  R.string.message,
                    this::onLogoutConfirmed);
        }

        /**
         * Confirming the invalid-login message logs the user out through the application.
         */
        private void onLogoutConfirmed(DialogInterface dialog) {
            BitSensorApplication.logoutUser(WebViewActivity.this);
        }

        /**
         * Work after each page load: stop the watchdog, hide the loaders, refresh the back item,
         * then act on the URL. The error page gets its refresh target, the sign-in page's reply is
         * checked, and portal pages get scripts and login checks. A saved URL that matches
         * restores its scroll position once. pageUrl is cleared at the end of every path.
         */
        @Override
        public void onPageFinished(final WebView view, String url) {

            super.onPageFinished(view, url);

            cancelTimer();
            Log.d("WebViewActivity", "onPageFinished");
            progressLayout.setVisibility(View.GONE);
            loadingView.setVisibility(View.GONE);
            updateBackMenuItem();

            if (url.startsWith("file:///android_asset/error.htm")) {
                view.evaluateJavascript("setRefreshHref('" + escapeJs(refreshUrl) + "');", null);
            } else  if (url.startsWith("https://m.portal.example/api/SignIn.aspx")) {

                view.evaluateJavascript("document.body?document.body.innerText:''", this::checkSignInResult);
            } else {
                if (url.startsWith("https://m.eduportal.example/")) {

                    //登录失败时页面标题为"运行时错误"
                    String title = view.getTitle();
                    if (title == null)
                        title = "";
                    if (title.equals("运行时错误")) {

                        loadUrl("https://m.eduportal.example/Login.aspx");
                        pageUrl = "";
                        return;
                    }


                    // Hooks the page's back button to onGoback through the bridge; it goes out
                    // with the video-frame script in a single javascript: load.
                    String groupTitleScript = "javascript:if (document.getElementsByClassName('back_btn')){" +
                            "document.getElementsByClassName('back_btn')[0].onclick=new Function('window.bitmakerWebView.onGoback()');" +
                            "}\n";

                    //放大youku视频
                    String videoScript = "var v=document.getElementsByTagName('iframe');\n" +
                            "if (v && v[0]){v=v[0];var src=v.getAttribute('src');if(src.indexOf('youku')>0){v.setAttribute('width','100%');v.setAttribute('height',v.offsetWidth*0.8);}}\n";


                    webView.loadUrl(groupTitleScript + videoScript);
                    // Hiding the upload elements runs 100 ms later, after the injected scripts.
                    mainHandler.postDelayed(this::hideUploadingElements, 100);
                    if (url.equals("https://m.eduportal.example/") || url.startsWith("https://m.eduportal.example/Default.aspx")) {

                        // Reaching the home page right after a student page was requested means
                        // the server sent an anonymous user away, so the login page is loaded
                        // instead.
                        if (pageUrl.startsWith("https://m.eduportal.example/Student/")) {

                            DialogHelper.showToastTextWithDuration("请登录！", 3);
                            loadUrl("https://m.eduportal.example/Login.aspx");
                            pageUrl = "";
                            return;
                        }

                    } else if (url.startsWith("https://m.eduportal.example/Login.aspx")) {

                        // Fills the stored name and password into the login form; both are escaped
                        // because they sit inside single-quoted JavaScript strings.
                        UserSession userSession = UserSession.load(WebViewActivity.this);
                        String js = "function autoFill(){document.getElementById('ContentPlaceHolder1_Txt_Name').value='"
                                + escapeJs(userSession.getUserName()) + "';\ndocument.getElementById('ContentPlaceHolder1_Txt_Pwd').value='" + escapeJs(userSession.getPassword()) + "';} autoFill();\n";

                        webView.loadUrl("javascript:" + js);


                    } else if (url.startsWith("https://m.eduportal.example/Student/")) {

                        // Makes the column title on student pages lead back to the student list.
                        String js = "var btn = document.getElementsByClassName('ColName')[0];\n" +
                                "if (btn) btn.onclick=function(){" +
                                "window.location.href='https://m.eduportal.example/Student/Slist.aspx';" +
                                "};";
                        view.loadUrl("javascript:" + js);


                    }
                }

                // onDestroy saved this URL and its scroll offset; the first load of it restores
                // the position and clears the saved URL, so later loads start at the top.
                if (url.equals(AppConfig.getSensorPrefs().getString("lastUrl", ""))) {

                    view.scrollTo(0, AppConfig.getSensorPrefs().getInt("lastScrollPos", 0));
                    AppConfig.getSensorPrefsEditor().putString("lastUrl", "").apply();
                } else {
                    view.postInvalidateDelayed(500);

                }
                if (url.startsWith("https://m.eduportal.example/Books_details.aspx?id=")) {
                    String js = "var btn = document.getElementById('bitmakerDownloadCode');\n" +
                            "if (btn) btn.onclick=function(){" +
                            "window.bitmakerWebView.checkCourseCode();" +
                            "};";
                    view.loadUrl("javascript:" + js);
                }
            }

            pageUrl = "";

        }

        /**
         * Each navigation hides the article button and starts a 30-second watchdog. In register
         * mode a login page stops the load and finishes the activity.
         */
        @SuppressLint("RestrictedApi")
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            fabAction.setVisibility(View.GONE);
            fabHintText.setVisibility(View.GONE);

            // 30秒后仍未加载完成则停止加载
            timer = new Timer(true);
            // The timer runs on its own thread, so the stop is posted to the main thread, where a
            // null timer means the activity was destroyed in the meantime.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    cancelTimer();
                    mainHandler.post(() -> {

                        try {
                            if (timer == null)
                                return;
                            webView.stopLoading();
                        } catch (Exception ignored) {
                        }
                    });
                }
            }, 30000);
            if ((url.contains("/Login.aspx") || url.contains("/Login_en.aspx")) && registerMode) {
                view.stopLoading();
                finish();
            }
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            handleReceivedError(view, errorCode, failingUrl);
        }

        /**
         * Only timeout, connect and host lookup errors replace the page with the error page, whose
         * refresh button then targets the failing URL.
         */
        private void handleReceivedError(WebView view, int errorCode, String failingUrl) {
            if (errorCode == -7 // ERROR_TIMEOUT
                    || errorCode == -6 //ERROR_CONNECT
                    || errorCode == -2  //ERROR_HOST_LOOKUP
            ) {
                refreshUrl = failingUrl;
                showErrorPage(view);
            }
        }

        /**
         * Uses the page's own $ function to hide upload status elements and restyle .x_ph; each
         * step is guarded by an if on the selection.
         */
        private void hideUploadingElements() {

            String js = "javascript:if ($('._uploading')) $('._uploading').hide();"
                    + "if ($('.success')) $('.success').hide();\n";
            js += "if ($('.x_ph')) {$('.x_ph').css('color','white');\n$('.x_ph').css('float','right')}";

            webView.loadUrl(js);
        }
    }


    public static boolean canOpenUrl(String url) {
        return true;
    }
}
