package app.util2;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.daltavex.bitmaker.R;
import com.daltavex.bittoy.Brand;
import com.daltavex.bittoy.ToyProjectsFragment;
import com.foamtrace.photopicker.ImageConfig;
import com.foamtrace.photopicker.PhotoPickerActivity;
import com.foamtrace.photopicker.SelectModel;
import com.foamtrace.photopicker.intent.PhotoPickerIntent;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

import app.dornevia.web.DownloadHelper;
import app.dornevia.web.Downloader;
import app.scan.ServiceBoundActivity;
import app.util.AppUtils2;
import app.util.DialogHelper;

/**
 * Takes the result of a QR scan (request 111, extra "result") or of a picture picked to read a QR
 * code from (request 10), and acts on the text:
 * with setSendToDevice(true) every text goes to the listener's onSend(SEND_TEXT, text) as it is;
 * otherwise a brand link switches to that brand (a StringPair event), a link to a .bitapp project
 * downloads it, another web link opens in the browser, and any other text is program code, which
 * goes to onSend(SEND_CODE, text) unless setCanProcessCode(false) was called.
 * When the scanner asks for a picture instead ("pickimage"), the picture picker is started with
 * request 10.
 */
public class QrCodeHandler {
    /** onSend type: program code read from the code. */
    public static final int SEND_CODE = 0;
    /** onSend type: the scanned text, to be sent on unchanged. */
    public static final int SEND_TEXT = 1;

    public interface ResultListener {
        /** A link was handled here (brand switched, download started, page opened). */
        void onFinished();

        void onSend(int type, String result);

        /** Nothing could be read, or the text cannot be used here. */
        void onFailed();
    }

    private final Activity activity;
    private final ResultListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean sendToDevice = false;
    private boolean canProcessCode = true;

    public QrCodeHandler(Activity activity, ResultListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public void setSendToDevice(boolean sendToDevice) {
        this.sendToDevice = sendToDevice;
    }

    public void setCanProcessCode(boolean canProcessCode) {
        this.canProcessCode = canProcessCode;
    }

    /**
     * Returns false for request codes other than 10 and 111, which the caller then handles itself.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != 10 && requestCode != 111)
            return false;
        if (resultCode != Activity.RESULT_OK || data == null) {
            listener.onFailed();
            return true;
        }
        if (requestCode == 111) {
            if (data.getBooleanExtra("pickimage", false)) {
                pickImage();
            } else {
                handleText(data.getStringExtra("result"));
            }
            return true;
        }
        ArrayList<String> paths = data.getStringArrayListExtra(PhotoPickerActivity.EXTRA_RESULT);
        if (paths == null || paths.isEmpty()) {
            listener.onFailed();
            return true;
        }
        String path = paths.get(0);
        // Decoding a large picture takes a while, so it runs off the main thread.
        new Thread(() -> {
            String text = AppUtils2.decodeQrCodeFile(path, null);
            handler.post(() -> handleText(text));
        }).start();
        return true;
    }

    private void pickImage() {
        ImageConfig imageConfig = new ImageConfig();
        imageConfig.minSize = 2048;
        imageConfig.mimeType = new String[]{"image/jpeg", "image/png"};
        PhotoPickerIntent photoSelector = new PhotoPickerIntent(activity);
        photoSelector.setSelectModel(SelectModel.SINGLE);
        photoSelector.setImageConfig(imageConfig);
        activity.startActivityForResult(photoSelector, 10);
    }

    private void handleText(String text) {
        if (text == null || text.length() == 0) {
            DialogHelper.showTextMessage(activity, activity.getString(R.string.invalid_qrcode));
            listener.onFailed();
            return;
        }
        if (sendToDevice) {
            listener.onSend(SEND_TEXT, text);
            return;
        }
        if (text.startsWith("http://") || text.startsWith("https://")) {
            handleLink(text);
            listener.onFinished();
            return;
        }
        if (!canProcessCode) {
            DialogHelper.showTextMessage(activity, activity.getString(R.string.qrcode_not_supported_here));
            listener.onFailed();
            return;
        }
        listener.onSend(SEND_CODE, text);
    }

    private void handleLink(String url) {
        Uri uri = Uri.parse(url);
        if (url.matches(Brand.QRCODE_ADD_BRAND_URL_PATTERN)) {
            EventBus.getDefault().post(new ToyProjectsFragment.StringPair(
                    uri.getQueryParameter("brand"), uri.getQueryParameter("product")));
            return;
        }
        String name = uri.getLastPathSegment();
        if (name != null && name.endsWith(".bitapp") && activity instanceof ServiceBoundActivity) {
            new DownloadHelper((ServiceBoundActivity) activity).setOpenAfterDownload(true)
                    .startDownload(url, name, true);
            return;
        }
        Downloader.openWebPage(activity, url);
    }
}
