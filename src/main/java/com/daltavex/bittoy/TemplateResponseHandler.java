/*
 * Handles the reply to a template request. On a non-empty reply it creates the project folder,
 * builds the project content from the template and writes it, opens the new project 100 ms later
 * and reloads the fragment's card list. On an empty reply or a network failure it only shows a
 * message.
 */
package com.daltavex.bittoy;

import android.app.Activity;

import com.daltavex.bitblockly.BoardManager;
import com.daltavex.bitsensorctrlcenter.bitbasic.ui.ProjectBrowserActivity;

import project.ProjectEntry;

import app.util.DialogHelper;

import httpclient.HttpCallback;

class TemplateResponseHandler extends HttpCallback {
    final TemplateFetcher fetcher;
    final String name;

    TemplateResponseHandler(TemplateFetcher fetcher, String name) {
        this.fetcher = fetcher;
        this.name = name;
    }

    @Override
    public void onSuccess(String response) {

        // An empty body is treated as a failure before anything is written to disk.
        if (response.length() == 0) {
            DialogHelper.showTextMessage(fetcher.activity, "获取项目模板失败");
            return;
        }

        boolean r;
        r = ProjectBrowserActivity.createFolder(fetcher.activity, true, name, fetcher.parentDir);
        // When the folder cannot be created nothing is written, and neither the open step nor the
        // list reload happens.
        if (!r) return;

        BoardManager.setMainBoardId("cx6k");
        String res = ProjectEntry.buildTemplateContent(response, name, null, "", fetcher.fragment.product.idName, fetcher.fragment.brandConfig.brand.idName);
        // The path parentDir + name + ".bitapp" needs parentDir to end with "/", which
        // createProject ensures; us is the path later passed to openProject.
        String us = ProjectBrowserActivity.createProjectFromTemplate(fetcher.activity,
                5, fetcher.parentDir + name + ".bitapp",
                name, ".bitmaker", res);

        // 稍后打开新建的项目
        fetcher.fragment.handler.postDelayed(() -> openProject(fetcher.activity, us), 100);

        // 再加载作品列表
        fetcher.fragment.reloadProjects(true);
    }

    @Override
    public void onFailure(int code, String message) {
        DialogHelper.showTextMessage(fetcher.activity, "网络不通, 创建项目失败");
    }

    private static void openProject(Activity a, String pp) {
        BoardManager.openBitBlockly(a, pp);
    }
}
