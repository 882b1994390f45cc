/*
 * Handles a WebView's chrome callbacks for an Activity or Fragment: JavaScript alert and confirm,
 * geolocation prompts, fullscreen custom views and file uploads. An upload request stores the
 * page's callback, and openFileSourceChooser starts the photo picker (request 116) or a system
 * chooser (request 115). The host must pass its activity result to onActivityResult2, which
 * answers the stored callback once and clears it. A custom view goes on the decor view in
 * landscape or into the given container otherwise, and the scroll offset saved on show is restored
 * after hide. The activity and fragment are held weakly and checked at each entry.
 */
package app.dornevia.web;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import app.util.BitmapUtils;
import app.util.DialogHelper;
import app.util2.UriPathResolver;

import com.daltavex.bitcore.AppConfig;
import com.daltavex.bitmaker.R;
import com.foamtrace.photopicker.ImageConfig;
import com.foamtrace.photopicker.SelectModel;
import com.foamtrace.photopicker.intent.PhotoPickerIntent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class WebViewChromeClient extends WebChromeClient {
    private final WeakReference<Activity> activityRef;
    private final WebView webView;

    /**
     * Non-null while a fullscreen view is shown, and it also guards against a second
     * onShowCustomView.
     */
    private View customView;
    private ViewGroup containerLayout;

    private CustomViewCallback customViewCallback;

    /**
     * Only one upload callback is expected to be pending. uploadMessage serves the openFileChooser
     * overloads and uploadMessageLollipop serves onShowFileChooser, and each is set to null once
     * answered.
     */
    private ValueCallback<Uri> uploadMessage = null;
    private ValueCallback<Uri[]> uploadMessageLollipop = null;
    /**
     * A file: URI string for the compressed picked image, read when a 115 result arrives with no
     * intent.
     */
    private String cameraImagePath = null;

    /**
     * Null when the client is built from an Activity, in which case results are requested from the
     * activity.
     */
    private WeakReference<Fragment> fragmentRef ;

    /**
     * The WebView's vertical scroll, saved by onShowCustomView and reused by
     * restoreScrollPosition.
     */
    private int scrollPosition = 0;

    // 支持 activity 或者 Fragment
    public WebViewChromeClient(Fragment fragment, WebView webView, ViewGroup webViewParentView ) {
        // The activity is taken from the fragment once, here. If the fragment is not attached yet,
        // this holds null and every later callback returns early.
        activityRef = new WeakReference<>(fragment.getActivity());
        fragmentRef = new WeakReference<>(fragment);
        this.webView = webView;
        this.containerLayout = webViewParentView;
    }

    public WebViewChromeClient(Activity activity, WebView webView, ViewGroup webViewParentView ) {
        activityRef = new WeakReference<>(activity);
        fragmentRef = null;
        this.webView = webView;
        this.containerLayout = webViewParentView;
    }

    // 支持选择图片 或者 选择视频
    private void openFileSourceChooser() {
        Activity activity = activityRef.get();
        if (activity == null) return;

        // 不同网址, 不同处理
        String url = webView.getUrl();

        // Two known upload pages skip the type dialog: the image page goes straight to the photo
        // picker and the video page to a video chooser.
        if (url.startsWith("https://m.site.example/Student/NupImg.aspx")) {
            startPhotoPicker();
        } else if (url.startsWith("https://m.site.example/Student/NupVideo.aspx")) {
            startFileChooserIntent("video/*");
        } else {
            // 根据文件的类型分别选择
            String[] choices = {
                    "图片（jpg, png）",
                    "视频（mp4）",
                    "所有文件",
            };

            // 显示 单选按钮 对话框
            DialogHelper.createSimpleChoiceDialog(activity, "选择文件类型", choices, (dialog, which) -> {
                switch (which) {
                    case 0: // 选择图片
                        startPhotoPicker();
                        break;

                    case 1: // 选择视频
                        startFileChooserIntent("video/*");
                        break;

                    case 2: // 选择所有文件 */*
                        startFileChooserIntent("*/*");
                        break;
                }
            }, activity.getString(android.R.string.cancel), (view -> {
                // Cancel answers whichever upload callback is pending with null, so the page's
                // file input finishes with no file. The dialog is made non-cancelable, which
                // leaves this button as the only way out without a choice.
                if (uploadMessage != null) {
                    uploadMessage.onReceiveValue(null);
                    uploadMessage = null;
                } else if (uploadMessageLollipop != null) {
                    uploadMessageLollipop.onReceiveValue(null);
                    uploadMessageLollipop = null;
                }
            })).withCancelable(false).show();
        }
    }

    /**
     * 提取选择到的上传文件UTI，可能是图片URI，可能是视频，可能是其他文件类型的URI，
     * 或者是拍照以后，系统照相机返回的图片，其Intent=null.(相机默认生成的图片格式是jpeg）
     * 对于图片、视频、其他文件类型，都应该将选择的UTI，通过uploadMessage.onReceiveValue(result)传给WebView
     */
    public void onActivityResult2(int requestCode, int resultCode, Intent intent) {

		/* 处理选择的文件 */
        Activity activity = activityRef.get();
        if (activity == null) return;

        // 115 is the system chooser's result. It is also the re-entry code used below after a
        // picked image has been compressed.
        if (requestCode == 115) {
            // From Lollipop on, the callback comes from onShowFileChooser and takes an array.
            // Older releases use the single-Uri callback.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // 5.0 版本之后, 需要 uploadMessageLollipop
                Uri[] result = null;
                if (resultCode == Activity.RESULT_OK) {
                    // With nothing pending there is nothing to answer. When resultCode is not OK,
                    // the null result still reaches the callback below, so the page's request is
                    // closed.
                    if (uploadMessageLollipop == null) return;

                    // A null intent means the image comes through cameraImagePath, which the 116
                    // branch below sets.
                    if (intent == null) {
                        // 拍照情况下,intent返回null,此时设置已经照好的图片路径
                        if (cameraImagePath != null) {
                            result = new Uri[]{Uri.parse(cameraImagePath)};
                        }
                    } else {
                        // 选择文件情况下, 可能是选择图片
                        String dataString = intent.getDataString();
                        if (dataString != null) {
                            // resolveFile turns the chosen URI into a local path, given the temp
                            // directory, and a null path leaves result null.
                            String filePath = UriPathResolver.resolveFile(activity, Uri.parse(dataString), AppConfig.getTmpDir());
                            if (filePath != null) {
                                result = new Uri[]{Uri.parse("file:" + filePath)};
                            }
                        }
                    }
                }

                // The callback is always answered, with null on cancel or failure, then cleared so
                // the next request starts fresh.
                uploadMessageLollipop.onReceiveValue(result);
                uploadMessageLollipop = null;
            } else {
                // 5.0 以前的版本, 需要uploadMessage
                handleLegacyResult(activity, resultCode, intent);
            }
        } else if (requestCode == 116 || requestCode == 117) {
            // 选择图片, 或者是拍照产生的文件

            // 选择的图片压缩之后, 保存到临时文件夹, cameraImagePath 指向这个文件
            if (resultCode == Activity.RESULT_OK) {
                // Only the picker's 116 result is handled here. The first selected path is
                // compressed to a new <tmp>/<millis>uploadTmp.jpg.
                if (requestCode == 116) {
                    // 选择列表中的图片, 没有拍照
                    ArrayList<String> list = intent.getStringArrayListExtra("select_result");
                    boolean ok = false;

                    if (list != null && list.size() > 0) {
                        String cameraFilePath = AppConfig.getTmpDir() + "/" + System.currentTimeMillis() + "uploadTmp.jpg";
                        if (BitmapUtils.compressFile(list.get(0), BitmapUtils.Quality.high, cameraFilePath)) {
                            cameraImagePath = "file:" + cameraFilePath;
                            ok = true;
                        }
                    }

                    // 继续上传文件
                    if (ok) {
                        // Re-entering with 115 and a null intent makes the upload branch send
                        // cameraImagePath. A failed compression re-enters as cancelled, so the
                        // page gets null.
                        onActivityResult2(115, resultCode, null);
                    } else {
                        onActivityResult2(115, Activity.RESULT_CANCELED, null);
                    }
                }
            } else {
                // A cancelled picker also becomes a cancelled 115 result, so the pending callback
                // still receives null.
                onActivityResult2(115, Activity.RESULT_CANCELED, null);
            }
        }
    }

    /**
     * Returning true marks every console message as handled, which suppresses the WebView's
     * default console logging.
     */
    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        return true;
    }

    private void confirmJsAlert(JsResult result, DialogInterface dialog) {
        result.confirm();
    }

    /**
     * Returning true means this client settles JsResult itself. It is cancelled at once when the
     * activity is gone, and confirmed from the dialog callback otherwise.
     */
    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        Activity activity = getActivity();
        if (activity == null) {
            result.cancel();
            return true;
        }

        DialogHelper.showTextMessageDismiss(activity, message, activity.getString(R.string.webpage_prompt), dialog -> confirmJsAlert(result, dialog));
        return true;
    }

    private void confirmJsResult(JsResult result, View v) {
        result.confirm();
    }

    private void cancelJsResult(JsResult result, View v) {
        result.cancel();
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        Activity activity = getActivity();
        if (activity == null) {
            result.cancel();
            return true;
        }

        // Confirm and cancel map to result.confirm and result.cancel, so the page's confirm()
        // returns true or false.
        DialogHelper.showConfirmDialog(activity, message,
                activity.getString(R.string.webpage_confirm),
                view1 -> confirmJsResult(result, view1),
                view12 -> cancelJsResult(result, view12));
        return true;
    }

    @Override
    public void onHideCustomView() {
        // The WebView is made visible before the activity and customView checks, so this runs even
        // when there is nothing to remove.
        super.onHideCustomView();
        // 恢复scroll view
        getWebView().setVisibility(View.VISIBLE);

        Activity activity = getActivity();
        if (activity == null) return;
        if (customView == null) return;

        // Removes the view from the same kind of parent onShowCustomView chose: the decor view in
        // landscape, the container otherwise.
        if (isLandscape()) {
            ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
            decorView.removeView(customView);
        } else {
            if (containerLayout != null) {
                containerLayout.removeView(customView);
            }
        }

        customView.setVisibility(View.GONE);
        // Tells the WebView the fullscreen view is gone. customView is then cleared so a new
        // onShowCustomView is accepted, and the saved scroll is reapplied 100 ms later.
        customViewCallback.onCustomViewHidden(); // 交回权限

        customView = null;

        // 延迟恢复网页位置
        getWebView().postDelayed(() -> restoreScrollPosition(), 100);
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin,
                                                   GeolocationPermissions.Callback callback) {
        // 询问用户是否允许定位, 不保存
        Activity activity = getActivity();
        // Without an activity the origin is denied. The retain argument is false, so no answer is
        // remembered and the prompt returns next time.
        if (activity == null) {
            callback.invoke(origin, false, false);
            return;
        }

        DialogHelper.showConfirmDialog(activity, origin + " 请求获取您的位置信息，是否允许？",
                activity.getString(R.string.webpage_confirm),
                v -> callback.invoke(origin, true, false),
                v -> callback.invoke(origin, false, false));
        super.onGeolocationPermissionsShowPrompt(origin, callback);
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {

        super.onShowCustomView(view, callback);

        Activity activity = getActivity();
        if (activity == null) return;

        // Only one custom view is allowed at a time, so a second request is refused by telling its
        // callback it was hidden right away.
        if (customView != null) {
            callback.onCustomViewHidden();
            return;
        }

        // 记录网页位置, 返回时, 恢复
        scrollPosition = getWebView().getScrollY();

        view.setBackgroundColor(Color.BLACK);
        // In landscape the view covers the whole window through the decor view. In portrait it
        // fills the given container, and with no container it is not attached but is still
        // recorded below.
        if (isLandscape()) {
            ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
            decorView.addView(view);

        } else {
            if (containerLayout != null) {
                ViewGroup.LayoutParams layoutParams;
                if (containerLayout instanceof ConstraintLayout) {
                    // -1 is MATCH_PARENT, and 0 for topToTop and startToStart is the parent id, so
                    // the view is pinned to the container's top-start corner.
                    ConstraintLayout.LayoutParams p = new ConstraintLayout.LayoutParams(-1, -1);
                    p.topToTop = 0;
                    p.startToStart = 0;
                    layoutParams = p;

                } else {
                    layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                }

                view.setLayoutParams(layoutParams);
                containerLayout.addView(view);
            }
        }

        // Stored after attaching so onHideCustomView can remove the view and hand control back
        // through the callback.
        customView = view;
        customViewCallback = callback;
    }


    /**
     * Scrolls back to the offset saved in onShowCustomView, always with x set to 0.
     */
    private void restoreScrollPosition() {
        getWebView().scrollTo(0, scrollPosition);
    }

    // For Android > 5.0
    @Override
    public boolean onShowFileChooser(final WebView v, ValueCallback<Uri[]> filePath,
                                     final WebChromeClient.FileChooserParams fileChooserParams) {
        // A request that is still pending is answered with null before it is replaced, so the
        // earlier file input is not left waiting.
        if (this.uploadMessageLollipop != null) {
            this.uploadMessageLollipop.onReceiveValue(null);
        }
        this.uploadMessageLollipop = filePath;

        openFileSourceChooser();
        // Returning true claims the request, and the file arrives later through onActivityResult2.
        return true;
    }

    // 旧版 WebView 的文件选择
    public void openFileChooser(ValueCallback<Uri> uploadMsg) {
        this.uploadMessage = uploadMsg;
        openFileSourceChooser();
    }

    public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
        // These overloads ignore acceptType and capture and store only the single-Uri callback,
        // since openFileSourceChooser picks the type.
        this.uploadMessage = uploadMsg;
        openFileSourceChooser();
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        this.uploadMessage = uploadMsg;
        openFileSourceChooser();
    }

    private void handleLegacyResult(Activity activity, int resultCode, Intent data) {
        // web照片上传


        Uri result = null;
        // Mirrors the Lollipop branch of onActivityResult2 with a single Uri, and a result that is
        // not OK still sends null.
        if (resultCode == Activity.RESULT_OK) {
            if (uploadMessage == null) return;

            if (data == null) {
                // 拍照情况下,intent返回null,此时设置已经照好的图片路径
                if (cameraImagePath != null) {
                    result = Uri.parse(cameraImagePath);
                }
            } else {
                String dataString = data.getDataString();
                if (dataString != null) {
                    String filePath = UriPathResolver.resolveFile(activity, Uri.parse(dataString), AppConfig.getTmpDir());
                    if (filePath != null) {
                        result = Uri.parse("file:" + filePath);
                    }
                }
            }
        }

        uploadMessage.onReceiveValue(result);
        uploadMessage = null;

    }

    // 开始一个新的 Activity
    private boolean startPhotoPicker() {
        Activity activity = activityRef.get();
        if (activity == null) return false;

        final ImageConfig imageConfig = new ImageConfig();
        // The ImageConfig asks for a minSize of 2048 and JPEG or PNG files. Only one image may be
        // selected, and the camera tile is offered.
        imageConfig.minSize = 2048; // 最小2K图片
        imageConfig.mimeType = new String[]{"image/jpeg", "image/png"};

        PhotoPickerIntent intent = new PhotoPickerIntent(activity);
        intent.setSelectModel(SelectModel.SINGLE);
        intent.setShowCamera(true);
        intent.setImageConfig(imageConfig);

        // The result is requested from the fragment when one was given, so it receives code 116. A
        // fragment that has already been collected ends the call with false.
        if (fragmentRef != null) {
            Fragment fragment = fragmentRef.get();
            if (fragment == null) return false;

            fragment.startActivityForResult(intent, 116);
        } else {
            activity.startActivityForResult(intent, 116);
        }

        return true;
    }

    // 开始一个新的 Activity
    private boolean startFileChooserIntent(String accept) {
        Activity activity = activityRef.get();
        if (activity == null) return false;

        // ACTION_GET_CONTENT with the given MIME type, wrapped in a chooser with no title. Results
        // come back with code 115.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(accept); // 文件类型
        Intent chooser = Intent.createChooser(intent, null);

        if (fragmentRef != null) {
            Fragment fragment = fragmentRef.get();
            if (fragment == null) return false;

            fragment.startActivityForResult(chooser, 115);
        } else {
            activity.startActivityForResult(chooser, 115);
        }

        return true;
    }

    // 当前加载到WebView对象所属的Activity
    public Activity getActivity() {
        return activityRef.get();
    }

    // 设备是否为横屏
    public boolean isLandscape() {
        // Reads the current configuration on each call. With no activity it reports portrait,
        // which sends custom views to the container.
        Activity activity = getActivity();
        if (activity == null) return false;

        int orientation = activity.getResources().getConfiguration().orientation;
        return orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public View getCustomView() {
        return customView;
    }

    public WebView getWebView() {
        return webView;
    }
}
