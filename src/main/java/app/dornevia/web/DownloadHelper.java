/*
 * Downloads a .bitapp or .imake project into the app's temp directory while a progress dialog is
 * shown, then hands the finished file on. startDownload filters by extension and may ask for
 * confirmation. downloadFile builds the dialog, cancels any earlier task and starts Downloader
 * with a progress listener and a completion callback. On success a .bitapp is offered for
 * extraction and then deleted, while a .imake path is posted on the event bus. The running
 * download, its callbacks and the cancel button all share filePath and downloadTask, so one helper
 * tracks one download at a time.
 */
package app.dornevia.web;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import httpclient.HttpCallback;
import httpclient.DownloadHandle;
import app.scan.ServiceBoundActivity;
import app.util.DialogHelper;
import app.web.CookieHelper;
import app.wifi.NetworkUtil;

import com.daltavex.bitcore.AppConfig;
import com.daltavex.bitmaker.R;
import com.daltavex.bitsensorctrlcenter.bitbasic.ui.ProjectBrowserActivity;
import com.daltavex.bittoy.ToyProjectsFragment;

import org.scratchjr.android.ScratchJrActivity;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;

public class DownloadHelper {
    /**
     * Held weakly so a pending download does not keep a finished activity alive, and each entry
     * point returns early once the activity is gone.
     */
    private final WeakReference<ServiceBoundActivity> activityRef;
    /**
     * Set for each download and read by the success callbacks and the cancel handler, so a new
     * download overwrites it.
     */
    private String filePath;
    /**
     * Non-null only while a download runs, and cleared on success, failure and cancel.
     */
    private DownloadHandle downloadTask = null;
    /**
     * Passed through to confirmExtractProject and set by the chaining setter.
     */
    private boolean openAfterDownload = false;
    private ProjectOpenCallback openCallback = null;

    public DownloadHelper(ServiceBoundActivity activity) {
        activityRef = new WeakReference<>(activity);
    }

    /**
     * Both confirm handlers ignore the clicked view and start the same download.
     */
    private void onMobileDataConfirmed(String url, String fileName, View v) {
        downloadFile(url, fileName);
    }

    private void onDownloadConfirmed(String url, String fileName, View v) {
        downloadFile(url, fileName);
    }

    // 对话框被关闭
    private static void onDialogDismissed(ServiceBoundActivity activity, DialogInterface dialog) {
        // Hides the system UI again in landscape, where onDialogShown had made the dialog
        // fullscreen.
        if (activity.isLandscape()) {
            activity.hideSystemUi();
        }
    }

    // 对话框显示之后, 设置全屏属性
    private static void onDialogShown(ServiceBoundActivity activity, final ProgressDialog dialog, DialogInterface dialogInterface) {
        // Only in landscape does the dialog get fullscreen flags and a hidden navigation bar in
        // sticky immersive mode.
        if (activity.isLandscape()) {
            final Window window = dialog.getWindow();
            if (window == null) return;
            // 全屏显示
            final int flags = WindowManager.LayoutParams.FLAG_FULLSCREEN;
            window.setFlags(flags, flags);

            // 隐藏下面0.5CM的虚拟系统按键
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY); // hide nav bar
        }
    }

    // 更新进度
    private static void updateProgress(ProgressDialog dialog, String fileName, long current, long total) {
        // Shows progress as a percent, so 512000 of 2048000 bytes gives 25, with the text
        // "500/2000kB" and the file name below it. The multiplication is done in long before the
        // int cast.
        dialog.setProgress((int) (current * 100 / total));
        dialog.setMessage((current / 1024) + "/" + total / 1024 + "kB" + '\n' + fileName);
    }

    // 点下了取消按钮
    private void onCancelClicked(DialogInterface dialog, int button) {
        // Stops the running task, then deletes both the target file and its .tmp sibling so no
        // partial download is left in the temp directory.
        if (downloadTask != null) {
            downloadTask.cancel();
            downloadTask = null;
        }
        dialog.dismiss();
        new File(filePath).delete();
        new File(filePath + ".tmp").delete();
    }

    public void startDownload(String url, String suggestedFileName, boolean download2TmpDirectly) {
        ServiceBoundActivity activity = activityRef.get();
        if (activity == null) return;

        // 判断是否真的需要下载
        if (!suggestedFileName.endsWith(".bitapp") &&
                !suggestedFileName.endsWith(".imake")) {
            // Any other name ends the call with nothing shown. suggestedFileName must not be null
            // here, because endsWith is called on it, while downloadFile alone accepts null.
            return;
        }

        // 通过移动网络下载, 提示用户
        if (NetworkUtil.isMobileConnected(activity.getApplicationContext())) {
            // On a mobile connection the user is always asked first, even when
            // download2TmpDirectly is true.
            final ServiceBoundActivity activity1 = activity;
            final String msg = "当前使用的是\"移动网络数据\", 下载需要消耗一定流量, 流量资费由移动网络运营商收取.\n\n确定要下载吗?";
            DialogHelper.showQueryDialog(activity1, msg, view -> this.onMobileDataConfirmed(url, suggestedFileName, view));
        } else {
            // 直接下载, 不需要询问
            if (download2TmpDirectly) {
                // On other connections download2TmpDirectly skips the question.
                downloadFile(url, suggestedFileName);
            } else {
                DialogHelper.showQueryDialog(activity, activity.getString(R.string.query_download), (v) -> DownloadHelper.this.onDownloadConfirmed(url, suggestedFileName, v));
            }
        }
    }

    public void downloadFile(final String url, final String suggestedFileName) {
        // 引用的activity被销毁
        final ServiceBoundActivity activity = activityRef.get();
        if (activity == null) return;

        final ProgressDialog progressDialog = new ProgressDialog(activity);

        // 监听dialog隐藏, 回不到全屏
        progressDialog.setOnDismissListener(dialog -> onDialogDismissed(activity, dialog));

        // 显示
        progressDialog.setOnShowListener(dialogInterface -> onDialogShown(activity, progressDialog, dialogInterface));

        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCanceledOnTouchOutside(false);

        // Only one download is tracked, so an earlier task is cancelled before the new one
        // replaces downloadTask.
        if (downloadTask != null) {
            downloadTask.cancel();
        }

        // With no suggested name, the last URL path segment is used. For example,
        // .../files/My%20Game.bitapp gives My%20Game.bitapp, which decoding turns into My
        // Game.bitapp.
        String fileName = (suggestedFileName != null) ? suggestedFileName : url.substring(url.lastIndexOf("/") + 1);

        try {
            // If decoding throws, the undecoded name is kept.
            fileName = URLDecoder.decode(fileName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // 只保留文件名部分, 保存到临时目录下
        fileName = new File(fileName).getName();

        progressDialog.setMessage(activity.getString(R.string.preparing_for_download) + '\n' + fileName);
        progressDialog.setProgress(0);

        // 将一个变量通过final定义, 以便lambda访问
        final String name = fileName;
        // getName above dropped any directory part, so dir/b.bitapp is saved as <tmp>/b.bitapp.
        // Its extension then decides what onSuccess does.
        filePath = (AppConfig.getTmpDir() + "/" + fileName);
        // The returned handle is kept so that cancel, or a later download, can stop this one. The
        // progress lambda receives the bytes received so far and the total.
        downloadTask = Downloader.downloadFile(filePath, url,
                (current, all) -> updateProgress(progressDialog, name, current, all),
                new HttpCallback() {
                    @Override
                    public void onSuccess(String result) {
                        // The dialog is dismissed before dispatch. A .imake file is not deleted;
                        // its path is posted as an OpenProjectEvent instead.
                        downloadTask = null;
                        progressDialog.dismiss();
                        if (filePath.endsWith(".bitapp")) {
                            // A hint label is passed only when the brand id name is exactly
                            // BitMake, and null otherwise.
                            String hintLabel = "BitMake".equals(AppConfig.brandIdName) ? "BitMake|BitMake" : null;
                            // The activity and openAfterDownload go to confirmExtractProject, and
                            // both of its outcomes delete the downloaded file.
                            ProjectBrowserActivity.confirmExtractProject(new File(filePath), hintLabel, activity, openAfterDownload, new CookieHelper.ActionCallback() {
                                @Override
                                public void onSuccess() {
                                    new File(filePath).delete();
                                }

                                @Override
                                public void onFailure() {
                                    // On this path openCallback runs if it is set. Otherwise a
                                    // RefreshEvent with reload set to true is posted on the
                                    // default EventBus.
                                    if (openCallback != null) {
                                        openCallback.open();
                                    } else {
                                        // 仅刷新百宝箱的文件
                                        final org.greenrobot.eventbus.EventBus bus = org.greenrobot.eventbus.EventBus.getDefault();
                                        ToyProjectsFragment.RefreshEvent event = new ToyProjectsFragment.RefreshEvent();
                                        event.reload = true;
                                        bus.post(event);
                                    }

                                    new File(filePath).delete();
                                }
                            });
                        } else if (filePath.endsWith(".imake")) {
                            // 转发
                            org.greenrobot.eventbus.EventBus.getDefault().post(new ScratchJrActivity.OpenProjectEvent(filePath));
                        }
                    }

                    @Override
                    public void onFailure(int errorType, String error) {
                        // The dialog stays open with a failure message, and its cancel button then
                        // closes it and deletes any partial files.
                        downloadTask = null;
                        progressDialog.setMessage(activity.getString(R.string.download_failed) + '\n' + name);
                    }
                });

        // The positive button carries the cancel label and runs onCancelClicked. Since touches
        // outside the dialog are ignored, this button is the usual way to close it.
        progressDialog.setButton(ProgressDialog.BUTTON_POSITIVE, activity.getString(R.string.cancel), DownloadHelper.this::onCancelClicked);
        progressDialog.show();
    }

    /**
     * Returns this so the call can be chained after the constructor.
     */
    public DownloadHelper setOpenAfterDownload(boolean openAfterDownload) {
        this.openAfterDownload = openAfterDownload;
        return this;
    }

    public interface ProjectOpenCallback {
        void open();
    }
}
