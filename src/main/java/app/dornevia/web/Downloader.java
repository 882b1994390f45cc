/*
 * Wraps the app's traffic with the portal sites: form login or an encoded sign-in token, profile
 * scraping into UserSession, signed Bluetooth, device UI, device data and article requests, file
 * downloads, update checks and opening WebViewActivity. Most methods fill MultipartParams, wrap
 * them in a RequestBuilder or SessionRequest and pass the request to HttpClientBuilder, so every
 * result arrives later through the supplied callback. Signed calls send an "ms" field from
 * signParams, which the server must rebuild from the same values in the same order. The static
 * cookie saved by loadCaptcha is sent by later SessionRequests, so the captcha must load before
 * postLogin.
 */
package app.dornevia.web;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.ImageView;

import app.device2.DeviceRecord;
import app.util.AppUtils;
import app.util.DialogHelper;
import app.web.CacheHolder;
import app.web.CookieHelper;
import app.wifi.NetworkUtil;

import com.daltavex.bitcore.AppConfig;
import com.daltavex.bitmaker.R;
import com.daltavex.bitsensorctrlcenter.website.WebViewActivity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.kymjs.rxvolley.http.NetworkResponse;
import com.kymjs.rxvolley.http.Response;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import httpcore.HttpClient;
import httpcore.HttpClient.HttpClientBuilder;

import httpclient.DownloadHandle;
import httpclient.HttpCallback;
import httpclient.MultipartParams;
import httpclient.ProgressListener;
import httpclient.UploadCancelable;
import httpclient.UploadRequest;

/**
 * All members are static, so callers use the class directly; setCookies and getCookies come from
 * CookieHelper and hold the cookie string used by the rest of the app, while the field below holds
 * only the captcha session cookie.
 */
public class Downloader extends CookieHelper {
    /**
     * Written only by loadCaptcha from the captcha response's Set-Cookie header and read when a
     * SessionRequest is built; it stays the empty string until a captcha has loaded, and becomes
     * null if that response had no Set-Cookie header.
     */
    private static String cookie = "";

    /**
     * A form request that sends the login page referer, the app user agent and the saved cookie,
     * and stores the cookie returned by the server.
     */
    public static class SessionRequest {
        /**
         * Built once in the constructor; callers take it through getRequest and pass it to
         * HttpClientBuilder to send it.
         */
        private final UploadCancelable request;

        /**
         * The headers are copied from the static cookie at construction time, so a captcha loaded
         * after this constructor runs does not change what this request sends.
         */
        public SessionRequest(String url, MultipartParams params, HttpCallback callback) {
            UploadRequest t_entity = new UploadRequest();
            t_entity.url = url;
            // A null params means a request with no form fields; a fresh MultipartParams is still
            // made so the three headers below have somewhere to go, and method is set to 0 instead
            // of 1.
            if (params == null) {
                params = new MultipartParams();
                t_entity.method = 0;
            } else
                t_entity.method = 1;
            params.putHeader("Referer", "https://m.portal.example/Login.aspx");
            params.putHeader("User-Agent", "Android BitMake/2.0(Bitdroid)");
            params.putHeader("Cookie", cookie);
            // The anonymous subclass hooks response parsing so the cookie store is updated before
            // the callback sees the body.
            request = new UploadCancelable(t_entity, params, callback) {
                @Override
                public Response<byte[]> parseNetworkResponse(NetworkResponse response) {
                    Response<byte[]> result = super.parseNetworkResponse(response);
                    // When the server sets no new cookie, the captcha cookie is written into
                    // CookieHelper instead, so after any SessionRequest the shared cookie store
                    // holds either the server's new cookie or the one this request sent.
                    String cookies = response.headers.get("Set-Cookie");
                    if (cookies != null)
                        setCookies(cookies);
                    else
                        setCookies(cookie);
                    return result;
                }
            };
        }

        public UploadCancelable getRequest() {
            return request;
        }
    }

    /**
     * Used only by checkLogin, which calls exactly one of these methods per check.
     */
    public interface LoginCallback {
        /**
         * The callback which willl be called when check login is ended.
         *
         * @param hasCookie If there is no cookie, return qucik with callback.onLoginChecked(false);
         *                  If hasCookie==true and the login is valid, just call callback.onLoggedIn();
         *                  Otherwise, callback.onLoginChecked(true) is called.
         */
        void onLoginChecked(boolean hasCookie);

        /**
         * The callback which will be called when a student has logged in the web server.
         */
        void onLoggedIn();

        /**
         * The callback which will be called when error occurs.
         */
        void onError();
    }

    /**
     * Shows a fresh captcha image in imageView and saves the cookie that the image response sets,
     * which binds the following login post to this captcha.
     */
    public static void loadCaptcha(final Activity context, String url, ImageView imageView) {
        // Both the in-memory bitmap cache and the request queue's cache are cleared for this url,
        // and caching is disabled below, so every call fetches a new captcha instead of showing
        // the previous one.
        CacheHolder.getInstance().getMemoryCache().remove(url);
        HttpClient.getRequestQueue().getCache().remove(url);

        new CacheHolder.ImageLoaderBuilder()
                .setUseCache(false)
                .setImageView(imageView)
                .setUrl(url)
                .setCallback(new HttpCallback() {
                    @Override
                    public void onFailure(int errorNo, String strMsg) {
                        super.onFailure(errorNo, strMsg);
                        // Only error number -1 shows a dialog: with no message it offers to open
                        // the app download page, with a message it asks for a working network.
                        // Every other error number is passed to the base class only.
                        if (errorNo == -1) {
                            if (strMsg == null) {
                                DialogHelper.showTextMessageDismiss(context, "要解决该问题，请尝试升级APP到最新版本！",
                                        "获取验证码失败", dialog -> openWebPage(context, getAppDownloadUrl()));
                            } else
                                DialogHelper.showTextMessageWithTitle(context, "请保证外网畅通！", "获取验证码失败");
                        }
                    }

                    @Override
                    public void onImageLoaded(Map<String, String> response, Bitmap bitmap) {
                        super.onImageLoaded(response, bitmap);
                        // Overwrites any earlier captcha cookie; the next SessionRequest built
                        // sends this value.
                        cookie = response.get("Set-Cookie");
                    }
                })
                .load();
    }

    /**
     * Downloads url into the file at path without caching and with one retry, reporting progress
     * to progressListener and the result to callback; the returned handle belongs to the caller.
     */
    public static DownloadHandle downloadFile(String path, String url, ProgressListener progressListener, HttpCallback callback) {
        UploadRequest t_request = new UploadRequest();
        t_request.url = url;
        t_request.shouldCache = false;
        t_request.useServerControl = false;
        t_request.retryCount = 1;
        // Any old file at path is removed before the request starts, so a failed download does not
        // leave the earlier contents behind under the same name.
        File tmp_file = new File(path);
        if (tmp_file.exists())
            tmp_file.delete();
        DownloadHandle d = new DownloadHandle(path, t_request, callback);
        // Asks for an uncompressed body, so the bytes written to path are the resource itself and
        // the progress count matches the number of bytes saved.
        d.addHeader("Accept-Encoding", "identity");
        // The url is the request's tag, so two downloads of the same url share a tag.
        d.setTag(url);
        d.setProgressListener(progressListener);
        new HttpClientBuilder().setRequest(d).execute();
        return d;
    }

    /**
     * Builds the download page address from the installed versionCode and the app language, with
     * lang=en for English and lang=cn otherwise; fetchUpdatePage, checkAppUpdate and the captcha
     * error dialog all use it.
     */
    public static String getAppDownloadUrl() {
        AppUtils.AppVersion app_version = AppUtils.AppVersion.getAppVersion(AppConfig.getHostApp().getContext());
        if (AppConfig.isEnglish())
            return "https://www.portal.example/2/?m=Bitmaker&a=download&t=2&v=" + app_version.versionCode + "&lang=en";
        else
            return "https://www.portal.example/2/?m=Bitmaker&a=download&t=2&v=" + app_version.versionCode + "&lang=cn";
    }

    /**
     * Signs the input aray.
     * <p/>
     * The first item is:"dornevia "
     * The second item is:"bitmaker"
     * The third item is:"dornevia "
     * ...
     * The last item is the same as the item in the input array.
     *
     * @param ite_array The input array
     * @return The result of signing.
     */
    public static String signParams(String[] ite_array) {
        // Items are joined with single spaces, each preceded by "dornevia " at even indexes and
        // "bitmaker " at odd ones; for example {"alice", "box"} gives "dornevia alice bitmaker
        // box", which is then hashed. An empty array hashes an empty string.
        StringBuilder t_sb = new StringBuilder();
        for (int i = 0; i < ite_array.length; i++) {
            if (i % 2 == 0)
                t_sb.append("dornevia ");
            else
                t_sb.append("bitmaker ");
            // The last item gets no trailing space, so the joined string never ends with a blank.
            if (i == ite_array.length - 1)
                t_sb.append(ite_array[i]);
            else
                t_sb.append(ite_array[i]).append(" ");
        }
        return md5Hex(t_sb.toString());
    }

    public static void fetchMyIp(HttpCallback callback) {
        RequestBuilder requestBuilder = new RequestBuilder("https://www.portal.example/upfile/portalapp/myip.php", null, callback);
        new HttpClientBuilder().setRequest(requestBuilder.getRequest()).execute();
    }

    public static void open(String url, HttpCallback callback) {
        RequestBuilder requestBuilder = new RequestBuilder(url, null, callback);
        new HttpClientBuilder().setRequest(requestBuilder.getRequest()).execute();
    }

    /**
     * Returns the MD5 digest of the UTF-8 bytes of content as 32 lowercase hex characters;
     * signParams relies on this exact format.
     */
    public static String md5Hex(String content) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(content.getBytes(StandardCharsets.UTF_8));
            byte messageDigest[] = md.digest();
            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte b : messageDigest) {
                // Masking with 0xFF turns a negative byte such as -1 into 255, which prints as
                // "ff"; a byte such as 10 prints as "a" and is padded to "0a" so each byte always
                // takes two characters.
                StringBuilder h = new StringBuilder(Integer.toHexString(0xFF & b));
                while (h.length() < 2)
                    h.insert(0, "0");
                hexString.append(h);
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            // MD5 is a standard algorithm on the platform, so this empty result is not expected in
            // practice; callers would then send an empty signature.
            return "";
        }
    }

    /**
     * Sends content as the raw request body instead of form fields; the response goes to callback.
     */
    public static void fetchUrlWithBody(String url, String content, HttpCallback callback) {
        MultipartParams t_params = new MultipartParams();
        t_params.setBody(content);
        RequestBuilder builder = new RequestBuilder(url, t_params, callback);
        new HttpClientBuilder().setRequest(builder.getRequest()).execute();
    }

    public static void fetchBluetoothMacs(Context context, HttpCallback callback) {
        UserSession userSession = UserSession.load(context);
        MultipartParams params = new MultipartParams();
        // The signature is made from the raw user name while the field below carries its
        // URL-encoded form, so the server must decode before checking.
        params.put("ms", signParams(new String[]{userSession.getUserName()}));
        try {
            params.put("username", URLEncoder.encode(userSession.getUserName(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        RequestBuilder requestBuilder = new RequestBuilder("https://www.portal.example/2/?m=Bluetooth&a=getmacs", params, callback);
        new HttpClientBuilder().setRequest(requestBuilder.getRequest()).execute();
    }

    public static void addBluetoothDevice(Context context, String deviceMac, String deviceName,
                                          HttpCallback callback) {
        UserSession userSession = UserSession.load(context);
        MultipartParams params = new MultipartParams();
        // The signature order is user name, device name, MAC, email, which differs from the order
        // the fields are added; the server rebuilds the string as "dornevia user bitmaker name
        // dornevia mac bitmaker email".
        params.put("ms", signParams(new String[]{userSession.getUserName(), deviceName, deviceMac, userSession.getEmail()}));
        // The MAC goes out unencoded; the other three values are URL-encoded first.
        params.put("mac", deviceMac);
        try {
            params.put("name", URLEncoder.encode(deviceName, "UTF-8"));
            params.put("username", URLEncoder.encode(userSession.getUserName(), "UTF-8"));
            params.put("email", URLEncoder.encode(userSession.getEmail(), "UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        RequestBuilder requestBuilder = new RequestBuilder("https://www.portal.example/2/?m=Bluetooth&a=add", params, callback);
        new HttpClientBuilder().setRequest(requestBuilder.getRequest()).execute();
    }

    public static void removeBluetoothDevice(Context context, String deviceMac, HttpCallback callback) {
        String userName = UserSession.load(context).getUserName();
        // Reads the stored user name from UserSession and delegates, so an account other than the
        // current one can be handled by calling the method below directly.
        removeBluetoothDeviceForUser(deviceMac, userName, callback);
    }

    public static void removeBluetoothDeviceForUser(String deviceMac, String userName, HttpCallback callback) {
        MultipartParams params = new MultipartParams();
        // Signed over the user name followed by the MAC.
        params.put("ms", signParams(new String[]{userName, deviceMac}));
        try {
            params.put("mac", deviceMac);
            params.put("username", URLEncoder.encode(userName, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        RequestBuilder requestBuilder = new RequestBuilder("https://www.portal.example/2/?m=Bluetooth&a=remove", params, callback);
        new HttpClientBuilder().setRequest(requestBuilder.getRequest()).execute();
    }

    public static void checkBluetoothMac(String deviceMac, HttpCallback callback) {
        MultipartParams params = new MultipartParams();
        // Signed over the MAC alone, with no user data, so this lookup needs no logged-in session.
        params.put("ms", signParams(new String[]{deviceMac}));
        params.put("mac", deviceMac);
        RequestBuilder requestBuilder = new RequestBuilder("https://www.portal.example/2/?m=Bluetooth&a=checkmac", params, callback);
        new HttpClientBuilder().setRequest(requestBuilder.getRequest()).execute();
    }

    public static void fetchDeviceUi(long deviceId, HttpCallback callback) {
        MultipartParams params = new MultipartParams();
        // The id is signed and sent as its decimal string, for example 42 gives
        // signParams({"42"}).
        params.put("ms", signParams(new String[]{String.valueOf(deviceId)}));
        params.put("deviceId", String.valueOf(deviceId));
        RequestBuilder requestBuilder = new RequestBuilder("https://www.portal.example/2/?m=DeviceUI&a=getDeviceUI", params, callback);
        new HttpClientBuilder().setRequest(requestBuilder.getRequest()).execute();
    }

    public static void updateDeviceUi(long deviceId, String deviceName, String deviceUI, String updateTime,
                                      HttpCallback callback) {
        MultipartParams params = new MultipartParams();
        // Only the device name is signed; the id, UI text and update time are sent but not covered
        // by the signature.
        params.put("ms", signParams(new String[]{deviceName}));
        // An id equal to 0xFFFFFFFF is sent as -1; any other value is sent as it is.
        if (deviceId == 0xFFFFFFFFL) {
            deviceId = -1;
        }
        params.put("deviceId", String.valueOf(deviceId));
        try {
            params.put("deviceName", URLEncoder.encode(deviceName, "UTF-8"));
            params.put("deviceUI", URLEncoder.encode(deviceUI, "UTF-8"));
            params.put("updateTime", URLEncoder.encode(updateTime, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        RequestBuilder requestBuilder = new RequestBuilder("https://www.portal.example/2/?m=DeviceUI&a=setDeviceUI", params, callback);
        new HttpClientBuilder().setRequest(requestBuilder.getRequest()).execute();
    }

    public static void removeCookie(Context context) {
        // remove cookies
        String cookieStr = getCookies();
        // Keeps only the name before the first '=' and stores it with an empty value, for example
        // "sid=abc" becomes "sid="; split always returns at least one item, so the name is always
        // rewritten.
        String[] cookieInfo = cookieStr.split("=", 2);
        if (cookieInfo.length > 0) {
            String name = cookieInfo[0];
            setCookies(name + "=");
        }
        // Saved login data is cleared as well, so isLoggedIn reports false afterwards.
        UserSession.clearSavedLogin(context);
        // The WebView cookies are cleared too: on API 21 and later asynchronously with no
        // completion callback, on API 19 and 20 with the older call; below API 19 they are left in
        // place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            CookieManager i = CookieManager.getInstance();
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
                i.removeAllCookies(null);
            else
                i.removeAllCookie();
        }
        AppConfig.initUserDir("");
    }

    /**
     * Starts a two-step login: this post sends the credentials and captcha to the login page, then
     * LoginFormCallback copies the page's hidden form fields into the same params object and posts
     * again. Load the captcha first so the cookie matches.
     */
    public static void postLogin(Context context, String username, String password, String captchaCode,
                                 final CookieHelper.ActionCallback callback) {
        MultipartParams t_params = new MultipartParams();
        t_params.put("ctl00$ContentPlaceHolder1$Txt_Name", username);
        t_params.put("ctl00$ContentPlaceHolder1$Txt_Pwd", password);
        t_params.put("ctl00$ContentPlaceHolder1$CheckCode", captchaCode);

        // t_params is shared with LoginFormCallback, which adds fields to this same object for the
        // second post; the password is passed along so loadPersonInfo can save it.
        SessionRequest t_request = new SessionRequest("https://m.portal.example/Login.aspx",
                t_params,
                new LoginFormCallback(callback, t_params, context, password));
        new HttpClientBuilder().setRequest(t_request.getRequest()).execute();
    }

    /**
     * Only checks for a stored cookie and sends no request; checkLogin checks the session with the
     * server.
     */
    public static boolean isLoggedIn(Context context) {
        return UserSession.hasCookie(context);
    }

    /**
     * Fetches the download page for this version and language; checkAppUpdate reads version
     * markers from its body.
     */
    public static void fetchUpdatePage(HttpCallback httpCallback) {
        String url = getAppDownloadUrl();
        RequestBuilder requestBuilder = new RequestBuilder(url, null, httpCallback);
        new HttpClientBuilder().setRequest(requestBuilder.getRequest()).execute();
    }

    /**
     * Ids rejected by DeviceRecord.isValidId show a toast and send no request. Otherwise the
     * article id is fetched and, if the server returns one, its page is opened in WebViewActivity.
     */
    public static void openArticle(Context context, long deviceId) {
        if (DeviceRecord.isValidId(deviceId)) {
            DialogHelper.showToastText("正在查找设备关联页面");
            // Only onSuccess is overridden, so a network failure gets no toast here.
            fetchArticleId(deviceId, new HttpCallback() {
                @Override
                public void onSuccess(String response) {
                    Gson gson = new Gson();
                    try {
                        Type type = new TypeToken<HashMap<String, Object>>() {
                        }.getType();
                        // A null map, which Gson returns for an empty body, is treated as having
                        // no linked page.
                        HashMap<String, Object> map = gson.fromJson(response, type);
                        if (map == null) {
                            DialogHelper.showToastText("没有关联的页面");
                            return;
                        }
                        Object resultObj = map.get("result");
                        boolean result = false;
                        if (resultObj != null) {
                            // The result must be a JSON boolean; any other type makes the cast
                            // throw, and the catch below drops it with no toast.
                            result = (boolean) resultObj;
                        }
                        if (result) {
                            String articleIdStr = (String) map.get("articleId");
                            if (articleIdStr != null) {
                                // articleId must be a numeric JSON string, for example
                                // {"result":true,"articleId":"42"} opens the page with id=42; a
                                // number value or non-digits throw and are dropped by the catch.
                                int articleId = Integer.parseInt(articleIdStr);
                                DialogHelper.showToastText("正在打开关联的页面");
                                String url = "https://m.portal.example/Student/NDetailsArticle.aspx?id=" + articleId;
                                openWebPage(context, url);
                            }
                        } else {
                            DialogHelper.showToastText("没有关联的页面");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            DialogHelper.showToastText("没有关联的页面");
        }
    }

    public static void openWebPage(Context context, String url) {
        startWebView(context, url, null, true);
    }

    public static void openWebPageWithAction(Context context, String url, String action) {
        startWebView(context, url, action, true);
    }

    public static void openWebPageKeepScroll(Context context, String url, boolean keepScroll) {
        startWebView(context, url, null, keepScroll);
    }

    /**
     * Opens WebViewActivity on url, with an optional intent action. When keepScroll is false the
     * stored lastScrollPos is reset to 0 before the launch, so the page starts at the top; a null
     * url starts the activity with no url extra.
     */
    public static void startWebView(Context context, String url, String action,
                                    boolean keepScroll) {
        Intent t_intent = new Intent(context, WebViewActivity.class);
        if (action != null)
            t_intent.setAction(action);
        if (!keepScroll) {
            AppConfig.getSensorPrefsEditor().putInt("lastScrollPos", 0).apply();
        }
        if (url != null) {
            t_intent.putExtra("url", url);
            // The registration and password pages, in both language forms, are matched by prefix,
            // so query strings after them still set isRegisterMode.
            if (url.startsWith("https://m.portal.example/Register_en.aspx")
                    || url.startsWith("https://m.portal.example/Register1.aspx")
                    || url.startsWith("https://m.portal.example/MiMa_en.aspx")
                    || url.startsWith("https://m.portal.example/MiMa.aspx")) {
                t_intent.putExtra("isRegisterMode", true);
            }
        }
        context.startActivity(t_intent);
    }

    /**
     * Signs in with a MAC and password token. A reply starting with {"r":"1" loads the profile
     * through loadPersonInfo; any other reply, an exception or a network failure calls
     * callback.onSuccess. With a null callback nothing is reported and the profile is not loaded.
     */
    public static void signInAndLoadInfo(Context context,
                                         String deviceMac,
                                         String password,
                                         final CookieHelper.ActionCallback callback) {
        MultipartParams t_params = new MultipartParams();
        // The token is the Base64 of "mac::password" in the URL-safe alphabet, for example
        // "ab::cd"; checkLogin, uploadArticle and buildSignInUrl build the same format from other
        // values.
        t_params.put("sic", Base64.encodeToString((deviceMac + "::" + password).getBytes(), Base64.URL_SAFE));
        t_params.putInt("t", 1);
        HttpCallback qrLoginCallback = new HttpCallback() {
            @Override
            public void onFailure(int errorNo, String strMsg) {
                if (callback != null)
                    callback.onSuccess();
            }

            @Override
            public void onSuccess(String response) {
                try {
                    // Only a reply whose text starts with {"r":"1" is treated as signed in; this
                    // is a text prefix test, so JSON that puts another key or a space first does
                    // not match.
                    if (response.startsWith("{\"r\":\"1\"")) {
                        if (callback != null)
                            loadPersonInfo(context, callback, password);
                    } else {
                        if (callback != null)
                            callback.onSuccess();
                    }
                } catch (Exception e) {
                    if (callback != null)
                        callback.onSuccess();
                }
            }
        };
        SessionRequest builder = new SessionRequest("https://m.portal.example/api/SignIn.aspx", t_params, qrLoginCallback);
        new HttpClientBuilder().setRequest(builder.getRequest()).execute();
    }

    /**
     * Fetches the profile page with the session cookie and copies fields from its HTML into the
     * stored UserSession. A non-null password is set on the session first, but it is only saved if
     * the page turns out to hold the profile form.
     */
    public static void loadPersonInfo(Context context,
                                      final CookieHelper.ActionCallback callback,
                                      String password) {
        UserSession session = UserSession.load(context);
        if (password != null)
            session.setPassword(password);
        HttpCallback qrLoginCallback = new HttpCallback() {
            @Override
            public void onSuccess(String response) {
                org.jsoup.nodes.Document doc = org.jsoup.Jsoup.parse(response);
                String value;
                // The account name is taken from the value of the element with id "ua" and only
                // replaces the stored name when it is non-blank after trimming.
                org.jsoup.nodes.Element node = doc.getElementById("ua");
                if (node != null) {
                    value = node.attr("value");
                    String account = value.trim();
                    if (account.length() > 0)
                        session.setUserName(account);
                }
                node = doc.getElementById("ContentPlaceHolder1_Name");
                // The real name falls back to the user name; this happens before the check below,
                // so it applies even when the page lacks the form.
                session.setUserRealName(session.getUserName());
                // The name field decides the branch: when it exists, the remaining fields are
                // read, the session is saved and callback.onFailure is called; when it is absent,
                // nothing is saved and callback.onSuccess is called.
                if (node != null) {
                    value = node.attr("value");
                    String realName = value.trim();
                    if (realName.length() > 0)
                        session.setUserRealName(realName);

                    node = doc.getElementById("ContentPlaceHolder1_phone");
                    // Missing or blank phone, email and school are stored as "-", so an old value
                    // never survives a refresh.
                    session.setPhone("-");
                    if (node != null) {
                        value = node.attr("value");
                        String phone = value.trim();
                        if (phone.length() > 0)
                            session.setPhone(phone);
                    }

                    node = doc.getElementById("email");
                    session.setEmail("-");
                    if (node != null) {
                        value = node.attr("value");
                        String email = value.trim();
                        if (email.length() > 0)
                            session.setEmail(email);
                    }
                    org.jsoup.nodes.Element sl_ele = doc.getElementById("ContentPlaceHolder1_School");
                    session.setSchool("-");
                    if (sl_ele != null) {
                        org.jsoup.select.Elements allOptions = sl_ele.getElementsByTag("option");
                        // the option marked selected is the current school
                        for (int i = 0; i < allOptions.size(); i++) {
                            org.jsoup.nodes.Element school_ele = allOptions.get(i);
                            // Every option whose selected attribute equals "selected" is written
                            // in turn, so if several are marked, the last one wins; with none
                            // marked the school stays "-".
                            value = school_ele.attr("selected");
                            if (value.equals("selected")) {
                                String school = school_ele.text().trim();
                                session.setSchool(school);
                            }
                        }
                    }

                    node = doc.getElementById("imgShow");
                    if (node != null) {
                        value = node.attr("src");
                        String url = value.trim();
                        // The avatar src is stored trimmed, and an empty string when the image
                        // element is missing.
                        session.setAvatarUrl(url);
                    } else
                        session.setAvatarUrl("");
                    session.save();
                    if (callback != null)
                        callback.onFailure();
                } else {
                    if (callback != null)
                        callback.onSuccess();
                }
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                // A network failure calls callback.onSuccess without touching the session.
                if (callback != null)
                    callback.onSuccess();
            }
        };
        RequestBuilder builder = new RequestBuilder("https://m.portal.example/Student/PersonInfo.aspx", qrLoginCallback);
        new HttpClientBuilder().setRequest(builder.getRequest()).execute();
    }

    public static void exitStudent(HttpCallback callback) {
        RequestBuilder requestBuilder = new RequestBuilder("https://m.portal.example/Student/Exit.aspx", callback);
        new HttpClientBuilder().setRequest(requestBuilder.getRequest()).execute();
    }

    /**
     * Posts an article using a token built from the stored user name and password. The "aid" field
     * is sent only when articleId is zero or more; a negative id leaves it out.
     */
    public static void uploadArticle(Context context, String title, String content,
                                     String keywords, String productIdName, int articleId, HttpCallback callback) {
        MultipartParams t_params = new MultipartParams();
        UserSession session = UserSession.load(context);
        t_params.put("sic", Base64.encodeToString((session.getUserName() + "::" + session.getPassword()).getBytes(), Base64.URL_SAFE));
        t_params.put("title", title);
        t_params.put("content", content);
        t_params.put("keywords", keywords);
        t_params.put("productIdName", productIdName);
        if (articleId >= 0)
            t_params.put("aid", String.valueOf(articleId));

        RequestBuilder t_request = new RequestBuilder("https://www.portal.example/Newashx/UpBitWZ.ashx", t_params, callback);
        new HttpClientBuilder().setRequest(t_request.getRequest()).execute();
    }

    public static void uploadDeviceData(Context context, String deviceId, String data,
                                        HttpCallback callback) {
        // The action and signature travel in the URL built below; the body holds only the
        // URL-encoded data.
        String url = buildDeviceDataUrl(context, deviceId, "setdata");
        MultipartParams t_params = new MultipartParams();
        try {
            t_params.put("data", URLEncoder.encode(data, "UTF-8"));
        } catch (Exception e) {
            // If encoding fails the request is still sent, without a data field.
            e.printStackTrace();
        }
        RequestBuilder t_request = new RequestBuilder(url, t_params,
                callback);
        new HttpClientBuilder().setRequest(t_request.getRequest()).execute();

    }

    /**
     * Sends an empty params object rather than null, unlike fetchMyIp and open.
     */
    public static void fetchDeviceControl(Context context, String deviceId, HttpCallback callback) {
        String url = buildDeviceDataUrl(context, deviceId, "getctrl");
        MultipartParams t_params = new MultipartParams();
        RequestBuilder t_request = new RequestBuilder(url, t_params, callback);
        new HttpClientBuilder().setRequest(t_request.getRequest()).execute();
    }

    /**
     * Returns the device data address with an "ms" signature over the device id and account; for
     * example id "7" with no stored name signs {"7", "arx_default"}, that is "dornevia 7 bitmaker
     * arx_default". The id and account are not in the URL themselves, only their hash.
     */
    public static String buildDeviceDataUrl(Context context, String deviceId, String action) {
        String userName = UserSession.load(context).getUserName();
        // fall back to a default account name when no user name is stored
        String account = userName.length() == 0 ? "arx_default" : userName;
        String url = "https://www.portal.example/2/?m=DeviceData&a=" + action + "&ms=";
        return url + signParams(new String[]{deviceId, account});
    }

    public static void fetchArticleId(long deviceId, HttpCallback callback) {
        // Signed over the decimal id; openArticle reads the reply.
        MultipartParams t_params = new MultipartParams();
        t_params.put("ms", signParams(new String[]{String.valueOf(deviceId)}));
        t_params.put("deviceId", String.valueOf(deviceId));
        RequestBuilder t_request = new RequestBuilder("https://www.portal.example/2/?m=DeviceArticle&a=getArticleId", t_params, callback);
        new HttpClientBuilder().setRequest(t_request.getRequest()).execute();
    }

    /**
     * Calls exactly one method of callback, which must not be null. Without a stored cookie it
     * answers onLoginChecked(false) at once with no request. Otherwise it signs in with the stored
     * name and password: a reply starting with {"r":"1" gives onLoggedIn, any other reply
     * onLoginChecked(true), and a network failure onError.
     */
    public static void checkLogin(Context context, final LoginCallback callback) {
        String username;
        String password;
        if (!UserSession.hasCookie(context)) {
            callback.onLoginChecked(false);
        } else {
            UserSession session = UserSession.load(context);
            username = session.getUserName();
            password = session.getPassword();
            MultipartParams t_params = new MultipartParams();
            t_params.put("sic", Base64.encodeToString((username + "::" + password).getBytes(), Base64.URL_SAFE));
            t_params.putInt("t", 1);
            SessionRequest builder = new SessionRequest("https://m.portal.example/api/SignIn.aspx", t_params, new HttpCallback() {
                @Override
                public void onFailure(int errorNo, String strMsg) {
                    Log.e("login", "login error: " + strMsg);
                    callback.onError();
                }

                @Override
                public void onSuccess(String response) {
                    if (response.startsWith("{\"r\":\"1\"")) {
                        callback.onLoggedIn();
                    } else {
                        callback.onLoginChecked(true);
                    }
                }
            });
            new HttpClientBuilder().setRequest(builder.getRequest()).execute();
        }
    }

    /**
     * Uses the app's brand id name as the bid field.
     */
    public static String buildSignInUrlForApp(String userId, String pass, String mac, String returnUrl) {
        return buildSignInUrl(userId, pass, AppConfig.brandIdName, mac, returnUrl);
    }

    /**
     * Builds a sign-in address that the caller can open directly; "r" is always sent, while "bid"
     * and "pid" are added only when not null. The query text comes from
     * MultipartParams.getUrlParams and is appended to the endpoint as it is.
     */
    public static String buildSignInUrl(String userId, String pass, String bid, String mac, String returnUrl) {
        MultipartParams t_params = new MultipartParams();
        t_params.put("sic", Base64.encodeToString((userId + "::" + pass).getBytes(), Base64.URL_SAFE));
        t_params.putInt("t", 1);
        t_params.put("r", returnUrl);
        if (bid != null)
            t_params.put("bid", bid);
        if (mac != null)
            t_params.put("pid", mac);
        String url = "https://m.portal.example/api/SignIn.aspx" + t_params.getUrlParams().toString();
        return url;
    }

    /**
     * Reads the download page and reports through callback: onFailure when either new-version
     * marker is found, onSuccess when neither is. The important marker also shows a dialog
     * offering the download page. In every case the version code after the marker is stored as
     * latestVersionCode.
     */
    public static void checkAppUpdate(Activity context, final ActionCallback callback) {
        // With no network it returns without calling callback at all.
        if (!NetworkUtil.isNetworkConnected(context))
            return;
        fetchUpdatePage(new HttpCallback() {
            private int indexLoc;

            @Override
            public void onSuccess(String t) {
                indexLoc = t.indexOf(context.getString(R.string.new_version_id));
                // The test is > 0, so a marker at the very start of the page counts as absent.
                if (indexLoc > 0) {
                    if (callback != null)
                        callback.onFailure();
                } else {
                    indexLoc = t.indexOf(context.getString(R.string.new_version_id_important));
                    if (indexLoc > 0) {
                        if (callback != null)
                            callback.onFailure();
                        final Activity finalContext = context;
                        DialogHelper.showTwoButtonDialog(context,
                                "本APP有重要更新(new version), 请务必及时更新，否则本APP可能会运行不正常！\n是否要更新?",
                                "APP重要更新",
                                "进入下载页面", view -> openDownloadPage(finalContext, view),
                                context.getString(android.R.string.cancel), null);
                    } else {
                        // With no marker found, the version search below starts from the beginning
                        // of the page.
                        indexLoc = 0;
                        if (callback != null)
                            callback.onSuccess();
                    }
                }
                // The search for the version continues from the marker found, so a ".apk<" earlier
                // in the page is skipped.
                t = t.substring(indexLoc);
                indexLoc = t.indexOf(".apk<");
                if (indexLoc > 0) {
                    // The digits sit between the last '.' before ".apk<" and ".apk<" itself, for
                    // example "app.123.apk<" gives 123.
                    int p = t.lastIndexOf(".", indexLoc - 1);
                    if (p >= 0) {
                        p++;
                        // Text that is not a valid int, such as an empty piece, throws and is
                        // ignored, leaving the earlier latestVersionCode in place.
                        try {
                            int versionCode = Integer.parseInt(t.substring(p, indexLoc));
                            SharedPreferences.Editor editor = AppConfig.getSensorPrefsEditor();
                            editor.putInt("latestVersionCode", versionCode);
                            editor.apply();
                        } catch (Exception e) {
                        }
                    }
                }
            }

            // The clicked view is not used; the method shows a toast and opens the download page.
            private void openDownloadPage(Activity context, View unused) {
                DialogHelper.showToastText("正在访问软件更新页面");
                openWebPage(context, getAppDownloadUrl());
            }
        });
    }
}
