// Stand-in for the CommWebView library: a FrameLayout around a platform WebView that loads the
// url set with setCurWebUrl, reports the load to a WebViewCallback, lets a listener take over url
// loading, and hands a page's full-screen video view to an OnVideoFullScreenListener.
package com.jwkj;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

public class CommWebView extends FrameLayout {
    public interface OnVideoFullScreenListener {
        void onSetFullScreen(View view);

        void onQuitFullScreen(View view);
    }

    public interface OverrideUrlLoadingListener {
        /** Returns true when the listener has handled url, so the WebView does not load it. */
        boolean shouldOverrideUrlLoading(WebView view, String url);
    }

    private WebView webView;
    private String curWebUrl;
    private WebViewCallback callback;
    private OnVideoFullScreenListener fullScreenListener;
    private OverrideUrlLoadingListener overrideListener;
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;

    public CommWebView(Context context) {
        this(context, null);
    }

    public CommWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        webView = new WebView(context);
        addView(webView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        webView.setWebViewClient(new Client());
        webView.setWebChromeClient(new Chrome());
    }

    /** The WebView, or null once onDestroy has run. */
    public WebView getWebview() {
        return webView;
    }

    /** The address of the page shown, or the one set to load when none is shown yet. */
    public String getCurWebUrl() {
        String shown = webView.getUrl();
        return shown != null ? shown : curWebUrl;
    }

    public String getWebTitle() {
        return webView.getTitle();
    }

    /** A transparent WebView shows what lies behind it wherever the page has no background. */
    public void setTransparent(boolean transparent) {
        webView.setBackgroundColor(transparent ? Color.TRANSPARENT : Color.WHITE);
    }

    public CommWebView setCurWebUrl(String url) {
        curWebUrl = url;
        return this;
    }

    /** Keeps callback for the coming loads and loads the current url. */
    public CommWebView startCallback(WebViewCallback callback) {
        this.callback = callback;
        refresh();
        return this;
    }

    /** Loads the current url again, or reloads the page when none is set. */
    public void refresh() {
        if (curWebUrl != null) {
            webView.loadUrl(curWebUrl);
        } else {
            webView.reload();
        }
    }

    public void goBack() {
        if (webView.canGoBack()) webView.goBack();
    }

    @android.annotation.SuppressLint("JavascriptInterface")
    public void addJavascriptInterface(Object object, String name) {
        webView.addJavascriptInterface(object, name);
    }

    public void setOnVideoFullScreenListener(OnVideoFullScreenListener listener) {
        fullScreenListener = listener;
    }

    public void setOverrideUrlLoadingListener(OverrideUrlLoadingListener listener) {
        overrideListener = listener;
    }

    /** Stops and destroys the WebView; getWebview() gives null afterwards. */
    public void onDestroy() {
        if (webView == null) return;
        webView.stopLoading();
        removeView(webView);
        webView.destroy();
        webView = null;
    }

    private class Client extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return overrideListener != null && overrideListener.shouldOverrideUrlLoading(view, request.getUrl().toString());
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (callback != null) callback.onStart();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (callback != null) callback.onPageFinished();
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if (callback != null && request.isForMainFrame()) {
                callback.onError(error.getErrorCode(), String.valueOf(error.getDescription()), request.getUrl().toString());
            }
        }
    }

    private class Chrome extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (callback != null) callback.onProgress(newProgress);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            return callback != null && callback.onJsAlert(url, message, result);
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            return callback != null && callback.onJsConfirm(url, message, result);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback cb) {
            if (fullScreenListener == null) {
                cb.onCustomViewHidden();
                return;
            }
            customView = view;
            customViewCallback = cb;
            fullScreenListener.onSetFullScreen(view);
        }

        @Override
        public void onHideCustomView() {
            View view = customView;
            if (view == null) return;
            customView = null;
            if (fullScreenListener != null) fullScreenListener.onQuitFullScreen(view);
            if (customViewCallback != null) customViewCallback.onCustomViewHidden();
            customViewCallback = null;
        }
    }
}
