/*
 * Downloads one image URL in an AsyncTask and picks the file extension by sniffing the first four
 * bytes. With a callback the image goes to a fixed temp file whose path is passed to onSaved, and
 * no result toast is shown. Without one it goes to a timestamped file in the picture directory and
 * the result message is toasted. The activity is held weakly, so a finished activity stops the
 * work before it starts or skips the UI afterwards.
 */
package com.daltavex.bitsensorctrlcenter.website;

import android.app.Activity;
import android.os.AsyncTask;

import app.util.DialogHelper;
import app.util.FileUtils;

import com.daltavex.bitcore.AppConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

public class ImageDownloadTask extends AsyncTask<String, Void, String> {

    public interface ImageSaveCallback {
        void onSaved(String path);
    }

    /**
     * Weak so the running task does not keep a closed activity alive.
     */
    private final WeakReference<Activity> activityRef;
    private final String url;
    private final String referer;
    private final ImageSaveCallback listener;

    public ImageDownloadTask(Activity context, String url, String referer, ImageSaveCallback l) {
        this.activityRef = new WeakReference<>(context);
        this.url = url;
        this.referer = referer;
        this.listener = l;
    }

    /**
     * Gives two lowercase hex digits per byte, zero-padded: {0x0A, 0xFF} gives "0aff". Null or
     * empty input gives null.
     */
    public static String toHex(byte[] b) {
        StringBuilder sbString = new StringBuilder();

        if ((b == null) || (b.length <= 0)) {
            return null;
        }

        for (byte bt : b) {
            // The mask removes sign extension; without it byte -1 would become "ffffffff".
            int v = bt & 0xFF;

            String strHex = Integer.toHexString(v);

            if (strHex.length() < 2) {
                sbString.append(0);
            }

            sbString.append(strHex);
        }

        return sbString.toString();
    }

    public static String detectImageExtension(byte[] headerBuffer) {
        String strFileContent = toHex(headerBuffer);
        if (strFileContent == null) return null;

        strFileContent = strFileContent.toUpperCase();

        // contains lets a signature match anywhere in the hex text, not only at its start.
        // Example: bytes 89 50 4E 47 give "89504E47", which is .png.
        if (strFileContent.contains("FFD8FF")) {
            return ".jpg";
        } else if (strFileContent.contains("89504E47")) {
            return ".png";
        } else if (strFileContent.contains("47494638")) {
            return ".gif";
        }  else if (strFileContent.contains("424D")) {
            return ".bmp";
        }

        return null;
    }

    @Override
    protected String doInBackground(String... strings) {

        Activity context = activityRef.get();
        if(context == null) {
            return "Activity 已销毁";
        }

        try {
            URL fileUrl = new URL(url);
            HttpURLConnection connection;

            connection = (HttpURLConnection) fileUrl.openConnection();
            if (referer != null) connection.setRequestProperty("Referer", referer);
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(20 * 1000);

            if (connection.getResponseCode() == 200) {
                InputStream inputStream = connection.getInputStream();

                // The sniffed header bytes are written to the file ahead of the rest of the
                // stream, so the saved file stays whole.
                byte[] header = new byte[4];
                inputStream.read(header, 0, 4);
                String ext = detectImageExtension(header);
                // Fallback order: the URL's own extension, lowercased, if AppConfig.isImageFile
                // accepts the URL, else ".jpg".
                if (ext == null) {
                    if (AppConfig.isImageFile(url)) {
                        ext = "." + FileUtils.getFileExtension(url).toLowerCase();
                    } else {
                        ext = ".jpg";
                    }
                }

                //写入文件
                String tmpPath;

                // With a callback every download overwrites the same tmpimg file. Without one, the
                // millisecond timestamp gives each save a new name.
                if (listener != null) {
                    tmpPath = AppConfig.getTmpDir() + "/tmpimg" + ext;
                } else {
                    tmpPath = AppConfig.pictureDir + "/" + (new Date()).getTime() + ext;
                }

                File file = new File(tmpPath);
                // Any file already at that path is deleted first, so the output starts from an
                // empty file.
                file.delete();
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                fileOutputStream.write(header);
                byte[] buffer = new byte[4096];
                int bytesRead;
                //将图片写入文件
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    fileOutputStream.write(buffer, 0, bytesRead);
                }
                //关闭文件流
                fileOutputStream.close();
                inputStream.close();

                String message = "图片已保存至相册：" + file.getAbsolutePath();

                // The media scan lets the gallery list the new file.
                FileUtils.notifyMediaScanner(context, file.getAbsolutePath());

                if (listener != null) {
                    listener.onSaved(tmpPath);
                }

                return message;
            } else {
                return "图片下载失败，检查网络是否正常！";
            }
        } catch (Exception e) {
            // Any exception, including a malformed URL or an IO error, becomes a message instead
            // of ending the task.
            return "保存失败！" + e.getLocalizedMessage();
        }
    }

    @Override
    protected void onPostExecute(String message) {
        Activity context = activityRef.get();
        if (context == null) {
            return;
        }

        // With a callback the message is dropped and the caller learns only the path.
        if (listener == null) {
            DialogHelper.showToastText(message);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        Activity context = activityRef.get();
        if (context == null) {
            return;
        }

        DialogHelper.showToastText("正在下载图片...");
    }
}
