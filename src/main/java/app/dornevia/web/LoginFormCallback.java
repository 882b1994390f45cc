/*
 * Handles the reply to the first login post: it parses the returned page, copies its hidden form
 * fields into the same params object postLogin sent, adds the event and button fields and posts
 * the form again to the login page. That reply goes to LoginRedirectCallback, which reads the
 * fields kept here to finish the login.
 */
package app.dornevia.web;

import android.content.Context;

import httpcore.HttpClient.HttpClientBuilder;

import httpclient.HttpCallback;
import httpclient.MultipartParams;

import app.web.CookieHelper;

class LoginFormCallback extends HttpCallback {
    /**
     * The caller's callback, context and password are kept so LoginRedirectCallback can reach them
     * through this object.
     */
    final CookieHelper.ActionCallback callback;
    /**
     * The same object postLogin filled, so the second post resends the credentials and captcha.
     */
    final MultipartParams params;
    final Context context;
    final String password;

    LoginFormCallback(CookieHelper.ActionCallback callback, MultipartParams params, Context context, String password) {
        this.callback = callback;
        this.params = params;
        this.context = context;
        this.password = password;
    }

    @Override
    public void onFailure(int errorNo, String strMsg) {
        if (callback != null)
            callback.onSuccess();
    }

    @Override
    public void onSuccess(String response) {
        try {
            org.jsoup.nodes.Document doc = org.jsoup.Jsoup.parse(response);
            String docStr = doc.toString();
            // The page is serialized and parsed again before the inputs are read.
            doc = org.jsoup.Jsoup.parse(docStr);
            org.jsoup.select.Elements input_eles = doc.getElementsByTag("input");
            if (input_eles != null) {
                for (org.jsoup.nodes.Element input_ele : input_eles) {
                    String key = input_ele.attr("name");
                    // jsoup returns an empty string for a missing name attribute, so the switch
                    // never receives null.
                    switch (key) {
                        case "__VIEWSTATE":
                            params.put(key, input_ele.val());
                            break;
                        case "__VIEWSTATEGENERATOR":
                            params.put(key, input_ele.val());
                            break;
                        case "__EVENTVALIDATION":
                            params.put(key, input_ele.val());
                            break;
                    }
                }
            } else {
                if (callback != null)
                    callback.onSuccess();
            }
        } catch (Exception t) {
            if (callback != null)
                callback.onSuccess();
        }
        params.put("__EVENTTARGET", "");
        params.put("__EVENTARGUMENT", "");
        params.put("ctl00$ContentPlaceHolder1$BtnLogin", "%E7%99%BB%C2%A0%E5%BD%95");
        Downloader.SessionRequest request = new Downloader.SessionRequest("https://m.portal.example/Login.aspx", params, new LoginRedirectCallback(this));
        new HttpClientBuilder().setRequest(request.getRequest()).execute();
    }
}
