/*
 * Handles the reply to the second login post: a page containing the student list marker counts as
 * logged in and triggers loadPersonInfo, anything else calls callback.onSuccess.
 */
package app.dornevia.web;

import httpclient.HttpCallback;

class LoginRedirectCallback extends HttpCallback {
    final LoginFormCallback outer;

    LoginRedirectCallback(LoginFormCallback outer) {
        this.outer = outer;
    }

    @Override
    public void onFailure(int errorNo, String strMsg) {
        if (outer.callback != null)
            outer.callback.onSuccess();
    }

    @Override
    public void onSuccess(String response) {
        if (outer.callback != null) {
            // The marker must appear after position 0; a null callback means nothing is done.
            if (response.indexOf("<ul class=\"stu_list\">") > 0)
                Downloader.loadPersonInfo(outer.context, outer.callback, outer.password);
            else
                outer.callback.onSuccess();
        }
    }
}
