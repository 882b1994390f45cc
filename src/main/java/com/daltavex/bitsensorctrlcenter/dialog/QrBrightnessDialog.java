package com.daltavex.bitsensorctrlcenter.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.daltavex.bitmaker.R;
import com.jaygoo.widget.RangeSeekBar;
import com.jaygoo.widget.OnRangeChangedListener;

import dialogs.AppDialog;
import app.util.DialogHelper;
import app.util.AppUtils2;

/**
 * Shows one QR code with a brightness slider for this window. Generation happens off the main
 * thread, which polls every 500 ms.
 */
public class QrBrightnessDialog {
    private final Activity activity;
    private final Handler handler;
    private AppDialog progressDialog = null;
    private Thread generateThread = null;
    private Bitmap qrBitmap = null;
    private boolean scanMode = false;
    private CharSequence message = null;

    // Polls until the generator thread has finished, then shows the QR code.
    private final Runnable refreshTask = new Runnable() {

        private static void ignoreDismiss(DialogInterface dialog, int which) {

        }

        private void recycleQrBitmap(DialogInterface dialog) {
            if (qrBitmap != null) {
                qrBitmap.recycle();
                qrBitmap = null;
            }
        }

        @Override
        public void run() {
            // Polling stops only after the generator thread ends, so qrBitmap is then safe to
            // read. The message and scan mode are read at this point, not when show() was called.
            if (generateThread != null && generateThread.isAlive()) {
                handler.postDelayed(this, 500);
                return;
            }
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (qrBitmap != null) {
                View qrView = View.inflate(activity, R.layout.dialog_show_image, null);
                ImageView imageView = qrView.findViewById(R.id.imageViewContent);
                imageView.setImageBitmap(qrBitmap);

                if (message != null) {
                    TextView textView = qrView.findViewById(R.id.textViewMessage);
                    textView.setText(message);
                    textView.setVisibility(View.VISIBLE);
                }

                qrView.findViewById(R.id.layoutBrightness).setVisibility(View.VISIBLE);


                String title = activity.getString(R.string.share_qr_code);
                if (scanMode) {
                    title = "请用比特创造扫描";
                }
                // Unlike the share dialog, this one can be cancelled.
                AppDialog dialog = DialogHelper.buildDialog(activity, qrView, title, null, (dialog1, which) -> ignoreDismiss(dialog1, which), true);
                // The bitmap is freed on dismiss, and the field is nulled so a later show() starts
                // fresh.
                dialog.withDismissListener(dialog1 -> recycleQrBitmap(dialog1));

                Window window = dialog.getWindow();
                if (window != null) {
                    RangeSeekBar seekBar = qrView.findViewById(R.id.seekbarBrightness);
                    seekBar.setIndicatorTextDecimalFormat("0");
                    WindowManager.LayoutParams layoutParams = window.getAttributes();
                    float screenValue = getScreenBrightness(window.getContext());
                    // Maps system brightness (0–255) to the slider's 0–100 range. For example, 128
                    // becomes about 50.2.
                    float value = screenValue * 100 / 255f;
                    seekBar.setProgress(value);
                    seekBar.setOnRangeChangedListener(new OnRangeChangedListener() {
                        @Override
                        public void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue, boolean isFromUser) {
                            // Only user drags change the window. The initial setProgress call
                            // therefore leaves brightness as it is.
                            if (isFromUser) {
                                // Window brightness is a 0.0–1.0 override for this window only.
                                // For example, a slider value of 40 becomes 0.4.
                                layoutParams.screenBrightness = leftValue / 100f;
                                window.setAttributes(layoutParams);
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(RangeSeekBar view, boolean isLeft) {
                        }

                        @Override
                        public void onStopTrackingTouch(RangeSeekBar view, boolean isLeft) {
                        }
                    });
                }

                dialog.show();
            } else {
                DialogHelper.showTextMessage(activity, "二维码生成错误!");
            }
        }
    };

    /**
     * 获取屏幕亮度值 0～255
     */
    private int getScreenBrightness(Context context) {
        int value;
        try {
            //获取亮度的数值
            value = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            // A missing setting makes the slider start at 0.
            value = 0;
            e.printStackTrace();
        }
        return value;
    }

    public QrBrightnessDialog(Activity context) {
        this.activity = context;
        handler = new Handler(Looper.getMainLooper());
    }

    private void generateQrBitmap(String qrText, String dateAndSize) {
        qrBitmap = AppUtils2.createQrCodeWithText(qrText, 700, 700, dateAndSize, 24f);
    }

    public QrBrightnessDialog setMessage(CharSequence message) {
        this.message = message;
        return this;
    }

    /**
     * The progress dialog is optional. The result is shown about 500 ms later at the earliest,
     * whether or not progress is displayed.
     */
    public void show(String dateAndSize, String qrText, boolean scanMode, boolean showProgressDialog) {
        this.scanMode = scanMode;
        if (showProgressDialog) {
            if (progressDialog == null) {
                ProgressBar progressBar = new ProgressBar(activity);
                progressDialog = DialogHelper.buildDialog(activity, progressBar, "正在生成二维码", null, null, false).withCancelable(false);
            }
            progressDialog.show();
        }
        generateThread = new Thread(() -> generateQrBitmap(qrText, dateAndSize));
        generateThread.setDaemon(true);
        generateThread.start();
        handler.postDelayed(refreshTask, 500);
    }
}
