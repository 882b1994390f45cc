/*
 * Hosts an article editor with three views that share one screen: an edit form, a server-rendered
 * preview WebView and a signed-in personal-page WebView. The form holds a title, an author, six
 * "who/where/when/why/what/how" keyword fields and a body. syncDraftFromViews copies all of these
 * into one ArticleDraft, and every save, preview, publish and state-save path reads from that
 * draft. The same ArticleDraft instance is posted on EventBus when the activity saves, publishes
 * or saves its state. The result returned to the caller depends on two dirty flags that the text
 * watchers set and the save menu item clears. Both WebViews share one settings setup, request
 * interception for local media and a JavaScript bridge back into this activity.
 */
package com.daltavex.bitsensorctrlcenter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import com.daltavex.bitblockly.ui.BitBlocklyActivity;
import com.daltavex.bitblockly.ui.BlocklyInputDialog;
import com.daltavex.bitcore.AppConfig;
import com.daltavex.bitmaker.R;
import com.daltavex.bitsensorctrlcenter.bitbasic.ui.ProjectBrowserActivity;
import com.daltavex.bitsensorctrlcenter.dialog.WebViewDialog;
import com.daltavex.bitsensorctrlcenter.utils.ui.BitArticleEditText;
import com.daltavex.bitsensorctrlcenter.utils.ui.ObservableScrollView;
import com.daltavex.bitsensorctrlcenter.website.WebViewActivity;

import app.scan.ServiceBoundActivity;
import app.dornevia.web.WebViewChromeClient;
import app.dornevia.web.UserSession;
import app.dornevia.web.Downloader;

import app.util.AppUtils2;
import app.util.AppUtils;
import app.util.DialogHelper;
import app.util.MediaLink;

import me.kareluo.ui.PopupMenuView;
import menu.PopupMenuItem;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class ArticlePreviewActivity extends ServiceBoundActivity {
    /**
     * Set by any edit in any of the nine text fields and never cleared; decides whether leaving
     * the screen saves or cancels.
     */
    private boolean modified = false;
    /**
     * Set by every edit and cleared by the edit menu's save item, so a back press right after that
     * save finishes with a save and asks nothing.
     */
    private boolean needApplyQuery = false;
    /**
     * Created in onCreate before any view callback can run; later code assumes it is non-null and
     * that its four strings are non-null.
     */
    private ArticleDraft draft;

    /**
     * Mutable holder that is posted as is on EventBus, so subscribers get the same instance that
     * later syncs overwrite.
     */
    public static class ArticleDraft {
        public String content;
        public String keywords;
        public String title;
        public String author;
    }

    public ArticlePreviewActivity() {
    }

    /**
     * Pulls every form field into the draft. Keywords are always rebuilt from the six fields, so a
     * keywords value from the intent that did not split into six parts is replaced by the rebuilt
     * string (", , , , , " when all fields are empty) on the first sync.
     */
    private void syncDraftFromViews() {
        // 注意：布局里 editTextProgramName 实际是“标题/单行”编辑框
        this.draft.title = this.programNameEdit.getText().toString();
        this.draft.author = this.authorEdit.getText().toString();
        Editable ed = this.articleEdit.getText();
        this.draft.content = ed != null ? ed.toString() : "";
        this.draft.keywords = collectSixWs();
    }

    // 结束编辑并返回结果：save=true 写回并RESULT_OK；save=false 直接取消
    private void finishEditing(boolean save) {
        // Saving always re-syncs first, so the posted draft and the OK result reflect what is on
        // screen right now.
        if (save) {
            syncDraftFromViews();
            org.greenrobot.eventbus.EventBus.getDefault().post(this.draft);
            this.setResult(RESULT_OK, new Intent());
        } else {
            this.setResult(RESULT_CANCELED);
        }
        // Calls the superclass directly because this class overrides onBackPressed; going through
        // the override would run the dirty-flag checks again and could reopen the save dialog.
        super.onBackPressed();
    }


    /**
     * Static so other screens can build the same menu for any WebView; the menu entries depend on
     * what kind of element the long press hit.
     */
    public static void populateContextMenu(Activity activity, ContextMenu menu, WebView webView) {
        menu.setHeaderTitle(R.string.please_choose_operation);
        final WebView.HitTestResult htResult = webView.getHitTestResult();
        switch (htResult.getType()) {
            // HitTestResult type 5 is IMAGE_TYPE; extra is the image URL, and the item with id 1
            // copies it through copyImageOnMenuClick.
            case 5:
                final String extra = htResult.getExtra();
                MenuItem.OnMenuItemClickListener copyImageUrlOnMenuClick = (MenuItem item) -> copyImageOnMenuClick(activity, extra, item);
                (menu.add(0, 1, 0, "复制图片地址")).setOnMenuItemClickListener(copyImageUrlOnMenuClick);
                break;
            case 7:
            // Types 7 (SRC_ANCHOR_TYPE) and 1 (ANCHOR_TYPE) carry the link URL in extra, which
            // goes to the shared link menu.
            case 1:
                WebViewActivity.addLinkContextMenu(activity, webView, menu, htResult.getExtra());
                break;
            case 8:
                // 这里是 SRC_IMAGE_ANCHOR_TYPE
                final String extra2 = htResult.getExtra();
                Handler handler = new Handler(Looper.getMainLooper());
                @SuppressLint("HandlerLeak")
                Message message = handler.obtainMessage();
                // 将异步请求的结果自动进入 message.getData().getString("url") 中
                webView.requestFocusNodeHref(message);
                String url = message.getData().getString("url");
                // 这里处理结果url地址
                WebViewActivity.addLinkContextMenu(activity, webView, menu, url);

                // The copy item again uses id 1 but copies extra2, the image source reported by
                // the hit test, not the href passed to the link menu.
                MenuItem.OnMenuItemClickListener copyLinkOnMenuClick = (MenuItem item) -> copyLinkOnMenuClick(activity, extra2, item);
                (menu.add(0, 1, 0, "复制图片地址")).setOnMenuItemClickListener(copyLinkOnMenuClick);
                break;
        }

    }

    private void onConfirmSave(View view) {
        finishEditing(true);
    }

    private void onDiscardChanges(View view) {
        finishEditing(false);
    }


    /**
     * Wraps the body with an optional keyword header and a fixed grey footer. Example: keywords
     * "Tom, home, , , , " (17 characters) gets the grey "keywords:" block followed by two line
     * breaks, while a shorter value becomes a single line break.
     */
    public static String buildArticleHtml(String keywords, String content) {
        String wechatInfo = "<font color=#AAAAAA>" + "<br>----------<br>" +
                "<small><small>本文章由 " + "Android" +
                "系统 发布" + "</small></small>" + "</font>";

        // The threshold of 10 matches joinSixWs: six empty fields give ", , , , , ", which is
        // exactly 10 characters, so an all-empty keyword set never shows a header.
        if (keywords.length() > 10) {
            keywords = "<font color=#AAAAAA><small><b>keywords:</b> " +
                    keywords + "</small></font><br><br>";
        } else {
            keywords = "<br>";
        }

        return keywords + content + wechatInfo;
    }



    private EditText whatEdit;
    private EditText whoEdit;
    private EditText whenEdit;
    private EditText whereEdit;
    private EditText whyEdit;
    private EditText howEdit;
    private EditText programNameEdit;
    private EditText authorEdit;

    /**
     * Commas inside each field become spaces so that onCreate's split(",", 6) gets back exactly
     * six parts; for example who "Tom,Amy" is stored as "Tom Amy". Null fields become empty
     * strings.
     */
    public static String joinSixWs(String who, String where, String when, String why, String what, String how) {
        String w = who == null ? "" : who.replaceAll(",", " ");
        String t = what == null ? "" : what.replaceAll(",", " ");
        String a = where == null ? "" : where.replaceAll(",", " ");
        String y = why == null ? "" : why.replaceAll(",", " ");
        String s = when == null ? "" : when.replaceAll(",", " ");
        String h = how == null ? "" : how.replaceAll(",", " ");
        // Output order is who, where, when, why, what, how. It differs from the parameter order
        // and must match the indexes onCreate reads after splitting.
        return w + ", " + a + ", " + s + ", " + y + ", " + t + ", " + h;
    }


    /**
     * Reads the six keyword fields and hands them to joinSixWs by parameter name, so the output
     * order does not depend on the order of the reads here.
     */
    private String collectSixWs() {
        String who = whoEdit.getText().toString();
        String what = whatEdit.getText().toString();
        String where = whereEdit.getText().toString();
        String why = whyEdit.getText().toString();
        String when = whenEdit.getText().toString();
        String how = howEdit.getText().toString();
        return joinSixWs(who, where, when, why, what, how);
    }

    /**
     * Re-syncs the draft first so the preview always shows the current form, not the last saved
     * state.
     */
    private String buildPreviewContent() {
        syncDraftFromViews();
        return buildArticleHtml(draft.keywords, draft.content);
    }


    private ObservableScrollView editLayout;
    private BitArticleEditText articleEdit;
    private WebView previewWebView;
    private WebView mineWebView;
    private Button mineButton;
    private Button previewButton;
    private Button editButton;
    private WebViewChromeClient chromeClient;

    private void initWebViews() {
        previewWebView = findViewById(R.id.webViewPreview);
        mineWebView = findViewById(R.id.webViewMine);
        // Only the personal-page WebView gets a context menu; long presses in the preview WebView
        // show none.
        registerForContextMenu(mineWebView);

        configureWebView(previewWebView);
        configureWebView(mineWebView);

        // The chrome client is tied to the personal-page WebView and the root layout only;
        // onActivityResult forwards results to it.
        chromeClient = new WebViewChromeClient(this, mineWebView, findViewById(R.id.layoutRoot));
        mineWebView.setWebChromeClient(chromeClient);
    }

    /**
     * Applies the same settings, JavaScript bridge, user agent and WebViewClient to both WebViews;
     * called once per WebView from initWebViews.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebView(WebView webView) {
        WebSettings webSettings = webView.getSettings();
        // 不保存密码
        webSettings.setSaveFormData(false);
        // 清除表单已输入的自动填充文本
        webView.clearFormData();
        // 开启JS支持
        webSettings.setJavaScriptEnabled(true);
        // 定位
        webSettings.setGeolocationEnabled(true);
        // 可用JS自动开窗
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // 允许内容访问(访问另一个 content provider)
        webSettings.setAllowContentAccess(true);
        // 允许启用文件访问
        webSettings.setAllowFileAccess(true);
        // 设置WebView是否允许file域 URL的JavaScript能否访问其他file域上的内容
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        // 设置 DOM 存储功能 JavaScript能使用DOM存储 API
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        // 图片自动加载
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setLoadWithOverviewMode(true);
        // 启动应用缓存
        webSettings.setAppCacheEnabled(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // 向WebView注入一个对象，可以使用javascript脚本调用该对象的方法
        webView.addJavascriptInterface(this, "bitmakerWebView");
        // Both WebViews send the user agent string returned by
        // WebViewDialog.getUserAgentForIPadWechat.
        webSettings.setUserAgentString(WebViewDialog.getUserAgentForIPadWechat());

        // setMixedContentMode exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= 21) {
            // HTTPS网页中可加载HTTP图片、音视频，不可加载HTTP脚本
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        // Each call creates a separate client, so the failingUrl field below belongs to just one
        // WebView.
        webView.setWebViewClient(new WebViewClient() {
            // Remembers the URL that last failed so that onPageFinished can wire the refresh
            // action of the error page once that page has loaded.
            private String failingUrl = "";

            private void handleLoadError(WebView view, int errorCode, String failingUrl) {
                // Only ERROR_IO (-7), ERROR_CONNECT (-6), ERROR_HOST_LOOKUP (-2) and ERROR_UNKNOWN
                // (-1) switch to the bundled error page; other codes are left to the WebView.
                switch (errorCode) {
                    case -7:
                    case -6:
                    case -2:
                    case -1:
                        this.failingUrl = failingUrl;
                        showErrorPage(view);
                }
            }

            // Stops the failed load first so that a late response cannot replace the error page;
            // onPageFinished recognises that page by its asset URL prefix.
            private void showErrorPage(WebView view) {
                view.stopLoading();
                view.loadUrl("file:///android_asset/error.htm");
            }

            private void showLoginInvalidAlert() {
                DialogHelper.showMessage(ArticlePreviewActivity.this, R.string.alert_login_info_invalid);
            }

            private void handleLoginResponse(WebView view, String value) {
                // evaluateJavascript returns its result JSON-encoded, so the body text arrives
                // wrapped in quotes with its inner quotes escaped; the login-invalid alert appears
                // only on this exact text.
                if (value.equals("\"{\\\"r\\\":\\\"0\\\"}\"")) {
                    view.post(this::showLoginInvalidAlert);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // A failed preview is a POST, so its refresh goes back through the bridge to
                // jsShowPreviewPage, which rebuilds the body from the current draft. Any other
                // failure gets the failed URL back as a quoted JavaScript string literal.
                if (url.startsWith("file:///android_asset/error.htm")) {
                    if (view == previewWebView) {
                        if (failingUrl.contains("PreviewArticle.aspx")) {
                            // 文章预览页面仅支持刷新操作
                            view.loadUrl("javascript:setRefreshAction('bitmakerWebView.jsShowPreviewPage();');");
                        } else {
                            // 指定网页预览失败
                            view.evaluateJavascript("setRefreshHref(" + JSONObject.quote(failingUrl) + ");", null);
                        }
                    } else {
                        // 指定网页访问失败
                        view.evaluateJavascript("setRefreshHref(" + JSONObject.quote(failingUrl) + ");", null);
                    }
                } else {
                    // After the sign-in endpoint loads, its body text is read to decide whether to
                    // warn that the stored login is invalid.
                    if (url.startsWith("https://m.portal.example/api/SignIn.aspx")) {
                        view.evaluateJavascript("document.body?document.body.innerText:''", (String value) -> handleLoginResponse(view, value));
                    } else {
                        // Every finished page whose URL does not contain learnsite.example gets
                        // the floating back button.
                        if (!url.contains("learnsite.example")) {
                            injectBackButton(view);
                        }
                    }
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                handleLoadError(view, errorCode, failingUrl);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any SSL error cancels the load; no certificate problem is ever skipped.
                handler.cancel();
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Called on a WebView worker thread. The hosts bitapppi, bitapppa and bitapppv are
                // served from local files; every other request falls through to default loading.
                Uri uri = request.getUrl();
                String host = uri.getHost();
                if ("bitapppi".equals(host)) {
                    // 图片预览支持
                    try {
                        String path = uri.getPath();
                        // The special path /__cover__ is replaced by the project cover file name,
                        // so pages can show the cover without knowing its name.
                        if ("/__cover__".equals(path)) {
                            // 处理封面参数
                            path = "/" + ProjectBrowserActivity.getProjectCover(BitBlocklyActivity.getDeviceModel());
                        }
                        // Images and videos resolve against the device-model directory; audio
                        // resolves against the workspace title instead.
                        return new WebResourceResponse("image/*", "UTF-8", openFileInBase(BitBlocklyActivity.getDeviceModel(), path));
                    } catch (FileNotFoundException e) {
                        // A missing file or a path outside the base only logs and then falls
                        // through to default handling of the same URL.
                        e.printStackTrace();
                    }
                } else if ("bitapppa".equals(host)) {
                    // 音频预览支持
                    try {
                        String path = uri.getPath();
                        return new WebResourceResponse("audio/*", "UTF-8", openFileInBase(BitBlocklyActivity.getWorkspaceTitle(), path));

                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }

                } else if ("bitapppv".equals(host)) {
                    // 视频预览支持
                    try {
                        String path = uri.getPath();
                        return new WebResourceResponse("video/*", "UTF-8", openFileInBase(BitBlocklyActivity.getDeviceModel(), path));
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                return super.shouldInterceptRequest(view, request);
            }


            @Override
            @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Below API 26 the page is loaded explicitly and reported as handled; from 26 on,
                // returning false lets the WebView load it itself. Either way navigation stays
                // inside the WebView.
                if (Build.VERSION.SDK_INT < 26) {
                    view.loadUrl(url);
                    return true;
                } else {
                    return false;
                }
            }
        });
    }


    /**
     * Opens base+path only if its canonical form stays under the canonical base directory.
     * Example: base "/sdcard/p" and path "/../q/x.jpg" resolve to "/sdcard/q/x.jpg", which lacks
     * the prefix "/sdcard/p/", so the method throws FileNotFoundException.
     */
    private static FileInputStream openFileInBase(String base, String path) throws FileNotFoundException {
        try {
            File dir = new File(base == null || base.isEmpty() ? File.separator : base).getCanonicalFile();
            File file = new File(base + path).getCanonicalFile();
            // The trailing separator stops a sibling such as "/sdcard/p2" from passing a prefix
            // check against "/sdcard/p".
            String prefix = dir.getPath().endsWith(File.separator) ? dir.getPath() : dir.getPath() + File.separator;
            if (!file.getPath().startsWith(prefix)) {
                throw new FileNotFoundException(path);
            }
            return new FileInputStream(file);
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            throw new FileNotFoundException(path);
        }
    }

    /**
     * Inserts text at the selection start, padding it so the inserted token stays separate from
     * neighbouring text. Block mode puts the token on its own line; inline mode surrounds it with
     * spaces.
     */
    private void insertTextAtCursor(String text, boolean block) {
        Editable ed = this.articleEdit.getText();
        if (ed == null) {
            return;
        }
        int pos = this.articleEdit.getSelectionStart();

        if (block){
            // Scans left over spaces. A newline or the start of the text means the token already
            // begins a line; any other character means a newline is prepended. Example: "ab|cd"
            // with "[x]" becomes "ab\n[x]\ncd".
            for (int i = pos-1; i >= 0; i--) {
                char c = ed.charAt(i);
                if (c == '\n') {
                    break;
                }
                if (c == ' ') {
                    continue;
                }
                text = "\n" + text;
                break;
            }


            // Same scan to the right: any non-space character before the next newline or the end
            // of the text means a newline is appended.
            for (int i = pos;i < ed.length() ; i++) {
                char c = ed.charAt(i);
                if (c == '\n') {
                    break;
                }

                if (c== ' ') {
                    continue;
                }

                text = text + "\n";

                break;

            }


        }else {
            // Inline mode checks only the single character on each side, so "ab|cd" becomes "ab
            // [x] cd", while "ab |cd" gets only the trailing space.
            if (pos > 0 && ed.charAt(pos-1) != ' ') {
                text = " " + text;
            }

            if (pos < ed.length() && ed.charAt(pos) != ' ') {
                text = text + " ";
            }
        }

        // Inserting into the Editable fires the text watchers, so every insertion marks the draft
        // modified.
        ed.insert(pos, text);
    }

    /**
     * Network access cannot run on the main thread, so the redirect lookup runs on its own thread.
     */
    private void resolveShortLinkAsync(final String urlString) {
        Thread thread = new Thread(() -> resolveRedirectUrl(urlString));
        // As a daemon thread, a slow lookup does not keep the process alive.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Returns true only for item id 1, marking the click handled; other ids return false.
     */
    private static boolean copyLinkOnMenuClick(Activity activity, String link, MenuItem item) {
        if (item.getItemId() == 1) {
            if (AppUtils.copyToClipboard(activity, link)) {
                DialogHelper.showToastWithDuration(R.string.image_url_copied_to_clipboard, 1);
            } else {
                DialogHelper.showToastTextWithDuration("当前系统不支持操作剪贴板!", 3);
            }
            return true;
        }
        return false;
    }

    /**
     * Same flow as copyLinkOnMenuClick, with the image URL captured when the menu was built.
     */
    private static boolean copyImageOnMenuClick(Activity activity, String extra, MenuItem item) {
        if (item.getItemId() == 1) {
            if (AppUtils.copyToClipboard(activity, extra)) {
                DialogHelper.showToastWithDuration(R.string.image_url_copied_to_clipboard, 1);
            } else {
                DialogHelper.showToastTextWithDuration("当前系统不支持操作剪贴板!", 3);
            }
            return true;
        }
        return false;
    }

    /**
     * Inline insertion, so the link is space-separated from the surrounding words.
     */
    private void insertBracketedLink(String url) {
        // 添加到当前文本中
        insertTextAtCursor("[" + url + "]", false);
    }

    private void resolveRedirectUrl(String urlString) {
        // 解析重定向链接
        try {
            // Runs on the background thread from resolveShortLinkAsync. Only a 302 with a
            // non-empty Location header changes the URL; any other response inserts the original
            // short link.
            URL url = new URL(urlString);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Redirects are turned off so the 302 and its Location header can be read instead of
            // being followed.
            conn.setInstanceFollowRedirects(false);
            final String urlStringX = 302 == conn.getResponseCode() ? conn.getHeaderField("Location") : "";
            String realUrl = urlStringX == null || urlStringX.equals("") ? urlString : urlStringX;
            conn.disconnect();
            // The text edit is posted to the UI thread because this method runs off it.
            articleEdit.post(() -> insertBracketedLink(realUrl));
        } catch (IOException e) {
            e.printStackTrace();
            DialogHelper.showToastText("网址解析失败，插入失败");
        }
    }

    /**
     * The same button means "insert" when the edit form is already showing, and "switch to edit"
     * otherwise.
     */
    private void onEditButtonClick(View view) {
        if (editLayout.getVisibility() == View.VISIBLE) {
            showInsertMenu(view);
        } else {
            // 显示编辑界面
            showEditMode();
        }
    }

    /**
     * Jumps straight to the personal page without the sign-in URL. Returning false leaves the long
     * press unconsumed.
     */
    private boolean onMineLongClick(View v) {
        mineWebView.loadUrl("https://m.learnsite.example/Student/NmyPhoto.aspx");
        return false;
    }

    /**
     * Runs 300 ms after onCreate, through the same keyboard helper that the mode switches call on
     * articleEdit.
     */
    private void showKeyboard() {
        AppUtils2.hideKeyboardForView(articleEdit);
    }

    /**
     * Appends a fixed-position "后退" (back) tab, 55 px from the top, that calls history.go(-1). It
     * is added anew on each page finish because each load builds a new document.
     */
    public static void injectBackButton(WebView webView) {
        //@formatter:off
        webView.loadUrl("javascript:var d=document.createElement(\"div\");\n" +
                "d.style=\"opacity:0.80;z-index: 9999; position: fixed ! important; left: 0px; top: 55px;\";\n" +
                "d.innerHTML='<span style=\"border-radius:0px 15px 15px 0px;font-weight:bold;background-color:#EEEEEE;color:#FF9300;padding:5px 10px 5px 8px\" onclick=\"history.go(-1)\">后退</span>';\n" +
                "document.body.append(d);");
        //@formatter:on
    }

    /**
     * On every touch-down, re-hides the system UI in landscape and hides the keyboard when the
     * touch lands outside the WebView that is showing. The event is always passed on afterwards.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (isLandscape()) {
                hideSystemUi();
            }

            if (previewWebView.getVisibility() == View.VISIBLE) {
                if (!AppUtils2.isPointInView(previewWebView, event.getX(), event.getY())) {
                    AppUtils2.hideKeyboardFor(this);
                }
            } else if (mineWebView.getVisibility() == View.VISIBLE) {
                if (!AppUtils2.isPointInView(mineWebView, event.getX(), event.getY())) {
                    AppUtils2.hideKeyboardFor(this);
                }
            }
        }

        return super.dispatchTouchEvent(event);
    }

    /**
     * Bridge calls arrive on a WebView background thread. The double-click guard drops rapid
     * repeats, and the dialog is shown on the UI thread.
     */
    @JavascriptInterface
    public void openInDialog(String url) {
        if (AppUtils2.isDoubleClick()) return;
        runOnUiThread(() -> showWebDialog(url));
    }

    private void showWebDialog(String url) {
        WebViewDialog.showWebviewDialog(this, url, false, true, null, null, true);
    }

    @JavascriptInterface
    public void openTaobaoGoods(String itemId) {
        if (AppUtils2.isDoubleClick()) return;
        runOnUiThread(() -> showTaobaoGoodsPage(itemId));
    }

    @JavascriptInterface
    public void openTaobaoShop(String userId) {
        if (AppUtils2.isDoubleClick()) return;
        runOnUiThread(() -> showTaobaoShopPage(userId));
    }

    private void showTaobaoGoodsPage(String itemId) {
        AppUtils2.openTaobaoGoods(this, itemId);
    }

    private void showTaobaoShopPage(String userId) {
        AppUtils2.openTaobaoShop(this, userId);
    }

    /**
     * Hops to the UI thread because shareWebPageNow reads the WebView's title and URL.
     */
    @JavascriptInterface
    public void shareCurrentPage() {
        runOnUiThread(this::shareWebPageNow);
    }

    /**
     * Unlike the other bridge methods, this one calls the share helper directly on the bridge
     * thread.
     */
    @JavascriptInterface
    public void sharePage(String url) {
        WebViewDialog.shareUrl(this, url);
    }

    /**
     * Always shares the personal-page WebView, even if the call came from the preview page, and
     * falls back to a generic title when the page has none.
     */
    private void shareWebPageNow() {
        String title = mineWebView.getTitle();
        if (title == null) {
            title = getString(R.string.share_webpage);
        }
        WebViewDialog.shareWebPage(this, mineWebView.getUrl(), title);
    }


    /**
     * Positions follow showEditMenu: 0 save, 1 undo, 2 redo. Undo and redo exist only on API 23
     * and later, where the text view handles the undo and redo menu ids.
     */
    private boolean onEditMenuItem(int position, @SuppressWarnings("unused") PopupMenuItem item) {
        switch (position) {
            case 0: {
                syncDraftFromViews();
                // Saving here only updates the local draft and clears the query flag; nothing is
                // returned or posted until the screen is left.
                needApplyQuery = false;
                DialogHelper.showToastText(getString(R.string.save_ok));
                break;
            }
            case 1: {
                if (Build.VERSION.SDK_INT >= 23) {
                    articleEdit.onTextContextMenuItem(android.R.id.undo);
                }
                break;
            }
            case 2: {
                if (Build.VERSION.SDK_INT >= 23) {
                    articleEdit.onTextContextMenuItem(android.R.id.redo);
                }
                break;
            }
        }
        return true;
    }


    /**
     * Turns a picked file into a bracketed block token. .bitlnk files are read for their target
     * path, and an "&.jpg" or "&.mp4" suffix is added when the target type is a viewable image or
     * a video.
     */
    private void insertMediaRef(String filePath) {
        String assetText;
        if (filePath.endsWith(".bitlnk")) {
            // 是bitlnk文件，请先读取bitlnk
            MediaLink bitlnk = MediaLink.read(new File(filePath));
            if (bitlnk == null) {
                DialogHelper.showMessage(this, R.string.file_does_not_exist);
                return;
            }
            if (AppConfig.isViewableFile("." + bitlnk.getType())) {
                // 支持浏览的图片文件
                assetText = "[" + bitlnk.getPath() + "&.jpg]";
            } else if (AppConfig.isVideoFile("." + bitlnk.getType())) {
                // 支持浏览的视频文件
                assetText = "[" + bitlnk.getPath() + "&.mp4]";
            } else {
                assetText = "[" + bitlnk.getPath() + "]";
            }
        } else {
            // Absolute paths keep only the file name, for example "/a/b/c.mp4" becomes "c.mp4" and
            // then "[pv:c.mp4]"; non-video names get the "pi:" prefix.
            if (filePath.startsWith("/")){
                filePath = filePath.substring(filePath.lastIndexOf("/")+1);
            }

            assetText = AppConfig.isVideoFile(filePath) ? "[pv:" + filePath + "]" : "[pi:" + filePath + "]";
        }
        insertTextAtCursor(assetText, true);
    }

    /**
     * Same name stripping as insertMediaRef, always with the "pa:" prefix, for example
     * "/a/song.mp3" becomes "[pa:song.mp3]".
     */
    private void insertArticleRef(String filePath) {
        if (filePath.startsWith("/")){
            filePath = filePath.substring(filePath.lastIndexOf("/")+1);
        }
        String articleText = "[pa:" + filePath + "]";
        insertTextAtCursor(articleText, true);
    }

    /**
     * Position 0 is the disabled header in showInsertMenu, so the real choices start at 1: network
     * resource, project image or video, project audio.
     */
    private boolean onInsertTypeSelected(int position, @SuppressWarnings("unused") PopupMenuItem item) {
        switch (position) {
            case 1: {
                // 网络资源
                String text = AppUtils.getClipboardText(AppUtils.getClipboardManager(this));
                // The clipboard fills the dialog only when it looks like a URL or a "vu:"
                // resource; anything else starts the dialog empty.
                if (text == null || !(text.contains("http://") || text.contains("https://") || text.startsWith("vu:"))) {
                    text = "";
                }
                //@formatter:off
                DialogHelper.showInputDialog(
                        this,
                        getString(R.string.network_resource),
                        AppConfig.isEnglish() ?
                                "Website：http://xxx title(can ignore)\n" +
                                    "Image：http://xxx/x.jpg width(can ignore)\n" +
                                    "Audio/Video：http://xxx/x.mp3 or .mp4\n" +
                                    "Learnsite Resource：starts with vu:\n" +
                                    "Toutiao and Bilibili video links can be filled in directly；Url can end with: &.jpg、&.mp4 or &.mp3."
                        :

                            "普通网址格式：http://xxx 网址标题(可不写)\n" +
                                "图片网址：http://xxx/x.jpg 图片宽度(可不写)\n" +
                                "音乐或视频：http://xxx/x.mp3或.mp4\n" +
                                "比特网络资源：以vu:开头\n" +
                                "今日头条和Bilibili视频链接可直接填写；普通网址后加&.jpg、&.mp4或&.mp3可模拟图片、视频或音乐",
                        text,
                        new DialogHelper.InputListener() {
                            @Override
                            public void onInput(String input) {
                                if (input.contains("http://")) {
                                    input = input.substring(input.indexOf("http://")).trim();
                                    String bracketed = "[" + input + "]";
                                    // 插入到当前文本中
                                    insertTextAtCursor(bracketed, false);
                                } else if (input.contains("https://")) {
                                    // https links are handled the same way, except Toutiao short
                                    // links, which are inserted later by the redirect thread.
                                    input = input.substring(input.indexOf("https://")).trim();
                                    // 头条短链接需先解析重定向
                                    if (input.startsWith("https://m.toutiao.com/is/")) {
                                        resolveShortLinkAsync(input);
                                    } else {
                                        String bracketed = "[" + input + "]";
                                        // 插入到当前文本中
                                        insertTextAtCursor(bracketed, false);
                                    }
                                } else {
                                    // "vu:" resources are block tokens on their own line, while
                                    // web links above are inline.
                                    if (input.startsWith("vu:")) {
                                        String assetText = "[" + input.trim() + "]";
                                        insertTextAtCursor(assetText, true);
                                    } else {
                                        DialogHelper.showMessage(ArticlePreviewActivity.this, R.string.start_with_http_or_vu);
                                    }
                                }
                            }

                            @Override
                            public void onCancel() {

                            }
                        }
                );
                //@formatter:on
                break;
            }
            case 2: {
                // 程序文件
                BlocklyInputDialog.showImagePicker(this, this::insertMediaRef);
                break;
            }
            // The audio picker result goes to insertArticleRef, producing a "pa:" token.
            case 3: {
                // 音频文件
                BlocklyInputDialog.showAudioPicker(this, this::insertArticleRef);
                break;
            }
        }

        return true;
    }


    /**
     * Same sync and post as a save, but the result carries "publish"=true so the caller can tell
     * publishing apart from saving.
     */
    private void publishArticle() {
        syncDraftFromViews();
        org.greenrobot.eventbus.EventBus.getDefault().post(this.draft);

        Intent intent = new Intent();
        intent.putExtra("publish", true);
        this.setResult(RESULT_OK, intent);
        super.onBackPressed();
    }


    private void showEditMenu(View anchor) {

        PopupMenuView popupMenu = new PopupMenuView(this);
        popupMenu.setOrientation(1);

        ArrayList<PopupMenuItem> menuItems = new ArrayList<>();
        menuItems.add(new PopupMenuItem(R.string.save).setIcon(AppUtils2.getDrawableSafe(this, R.drawable.ic_file_download_white_24dp)));

        // Undo and redo are added only where onEditMenuItem can carry them out, keeping menu
        // positions and handler cases aligned.
        if (Build.VERSION.SDK_INT >= 23) {
            menuItems.add(new PopupMenuItem(R.string.undo).setIcon(AppUtils2.getTintedDrawable(this, R.drawable.undo, Color.WHITE)));
            menuItems.add(new PopupMenuItem(R.string.redo).setIcon(AppUtils2.getTintedDrawable(this, R.drawable.redo, Color.WHITE)));
        }

        popupMenu.setMenuItems(menuItems);
        // 每个回调对应一个 MenuItem
        popupMenu.setOnMenuClickListener(this::onEditMenuItem);
        popupMenu.show(anchor);
    }

    /**
     * Highlights the edit button with white text, a glow and a "+" icon, then shows the form and
     * stops and hides both WebViews.
     */
    private void showEditMode() {
        int accentColor = AppUtils2.getColorSafe(this, R.color.colorPrimaryBlueLight2);
        editButton.setTextColor(Color.WHITE);
        previewButton.setTextColor(accentColor);
        mineButton.setTextColor(accentColor);

        Drawable d = AppUtils2.getDrawableSafe(this, R.drawable.ic_add_white_24dp);
        if (d != null) {
            // Bounds must be set by hand because setCompoundDrawables, unlike the intrinsic-bounds
            // variant, draws nothing without them.
            d.setBounds(0, 0, d.getMinimumWidth(), d.getMinimumHeight());
            editButton.setCompoundDrawables(d, null, null, null);
        }
        editButton.setShadowLayer(10, 0, 0, Color.WHITE);
        previewButton.setShadowLayer(0, 0, 0, Color.TRANSPARENT);
        mineButton.setShadowLayer(0, 0, 0, Color.TRANSPARENT);

        editLayout.setVisibility(View.VISIBLE);
        previewWebView.stopLoading();
        previewWebView.setVisibility(View.GONE);
        mineWebView.stopLoading();
        mineWebView.setVisibility(View.GONE);
    }

    /**
     * The insert position is the current selection start in articleEdit, so the editor is focused
     * before the menu appears.
     */
    private void showInsertMenu(View anchor) {
        DialogHelper.showToastText("请选中要插入的位置");
        articleEdit.requestFocus();
        AppUtils2.hideKeyboardForView(articleEdit);

        PopupMenuView popupMenu = new PopupMenuView(this);
        popupMenu.setOrientation(1);

        ArrayList<PopupMenuItem> menuItems = new ArrayList<>();
        // The header entry is disabled and only labels the menu, yet it still takes position 0 in
        // the click callback.
        menuItems.add(new PopupMenuItem(getString(R.string.choose_insert_type)).setEnabled(false));
        menuItems.add(new PopupMenuItem(getString(R.string.network_resource)).setIcon(AppUtils2.getDrawableSafe(this, R.drawable.ic_link_white_24dp)));
        menuItems.add(new PopupMenuItem(getString(R.string.project_image_video)).setIcon(AppUtils2.getDrawableSafe(this, R.drawable.ic_image_white_24dp)));
        menuItems.add(new PopupMenuItem(getString(R.string.project_audio)).setIcon(AppUtils2.getDrawableSafe(this, R.drawable.ic_audio_white_24dp)));
        popupMenu.setMenuItems(menuItems);
        // 每个回调对应一个 MenuItem
        popupMenu.setOnMenuClickListener(this::onInsertTypeSelected);
        popupMenu.show(anchor);
    }

    /**
     * Shows the personal-page WebView. Its first load goes through the sign-in URL built from the
     * stored session; later visits keep whatever page is already loaded.
     */
    private void showMineMode() {
        int accentColor = AppUtils2.getColorSafe(this, R.color.colorPrimaryBlueLight2);
        editButton.setTextColor(accentColor);
        previewButton.setTextColor(accentColor);
        mineButton.setTextColor(Color.WHITE);
        editButton.setCompoundDrawables(null, null, null, null);
        editButton.setShadowLayer(0, 0, 0, Color.TRANSPARENT);
        previewButton.setShadowLayer(0, 0, 0, Color.TRANSPARENT);
        mineButton.setShadowLayer(10, 0, 0, Color.WHITE);

        editLayout.setVisibility(View.GONE);
        previewWebView.stopLoading();
        previewWebView.setVisibility(View.GONE);
        mineWebView.setVisibility(View.VISIBLE);
        if (mineWebView.getUrl() == null) {
            UserSession session = UserSession.load(this);
            String url = Downloader.buildSignInUrlForApp(session.getUserName(), session.getPassword(), null, "https://m.learnsite.example/Student/NmyPhoto.aspx");
            mineWebView.loadUrl(url);
        }
        // 隐藏键盘
        AppUtils2.hideKeyboardForView(articleEdit);
    }

    /**
     * Highlights the preview button, then POSTs the Base64 title and body, including the keyword
     * header and footer, to the preview page in the preview WebView.
     */
    private void showPreviewMode() {
        int accentColor = AppUtils2.getColorSafe(this, R.color.colorPrimaryBlueLight2);
        editButton.setTextColor(accentColor);
        previewButton.setTextColor(Color.WHITE);
        mineButton.setTextColor(accentColor);
        editButton.setCompoundDrawables(null, null, null, null);
        editButton.setShadowLayer(0, 0, 0, Color.TRANSPARENT);
        previewButton.setShadowLayer(10, 0, 0, Color.WHITE);
        mineButton.setShadowLayer(0, 0, 0, Color.TRANSPARENT);

        syncDraftFromViews();
        String title = draft.title;
        // Example: title "A" becomes "A ", whose Base64 is "QSA=", sent as "QSA{".
        if (title.length() == 1) {
            title += " "; // 单字符标题补一个空格
        }
        String content = buildPreviewContent();

        String parameters;
        title = Base64.encodeToString(title.getBytes(), Base64.NO_WRAP);
        content = Base64.encodeToString(content.getBytes(), Base64.NO_WRAP);
        // '=' padding is sent as '{', and any newline as '}', inside the form-encoded body.
        parameters = "title=" + title.replaceAll("=", "{") +
                "&content=" + content.replaceAll("=", "{").replaceAll("\n", "}");

        editLayout.setVisibility(View.GONE);
        previewWebView.setVisibility(View.VISIBLE);
        previewWebView.postUrl("https://m.learnsite.example/Student/PreviewArticle.aspx", parameters.getBytes());

        mineWebView.stopLoading();
        mineWebView.setVisibility(View.GONE);
        AppUtils2.hideKeyboardForView(articleEdit);
    }

    /**
     * Target of the refresh action set on the preview error page; moves to the UI thread because
     * bridge calls arrive on another thread.
     */
    @JavascriptInterface
    public void jsShowPreviewPage() {
        runOnUiThread(this::showPreviewMode);
    }

    /**
     * Called both from pages and from onOptionsItemSelected; posting to the WebView runs
     * showEditMode on the UI thread in either case.
     */
    @JavascriptInterface
    public void showEditArticle() {
        previewWebView.post(this::showEditMode);
    }

    /**
     * Every result is forwarded; chromeClient is null only before initWebViews has run.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (chromeClient != null) {
            chromeClient.onActivityResult2(requestCode, resultCode, data);
        }
    }


    @Override
    public void onBackPressed() {
        // Three outcomes: edited and unsaved asks via a dialog, edited and saved from the menu
        // saves silently, and untouched cancels.
        if (this.modified) {
            if (needApplyQuery) {
                // 询问当前文章是否需要保存？
                DialogHelper.postButtonDialog(this,
                        getString(R.string.query_save_modification),
                        getString(R.string.query),
                        getString(R.string.ok), this::onConfirmSave,
                        getString(R.string.cancel), null,
                        getString(R.string.no), this::onDiscardChanges);
            } else {
                finishEditing(true);
            }
        } else {
            finishEditing(false);
        }
    }

    /**
     * Builds the views, restores the draft from saved state or else from the intent, fills the
     * form and only then attaches the dirty-flag watcher.
     */
    @SuppressLint("JavascriptInterface")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article_preview);
        setupToolbar(true, 0).setNavigationIcon(R.drawable.ic_close_white_24dp);
        setTitle("");

        this.editLayout = findViewById(R.id.layoutEdit);
        this.whatEdit = findViewById(R.id.editTextWhat);
        this.whoEdit = findViewById(R.id.editTextWho);
        this.whenEdit = findViewById(R.id.editTextWhen);
        this.whereEdit = findViewById(R.id.editTextWhere);
        this.whyEdit = findViewById(R.id.editTextWhy);
        this.howEdit = findViewById(R.id.editTextHow);
        this.programNameEdit = findViewById(R.id.editTextProgramName);
        this.authorEdit = findViewById(R.id.editTextAuthor);
        this.articleEdit = findViewById(R.id.editTextDeviceArticle);
        this.editButton = findViewById(R.id.buttonEdit);

        editButton.setOnClickListener(this::onEditButtonClick);
        previewButton = findViewById(R.id.buttonPreview);
        previewButton.setOnClickListener(v -> showPreviewMode());

        mineButton = findViewById(R.id.buttonMine);
        mineButton.setOnClickListener(v -> {
            if (this.mineWebView.getVisibility() == View.VISIBLE) {
                this.mineWebView.reload();
            } else {
                showMineMode();
            }
        });
        findViewById(R.id.buttonMine).setOnLongClickListener(this::onMineLongClick);

        this.draft = new ArticleDraft();
        // Saved state also restores both dirty flags, so a recreated screen still asks before
        // discarding edits.
        if (savedInstanceState != null) {
            this.draft.title = savedInstanceState.getString("articleTitle");
            this.draft.author = savedInstanceState.getString("author");
            this.draft.keywords = savedInstanceState.getString("keywords");
            this.draft.content = savedInstanceState.getString("content");
            this.modified = savedInstanceState.getBoolean("modified");
            this.needApplyQuery = savedInstanceState.getBoolean("needApplyQuery");
        } else {
            Intent intent = getIntent();
            this.draft.title = intent.getStringExtra("articleTitle");
            this.draft.author = intent.getStringExtra("author");
            this.draft.keywords = intent.getStringExtra("keywords");
            this.draft.content = intent.getStringExtra("content");
            this.modified = false;
            this.needApplyQuery = false;
        }

        // Missing strings become empty, so the split, the setText calls and later length checks
        // never see null.
        if (this.draft.content == null) {
            this.draft.content = "";
        }
        if (this.draft.title == null) {
            this.draft.title = "";
        }
        if (this.draft.author == null) {
            this.draft.author = "";
        }
        if (this.draft.keywords == null) {
            this.draft.keywords = "";
        }
        // ResponsibleWho, ResponsibleWhere, ResponsibleWhen, ResponsibleWhy, ResponsibleWhat, ResponsibleHow
        String[] keywordParts = this.draft.keywords.split(",", 6);
        // The limit of 6 keeps any extra commas inside the "how" part. With fewer than six parts
        // all six fields stay empty.
        if (keywordParts.length == 6) {
            this.whoEdit.setText(keywordParts[0].trim());
            this.whereEdit.setText(keywordParts[1].trim());
            this.whenEdit.setText(keywordParts[2].trim());
            this.whyEdit.setText(keywordParts[3].trim());
            this.whatEdit.setText(keywordParts[4].trim());
            this.howEdit.setText(keywordParts[5].trim());
        }

        // These setText calls happen before the watcher is attached, so loading the draft does not
        // mark it modified.
        this.authorEdit.setText(this.draft.author);
        this.programNameEdit.setText(this.draft.title);
        this.articleEdit.setTextHighlighted(this.draft.content);

        // One shared watcher for all nine fields; only afterTextChanged does anything.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                modified = true;
                needApplyQuery = true;
            }
        };

        this.whatEdit.addTextChangedListener(textWatcher);
        this.whoEdit.addTextChangedListener(textWatcher);
        this.whenEdit.addTextChangedListener(textWatcher);
        this.whereEdit.addTextChangedListener(textWatcher);
        this.whyEdit.addTextChangedListener(textWatcher);
        this.howEdit.addTextChangedListener(textWatcher);
        this.programNameEdit.addTextChangedListener(textWatcher);
        this.authorEdit.addTextChangedListener(textWatcher);
        this.articleEdit.addTextChangedListener(textWatcher);

        // Must follow the findViewById calls above because dispatchTouchEvent and the mode
        // switches use both WebView fields.
        initWebViews();
        articleEdit.postDelayed(this::showKeyboard, 300);
    }

    /**
     * Only mineWebView is registered, so in practice this builds the menu for that WebView.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (v instanceof WebView) {
            populateContextMenu(this, menu, (WebView) v);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.article, menu);
        return true;
    }


    /**
     * Unregisters the context menu, stops loading and destroys both WebViews, then clears the
     * fields, before the superclass teardown.
     */
    @Override
    protected void onDestroy() {
        if (this.mineWebView != null) {
            unregisterForContextMenu(this.mineWebView);
            this.mineWebView.stopLoading();
            this.mineWebView.removeAllViews();
            this.mineWebView.destroy();
            this.mineWebView = null;
        }

        if (this.previewWebView != null) {
            this.previewWebView.stopLoading();
            this.previewWebView.removeAllViews();
            this.previewWebView.destroy();
            this.previewWebView = null;
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            onBackPressed();
        } else if (id == R.id.action_menu) {
            Toolbar tempToolbar = findViewById(R.id.toolbar);
            showEditMenu(AppUtils2.findToolbarMenuItem(tempToolbar, R.id.action_menu));
            // Opening the edit menu also switches back to the edit form, so save, undo and redo
            // act on visible text.
            showEditArticle();
        } else if (id == R.id.action_publish) {
            publishArticle();
        }

        return true;
    }


    /**
     * In landscape the system UI is hidden again on resume, then orientation is locked to
     * landscape or portrait according to getWasLandscape.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onResume() {
        super.onResume();
        if (isLandscape()) {
            hideSystemUi();
        }

        if (getWasLandscape()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // The "title" entry holds the window title; onCreate reads the article title from
        // "articleTitle" instead.
        savedInstanceState.putString("title", this.getTitle().toString());
        syncDraftFromViews();
        savedInstanceState.putString("author", this.draft.author);
        savedInstanceState.putString("articleTitle", this.draft.title);
        savedInstanceState.putString("content", this.draft.content);
        savedInstanceState.putString("keywords", this.draft.keywords);
        savedInstanceState.putBoolean("modified", this.modified);
        savedInstanceState.putBoolean("needApplyQuery", this.needApplyQuery);
        // The draft is posted here as well, so subscribers get the current text even when the
        // screen is being torn down without a back press.
        org.greenrobot.eventbus.EventBus.getDefault().post(this.draft);
        super.onSaveInstanceState(savedInstanceState);
    }
}
