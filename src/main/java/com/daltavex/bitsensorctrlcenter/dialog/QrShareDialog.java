package com.daltavex.bitsensorctrlcenter.dialog;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.daltavex.bitcore.AppConfig;
import com.daltavex.bitmaker.R;

import app.article.ProgramSerializer;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.util.DialogHelper;
import app.util.FileUtils;
import app.util.AppUtils2;
import dialogs.AppDialog;

/**
 * Shows a program QR code, a UI QR code, or both. The codes are built on a background thread, and
 * the main looper polls every 500 ms until that thread ends.
 */
public class QrShareDialog {

    private Activity activity;
    private Handler handler;
    private Bitmap programQrBitmap = null;
    private Bitmap uiQrBitmap = null;
    private Thread generateThread = null;
    private AppDialog progressDialog = null;
    private String name = "";

    public QrShareDialog(Activity context) {
        activity = context;
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Runs on the generator thread. A null message leaves its bitmap unchanged, so it stays null
     * unless an earlier call's bitmap was never recycled.
     */
    private void createQrBitmaps(String programQrMessage, String dateAndSize, String uiQrMessage, String name) {
        if (programQrMessage != null) {
            programQrBitmap = AppUtils2.createQrCodeWithText(programQrMessage, 700, 700, dateAndSize, 24f);
        }
        if (uiQrMessage != null) {
            // The caption reports UTF-8 bytes, not characters. For example, "界面" counts as 6.
            int count = uiQrMessage.getBytes(StandardCharsets.UTF_8).length;
            uiQrBitmap = AppUtils2.createQrCodeWithText(uiQrMessage, 700, 700, "界面二维码\n" + "[BitMake]" + name + "\n" + "大小: " + count + "字节, " + ProgramSerializer.currentTimestamp(), 24f);
        }
    }

    /**
     * The progress dialog is built once and reused. Later calls only change its title.
     */
    private void showProgress(String name) {
        if (progressDialog == null) {
            ProgressBar progressBar = new ProgressBar(activity);
            progressBar.setPadding(0, 50, 0, 50);
            progressDialog = DialogHelper.buildDialog(activity, progressBar, name, null, null, false);
            progressDialog.withCancelable(false);
        }
        progressDialog.setTitle(name);
        progressDialog.show();
    }

    // Polls until the generator thread has finished, then shows the QR codes.
    private Runnable refreshTask = new Runnable() {

        private void shareUiQrCode(View view) {
            String picFileName = AppConfig.getTmpDir() + "/uiQRImage.jpg";
            FileUtils.saveBitmapAsJpeg(uiQrBitmap, picFileName);
            AppUtils2.shareText(activity, "分享界面二维码", "比特创造界面二维码", "比特创造界面二维码", picFileName);
        }

        @Override
        public void run() {
            // Bitmaps are read only once the thread is no longer alive. Seeing the thread as
            // terminated guarantees its writes to the fields are visible here.
            if (generateThread != null && generateThread.isAlive()) {
                handler.postDelayed(this, 500);
                return;
            }
            progressDialog.dismiss();

            // Reached when both messages were null or both generations returned null.
            if (programQrBitmap == null && uiQrBitmap == null) {
                DialogHelper.showTextMessage(activity, "二维码生成错误!");
                return;
            }

            View showImageView = View.inflate(activity, R.layout.dialog_show_image, null);
            AppDialog dialog = DialogHelper.buildDialog(activity, showImageView, "请用比特创造扫描", null, null, false);

            ImageView programQRCodeImageView = showImageView.findViewById(R.id.imageViewContent);
            ImageView uiQRCodeImageView = showImageView.findViewById(R.id.imageViewContent1);

            TextView textProgramQR = showImageView.findViewById(R.id.textViewMessage);
            TextView textUiQR = showImageView.findViewById(R.id.textViewMessage1);

            if (programQrBitmap != null) {
                dialog.withMessage("程序二维码");
                textProgramQR.setText("程序二维码(点击图片分享):");
                textProgramQR.setVisibility(View.VISIBLE);
                programQRCodeImageView.setImageBitmap(programQrBitmap);
                programQRCodeImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String picFileName = AppConfig.getTmpDir() + "/codeQRImage.jpg";
                        FileUtils.saveBitmapAsJpeg(programQrBitmap, picFileName);
                        AppUtils2.shareText(activity, "分享程序二维码", "比特创造程序二维码", "比特创造程序二维码", picFileName);
                    }
                });
            }

            if (uiQrBitmap != null) {
                if (programQrBitmap != null) {
                    dialog.withMessage("程序和界面二维码");
                } else {
                    dialog.withMessage("界面二维码");
                }
                // Whenever a UI code exists, this replaces the program caption so the scan-order
                // note (program first, then UI) is shown.
                textProgramQR.setText("\n注意:扫描时,要先扫描程序二维码\n再扫描界面二维码。\n\n程序二维码(点击图片分享):");
                textUiQR.setText("界面二维码(点击图片分享):");
                textUiQR.setVisibility(View.VISIBLE);
                uiQRCodeImageView.setVisibility(View.VISIBLE);
                uiQRCodeImageView.setImageBitmap(uiQrBitmap);
                uiQRCodeImageView.setOnClickListener(view -> shareUiQrCode(view));

                ViewGroup.LayoutParams layoutParams = showImageView.getLayoutParams();
                layoutParams.height = AppConfig.getDisplayMetrics().widthPixels;
                showImageView.setLayoutParams(layoutParams);
            }

            dialog.withNegativeText("关闭").setNegativeClick(view -> dismissDialog(dialog, view));
            dialog.withPositiveText("保存图片").setPositiveClick(view -> saveImages(view));
            // Both bitmaps are recycled and nulled on dismiss. After that, the share and save
            // handlers must not be used, and the next run's null checks start clean.
            dialog.withDismissListener(dialog1 -> {
                if (programQrBitmap != null) {
                    programQrBitmap.recycle();
                    programQrBitmap = null;
                }

                if (uiQrBitmap != null) {
                    uiQrBitmap.recycle();
                    uiQrBitmap = null;
                }
            });

            dialog.show();
        }

        private void saveImages(View view) {
            //图像存档时间
            String picFileTimestamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.CHINA).format(new Date());

            String programFileName = AppConfig.pictureDir + "/程序_" + name + "_" + picFileTimestamp + ".jpg";
            FileUtils.saveBitmapAsJpeg(programQrBitmap, programFileName);
            FileUtils.notifyMediaScanner(activity, programFileName);

            String uiFileName = AppConfig.pictureDir + "/界面_" + name + "_" + picFileTimestamp + ".jpg";
            FileUtils.saveBitmapAsJpeg(uiQrBitmap, uiFileName);
            FileUtils.notifyMediaScanner(activity, uiFileName);
            DialogHelper.showTextMessage(activity, "二维码图片已保存在相册: \n" + programFileName);
        }

        private static void dismissDialog(AppDialog dialog, View view) {
            dialog.dismiss();
        }
    };

    /**
     * Call on the main thread, because it shows a dialog. Each call starts a new generator thread
     * and replaces the one being polled. The name is kept for the saved file names.
     */
    public void generateQrCodes(String dateAndSize, String name, String programQrMessage, String uiQrMessage) {
        showProgress("正在生成二维码");
        this.name = name;
        generateThread = new Thread(() -> createQrBitmaps(programQrMessage, dateAndSize, uiQrMessage, name));
        generateThread.setDaemon(true);
        generateThread.start();
        handler.postDelayed(refreshTask, 500);
    }
}
