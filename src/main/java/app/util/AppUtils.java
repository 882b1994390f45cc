/*
 * Static Android helpers: Chinese-character detection, opening this app's settings page,
 * requesting a pinned shortcut, clipboard access, debuggable and permission checks,
 * installed-package lookup, an app version record and random alphanumeric strings. Each helper
 * takes a Context or system service per call. The only stored state is a public debuggable flag,
 * which none of these methods set.
 */
package app.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.graphics.drawable.IconCompat;

import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * App 工具类
 */
public class AppUtils {
    public static boolean containsChinese(String text) {
        // The range covers the CJK Unified Ideographs U+4E00 to U+9FA5, and find succeeds on the
        // first such character anywhere, so "abc中" is true and "" is false.
        String regEx = "[\u4e00-\u9fa5]";
        Pattern pat = Pattern.compile(regEx);
        Matcher matcher = pat.matcher(text);
        return matcher.find();
    }

    public static void openAppSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A package: URI naming this app makes the system open this app's own details screen.
        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
        intent.setData(uri);
        context.startActivity(intent);
    }

    public static boolean showNotification(Context context, int smallIconResId, String contentText, String channelId, Intent intent) {
        // Despite the name, this requests a pinned launcher shortcut rather than a notification.
        // channelId becomes the shortcut id and contentText becomes both labels. When pinning is
        // unsupported nothing happens and false is returned; otherwise true is returned once the
        // request is issued.
        if (androidx.core.content.pm.ShortcutManagerCompat.isRequestPinShortcutSupported(context)) {
            androidx.core.content.pm.ShortcutInfoCompat.Builder builder = new androidx.core.content.pm.ShortcutInfoCompat.Builder(context, channelId)
                    .setShortLabel(contentText)
                    .setLongLabel(contentText)
                    .setIcon(IconCompat.createWithResource(context, smallIconResId))
                    .setIntent(intent);

            androidx.core.content.pm.ShortcutManagerCompat.requestPinShortcut(context, builder.build(), null);
            return true;
        }
        return false;
    }

    public static boolean copyToClipboard(Context context, CharSequence text) {
        try {
            ClipboardManager clipboard = getClipboardManager(context);
            return setClipboardText(clipboard, text);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static ClipboardManager getClipboardManager(Context context) {
        return (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    public static boolean setClipboardText(ClipboardManager clipboard, CharSequence text) {
        if (clipboard != null) {
            // The clip label is always "text".
            ClipData clip = ClipData.newPlainText("text", text);
            clipboard.setPrimaryClip(clip);
            return true;
        }
        return false;
    }

    public static String getClipboardText(ClipboardManager clipboard) {
        if (clipboard != null && clipboard.hasPrimaryClip()) {
            ClipData clip = clipboard.getPrimaryClip();
            if (clip != null && clip.getItemCount() > 0) {
                // Only the first item is read, and an item with no text gives null.
                CharSequence text = clip.getItemAt(0).getText();
                return text != null ? text.toString() : null;
            }
        }
        return null;
    }

    public static boolean isDebuggable(Context context) {
        boolean debuggable = false;

        try {
            ApplicationInfo appinfo = context.getApplicationInfo();
            // Tests the FLAG_DEBUGGABLE bit, and any exception leaves the result false.
            debuggable = (appinfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return debuggable;
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        // A linear scan over the packages that the system lets this app see.
        List<PackageInfo> packageInfoListTemp = pm.getInstalledPackages(0);
        for (int i = 0; i < packageInfoListTemp.size(); i++) {
            if (packageInfoListTemp.get(i).packageName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    public static boolean lacksPermission(Context context, String permission) {
        return androidx.core.content.ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_DENIED;
    }

    public static boolean debuggable = false;
    public static class AppVersion{
        public int versionCode = 0;

        public String versionName = "";

        public static AppVersion getAppVersion(Context context) {
            // Returns null for a null context or when the lookup fails; otherwise it copies
            // versionCode and versionName from this app's PackageInfo.
            if(context == null) {
                return null;
            }

            PackageManager manager = context.getPackageManager();
            try {
                PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
                AppVersion appVersion = new AppVersion();
                appVersion.versionCode = info.versionCode;
                String appName = info.applicationInfo.loadLabel(manager).toString();
                Drawable icon = info.applicationInfo.loadIcon(manager);
                appVersion.versionName = info.versionName;
                int uid = info.applicationInfo.uid;

                return appVersion;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            return null;
        }

        public String formatWithCode() {
            // With versionName "1.2" and code 7 this gives "v1.2 (7)", and a null versionName
            // prints as "vnull".
            return "v" + versionName + " (" + versionCode + ")";
        }

        public String format() {
            return "v" + versionName + "." + versionCode;
        }
    }

    /**
     * 生成随机文字
     */
    public static String randomString(int lenth_One) {
        StringBuilder result = new StringBuilder();
        Random random = new Random();

        // Each position first chooses between a letter and a digit with even odds, so about half
        // the output is digits. A length of 0 or less yields "".
        for (int i = 0; i < lenth_One; i++) {

            //输出字母还是数字
            String charOrNum = random.nextInt(2) % 2 == 0 ? "char" : "num";

            //字符串
            if ("char".equalsIgnoreCase(charOrNum)) {
                //输出是大写字母还是小写字母
                int choice = random.nextInt(2) % 2 == 0 ? 65 : 97;
                // 65 and 97 are the codes of 'A' and 'a', so adding 0..25 yields one letter; for
                // example, 97 + 2 gives 'c'.
                result.append((char) (choice + random.nextInt(26)));
            } else if ("num".equalsIgnoreCase(charOrNum)) //数字
            {
                result.append(String.valueOf(random.nextInt(10)));
            }
        }

        return result.toString();
    }
}
