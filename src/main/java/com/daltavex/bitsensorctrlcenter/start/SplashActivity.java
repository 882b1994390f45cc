/*
 * Runs the app's start screen. It builds the runtime permission list, shows a permission screen on
 * first run, then loads the signed-in user's brand list and routes to login, the brand chooser,
 * the mode chooser or a main screen. onCreate either stops at the permission screen or posts
 * loadBrandAndStart directly. The permission path reaches loadBrandAndStart through the dialogs
 * and completePermissionStep. After the brand request, loadBrandAndStart calls init, which leads
 * to setOrientationAndProceed and then proceedToLoginOrStart. The fields appMode, loggedIn,
 * pendingBrand and dataUri are filled during loading and read by the later routing steps, so those
 * steps depend on loadBrandAndStart having run first.
 */
package com.daltavex.bitsensorctrlcenter.start;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.daltavex.bitblockly.ui.BitBlocklyActivity;
import com.daltavex.bitcore.AppConfig;
import com.daltavex.bitmaker.R;
import com.daltavex.bitsensorctrlcenter.BitSensorApplication;
import com.daltavex.bitsensorctrlcenter.bitbasic.ui.ProjectBrowserActivity;
import com.daltavex.bitsensorctrlcenter.website.LoginActivity;
import com.daltavex.bittoy.Brand;
import com.daltavex.bittoy.BrandConfig;
import com.daltavex.bittoy.Product;
import com.daltavex.bittoy.ToyProjectsActivity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hjq.toast.ToastUtils;

import app.dornevia.web.UserSession;
import app.dornevia.web.Downloader;

import java.io.File;
import java.util.ArrayList;

import app.util.AppUtils;
import app.util.DialogHelper;
import app.util.FileUtils;
import app.util.AppUtils2;
import app.util.DisplayUtils;

import org.scratchjr.android.ScratchJrActivity;

import app.selection.AppModeFragment;
import app.selection.BrandChooseFragment;

import app.web.CookieHelper;
import httpcore.HttpClient;
import httpclient.HttpCallback;
import app.util2.UriPathResolver;

public class SplashActivity extends FragmentActivity {

    /**
     * Runtime permissions to ask for, set in onCreate by SDK level and reused by every request,
     * including retries from the dialogs.
     */
    private String[] permissions;
    /**
     * Stored app mode, read in loadBrandAndStart; -1 means none is stored, and startWithBrand
     * treats only 0, 1 and 2 as a chosen mode.
     */
    private int appMode;
    /**
     * Set from the stored session cookie in loadBrandAndStart; when false, proceedToLoginOrStart
     * sends the user to the login screen.
     */
    private boolean loggedIn = false;
    /**
     * Brand id taken from a web brand link or a clipboard command; while non-null it forces the
     * brand chooser, which gets it as preselection, even when a brand is already stored.
     */
    private String pendingBrand = null;
    /**
     * Posted 5 seconds after the brand list request starts and removed by both of its callbacks,
     * so the slow network toast appears only when no answer has arrived by then.
     */
    private final Runnable timeoutTask = () -> showSlowNetworkToast();
    /**
     * Uri of the content the app was opened with, or null; reset on each loadBrandAndStart and
     * later used to decide whether a file is opened.
     */
    private Uri dataUri = null;

    /**
     * Looks for a brand command on the clipboard: text with the 18-character prefix, e.g. the
     * prefix followed by " Foo " sets pendingBrand to "Foo". The clipboard is emptied first so the
     * command is used only once. Returns true whenever the prefix is present, even if nothing
     * follows it and pendingBrand stays as it was.
     */
    private boolean checkClipboardBrand()
    {
        ClipboardManager manager = AppUtils.getClipboardManager(this);
        String str = AppUtils.getClipboardText(manager);
        if (str != null && str.startsWith("bitapp://addBrand/"))
        {   // 剪贴板中是添加品牌的命令
            AppUtils.setClipboardText(manager, "");
            str = str.substring(18).trim();
            if (str.length()>0)
            {
                pendingBrand = str;
            }
            return true;
        }

        return false;
    }

    /**
     * 检查执行权限：Android 6.0 以上需要获取权限
     */
    private boolean checkPermissions() {
        // Returns true when startup may go on. lastCheckVersionCode is written only by
        // completePermissionStep, so -1 means the permission step never finished, and only then is
        // the permission screen shown.
        SharedPreferences prefs = AppConfig.getSensorPrefs();
        int lastCheckVersion = prefs.getInt("lastCheckVersionCode", -1);

        // 判断应用是否获取所需要的权限
        boolean lackPermissions = false;
        boolean lackStorage = false;
        // Storage is tracked apart from the other permissions: only the non-storage ones decide
        // the stored lackSensorPermissions flag that lacksSensorPermissions reads.
        for (String str : permissions) {
            if (AppUtils.lacksPermission(this, str)) {  // 没有获得授权，记录下
                if (str.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    lackStorage = true;
                } else {
                    lackPermissions = true;
                }
            }
        }
        AppConfig.getSensorPrefsEditor().putBoolean("lackSensorPermissions", lackPermissions).apply();

        // 如果缺少权限，则显示权限申请界面
        if ((lackStorage || lackPermissions)) {
            // After a finished permission step, missing permissions no longer block startup; e.g.
            // a user who ignored camera access once goes straight to loading on later launches.
            if (lastCheckVersion > 0) { // 不是首次运行
                return true;
            }
            // 显示权限申请对话
            setupWindow();
            // These views live in the layout that setupWindow just loaded.
            findViewById(R.id.layoutLogo).setVisibility(View.VISIBLE);
            ViewGroup layoutPermission = findViewById(R.id.layoutPermission);
            layoutPermission.setVisibility(View.VISIBLE);

            // The buttons continue the flow through the system permission prompt, app exit or the
            // privacy page; returning false makes onCreate stop here.
            findViewById(R.id.textViewSetPermission).setOnClickListener(this::requestAppPermissions);
            findViewById(R.id.textViewExitApp).setOnClickListener(SplashActivity::exitApp);
            findViewById(R.id.textViewPrivacy).setOnClickListener(this::showPrivacy);

            return false;
        } else {
            return true;
        }
    }

    /**
     * 检查新版本
     */
    public static void checkNewVersionDelayed(final Activity activity) {
        // 在 UI 线程上延迟执行一些操作
        (new Handler(Looper.getMainLooper())).postDelayed(() -> {
            // Runs 200 ms later on the main thread; the activity passed in may lack the hint view,
            // which showNewVersionHint tolerates.
            showNewVersionHint(activity);
        }, 200);

    }

    /**
     * 显示品牌选择页
     */
    private void showBrandFragment() {
        // The update check starts together with the brand chooser.
        checkNewVersionDelayed(this);

        // brand选择页
        BrandChooseFragment brandChooseFragment = BrandChooseFragment.newInstance(pendingBrand);
        // replace swaps out any fragment the container already holds, unlike the add used in
        // showHomeFragment.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, brandChooseFragment)
                .commit();

        DialogHelper.showToastText("请选择品牌");
    }

    /**
     * 显示启动页（模式选择）
     */
    private void showHomeFragment() {
        // Only landscape host apps keep the fullscreen window set up by setupWindow.
        if (!AppConfig.getHostApp().isAppLandscape()) {
            // 非横屏，退出全屏
            exitFullscreen();
        }

        // 启动页
        AppModeFragment appModeFragment = AppModeFragment.newInstance();
        // Shown only when the BitMake brand id has no chosen mode; see startWithBrand.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment_container, appModeFragment)
                .commit();

    }

    private void finishSplash() {
        finish();
    }

    /**
     * 下载品牌配置
     */
    public static void downloadBrandConfig(final Handler handler, String idName)
    {
        // Fetches one brand's configuration with the id appended to the query. The response is
        // parsed in the HTTP callback and written to disk on the given handler's thread. Failures
        // and unreadable responses only log or return, so no file is written then.
        Log.e("splash", "downloadBrandConfig" + idName);
        // http://127.0.0.1/2/?m=Brand&a=config&idn=BitToy
        String url = "https://www.vendor.example/2/?m=Brand&a=config&idn=" + idName;
        CookieHelper.RequestBuilder req = new CookieHelper.RequestBuilder(url, null, new HttpCallback() {
            @Override
            public void onFailure(int errorCode, String message) {
                Log.e("splash", "下载品牌配置失败："+message);
            }

            @Override
            public void onSuccess(String response) {
                BrandConfig bc = BrandConfig.fromJsonString(response);
                // A null result means the response could not be read as a brand config; nothing is
                // saved then.
                if (bc == null) return;

                // 保存 ctrl_config。
                handler.post(() -> {
                    saveBrandConfig(bc);
                });
            }
        });

        new HttpClient.HttpClientBuilder().setRequest(req.getRequest()).execute();
    }

    /**
     * 请求品牌配置
     */
    public static void requestBrandConfig(String idName, HttpCallback callback)
    {
        // http://127.0.0.1/2/?m=Brand&a=config&idn=BitToy
        String url = "https://www.vendor.example/2/?m=Brand&a=config&idn=" + idName;
        // Same request as downloadBrandConfig, but parsing and saving are left to the caller's
        // callback.
        CookieHelper.RequestBuilder req = new CookieHelper.RequestBuilder(url, null, callback);
        new HttpClient.HttpClientBuilder().setRequest(req.getRequest()).execute();
    }

    /**
     * 是否缺少传感器权限（蓝牙等）
     */
    public static boolean lacksSensorPermissions()
    {
        // Defaults to true, so missing permissions are assumed until onCreate, checkPermissions or
        // onRequestPermissionsResult writes the flag.
        return AppConfig.getSensorPrefs().getBoolean("lackSensorPermissions", true);
    }

    /**
     * 设置全屏窗口
     */
    private void setupWindow() {
        // Sets the fullscreen window flags and loads the splash layout. The permission views and
        // the fragment container used later live in that layout, so code that looks them up needs
        // this method to have run.
        Window window = this.getWindow();

        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);     // 全屏

        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS |
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);                // 取消半透明状态栏和导航栏
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS); // 需要设置这个 flag 才能调用 setStatusBarColor 来设置状态栏

        setContentView(R.layout.activity_splash);

        if (DisplayUtils.isTelevision(this)) {
            // 当前是电视系统，提示用户
            DialogHelper.showToastText("当前是电视系统，您可能需要用鼠标操作");
        }

    }

    private void requestAppPermissions(View v) {
        // Every request in this class uses code 100, and onRequestPermissionsResult handles
        // results without checking the code.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(permissions, 100);
        } else {
            ActivityCompat.requestPermissions(this, permissions, 100);
        }
    }

    private static void exitApp(View v) {
        BitSensorApplication.appExit();
    }

    private void showPrivacy(View v) {
        openPrivacyPolicy();
    }

    /**
     * 显示新版本提示
     * 只设置右上角小按钮
     */
    private static void showNewVersionHint(final Activity activity) {
        // The update check result toggles the small top-right hint: onSuccess hides it and
        // onFailure shows it. The view is looked up on whichever activity was given, which may not
        // contain it, hence the null checks.
        Downloader.checkAppUpdate(activity, new CookieHelper.ActionCallback() {
            @Override
            public void onSuccess() {
                TextView tv = activity.findViewById(R.id.textViewNewVersion);
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure() {
                TextView tv = activity.findViewById(R.id.textViewNewVersion);
                if (tv != null) {
                    tv.setVisibility(View.VISIBLE);
                }
            }
        });

    }

    /**
     * 关闭已打开的 ToyProjectsActivity，没有则关闭 ScratchJrActivity
     */
    private static void closeOldToyOrScratch() {
        // Closes at most one screen: the toy projects screen if one is open, otherwise the
        // ScratchJr screen. Transitions are set to none so the close is not animated.
        Activity activity = BitSensorApplication.findActivity(ToyProjectsActivity.class);
        if (activity != null) {
            activity.finish();
            activity.overridePendingTransition(0, 0);
        } else {
            activity = BitSensorApplication.findActivity(ScratchJrActivity.class);
            if (activity != null) {
                activity.finish();
                activity.overridePendingTransition(0, 0);
            }
        }
    }

    /**
     * 关闭已打开的 ToyProjectsActivity，没有则关闭 ProjectBrowserActivity
     */
    private static void closeOldToyOrBrowser() {
        // Same pattern with the project browser as fallback; startMainActivity uses it when the
        // ScratchJr screen is being started.
        Activity activity = BitSensorApplication.findActivity(ToyProjectsActivity.class);
        if (activity != null) {
            activity.finish();
            activity.overridePendingTransition(0, 0);
        } else {
            activity = BitSensorApplication.findActivity(ProjectBrowserActivity.class);
            if (activity != null) {
                activity.finish();
                activity.overridePendingTransition(0, 0);
            }
        }
    }

    /**
     * 关闭已打开的 ProjectBrowserActivity，没有则关闭 ScratchJrActivity
     */
    private static void closeOldBrowserOrScratch() {
        // Used when the toy projects screen is being started, so the two other main screens are
        // the candidates.
        Activity activity = BitSensorApplication.findActivity(ProjectBrowserActivity.class);
        if (activity != null) {
            activity.finish();
            activity.overridePendingTransition(0, 0);
        } else {
            activity = BitSensorApplication.findActivity(ScratchJrActivity.class);
            if (activity != null) {
                activity.finish();
                activity.overridePendingTransition(0, 0);
            }
        }
    }

    /**
     * 根据 app 的配置，启动另外一个 Activity，同时指定屏幕横竖。
     */
    private void setOrientationAndProceed() {
        // 已选定非 BitMake 品牌时使用横屏
        boolean isDefaultMode = AppConfig.brandIdName != null && !AppConfig.brandIdName.equals("BitMake") && pendingBrand == null;
        // 根据默认横竖屏配置，修改屏幕方向。
        if (AppConfig.getHostApp().isAppLandscape() || isDefaultMode) {
            // Landscape mode
            if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                // 不是横屏，修改为横屏
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                // 延迟启动下一个 Activity
                proceedAfterDelay(500);
            } else {
                // 已经是横屏，直接启动
                proceedAfterDelay(100);
            }
        } else {
            // Portrait mode
            if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
                // 不是竖屏，修改为竖屏
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                // 延迟启动下一个 Activity
                proceedAfterDelay(500);
            } else {
                // 已经是竖屏，直接启动
                proceedAfterDelay(100);
            }
        }

    }

    /**
     * 显示网络慢
     */
    private static void showSlowNetworkToast() {
        ToastUtils.show("网速较慢，请等待");
    }

    /**
     * App Init Activity 的初始化代码。先加载品牌配置
     */
    @SuppressLint("SourceLockedOrientationActivity")
    private void init() {
        // A first open means no stored mode, no stored brand, or a brand forced by a link or the
        // clipboard; only then is the splash layout loaded here, because the choosers shown later
        // need its fragment container.
        if (appMode < 0 || AppConfig.brandIdName == null || pendingBrand != null) { // 首次打开
            // 显示窗口
            setupWindow();
        }

        // 延迟一下再设置屏幕方向并继续
        (new Handler(Looper.getMainLooper())).postDelayed(this::setOrientationAndProceed, 500);

    }

    /**
     * Loads stored state, reads how the app was opened, fetches the brand list for the signed-in
     * user and then hands over to init. Shared plain text instead ends in a confirm dialog, and an
     * unsupported share finishes the splash; every other path reaches init.
     */
    private void loadBrandAndStart()
    {
        // 检查权限
        final boolean lackStorage = AppUtils.lacksPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Directory setup depends on whether storage access is missing, and it runs before any
        // brand file below is read or written.
        AppConfig.initDirs(lackStorage);
        AppConfig.getHostApp().updatePathByCurrentUser();

        dataUri = null;
        // The stored mode, -1 when none is stored (cleared at logout), so the mode chooser asks again.
        appMode = AppConfig.getSensorPrefs().getInt("appMode", -1);              // app定制模式
        // The brand id is kept in AppConfig; it is cleared again below when the user is logged out
        // or no local brand list exists.
        AppConfig.brandIdName = AppConfig.getSensorPrefs().getString("brandIdName", null);
        // Logged-out users lose the stored brand and mode, so after login the brand and mode
        // choice starts over.
        loggedIn = UserSession.hasCookie(this);
        if (!loggedIn) {
            // 清除用户已选择的 brand id name
            SharedPreferences.Editor editor = AppConfig.getSensorPrefsEditor();
            editor.remove("brandIdName");
            editor.remove("appMode");
            editor.apply();
            appMode = -1;   // 无效
            AppConfig.brandIdName = null;
            init();
        } else {
            // 处理 intent 的 uri 数据
            Intent intent = getIntent();
            String action = intent.getAction();
            // Shares arrive as ACTION_SEND. Plain text only offers to copy it and stops here; any
            // other share needs a uri in its first clip item, or the splash closes.
            if (Intent.ACTION_SEND.equals(action)) {
                String type = intent.getType();
                if ("text/plain".equals(type)) {
                    // 处理文本分享
                    String text = intent.getStringExtra(Intent.EXTRA_TEXT);
                    DialogHelper.showConfirmDialog(this, "确定要把分享的内容复制到剪贴板吗？\n\n" + text,
                            getString(com.clj.fastble.R.string.app_name), v -> copyTextAndFinish(text, v), v -> closeSplash(v));
                    return;
                } else if ("*/*".equals(type)) {
                    ClipData clipData  = intent.getClipData();
                    if (clipData != null && clipData.getItemCount() > 0) {
                        ClipData.Item item = clipData.getItemAt(0);
                        dataUri = item.getUri();
                    }
                }

                if (dataUri == null) {
                    DialogHelper.showToastText("暂时不支持该格式数据");
                    finish();
                    return;
                }
            } else {
                dataUri = intent.getData();
            }
            if (dataUri != null) {
                // A custom-scheme link with a host is opened as a web page with the scheme text
                // replaced by http, and the splash closes one second later; brand loading still
                // runs meanwhile.
                if ("bitapp".equalsIgnoreCase(dataUri.getScheme())) {
                    if (dataUri.getHost() != null) {
                        // 在浏览器中打开
                        String url = dataUri.toString().replaceFirst("bitapp", "http");
                        Downloader.openWebPage(this, url);
                        (new Handler(Looper.getMainLooper())).postDelayed(this::finishSplash, 1000);
                    }
                } else {
                    String url = dataUri.toString();
                    // A web brand link, e.g. one whose brand query is Foo, sets pendingBrand to
                    // Foo so the chooser opens with that brand; isNonBrandUri excludes links of
                    // the same pattern.
                    if (url.matches("http(s)?://m\\.vendor\\.example/\\?app=1&brand=.+")) {
                        // 设置选定品牌，跳过品牌选择界面。
                        pendingBrand = dataUri.getQueryParameter("brand");
                    }
                }
            }


            // The brand list is requested for the current user name, and the slow network toast is
            // armed 5 seconds from now.
            String url = "https://www.vendor.example/2/?m=Brand&a=brands&user=" + UserSession.load(this).getUserName();
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(timeoutTask, 5000);
            CookieHelper.RequestBuilder req = new CookieHelper.RequestBuilder(url, null, new HttpCallback() {
                @Override
                public void onFailure(int errorCode, String message) {
                    // On failure the cached brand list and configs stay as they are, and startup
                    // goes on.
                    handler.removeCallbacks(timeoutTask);
                    checkClipboardBrand();
                    init();
                }

                @Override
                public void onSuccess(String response) {
                    handler.removeCallbacks(timeoutTask);
                    Gson gson = new Gson();
                    try {
                        ArrayList<Brand> brandArr =  gson.fromJson(response, new TypeToken<ArrayList<Brand>>() {}.getType());
                        // An empty response ends the parsing here; the clipboard check and the init
                        // call at the end of this callback still run.
                        if (brandArr == null) throw new IllegalStateException("empty brand list");

                        // Starts true, so a missing or unreadable local list leads to saving the
                        // response and downloading every config.
                        boolean dataChanged = true;
                        String localFile = Brand.getAllBrandsConfigPath();
                        String localJsonStr = FileUtils.readTextFile(localFile);
                        if (localJsonStr != null) {
                            ArrayList<Brand> localBrands = gson.fromJson(localJsonStr, new TypeToken<ArrayList<Brand>>() {}.getType());
                            if (localBrands != null) {
                                dataChanged = false;

                                // compare
                                for (Brand serverBrand: brandArr) {
                                    // A server brand counts as changed when it is absent locally,
                                    // its version differs, or its config file is missing. Example:
                                    // local A v1, B v2 and server A v1, B v3 make B changed, so
                                    // B's cached image and demo project are removed. Brands
                                    // present only locally do not set the flag.
                                    boolean found = false;
                                    for (Brand localBrand: localBrands) {
                                        if (localBrand.idName.equals(serverBrand.idName)) {
                                            found = true;
                                            if (serverBrand.version != localBrand.version) {
                                                // 如果服务器端 品牌版本号发生变化
                                                // 1. 删除旧的品牌图标的缓存
                                                CookieHelper.evictCache(serverBrand.getImgUrl());
                                                // 2. 删除旧的主工程
                                                File file = new File(Product.getCtrlDemoProjectPath(serverBrand.idName));
                                                FileUtils.deleteRecursively(file);
                                                dataChanged = true;
                                            } else {
                                                // 本地的品牌版本号是最新的
                                                // 检查本地是否有品牌配置文件
                                                File file = new File(Brand.getBrandConfigPath(localBrand.idName));
                                                if (!file.exists()) {
                                                    dataChanged = true;
                                                }
                                            }
                                            break;
                                        }
                                    }
                                    if (!found) {
                                        dataChanged = true;
                                    }
                                }
                            }

                        } else {
                            // 本地没有品牌列表，重置 brandIdName
                            AppConfig.brandIdName = null;
                            // Without a local list the stored brand is dropped too, so
                            // proceedToLoginOrStart falls back to the brand chooser.
                            SharedPreferences.Editor editor = AppConfig.getSensorPrefsEditor();
                            editor.remove("brandIdName");
                            editor.apply();
                        }

                        // On any change the whole list is saved and every brand's config is
                        // downloaded again, not only the changed ones; these downloads finish in
                        // the background after init.
                        if (dataChanged) {
                            FileUtils.writeText(response, localFile);

                            // 下载品牌配置
                            for(Brand brand : brandArr) {
                                downloadBrandConfig(handler, brand.idName);
                            }
                        }


                    } catch (Exception e)
                    {
                        // Parsing or file errors end the comparison, but the clipboard check and
                        // init below still run.
                        e.printStackTrace();
                    }

                    // Checked after the list is handled, so a clipboard brand sets pendingBrand
                    // before init decides on the window and the route.
                    checkClipboardBrand();

                    init();
                }
            });

            new HttpClient.HttpClientBuilder().setRequest(req.getRequest()).execute();
        }
    }

    /**
     * Undoes the fullscreen flag set in setupWindow and clears the no-limits layout flag so the
     * status bar shows again.
     */
    private void exitFullscreen()
    {
        // 退出全屏，露出状态栏
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setAttributes(attrs);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    /**
     * Runs after the orientation delay. Logged-out users go to login, and a stored brand with
     * nothing pending starts that brand. Every other case shows the brand chooser.
     */
    private void proceedToLoginOrStart() {
        if (!loggedIn) {
            Downloader.removeCookie(this);
            // 用户未登录 进入登录页面
            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra("restartSplash", true);
            // The user name the logout handed over is shown in the login form.
            intent.putExtra("userName", getIntent().getStringExtra("userName"));
            startActivity(intent);
            finishSplash();
        } else if (AppConfig.brandIdName != null && pendingBrand == null) {
            startWithBrand(AppConfig.brandIdName);
        } else {
            // A file opened before a brand is chosen is not handled; the user is only told so.
            if (isNonBrandUri(dataUri)) {
                ToastUtils.show("只有选择品牌之后才能处理文件！");
            }
            // 进入品牌选择界面
            showBrandFragment();
        }
    }
    /**
     * setOrientationAndProceed passes 500 ms after changing orientation and 100 ms otherwise,
     * giving the new orientation time to apply before routing.
     */
    private void proceedAfterDelay(int delayMillis) {
        (new Handler(Looper.getMainLooper())).postDelayed(this::proceedToLoginOrStart, delayMillis);
    }

    /**
     * 保存配置到本地
     */
    public static boolean saveBrandConfig(BrandConfig bc)
    {
        // The path comes from the brand id inside the config. Parent directories are created
        // first, and the result of the write is returned.
        String localFile = Brand.getBrandConfigPath(bc.brand.idName);
        File file = new File(localFile);
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        return FileUtils.writeText(bc.toJsonString(), localFile);
    }

    /**
     * 点击了 隐私 textView
     */
    private void openPrivacyPolicy() {
        String url;
        // An English UI gets the English privacy page, shown in the simple web view mode.
        if (AppConfig.isEnglish()) {
            url = "https://www.vendor.example/privacy_en.htm";
        } else {
            url = "https://www.vendor.example/privacy.htm";
        }

        Downloader.startWebView(this, url, "SimpleMode", false);
    }

    /**
     * 显示存储权限提示。
     */
    private void showStoragePermissionDialog() {
        // No rationale after a denial means the system will not prompt again, so this dialog
        // points to app settings. Otherwise the retry button requests the whole permission list
        // again. Ignore in either dialog continues startup with app-private storage.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // 选中了不再提示按钮 || 权限被禁止，需要到设置页面开启
            DialogHelper.showTwoButtonDialog(this,
                    Html.fromHtml("您已<font color=yellow>禁止了读写设备上的照片和文件</font>的权限。<br><br>您创建的项目将保存在<font color=yellow>APP私有存储</font>中，APP卸载后您的项目将会<font color=yellow>全部清空</font>。<br>如果您想永久保存项目文件，请到 APP<font color=yellow>权限管理</font> 中开启权限，然后重启APP！"),
                    getString(R.string.app_title), "权限管理", this::openSettingsFromStorageDialog,
                    getString(R.string.ignore), this::skipStorageDialog);
        } else {
            // 用户当初拒绝了权限，再次弹出申请权限
            // show the hint again
            DialogHelper.showTwoButtonDialog(this,
                    Html.fromHtml("您已<font color=yellow>拒绝了读写设备上的照片和文件</font>的权限。<br><br>您创建的项目将保存在<font color=yellow>APP私有存储</font>中，APP卸载后您的项目将会<font color=yellow>全部清空</font>。<br>如果您想永久保存项目文件，请点击 <font color=yellow>重新授权</font>！"),
                    getString(R.string.app_title), "重新授权", this::requestStoragePermission,
                    getString(R.string.ignore), this::skipRetryDialog);
        }
    }

    /**
     * 判断 Uri链接 是否指向 非品牌所在的配置界面。
     * @return  true if uri 存在，并且不是品牌配置页面链接
     */
    private boolean isNonBrandUri(Uri uri) {
        // True only for a non-null uri that is not a web brand link; e.g. a file uri gives true,
        // while a brand link or null gives false.
        if (uri != null) {
            // uri 不为空
            String url = uri.toString();
            if (!url.matches("http(s)?://m\\.vendor\\.example/\\?app=1&brand=.+")) {
                return true;
            }
        }
        return false;
    }

    /**
     * 应用动态权限检查完成。保存到 SharedPreferences，再立即加载品牌并启动应用
     */
    private void completePermissionStep() {
        // Saving the current version code marks the permission step as done, so checkPermissions
        // no longer shows the permission screen on later launches.
        AppUtils.AppVersion appVersion = AppUtils.AppVersion.getAppVersion(this);
        AppConfig.getSensorPrefsEditor().putInt("lastCheckVersionCode", appVersion.versionCode).apply();
        findViewById(R.id.layoutPermission).setVisibility(View.GONE);
        findViewById(R.id.layoutLogo).setVisibility(View.GONE);
        // 权限申请完成，继续启动应用
        loadBrandAndStart();
    }

    /**
     * Persists the chosen brand, then either opens the uri's file by its path suffix or goes to
     * the brand's main screen.
     */
    public void startWithBrand(String s) {
        SharedPreferences.Editor editor = AppConfig.getSensorPrefsEditor();
        editor.putString("brandIdName", s);
        editor.apply();

        AppConfig.brandIdName = s;

        if (isNonBrandUri(dataUri)) {

            // 根据文件判断，打开 BitBlockly/Scratch 等界面
            String path = dataUri.getPath();
            // A uri without a path cannot be opened; the splash closes when the message is
            // dismissed.
            if (path == null) {
                DialogHelper.showTextMessageDismiss(this, "文件不存在！", "提示", dialog -> {
                    onDialogFinish(dialog);
                });
            } else if (path.endsWith(".bitapp") || path.endsWith(".bitmaker")) {

                if ("BitMake".equals(AppConfig.brandIdName)) {
                    if (appMode >= 0 && appMode <= 2) {
                        startMainActivity();
                    } else {
                        showHomeFragment();
                    }
                } else {
                    // 其他品牌，直接打开
                    startMainActivity();
                }
            } else if (path.endsWith(".bitapp.zip")) {
                // A path ending in .bitapp.zip does not end with .bitapp, so zipped projects reach
                // this branch and not the one above.
                startMainActivity();
            } else if (path.endsWith(".imake") || path.endsWith(".imake.bin")) {
                // 复制文件，然后打开 Scratch Activity
                String filePath = UriPathResolver.resolveFile(this, dataUri, AppConfig.getTmpDir());
                // When the file cannot be resolved to a local copy, routing stops here.
                if (filePath == null) return;
                // 启动 Scratch Activity
                Intent intent = new Intent(this, ScratchJrActivity.class);
                intent.putExtra("filePath", filePath);
                startActivity(intent);
                finishSplash();
                overridePendingTransition(0, R.anim.push_left_out);  // 只覆盖退场效果
            } else {
                // 不支持的文件格式
                DialogHelper.showTextMessageDismiss(this, "不支持该格式文件！", "提示", dialog -> {
                    onDialogFinish(dialog);
                });
            }
        } else if ("BitMake".equals(AppConfig.brandIdName)) {
            // Modes 0 to 2 count as chosen; -1 after logout or any other value sends the user to
            // the mode chooser.
            if (appMode == 0 || appMode == 1 || appMode == 2) {
                startMainActivity();
            } else {
                // 跳到模式选择
                showHomeFragment();
            }
        } else {
            // 其他品牌，启动工程界面
            startMainActivity();
        }
    }

    /**
     * 对话框要求关闭
     */
    private void onDialogFinish(DialogInterface dialog) {
        finishSplash();
    }

    /**
     * 根据品牌启动主界面
     */
    public void startMainActivity() {
        Intent intent = getIntent();

        Intent newAct;
        // A launcher shortcut opens its file in BitBlockly directly. Otherwise the brand picks the
        // main screen, and closing the other main screens is posted 100 ms ahead, so it runs after
        // startActivity below.
        if (intent != null && intent.getBooleanExtra("shortcut", false)) {
            // 快捷方式的启动操作
            String filePath = intent.getStringExtra("filePath");
            newAct = new Intent(this, BitBlocklyActivity.class);
            newAct.putExtra("shortcut", true);
            newAct.putExtra("filePath", filePath);
        } else {
            if ("BitMake".equals(AppConfig.brandIdName)) {
                newAct = new Intent(this, ProjectBrowserActivity.class);
                // 关闭之前打开的其他主界面
                (new Handler(Looper.getMainLooper())).postDelayed(SplashActivity::closeOldToyOrScratch, 100);

            } else if ("iMake".equals(AppConfig.brandIdName)) {
                newAct = new Intent(this, ScratchJrActivity.class);
                // 关闭之前打开的其他主界面
                (new Handler(Looper.getMainLooper())).postDelayed(SplashActivity::closeOldToyOrBrowser, 100);
            } else {
                newAct = new Intent(this, ToyProjectsActivity.class);
                // Every other brand id goes to the toy projects screen, with the brand id and an
                // optional product id passed on.
                newAct.putExtra("brandIdName", AppConfig.brandIdName);
                if (intent != null) {
                    String idName = intent.getStringExtra("productIdName");
                    if (idName != null) {
                        newAct.putExtra("productIdName", idName);
                    }
                }
                // 关闭之前打开的其他主界面
                (new Handler(Looper.getMainLooper())).postDelayed(SplashActivity::closeOldBrowserOrScratch, 100);
            }

            if (intent != null) {
                // A file uri is forwarded with the intent's MIME type; brand links are not
                // forwarded.
                if (isNonBrandUri(dataUri)) {
                    newAct.setDataAndType(dataUri, intent.getType()); // 把uri传递过去
                }
            }

        }

        startActivity(newAct);
        finishSplash();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    private void closeSplash(View v) {
        finishSplash();
    }

    private void copyTextAndFinish(String text, View v) {
        AppUtils.copyToClipboard(this, text);
        DialogHelper.showToast(R.string.copied_to_clipboard);
        finish();
    }

    /**
     * Ignoring storage access still marks the permission step done; projects then go to
     * app-private storage, as the dialog text says.
     */
    private void skipRetryDialog(View v) {
        // 直接跳过文件授权，打开应用界面
        completePermissionStep();
    }

    private void requestStoragePermission(View v) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(permissions, 100);
        } else {
            ActivityCompat.requestPermissions(this, permissions, 100);
        }
    }

    private void skipStorageDialog(View v) {
        completePermissionStep();
    }

    private void openSettingsFromStorageDialog(View v) {
        AppUtils.openAppSettings(this);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Each touch down hides the system bars again, since a touch can bring them back.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            AppUtils2.enterImmersiveMode(this);
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 在onCreate中获取系统默认定制权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From Android 12 the Bluetooth runtime permissions are requested too. Storage is in
            // both lists but is always judged apart from the rest.
            permissions = new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_ADVERTISE,
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.CAMERA,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            };
        } else {
            permissions = new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.CAMERA,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            };
        }

        // From Android 6 permissions are checked at runtime; a false result means the permission
        // screen is showing and loading waits for its buttons.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // 检查是否具备全部动态执行权限。
            if (!checkPermissions()) {
                return;
            }
        } else {
            // Before Android 6 permissions are granted at install, so nothing is recorded as
            // missing.
            AppConfig.getSensorPrefsEditor().putBoolean("lackSensorPermissions", false).apply();
        }

        // 延迟加载品牌
        (new Handler(Looper.getMainLooper())).post(this::loadBrandAndStart);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes back, so the splash cannot be left with the back key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 屏蔽返回键，什么都不做
        } else {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Storage denials are collected apart from the others. neverAsk becomes true when any
        // denied non-storage permission has no rationale, meaning the system will not show its
        // prompt again.
        boolean permissionDenied = false;
        boolean neverAsk = false;
        boolean storageDenied = false;
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    storageDenied = true;
                    continue;
                }

                permissionDenied = true;
                if (!neverAsk) {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                        // 选中了不再提示
                        neverAsk = true;
                    }
                }
            }
        }

        AppConfig.getSensorPrefsEditor().putBoolean("lackSensorPermissions", permissionDenied).apply();
        // Example: camera denied with never-ask and storage granted gives the settings dialog,
        // whose ignore finishes the permission step. If storage was denied too, ignore leads to
        // the storage dialog first. Without never-ask, the retry button requests all permissions
        // again.
        if (permissionDenied) {
            // 显示权限申请对话
            if (neverAsk) {
                // 选中了不再提示按钮 || 权限被禁止，需要到设置页面开启
                Spanned spanned = Html.fromHtml("部分权限已被禁止，这些权限主要用于<font color=yellow>用户编程时实现录音、拍照、图像识别、GPS定位</font>等功能。<br><br>如果您 需要 这些功能，请到 APP<font color=yellow>权限管理</font> 中开启！<br>如有您 不需要 这些功能，请点击 <font color=yellow>忽略</font>，继续使用APP（功能受限）。");
                if (storageDenied) {
                    DialogHelper.showTwoButtonDialog(this, spanned,
                            getString(R.string.app_title), "权限管理", this::openAppSettings,
                            getString(R.string.ignore), this::onStorageDialogRequested);
                } else {
                    DialogHelper.showTwoButtonDialog(this, spanned,
                            getString(R.string.app_title), "权限管理", this::openAppSettingsAgain,
                            getString(R.string.ignore), this::skipPermissionStep);
                }
            } else {
                // 用户当初拒绝了权限，再次弹出申请权限
                // show the hint again
                Spanned spanned = Html.fromHtml("您已拒绝部分权限，这些权限主要用于<font color=yellow>用户编程时实现录音、拍照、图像识别、GPS定位</font>等功能。<br><br>如果您 需要 这些功能，请点击 <font color=yellow>重新授权</font>！<br>如有您 不需要 这些功能，请点击 <font color=yellow>忽略</font>，继续使用APP（功能受限）。");
                if (storageDenied) {
                    DialogHelper.showTwoButtonDialog(this, spanned,
                            getString(R.string.app_title), "重新授权", this::requestPermissionsAgain,
                            getString(R.string.ignore), this::onStorageDialogRequestedAgain);
                } else {
                    DialogHelper.showTwoButtonDialog(this, spanned,
                            getString(R.string.app_title), "重新授权", this::requestPermissionsAgain,
                            getString(R.string.ignore), this::skipPermissionStepRetry);
                }
            }
        } else {
            // All non-storage permissions were granted; a storage denial still gets its own dialog
            // before startup continues.
            if (storageDenied) {
                // 存储权限被拒绝
                showStoragePermissionDialog();
            } else {
                // 全部权限通过
                completePermissionStep();
            }
        }
    }

    private void onStorageDialogRequestedAgain(View v) {
        showStoragePermissionDialog();
    }

    private void requestPermissionsAgain(View v) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(permissions, 100);
        } else {
            ActivityCompat.requestPermissions(this, permissions, 100);
        }
    }

    private void skipPermissionStepRetry(View v) {
        completePermissionStep();
    }

    private void onStorageDialogRequested(View v) {
        showStoragePermissionDialog();
    }

    private void openAppSettings(View v) {
        AppUtils.openAppSettings(this);
    }

    private void openAppSettingsAgain(View v) {
        AppUtils.openAppSettings(this);
    }

    private void skipPermissionStep(View v) {
        completePermissionStep();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 隐藏虚拟按键
        AppUtils2.enterImmersiveMode(this);
    }

    /**
     * 显示更新界面
     */
    public void onShowUpdatePage(View v) {
        // Its View parameter fits a click handler; it opens the app download page in a web page.
        Downloader.openWebPage(this, Downloader.getAppDownloadUrl());
    }
}
