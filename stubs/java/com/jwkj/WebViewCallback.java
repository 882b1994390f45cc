// Stand-in for CommWebView's WebViewCallback: the course of a page load and the page's JavaScript
// alert/confirm dialogs, which the callback may answer itself by returning true.
package com.jwkj;

import android.webkit.JsResult;

public interface WebViewCallback {
    void onStart();

    void onProgress(int progress);

    void onPageFinished();

    void onError(int errorCode, String description, String failingUrl);

    boolean onJsAlert(String url, String message, JsResult result);

    boolean onJsConfirm(String url, String message, JsResult result);
}
