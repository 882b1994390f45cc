/*
 * Hosts a wrapped web view in a dialog sized to the screen minus margins, with back, close,
 * refresh and optional share buttons, a script bridge, and static helpers for sharing pages and
 * building share text. The constructor must run initPix before init, because init calls setMargin,
 * which reads the screen size. showWebviewDialog reuses one static instance. It sets the user
 * agent, URL interception, download handling, immersive flags and sign-in wrapping on that
 * instance. It then either shows the dialog at once with a progress bar or waits for the page to
 * reach 100 percent. Its dismiss listener clears the instance, because dismiss destroys the web
 * view.
 */
package com.daltavex.bitsensorctrlcenter.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.bitcore.AppConfig;
import com.daltavex.bitmaker.R;
import com.jwkj.CommWebView;
import com.jwkj.WebViewCallback;

import app.scan.ServiceBoundActivity;
import app.dornevia.web.DownloadHelper;
import app.dornevia.web.UserSession;
import app.dornevia.web.Downloader;
import app.util.AppUtils2;
import app.util.AppUtils;
import app.util.DialogHelper;
import app.util.DisplayUtils;
import app.util.FileUtils;
import app.web.CookieHelper;
import httpclient.HttpCallback;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class WebViewDialog extends Dialog {
	@SuppressLint("JavascriptInterface")
	public WebViewDialog addJavascriptInterface(Object mObj, String mJsName) {
		webView.addJavascriptInterface(mObj, mJsName);
		return this;
	}

	/**
	 * Methods marked JavascriptInterface are called by page scripts on a web view background
	 * thread, so most of them hop to the UI thread through runOnUiThread. Each one casts mContext
	 * to Activity, so the dialog must have been built with an Activity context.
	 */
	public class JsBridge {
		@JavascriptInterface
		public void openInDialog(final String url) {
			if (mContext == null) return;
			// Drops a second call that arrives within the helper's double-click window, so a page
			// cannot open the same URL twice in a row.
			if (AppUtils2.isDoubleClick()) return;

			((Activity) mContext).runOnUiThread(() -> loadUrlNow(url));
		}

		private void loadUrlNow(String url) {
			WebViewDialog.this.loadUrl(url);
		}

		@JavascriptInterface
		public void openInBrowser(final String url) {
			if (mContext == null) return;

			((Activity) mContext).runOnUiThread(() -> openInBrowserNow(url));
		}

		private void openInBrowserNow(String url) {
			Downloader.openWebPage(mContext, url);
		}

		@JavascriptInterface
		public void shareCurrentPage() {
			if (mContext == null) return;

			((Activity) mContext).runOnUiThread(() -> shareCurrentPageNow());
		}

		private void shareCurrentPageNow() {
			// The title is null before a page has loaded, so the string resource is used as the
			// share title in that case.
			String title = webView.getWebview().getTitle();
			if (title == null)
				title = mContext.getString(R.string.share_webpage);

			shareWebPage((Activity) mContext, webView.getWebview().getUrl(), title);
		}

		@JavascriptInterface
		public void sharePage(final String url) {
			if (mContext == null)
				return;

			// Unlike the other bridge methods, this one does not hop to the UI thread. shareUrl
			// posts to the UI thread only for file-like URLs.
			shareUrl((Activity) mContext, url);
		}

		@JavascriptInterface
		public void closeDialog() {
			if (mContext == null) return;

			((Activity) mContext).runOnUiThread(WebViewDialog.this::dismiss);
		}

		@JavascriptInterface
		public void openTaobaoGoods(String url) {
			if (mContext == null) return;
			// Uses the same double-click guard as openInDialog before handing the URL to the
			// helper.
			if (AppUtils2.isDoubleClick()) return;

			Activity activity = (Activity) mContext;
			activity.runOnUiThread(() -> openTaobaoGoodsNow(activity, url));
		}

		private static void openTaobaoGoodsNow(Activity activity, String url) {
			AppUtils2.openTaobaoGoods(activity, url);
		}

		@JavascriptInterface
		public void openTaobaoShop(String url) {
			if (mContext == null) return;
			if (AppUtils2.isDoubleClick()) return;

			Activity activity = (Activity) mContext;
			activity.runOnUiThread(() -> openTaobaoShopNow(activity, url));
		}

		private static void openTaobaoShopNow(Activity activity, String url) {
			AppUtils2.openTaobaoShop(activity, url);
		}
	}

	/**
	 * Kept for the whole dialog life. It is the Activity that bridge calls are run on and that
	 * strings are read from.
	 */
	private final Context mContext;
	// WebView
	private CommWebView webView;
	// ProgressBar
	private ProgressBar progressBar;
	/**
	 * Pixel size of the display, read once by initPix. setMargin and setFullScreen compute window
	 * sizes from it.
	 */
	private int screenWidth;
	private int screenHeight;
	// WebView布局
	private ViewGroup contentView;
	/**
	 * The margin fields are in dp. init replaces both values according to orientation before the
	 * first setMargin, so these initial values never size the window.
	 */
	private int margin_left_right_dp = 30;
	// WebView顶部和底部外边界的宽度
	private int margin_top_bottom_dp = 65;
	/**
	 * When true, show applies the window animation style after the dialog appears.
	 */
	private boolean isPlayAnimate = true;
	// 全局变量dialog
	private static WebViewDialog instance;

	/**
	 * Uses the system display density, not the dialog context's density. For example, at density
	 * 3.0, 30 dp gives 30 * 3 + 0.5 = 90.5, which truncates to 90 px; the 0.5 rounds to the
	 * nearest pixel.
	 */
	public static int dip2px(float dipValue) {
		//获取当前手机的像素密度
		float scale = Resources.getSystem().getDisplayMetrics().density;
		//因为不同手机的像素密度不同，所以要转换
		return (int) (dipValue * scale + 0.5f);
	}

	/**
	 * Takes the part before the first semicolon, strips quotes and keeps the text after the last
	 * slash or backslash. For example, "a/report.pdf"; size=10 becomes report.pdf. With no slash,
	 * lastIndexOf gives -1, so the start index is 0 and the whole name is kept.
	 */
	private static String cleanFileName(String name) {
		name = name.split(";")[0].replace("\"", "").trim();
		return name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
	}

	public static void hideActiveWebviewDialog() {
		if (instance != null) {
			// Any exception from dismissing, for example when the window is already gone, is
			// swallowed.
			try {
				instance.dismiss();
			} catch (Exception ignored) {
			}
		}
	}

	private void init() {
		// Views come from the inflated layout, so findViewById is called on contentView, not on
		// the dialog, before setContentView.
		contentView = (ViewGroup) View.inflate(mContext, R.layout.dialog_webview, null);
		webView = contentView.findViewById(R.id.cwv_view);

		progressBar = contentView.findViewById(R.id.progressBar);
		contentView.findViewById(R.id.imageViewBack).setOnClickListener(v -> webView.goBack());
		contentView.findViewById(R.id.imageViewClose).setOnClickListener(v -> dismiss());
		contentView.findViewById(R.id.imageViewRefresh).setOnClickListener(v -> webView.refresh());

		initNormalWebViewSettings();

		setContentView(contentView);
		// Landscape uses 5 dp sides and 10 dp top and bottom; portrait uses 5 dp and 30 dp.
		if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			margin_left_right_dp = 5;
			margin_top_bottom_dp = 10;
		} else {
			margin_left_right_dp = 5;
			margin_top_bottom_dp = 30;
		}

		setMargin();

		// 设置点击 WebView 全屏时的全屏视图
		webView.setOnVideoFullScreenListener(new CommWebView.OnVideoFullScreenListener() {
			@Override
			public void onSetFullScreen(View view) {
				Window win = getWindow();
				if (null == win) return;

				setFullScreen();
				// The web view is detached before the video view replaces the window content.
				// onQuitFullScreen restores contentView and appends the web view again as its last
				// child.
				contentView.removeView(webView);
				win.setContentView(view);
			}

			@Override
			public void onQuitFullScreen(View view) {
				Window win = getWindow();
				if (null == win) return;

				// Restores the margin-based window size that setFullScreen replaced.
				setMargin();
				win.setContentView(contentView);
				contentView.addView(webView);
			}
		});
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initNormalWebViewSettings() {
		WebSettings mWebSettings = webView.getWebview().getSettings();

		// 提升渲染优先级
		mWebSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

		// 设置支持js
		mWebSettings.setJavaScriptEnabled(true);

		mWebSettings.setGeolocationEnabled(true);

		mWebSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		mWebSettings.setAllowContentAccess(true);
		mWebSettings.setAllowFileAccess(true);
		mWebSettings.setAllowUniversalAccessFromFileURLs(false);
		// 支持HTML5
		mWebSettings.setDomStorageEnabled(true);

		// 设置大容量数据库
		mWebSettings.setDatabaseEnabled(true);

		// 允许图片自动加载
		mWebSettings.setLoadsImagesAutomatically(true);
		// web本地应用缓存
		mWebSettings.setAppCacheEnabled(true);

		mWebSettings.setAllowFileAccessFromFileURLs(false);   //关闭file URL中脚本对其它本地文件的访问

		// From Android 5.0, an https page loads nothing over plain http (no mixed content)
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			mWebSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

		mWebSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

		// Captured before any override, so setUserAgent(null) can restore the stock agent later.
		// Field initializers run before the constructor body calls init, so this value is not
		// overwritten by the empty-string initializer.
		defaultUserAgent = mWebSettings.getUserAgentString();

		// Page scripts reach JsBridge under this name.
		webView.addJavascriptInterface(new JsBridge(), "bitmakerWebView");

		// Cookies are written once per construction, before any URL is loaded.
		syncCookies(webView.getWebview());
	}

	/**
	 * Builds share text as bracketed title, URL and a hint, in English or Chinese according to
	 * AppConfig. For example, English with title Demo and URL u gives [Demo] u ☞Click the link...
	 * Article detail URLs get one more sentence appended.
	 */
	public static String makeShareWebPageKoulin(String title, String url) {
		String msg;
		if (AppConfig.isEnglish())
			msg = "[" + title + "] " + url + " ☞Click the link, then select 'open with browser' menu";
		else
			msg = "【" + title + "】" + url + " ☞点击链接，再选择浏览器咑閞";
		if (url.contains("NDetailsArticle.aspx")) {	//图文
			if (AppConfig.isEnglish())
				msg += "; or copy this description and open the latest [比♂特♀创造APP Bit♂Make♀APP]";
			else
				msg += "；或復·制这段描述后打开最新版【比♂特♀创造APP Bit♂Make♀APP】";
		}
		return msg;
	}

	/**
	 * 设置全屏
	 */
	private void setFullScreen() {
		// Sizes the window to the full screen pixels from initPix and centres it while a video is
		// full screen.
		Window win = getWindow();
		if (null == win)
			return;

		WindowManager.LayoutParams params = win.getAttributes();
		params.width = screenWidth;
		params.height = screenHeight;
		win.setGravity(Gravity.CENTER);
	}

	/**
	 * Fixed agent string that showWebviewDialog applies to article detail pages when the caller
	 * gives no agent.
	 */
	public static String getUserAgentForIPadWechat() {
        return " Safari: Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/13.0 Safari/605.1.15"
                + " BitMake/2.0"
                + "(Bitdroid)"
                + " MQQBrowser/6.2"
                + " MicroMessenger/6.7.3.1340(0x26070332)";
	}

	public static void shareText(Activity activity, String url, String title, CharSequence message) {
		// A null URL gets a message and no choice dialog.
		if (url == null) {
			DialogHelper.showTextMessage(activity, "无效内容.");
			return;
		}

		String[] options = {activity.getString(R.string.share_to_app),
				activity.getString(R.string.share_qrcode),
				activity.getString(R.string.copy_to_clipboard)};
		// The value of which is the index into options: 0 shares as text, 1 shows a QR dialog
		// carrying the message, and 2 copies the URL.
		DialogHelper.createSimpleChoiceDialog(activity, title, options, (dialog, which) -> {
			String url2 = url;
			switch (which) {
				case 0:
					AppUtils2.shareText(activity, title, title, url2, null);
					break;

				case 1: {
					new QrBrightnessDialog(activity)
							.setMessage(message)
							.show(title, url2, false, true);
					break;
				}

				case 2:
					if (AppUtils.copyToClipboard(activity, url2))
						DialogHelper.showToastWithDuration(R.string.copied_to_clipboard, Toast.LENGTH_LONG);
					else
						DialogHelper.showToastTextWithDuration("当前系统不支持操作剪贴板!", 3);
					break;

				default:
					break;
			}
		}, activity.getString(android.R.string.cancel), null).show();
	}

	public static void shareUrl(final Activity activity, final String url) {
		// 检测是否文件，如果是文件就不用获取网页TITLE，否则需要获取
		if (url.endsWith(".pdf") || url.endsWith(".apk")
				|| AppConfig.isViewableFile(url)
				|| AppConfig.isVideoFile(url)
				|| AppConfig.isAudioFile(url)) {
			activity.runOnUiThread(() -> shareWebPage(activity, url, activity.getString(R.string.share_webpage)));
		} else {
			// Other URLs are fetched so the title can come from the first title tag in the HTML
			// head. If there is no title tag, or the request fails, the generic title is used.
			Downloader.open(url, new HttpCallback() {

				@Override
				public void onSuccess(String string) {
					Element htmlHead = Jsoup.parse(string).head();
					Elements links = htmlHead.getElementsByTag("title");
					String title = activity.getString(R.string.share_webpage);
					if (!links.isEmpty()) {
						title = links.get(0).text();
					}

					shareWebPage(activity, url, title);
				}

				@Override
				public void onError(int httpCode, String message) {
					shareWebPage(activity, url, activity.getString(R.string.share_webpage));
				}
			});
		}
	}

	public static void shareWebPage(Activity activity, String url, String title) {
		// Rejections run in order: null URL, work-list pages, private pages, then the sign-in
		// endpoint. Each shows a message and returns before any dialog.
		if (url == null) {
			DialogHelper.showTextMessage(activity, "无效网址.");
			return;
		}

        if (url.contains("NmyArticle.aspx") || url.contains("NmyPhoto.aspx") || url.contains("NmyVideo.aspx") || url.contains("NSDfault.aspx")) {
			DialogHelper.showTextMessage(activity, "作品列表页面不可分享，请分享单个作品！");
            return;
        }
		if (url.contains("Collection.aspx") || url.contains("SHomePage.aspx") || url.contains("Slist.aspx") || url.contains("PersonInfo.aspx") || url.contains("MyMatch.aspx")) {
			DialogHelper.showTextMessage(activity, "个人私有页面不可分享！");
			return;
		}

		if (url.contains("api/SignIn.aspx")) {
			DialogHelper.showTextMessage(activity, "当前页面未完全加载，请刷新后再分享！");
			return;
		}

		String[] options = {activity.getString(R.string.share_to_app),
				activity.getString(R.string.share_qrcode),
				activity.getString(R.string.copy_url_to_clipboard)};
		DialogHelper.createSimpleChoiceDialog(activity, activity.getString(R.string.share_webpage), options, (dialog, which) -> {
			String url2 = url;
			// A download link is swapped for a fixed download address before it is shared or
			// copied. All three options use url2.
			if (url2.contains("?m=Bitmaker&a=download&t=2")) {
				url2 = "https://www.appsite.example/2/?m=Bitmaker&a=download&t=2&v=";
			}
			switch (which) {
				case 0:
					// Option 0 shares the text built by makeShareWebPageKoulin, not the bare URL.
					String msg = makeShareWebPageKoulin(title, url2);

					AppUtils2.shareText(activity, activity.getString(R.string.share_dornevia_web_page), title, msg, null);
					break;

				case 1: {
					new QrBrightnessDialog(activity).show("[网址]" + title, url2, false, true);
					break;
				}

				case 2:
					if (AppUtils.copyToClipboard(activity, url2))
						DialogHelper.showToastTextWithDuration(AppConfig.isEnglish() ? "The URL has been copied to the clipboard" : "网址已复制到剪贴板", Toast.LENGTH_LONG);
					else
						DialogHelper.showToastTextWithDuration("当前系统不支持操作剪贴板!", 3);
					break;

				default:
					break;
			}
		}, activity.getString(android.R.string.cancel), null).show();
	}

	public static WebViewDialog showWebviewDialog(ServiceBoundActivity activity, final String url, boolean autoShow, String mode, String modeParam, boolean withShareButton) {
		// Passes no user agent and no margin change.
		return showWebviewDialog(activity, url, autoShow, null, false, mode, modeParam, withShareButton);
	}

	public static WebViewDialog showWebviewDialog(ServiceBoundActivity activity, final String url, boolean autoShow, boolean useMargin, String mode, String modeParam, boolean withShareButton) {
		return showWebviewDialog(activity, url, autoShow, null, useMargin, mode, modeParam, withShareButton);
	}

	public static WebViewDialog showWebviewDialog(ServiceBoundActivity activity, final String url, boolean autoShow, String userAgent, boolean useMargin, String mode, String modeParam, boolean withShareButton) {
		// The slide sound plays on every call, even when url is null.
		AppConfig.getHostApp().playSlideSound(0.5f);

		// Reuses the live dialog if one exists. Listeners and settings below are replaced on each
		// call.
		if (instance == null)
			instance = new WebViewDialog(activity);
		WebViewDialog dialog = instance;

		if (useMargin && activity.isLandscape()) {
			// In landscape with useMargin, each side margin is the screen width in dp divided by
			// 5. For example, 800 dp gives 160 dp per side.
			dialog.setMargin_left_right_dp(AppUtils2.pxToDp(activity, DisplayUtils.getScreenWidth(activity)) / 5);
		}

		// With a null URL, the dialog is returned without listeners, URL or showing.
		if (url == null)
			return dialog;

		// Agent priority: the caller's agent, then the fixed agent for article detail pages,
		// otherwise the current setting stays.
		if (userAgent != null)
			dialog.setUserAgent(userAgent);
		else if (url.contains("NDetailsArticle.aspx"))
			dialog.setUserAgent(getUserAgentForIPadWechat());

		CommWebView cwv = dialog.getWebView();
		// Returning true marks the URL as handled here. Site app links and download links open
		// outside. .bitapp files download except in iMake mode, and .imake files download only in
		// iMake mode. In the refused cases a message is shown and false is returned, which leaves
		// the URL to the web view's own handling.
		cwv.setOverrideUrlLoadingListener((view, url1) -> {
			if (url1.contains("//m.appsite.example/?app=1") || url1.contains("m=Bitmaker&a=download")) {
				Downloader.openWebPage(activity, url1);
				return true;
			} else if (url1.endsWith(".bitapp")) {
				if ("iMake".equals(mode)) {
					DialogHelper.showTextMessage(activity, "当前模式下不支持下载该类型的文件！");
					return false;
				} else {
					DownloadHelper downloadHelper = new DownloadHelper(activity);
					downloadHelper.startDownload(url1, FileUtils.getFileName(url1), false);
				}
				return true;
			} else if (url1.endsWith(".imake")) {
				if ("iMake".equals(mode)) {
					DownloadHelper downloadHelper = new DownloadHelper(activity);
					downloadHelper.startDownload(url1, FileUtils.getFileName(url1), false);
					return true;
				} else {
					DialogHelper.showTextMessage(activity, "当前模式下不支持下载该类型的文件！");
				}
			}
			return false;
		});
		// Runs only when the content disposition has filename=. The text after the first filename=
		// is cleaned by cleanFileName. The same mode rule as above decides between a message and a
		// download; without a file name nothing happens.
		cwv.getWebview().setDownloadListener((url1, userAgent1, contentDisposition, mimetype, length) -> {
			if (contentDisposition != null && contentDisposition.contains("filename=")) {
				String fileName = cleanFileName(contentDisposition.split("filename=")[1]);
				if (("iMake".equals(mode) && fileName.endsWith(".bitapp")) ||
						(!"iMake".equals(mode) && fileName.endsWith(".imake"))) {
					DialogHelper.showTextMessage(activity, "当前模式下不支持下载该类型的文件！");
				} else {
					DownloadHelper downloadHelper = new DownloadHelper(activity);
					downloadHelper.startDownload(url1, fileName, false);
				}
			}
		});

		// The navigation bar is hidden before showing. The show listener and dispatchTouchEvent
		// apply the flags again because the system can bring the bar back.
		if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			dialog.getContentView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}

		dialog.setOnShowListener(dialog1 -> {
			if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				Window win = dialog.getWindow();
				if (win != null) {
					win.getDecorView().setSystemUiVisibility(
							View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
					dialog.getContentView().setSystemUiVisibility(
							View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

					// Keeps the keyboard hidden at first and lets the window resize when it opens.
					win.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
				}
			}
		});

		// In landscape the activity goes back to immersive mode. Clearing instance makes the next
		// call build a fresh dialog, since dismiss has destroyed this one's web view.
		dialog.setOnDismissListener(dialog1 -> {
			if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				AppUtils2.enterImmersiveMode(activity);
			}

			instance = null;
		});

		dialog.setCanceledOnTouchOutside(false);

		// 设置分享按钮
		if (withShareButton) {
			dialog.setShareButton(v -> {
				// URL and title are read when the button is clicked, so they follow any navigation
				// inside the dialog.
				shareWebPage(activity, dialog.getWebView().getCurWebUrl(), dialog.getWebView().getWebTitle());
			});
		} else {
			dialog.setShareButton(null);
		}

		dialog.getWebView().setTransparent(false);

		WebView webview = dialog.getWebView().getWebview();

		// 站内 aspx 页面通过带登录信息的地址打开
		boolean autoSignIn = (url.contains("appsite.example") || url.contains("learnhub.example") || url.contains("maker-site.example")) && url.contains(".aspx") && !url.contains("vid=vu:t:");
		if (!autoSignIn) {
			dialog.setUrl(url);
		} else {
			UserSession session = UserSession.load(activity);
			String signInUrl = Downloader.buildSignInUrl(session.getUserName(), session.getPassword(), mode, modeParam, url);
			dialog.setUrl(signInUrl);
		}

		if (autoShow) {
			// 页面加载完成后才显示对话框
			dialog.getWebView().startCallback(new WebViewCallback() {
				private static void confirmAlert(JsResult result, DialogInterface dialog1) {
					result.confirm();
				}

				private static void confirmDialog(JsResult result, View view) {
					result.confirm();
				}

				private static void cancelDialog(JsResult result, View view) {
					result.cancel();
				}

				@Override
				public void onProgress(int progress) {
					if (progress == 100) {
						dialog.show();
					}
				}

				@Override
				public void onPageFinished() {
					// Only on the sign-in endpoint, the page's body text is read through script.
					// The callback gets it JSON-encoded, which is why the comparison string
					// carries outer quotes and escaped quotes. An exact match posts the
					// invalid-login message.
					String curUrl = webview.getUrl();
					String flag = "https://m.portal.example/api/SignIn.aspx";
					if (curUrl != null && curUrl.startsWith(flag)) {
						webview.evaluateJavascript("document.body?document.body.innerText:''", (result) -> checkSignInResponse(webview, activity, result));
					}
				}

				@Override
				public boolean onJsAlert(String url, String message, JsResult result) {
					// Returning true means the page's alert is handled here. The dialog callback
					// must confirm the JsResult, or the page script stays blocked.
					DialogHelper.showTextMessageDismiss(activity, message, activity.getString(R.string.webpage_prompt), dialog -> confirmAlert(result, dialog));
					return true;
				}

				@Override
				public boolean onJsConfirm(String url, String message, JsResult result) {
					// Each button settles the JsResult once: confirm on the first and cancel on
					// the second.
					DialogHelper.showConfirmDialog(activity, message, activity.getString(R.string.webpage_confirm),
							view -> confirmDialog(result, view),
							view -> cancelDialog(result, view));
					return true;
				}

				@Override
				public void onError(int errorCode, String description, String failingUrl) {
				}

				@Override
				public void onStart() {
				}

				private static void showLoginInvalid(ServiceBoundActivity activity) {
					DialogHelper.showMessage(activity, R.string.alert_login_info_invalid);
				}

				private static void checkSignInResponse(WebView webview, ServiceBoundActivity activity, String result) {
					if (result.equals("\"{\\\"r\\\":\\\"0\\\"}\"")) {
						webview.post(() -> showLoginInvalid(activity));
					}
				}
			});
		} else {
			// Shown at once. The callback is attached in a post to the web view, so it starts
			// after show has been queued.
			dialog.show();
			webview.post(() -> dialog.getWebView().startCallback(new WebViewCallback() {
				private static void confirmAlert(JsResult result, DialogInterface dialog1) {
					result.confirm();
				}

				private static void confirmDialog(JsResult result, View view) {
					result.confirm();
				}

				private static void cancelDialog(JsResult result, View view) {
					result.cancel();
				}

				@Override
				public void onProgress(int progress) {
					// Below 20 percent the bar stays indeterminate. From 20 it shows the value,
					// and from 80 it is hidden. For example, 50 shows half, and 85 sets 85 and
					// then hides the bar.
					if (progress >= 20) {
						ProgressBar pb = dialog.getProgressBar();
						pb.setIndeterminate(false);
						pb.setProgress(progress);
						if (progress >= 80) {
							pb.setVisibility(View.GONE);
						}
					}
				}

				@Override
				public void onPageFinished() {
					String curUrl = webview.getUrl();
					String flag = "https://m.portal.example/api/SignIn.aspx";
					if (curUrl != null && curUrl.startsWith(flag)) {
						webview.evaluateJavascript("document.body?document.body.innerText:''", (result) -> checkSignInResponse(webview, activity, result));
					}
				}

				@Override
				public boolean onJsAlert(String url, String message, JsResult result) {
					DialogHelper.showTextMessageDismiss(activity, message, activity.getString(R.string.webpage_prompt), dialog -> confirmAlert(result, dialog));
					return true;
				}

				@Override
				public boolean onJsConfirm(String url, String message, JsResult result) {
					DialogHelper.showConfirmDialog(activity, message, activity.getString(R.string.webpage_confirm),
							view -> confirmDialog(result, view),
							view -> cancelDialog(result, view));
					return true;
				}

				@Override
				public void onError(int errorCode, String description, String failingUrl) {
					ProgressBar pb = dialog.getProgressBar();
					// A load error hides the bar so it does not spin forever.
					pb.setVisibility(View.GONE);
				}

				@Override
				public void onStart() {
					// Each new page start shows the bar again in indeterminate mode.
					ProgressBar pb = dialog.getProgressBar();
					pb.setVisibility(View.VISIBLE);
					pb.setIndeterminate(true);
				}

				private static void showLoginInvalid(ServiceBoundActivity activity) {
					DialogHelper.showMessage(activity, R.string.alert_login_info_invalid);
				}

				private static void checkSignInResponse(WebView webview, ServiceBoundActivity activity, String result) {
					if (result.equals("\"{\\\"r\\\":\\\"0\\\"}\"")) {
						webview.post(() -> showLoginInvalid(activity));
					}
				}
			}));
		}

		return dialog;
	}

	/**
	 * 设置对话框动画
	 */
	private void startAnimate() {
		Window win = getWindow();
		if (null == win) return;

		// Called from show after super.show, so the window exists when the style is set.
		win.setWindowAnimations(R.style.Red_Dialog);
	}

	public static void syncCookies(WebView webview) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// From Android 5.0 on, third-party cookies are allowed for this web view.
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptThirdPartyCookies(webview, true);
		}

		// A language cookie is put first and a domain attribute is added last, once for the mobile
		// host and once for the bare host. Both use the current CookieHelper value.
		String cookies = CookieHelper.getCookies() + " domain=m.appsite.example;";
		CookieHelper.setCookie("m.appsite.example",
				AppConfig.isEnglish() ? "lang=en; " + cookies : "lang=cn; " + cookies);

		cookies = CookieHelper.getCookies() + " domain=appsite.example;";
		CookieHelper.setCookie("appsite.example",
				AppConfig.isEnglish() ? "lang=en; " + cookies : "lang=cn; " + cookies);
	}

	private String defaultUserAgent = "";

	public WebViewDialog(Context context) {
		// Uses the dialog theme that is also the window animation style.
		this(context, R.style.Red_Dialog);
	}

	public WebViewDialog(Context context, int themeResId) {
		super(context, themeResId);
		mContext = context;

		// Must run before init, since setMargin needs the screen size.
		initPix();
		init();
	}

	@Override
	public void dismiss() {
		// The screen is allowed to sleep again, and the web view is detached and destroyed before
		// the window closes. The dialog cannot load pages afterwards.
		if (contentView != null) {
			contentView.setKeepScreenOn(false);
			if (webView != null) {
				contentView.removeView(webView);
			}
		}
		if (webView != null) {
			webView.removeAllViews();
			webView.onDestroy();
		}

		super.dismiss();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Only on a press, and only in landscape, the navigation-hiding flags are applied again on
		// each new touch.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// 如果为横屏
			if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				// 隐藏导航栏
				Window win = getWindow();
				if (win != null) {
					win.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
					getContentView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
				}
			}
		}
		return super.dispatchTouchEvent(event);
	}

	public View getContentView() {
		return contentView;
	}

	public ProgressBar getProgressBar() {
		return progressBar;
	}

	public CommWebView getWebView() {
		return webView;
	}

	/**
	 * 初始化屏幕宽高像素
	 */
	public void initPix() {
		// Read once at construction, so a later rotation does not update the stored size.
		DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
	}

	public boolean isPlayAnimate() {
		return isPlayAnimate;
	}

	public void loadUrl(String url) {
		// Sets the wrapper's current URL, then calls refresh on it.
		setUrl(url);
		webView.refresh();
	}

	public void loadUrl(String url, String userAgent, String mode, String modeParam) {
		// A null userAgent restores the stock agent captured in initNormalWebViewSettings.
		AppConfig.getHostApp().playSlideSound(0.5f);
		setUserAgent(userAgent);
		if ((url.contains("appsite.example") || url.contains("learnhub.example") || url.contains("maker-site.example")) && url.contains(".aspx") && !url.contains("vid=vu:t:")) {
			UserSession session = UserSession.load(getContext());
			loadUrl(Downloader.buildSignInUrl(session.getUserName(), session.getPassword(), mode, modeParam, url));
		} else {
			loadUrl(url);
		}
	}

	/**
	 * Each margin setter applies the new size right away through setMargin.
	 */
	public void setMargin(int margin_left_right_dp, int margin_top_bottom_dp) {
		this.margin_left_right_dp = margin_left_right_dp;
		this.margin_top_bottom_dp = margin_top_bottom_dp;

		setMargin();
	}

	public void setMargin_left_right_dp(int margin_left_right_dp) {
		this.margin_left_right_dp = margin_left_right_dp;
		setMargin();
	}

	public void setMargin_top_bottom_dp(int margin_top_bottom_dp) {
		this.margin_top_bottom_dp = margin_top_bottom_dp;
		setMargin();
	}

	public void setPlayAnimate(boolean isPlayAnimate) {
		this.isPlayAnimate = isPlayAnimate;
	}

	public void setShareButton(View.OnClickListener listener) {
		// A null listener hides the button and removes its click handler.
		View button = contentView.findViewById(R.id.imageViewShare);

		if (listener != null) {
			button.setVisibility(View.VISIBLE);
			button.setOnClickListener(listener);
		} else {
			button.setVisibility(View.GONE);
			button.setOnClickListener(null);
		}
	}

	@Override
	public void setTitle(int titleId) {
		super.setTitle(titleId);
		((TextView) findViewById(R.id.textViewTitle)).setText(titleId);
	}

	public void setUrl(String url) {
		webView.setCurWebUrl(url);
	}

	public void setUserAgent(String ua) {
		// The agent persists on this web view until the next call.
		WebSettings mWebSettings = webView.getWebview().getSettings();
		if (ua != null)
			mWebSettings.setUserAgentString(ua);
		else
			mWebSettings.setUserAgentString(defaultUserAgent);
	}

	@Override
	public void show() {
		super.show();

		if (contentView != null) {
			// The screen is kept on only after a one-second delay, and dismiss turns it off again.
			contentView.postDelayed(() -> contentView.setKeepScreenOn(true), 1000);
		}

		if (isPlayAnimate) startAnimate();
	}

	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		((TextView) findViewById(R.id.textViewTitle)).setText(title);
	}

	/**
	 * Width is the screen width minus two side margins. Height is the screen height minus two top
	 * margins, plus 32 px. For example, at 1080 by 2340 px, density 3 and portrait margins of 5
	 * and 30 dp, width is 1080 - 30 = 1050 and height is 2340 - 180 + 32 = 2192.
	 */
	private void setMargin() {
		Window win = getWindow();
		if (null == win) return;

		WindowManager.LayoutParams params = win.getAttributes();
		params.width = screenWidth - dip2px(margin_left_right_dp) * 2;
		params.height = screenHeight - dip2px(margin_top_bottom_dp) * 2 + 32;
		win.setGravity(Gravity.CENTER);
	}
}
