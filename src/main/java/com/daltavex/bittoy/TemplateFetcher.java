/*
 * Listens to the project-name dialog and, once the user enters a name, requests the current
 * product's project template from the web service. It hands the reply and the entered name to
 * TemplateResponseHandler, while cancelling the dialog does nothing.
 */
package com.daltavex.bittoy;

import android.app.Activity;

import app.dornevia.web.Downloader;
import app.util.DialogHelper;

class TemplateFetcher implements DialogHelper.InputListener {
    final ToyProjectsFragment fragment;
    final Activity activity;
    final String parentDir;

    TemplateFetcher(ToyProjectsFragment f, Activity a, String p) {
        fragment = f;
        activity = a;
        parentDir = p;
    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onInput(String name) {
        Downloader.open("https://www.learnhub.example/2/?m=Brand&a=prjTpl&idn=" + fragment.product.idName,
                new TemplateResponseHandler(this, name));
    }
}
