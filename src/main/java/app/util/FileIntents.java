/*
 * Builds ACTION_VIEW intents for opening local files in other apps, and createOpenIntent picks the
 * builder by file extension. On Android 7.0 and later, paths become content URIs through the
 * FileProvider authority "<package>.fileProvider" and read permission is granted, with write
 * permission added for most types; earlier versions use file URIs. The two install builders first
 * check on Android 8.0 and later whether the app may request package installs. If it may not, they
 * send the user to the unknown-sources settings screen, either directly or after a dialog, and
 * return null. Callers start the returned intent themselves and must handle null.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;

import androidx.core.content.FileProvider;

import com.hjq.toast.ToastUtils;

import java.io.File;

/**
 * 打开文件工具类
 */
public class FileIntents {
    public static Intent createInstallIntentFromUri(Context context,Uri fileUri){

        // Android 8.0 权限适配
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // When this is true, control falls through and the install intent is built as on older
            // versions.
            boolean canInstall = context.getPackageManager().canRequestPackageInstalls();
            if (canInstall) {

            } else {
                // From an Activity, a confirm dialog opens the settings screen only when the user
                // clicks. Any other context starts the screen at once, with FLAG_ACTIVITY_NEW_TASK
                // because it is not an Activity, and shows a toast explaining the permission.
                if (context instanceof Activity){
                    DialogHelper.showQueryDialog((Activity) context, "安装应用需要打开未知来源权限，请去设置中开启权限", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The package: URI points the settings screen at this app's own
                            // unknown-sources toggle.
                            Uri packageURI = Uri.parse("package:"+context.getApplicationContext().getPackageName());
                            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
                            context.startActivity(intent);
                            return;
                        }
                    });
                }else{
                    Uri packageURI = Uri.parse("package:"+context.getApplicationContext().getPackageName());
                    Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    ToastUtils.show("安装应用需要打开未知来源权限，请去设置中开启权限");
                }
                // Null is returned in both branches before the user acts, so the caller gets no
                // intent and has to ask again once permission is granted.
                return null;
            }
        }

        // Below Android 8.0 no check is made, and the given URI is used unchanged.
        return createApkUriIntent(context,fileUri);
    }

    /**
     * Same flow as createInstallIntentFromUri but for a file path; the non-Activity branch reports
     * the message through DialogHelper.showToastText.
     */
    public static Intent createInstallIntent(Context context,String localPath){
        // Android 8.0 权限适配
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            boolean canInstall = context.getPackageManager().canRequestPackageInstalls();
            if (canInstall) {

            } else {
                if (context instanceof Activity){
                    DialogHelper.showQueryDialog((Activity) context, "安装应用需要打开未知来源权限，请去设置中开启权限", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Uri packageURI = Uri.parse("package:"+context.getApplicationContext().getPackageName());
                            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
                            context.startActivity(intent);
                            return;
                        }
                    });
                }else{
                    Uri packageURI = Uri.parse("package:"+context.getApplicationContext().getPackageName());
                    Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    DialogHelper.showToastText("安装应用需要打开未知来源权限，请去设置中开启权限");
                }
                return null;
            }
        }

        // Reached when installs are allowed, or on versions before 8.0.
        return createApkFileIntent(context,localPath);
    }

    public static Intent createAnyFileIntent(Context context, String localPath) {
        Intent newIntent = new Intent();
        newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        //设置intent的Action属性
        newIntent.setAction(Intent.ACTION_VIEW);

        //设置intent的data和Type属性。
        Uri data;
        //兼容版本处理
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // getUriForFile throws IllegalArgumentException when the path lies outside the roots
            // configured for that provider.
            data = FileProvider.getUriForFile(context,context.getApplicationContext().getPackageName()+".fileProvider", new File(localPath));
            // Write permission is granted as well, so the receiving app may modify the file.
            newIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            data = Uri.fromFile(new File(localPath));
        }

        // The wildcard type lets any app that views arbitrary content be offered.
        String type = "*/*";
        newIntent.setDataAndType(data, type);
        return newIntent;
    }

    public static Intent createApkUriIntent(Context context, Uri fileUri) {
        Intent newIntent = new Intent();
        newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        //设置intent的Action属性
        newIntent.setAction(Intent.ACTION_VIEW);

        //获取文件file的MIME类型
        String type = "application/vnd.android.package-archive";
        //兼容版本处理
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The URI is used as given with no FileProvider conversion, so only the read grant is
            // added on 7.0 and later, and context is not used.
            newIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        //设置intent的data和Type属性。
        newIntent.setDataAndType(fileUri, type);
        return newIntent;
    }
    public static Intent createApkFileIntent(Context context, String localPath) {
        Intent newIntent = new Intent();
        newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        //设置intent的Action属性
        newIntent.setAction(Intent.ACTION_VIEW);

        //获取文件file的MIME类型
        String type = "application/vnd.android.package-archive";
        //设置intent的data和Type属性。
        Uri data;
        //兼容版本处理
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            data = FileProvider.getUriForFile(context,context.getApplicationContext().getPackageName()+".fileProvider", new File(localPath));
            // Unlike the generic builder, only read permission is granted.
            newIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            data = Uri.fromFile(new File(localPath));
        }

        newIntent.setDataAndType(data, type);
        return newIntent;
    }

    public static Intent createAudioIntent(Context context,String audioPath) {
        Intent mIntent = new Intent(Intent.ACTION_VIEW);
        // No FLAG_ACTIVITY_NEW_TASK is set, so this intent has to be started from an Activity
        // context.
        mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mIntent.putExtra("oneshot", 0);
        mIntent.putExtra("configchange", 0);
        Uri uri;
        //兼容版本处理
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context,context.getApplicationContext().getPackageName()+".fileProvider", new File(audioPath));
            mIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(new File(audioPath));
        }

        mIntent.setDataAndType(uri, "audio/*");
        return mIntent;
    }

    public static Intent createExcelIntent(Context context, String localPath) {
        Intent newIntent = new Intent(Intent.ACTION_VIEW);
        // CATEGORY_DEFAULT matches activities that accept implicit ACTION_VIEW intents.
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri data;
        //兼容版本处理
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            data = FileProvider.getUriForFile(context,context.getApplicationContext().getPackageName()+".fileProvider", new File(localPath));
            newIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            data = Uri.fromFile(new File(localPath));
        }
        // The legacy Excel type, which createOpenIntent uses only for the "xls" extension.
        newIntent.setDataAndType(data,"application/vnd.ms-excel");
        return newIntent;
    }

    public static Intent createImageIntent(Context context, String localPath) {
        Intent newIntent = new Intent(Intent.ACTION_VIEW);
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri data;
        //兼容版本处理
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            data = FileProvider.getUriForFile(context,context.getApplicationContext().getPackageName()+".fileProvider", new File(localPath));
            newIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            data = Uri.fromFile(new File(localPath));
        }
        newIntent.setDataAndType(data,"image/*");
        return newIntent;
    }

    public static Intent createPdfIntent(Context context, String localPath) {
        Intent newIntent = new Intent(Intent.ACTION_VIEW);
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri data;
        //兼容版本处理
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            data = FileProvider.getUriForFile(context,context.getApplicationContext().getPackageName()+".fileProvider", new File(localPath));
            // Among the typed viewers, PDF alone grants read permission only.
            newIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            data = Uri.fromFile(new File(localPath));
        }
        newIntent.setDataAndType(data,"application/pdf");
        return newIntent;
    }

    public static Intent createPptIntent(Context context, String localPath) {
        Intent newIntent = new Intent(Intent.ACTION_VIEW);
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri data;
        //兼容版本处理
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            data = FileProvider.getUriForFile(context,context.getApplicationContext().getPackageName()+".fileProvider", new File(localPath));
            newIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            data = Uri.fromFile(new File(localPath));
        }
        newIntent.setDataAndType(data,"application/vnd.ms-powerpoint");
        return newIntent;
    }

    public static Intent createTextIntent(Context context, String localPath) {
        Intent newIntent = new Intent(Intent.ACTION_VIEW);
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri data;
        //兼容版本处理
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            data = FileProvider.getUriForFile(context,context.getApplicationContext().getPackageName()+".fileProvider", new File(localPath));
            newIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            data = Uri.fromFile(new File(localPath));
        }
        newIntent.setDataAndType(data,"text/plain");
        return newIntent;
    }

    public static Intent createWordIntent(Context context, String localPath) {
        Intent newIntent = new Intent(Intent.ACTION_VIEW);
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri data;
        //兼容版本处理
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            data = FileProvider.getUriForFile(context,context.getApplicationContext().getPackageName()+".fileProvider", new File(localPath));
            newIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            data = Uri.fromFile(new File(localPath));
        }
        newIntent.setDataAndType(data,"application/msword");
        return newIntent;
    }
    /**
     * 用来打开文件的Intent
     *
     * @param audioPath 路径
     */
    public static Intent createOpenIntent(Activity context, String audioPath) {
        File f = new File(audioPath);
        // A missing file gives null before any type check.
        if (!f.exists()) {
            return null;
        }
        // The extension is the text after the last dot, lower-cased. A name without a dot yields
        // the whole name, so "README" becomes "readme" and falls to the generic case, while
        // "a.MP3" becomes "mp3".
        String extName = f.getName().substring(f.getName().lastIndexOf(".") + 1).toLowerCase();
        if (extName.equals("m4a") || extName.equals("mp3") || extName.equals("mid") || extName.equals("aac")
                || extName.equals("ogg") || extName.equals("wav")) {
            // The Activity parameter lets the audio and video intents, which lack
            // FLAG_ACTIVITY_NEW_TASK, be started by the caller.
            return createAudioIntent(context, audioPath);
        } else if (extName.equals("3gp") || extName.equals("mp4")) {
            Intent videoIntent = createAudioIntent(context, audioPath);
            videoIntent.setDataAndType(videoIntent.getData(), "video/*");
            return videoIntent;
        } else if (extName.equals("jpg") || extName.equals("gif") || extName.equals("png")
                || extName.equals("jpeg")
                || extName.equals("bmp")) {
            return createImageIntent(context, audioPath);
        } else if (extName.equals("apk")) {
            // Because context is an Activity, a missing install permission takes the dialog path,
            // so an existing APK can still yield null.
            return createInstallIntent(context, audioPath);
        } else if (extName.equals("ppt")) {
            return createPptIntent(context, audioPath);
        } else if (extName.equals("xls")) {
            return createExcelIntent(context, audioPath);
        } else if (extName.equals("doc")) {
            return createWordIntent(context, audioPath);
        } else if (extName.equals("pdf")) {
            return createPdfIntent(context, audioPath);
        } else if (extName.equals("txt")) {
            return createTextIntent(context, audioPath);
        } else {
            // Any unlisted extension, such as docx or xlsx, opens with the wildcard type.
            return createAnyFileIntent(context, audioPath);
        }
    }
}
