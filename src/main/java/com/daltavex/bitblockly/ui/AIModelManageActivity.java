/*
 * Lists the AI models in the static modelNames map in a grid and lets the user download, unpack or
 * delete each one. loadModelFiles builds one File per map key under AppConfig.getAiModuleDir().
 * The anonymous adapter gives each row a delete or download action depending on whether that File
 * exists. A download goes through a confirmation dialog to downloadAiModel, which shows a progress
 * dialog, saves the archive into the model directory, unzips it there and rebinds the list. The
 * single downloadHandle field tracks the running download so that cancelling or starting another
 * one can stop it.
 */
package com.daltavex.bitblockly.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daltavex.bitcore.AppConfig;
import com.daltavex.bitmaker.R;

import httpclient.DownloadHandle;
import httpclient.HttpCallback;
import app.scan.ServiceBoundActivity;
import app.util.DialogHelper;
import app.util.FileUtils;
import app.dornevia.web.Downloader;
import app.wifi.NetworkUtil;
import app.zip.ZipUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the models in modelNames, one row each, and downloads, unpacks or deletes each one under
 * the path from AppConfig.getAiModuleDir().
 */
public class AIModelManageActivity extends ServiceBoundActivity {

    /**
     * Each key is both the name checked under AppConfig.getAiModuleDir() and the archive name on the server.
     * Each value holds two display names joined by "|". Index 1 is used when AppConfig.isEnglish() is
     * true, index 0 otherwise, so a value without "|" makes index 1 throw.
     */
    public static Map<String, String> modelNames;

    static {
        modelNames = new HashMap<>() ;
        modelNames.put("ncnn_yolov4_80", "80种物体识别|80 kinds of objects");
    }

    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    private List<File> modelFiles;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_object_detect_model);
        setupToolbar(true, 0);

        setTitle(R.string.ai_model_management);

        recyclerView = findViewById(R.id.recyclerViewContent);
        recyclerView.setNestedScrollingEnabled(false);
        // Two columns in landscape and one in portrait, so in landscape the model rows are laid
        // out side by side.
        GridLayoutManager layoutManager = new GridLayoutManager(this, isLandscape() ? 2 : 1);
        recyclerView.setLayoutManager(layoutManager);

        // getItemCount reads modelFiles, so loadModelFiles must fill it before the RecyclerView
        // first lays out; both calls run inside onCreate, ahead of any layout pass.
        setupAdapter();

        loadModelFiles();
    }

    private void setupAdapter() {
        adapter = new RecyclerView.Adapter() {

            @Override
            public int getItemCount() {
                return modelFiles.size();
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                ModelViewHolder viewHolder = (ModelViewHolder) holder;

                // Rows map one-to-one onto modelFiles, whose entries are named after the
                // modelNames keys, so the lookup below finds the display pair for each row.
                File modelFile = modelFiles.get(position);
                String mname = modelFile.getName();
                String tname = modelNames.get(mname);
                // The limit of 2 splits only at the first "|": "80种物体识别|80 kinds of objects" gives
                // "80种物体识别" at index 0 and "80 kinds of objects" at index 1.
                String name = AppConfig.isEnglish() ? tname.split("\\|", 2)[1] : tname.split("\\|", 2)[0];
                // Existence is checked at every bind rather than cached, so notifyDataSetChanged
                // after an unzip or delete is enough to flip the row between delete and download.
                if (modelFile.exists()) {
                    viewHolder.actionText.setText(R.string.delete);
                    viewHolder.actionText.setOnClickListener((view) -> confirmDelete(name, modelFile, view));
                } else {
                    viewHolder.actionText.setText("下载");
                    viewHolder.actionText.setOnClickListener((view) -> onDownloadClick(mname, view));
                }
                viewHolder.titleText.setText(name);
                viewHolder.infoText.setText(mname);
                viewHolder.iconView.setImageResource(R.drawable.ai_bg);
            }

            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(AIModelManageActivity.this).inflate(R.layout.item_download, parent, false);
                return new ModelViewHolder(view);
            }

            class ModelViewHolder extends RecyclerView.ViewHolder{

                final TextView titleText;
                final TextView infoText;
                final TextView actionText;
                final ImageView iconView;

                ModelViewHolder(@NonNull View itemView) {
                    super(itemView);
                    titleText = itemView.findViewById(R.id.textViewTitle);
                    infoText = itemView.findViewById(R.id.textViewInfo);
                    actionText = itemView.findViewById(R.id.textViewAction);
                    iconView = itemView.findViewById(R.id.imageViewIcon);
                }
            }

            // Deletes the model entry and its contents; on success the rebind finds the same File
            // object missing and shows the download action again, without rebuilding modelFiles.
            private void deleteModel(File file, View view) {
                if (FileUtils.deleteRecursively(file)) {
                    DialogHelper.showToastWithDuration(R.string.delete_ok, Toast.LENGTH_LONG);
                    adapter.notifyDataSetChanged();
                } else {
                    DialogHelper.showToastWithDuration(R.string.delete_failed, 3);
                }
            }

            // The confirmation text is built as HTML so that the model's display name shows in
            // yellow below the question.
            private void confirmDelete(String name, File file, View view) {
                String info = getString(R.string.confirm_to_delete) + "<br><br>" +
                        "<font color=yellow>" + name + "</font>";
                DialogHelper.showQueryDialogWithTitle(AIModelManageActivity.this, Html.fromHtml(info),
                        getString(R.string.delete) + "模型", (view1) -> deleteModel(file, view1));
            }

            // Builds the archive URL from the model key plus ".zip" and saves it under the same
            // file name, so "ncnn_yolov4_80" is stored as ncnn_yolov4_80.zip in the model
            // directory.
            private void startDownloadAfterConfirm(String mname, View view) {
                String url = "https://www.downloads.example/2/download/aimodel/" + mname + ".zip";
                downloadAiModel(url, mname + ".zip");
            }

            private void startDownload(String mname, View view) {
                String url = "https://www.downloads.example/2/download/aimodel/" + mname + ".zip";
                downloadAiModel(url, mname + ".zip");
            }

            // On mobile data the user first sees a warning that the download uses paid data; on
            // any other connection a generic query is shown instead, and both lead to the same
            // download.
            private void onDownloadClick(String mname, View view) {
                if (NetworkUtil.isMobileConnected(getApplicationContext())) {
                    DialogHelper.showQueryDialog(AIModelManageActivity.this, "当前使用的是\"移动网络数据\", "
                            + "下载需要消耗一定流量, 流量资费由移动网络运营商收取.\n\n"
                            + "确定要下载吗?", (view1) -> startDownloadAfterConfirm(mname, view1));
                } else {
                    DialogHelper.showQueryDialog(AIModelManageActivity.this, getString(R.string.query_download),
                            (view1) -> startDownload(mname, view1));
                }
            }
        };
        recyclerView.setAdapter(adapter);
    }

    private void loadModelFiles() {
        modelFiles = new ArrayList<>();

        for (String key : modelNames.keySet()) {
            modelFiles.add(new File(AppConfig.getAiModuleDir() + "/" + key));
        }
    }

    /**
     * Non-null only while a download is running; downloadAiModel sets it, and success, failure and
     * cancel set it back to null.
     */
    private DownloadHandle downloadHandle = null;

    /**
     * The percentage is computed in long before the cast, e.g. now=512000 and total=2048000 give
     * 100*512000/2048000 = 25, and the message reads "500/2000kB".
     */
    private static void updateProgress(ProgressDialog progressDialog, String filename,
                                       long now, long total) {
        progressDialog.setProgress((int) (100 * now / total));
        long nowkB = (now / 1024L);
        long totalkB = (total / 1024L);
        progressDialog.setMessage(nowkB + "/" + totalkB + "kB" + "\n" + filename);
    }

    /**
     * Deletes both the target file and its ".tmp" sibling so a cancelled download leaves no
     * partial archive behind.
     */
    private void cancelDownload(String fullName, DialogInterface dialog, int which) {
        if (downloadHandle != null) {
            downloadHandle.cancel();
            downloadHandle = null;
        }
        dialog.dismiss();
        new File(fullName).delete();
        new File(fullName + ".tmp").delete();
    }

    public void downloadAiModel(String url, String filename) {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCanceledOnTouchOutside(false);

        // A running download is stopped before its handle is replaced below, so only one transfer
        // writes into the model directory at a time.
        if (downloadHandle != null) {
            downloadHandle.cancel();
        }

        // Without a given name, the last path segment of the URL is used, e.g. ".../x.zip" gives
        // "x.zip".
        if (filename == null) {
            filename = url.substring(url.lastIndexOf("/") + 1);
        }
        try {
            // Turns percent-escapes into characters, e.g. "a%20b.zip" becomes "a b.zip"; if
            // decoding throws, the name keeps its encoded form.
            filename = URLDecoder.decode(filename, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        progressDialog.setMessage(getString(R.string.preparing_for_download) + "\n" + filename);

        progressDialog.setProgress(0);
        String fullName = AppConfig.getAiModuleDir() + "/" + filename;
        // A separate variable is needed because filename is reassigned above and so can't be
        // captured by the lambdas and the callback.
        String displayName = filename;
        downloadHandle = Downloader.downloadFile(fullName, url, (now, total) ->
                updateProgress(progressDialog, displayName, now, total), new HttpCallback() {
            @Override
            public void onSuccess(String data) {
                downloadHandle = null;
                // The archive is unpacked directly into the AppConfig.getAiModuleDir() directory. The row
                // switches to delete only if the archive yields an entry named after the model
                // key. The zip is deleted whether or not unpacking succeeds.
                if (displayName.endsWith(".zip")) {
                    File zipFile = new File(fullName);
                    if (ZipUtils.unzip(zipFile, new File(AppConfig.getAiModuleDir()))) {
                        zipFile.delete();
                    } else {
                        // Rebinding here lets the row show whatever the partial unzip left behind
                        // before the error message appears.
                        adapter.notifyDataSetChanged();
                        DialogHelper.showTextMessage(AIModelManageActivity.this, "解压失败，可能文件下载有误，请尝试重新下载");
                        progressDialog.dismiss();
                        zipFile.delete();
                        return;
                    }
                }
                adapter.notifyDataSetChanged();
                progressDialog.dismiss();
                DialogHelper.showTextMessage(AIModelManageActivity.this, getString(R.string.download_successful) + "\n" + displayName);
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                // The progress dialog stays open and shows the failure, so the user closes it with
                // the cancel button, which also removes any partial files.
                downloadHandle = null;
                progressDialog.setMessage(AIModelManageActivity.this.getString(R.string.download_failed) + "\n" + displayName);
            }
        });
        // -1 is DialogInterface.BUTTON_POSITIVE, so the cancel action takes the positive button
        // slot of the progress dialog.
        progressDialog.setButton(-1, getString(R.string.cancel),
                (dialog, which) -> cancelDownload(fullName, dialog, which));
        progressDialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // In landscape the system bars are hidden, and the orientation is pinned to the one
        // getWasLandscape reports, so the screen doesn't rotate away from it.
        if (isLandscape()) {
            hideSystemUi();
        }

        if (getWasLandscape()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Filled by loadModelConfig: values holds at most the "outnet" setting, and labels holds the
     * class labels in file order.
     */
    public static class ModelConfig {
        public Map<String, Object> values;
        public ArrayList<String> labels;
    }

    /**
     * Returns null for a null name or a missing conf file. Reads en.conf when AppConfig.isEnglish() is
     * true, else cn.conf, from AppConfig.getAiModuleDir()/name/.
     */
    public static ModelConfig loadModelConfig(String name) {
        if (name == null) {
            return null;
        }
        String path = AppConfig.getAiModuleDir() + "/" + name + "/";
        String confFile = AppConfig.isEnglish() ? path + "en.conf" : path + "cn.conf";
        File file = new File(confFile);
        if (!file.exists()) {
            return null;
        }

        ModelConfig config = new ModelConfig();
        config.values = new HashMap<>();

        String data = FileUtils.readTextFile(file);
        // Example: lines "outnet=out0", "labelcount=2", "person", "car", "dog" give values
        // {outnet=out0} and labels [person, car]; "dog" is dropped.
        String lines[] = data.split("\n");
        config.labels = new ArrayList<>();

        // Lines up to "labelcount=N" are key=value settings; the next N lines are labels.
        int labelCount = -1;
        for (String line : lines) {
            if (labelCount < 0) {
                String[] kv = line.split("=", 2);
                // Only the "outnet" key is kept; any other key=value line before the label block
                // is ignored.
                if (kv.length == 2 && kv[0].equals("outnet")) {
                    config.values.put("outnet", kv[1]);
                }
            } else {
                if (config.labels.size() < labelCount) {
                    config.labels.add(line);
                }
            }

            // This check runs after the branch above, so the labelcount line itself is read as a
            // setting line and labels start on the following line.
            if (line.startsWith("labelcount=")) {
                labelCount = Integer.parseInt(line.substring("labelcount=".length()));
            }
        }

        return config;
    }

}
