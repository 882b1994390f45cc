/*
 * Holds app-wide static settings: storage paths, locale and screen flags, preference accessors and
 * file-type checks. The constructor must run before the path getters: it loads the native library,
 * records filesDir and cacheDir, derives externalRootDir and calls initDirs(true), which sets
 * baseDir and pictureDir. initUserDir then builds the per-user folders under baseDir. Until these
 * run the path fields are null, and getters that concatenate them return strings starting with
 * "null".
 */
package com.daltavex.bitcore;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.daltavex.arxlib.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.device.AppController;
import app.store.NamedStore;
import app.store.StoreRegistry;
import app.util.AppUtils;
import app.util.FileUtils;

import net.schmizz.sshj.SSHClient;
import net.schmizz.sshj.transport.TransportException;
import net.schmizz.sshj.userauth.UserAuthException;

public class AppConfig {
    public static int bitPort = 9994;
    /**
     * Counter behind nextId; the first call returns 101.
     */
    private static int requestCounter = 100;
    public static boolean nativeReady = false;
    public static String appFolderName = "BitMake";
    public static String baseDir = null;
    public static String externalRootDir = null;
    public static String userDir = null;
    public static String bitmakeDir = null;
    public static String inventionDir = null;
    public static String firmwareDir = null;
    public static String bitPianoDir = null;
    public static String cacheDir = null;
    public static String filesDir = null;
    public static String pictureDir = null;
    public static String tempFilePath = null;
    public static int discoveryPort = 9999;
    public static boolean flagS = false;
    public static boolean debugMode = true;
    // Set when a firmware burn or EEPROM clear over the device link has ended.
    public static boolean burnFinished = false;
    // Id name of the chosen brand ("BitMake", "iMake" or a server brand); set at start-up.
    public static String brandIdName = null;
    // The chosen brand's config once read; cleared when the brand changes.
    public static com.daltavex.bittoy.BrandConfig cachedBrandConfig = null;
    private static boolean largeScreen = false;
    private static boolean english = false;
    /**
     * Null until setDisplayMetrics is called.
     */
    public static DisplayMetrics displayMetrics = null;
    /**
     * Set by the constructor; getHostApp and the preference getters depend on it having run.
     */
    private static AppController hostApp = null;

    public static native void p(SSHClient client) throws UserAuthException, TransportException;

    public static native String o();

    public static native void i();

    public static native byte e(byte b);

    public static native String x(String str);

    public AppConfig(AppController app) {
        // Loads the native library before anything else in the constructor.
        System.loadLibrary("bitlablib");
        hostApp = app;
        Context ctx = app.getContext();
        AppUtils.debuggable = AppUtils.isDebuggable(app.getContext());
        // Any locale not starting with "zh" selects English; setEnglish can override it later.
        english = !Locale.getDefault().toString().startsWith("zh");
        StoreRegistry.getInstance().register(new NamedStore("bitsensorctrlcenter"));
        filesDir = ctx.getExternalFilesDir(null).getAbsolutePath();
        cacheDir = ctx.getExternalCacheDir().getAbsolutePath();
        // Climbs at most 10 parents while the path contains "/Android" to reach the storage root.
        // Example: /storage/emulated/0/Android/data/pkg/files climbs four steps to
        // /storage/emulated/0. If 10 steps are not enough, filesDir is used instead.
        File f = ctx.getExternalFilesDir(null);
        int i = 0;
        while (i < 10 && f.getAbsolutePath().contains("/Android")) {
            f = f.getParentFile();
            i++;
        }
        externalRootDir = i < 10 ? f.getAbsolutePath() : filesDir;
        initDirs(true);
        i();
    }

    public static void setDisplayMetrics(DisplayMetrics dm) {
        displayMetrics = dm;
    }

    public static void setLargeScreen(boolean ls) {
        largeScreen = ls;
    }

    public static void setEnglish(boolean en) {
        english = en;
    }

    /**
     * Builds per-user folders under baseDir, so initDirs must have run. An empty name maps to
     * Users/_default_. When an old baseDir/BitMake exists and the user folder does not, it and
     * baseDir/device are moved into the new user folder. Later calls skip this move because the
     * user folder then exists.
     */
    public static void initUserDir(String userName) {
        // A .nomedia file in baseDir keeps media scanners from indexing the app's files.
        File nomediaFile = new File(baseDir + "/.nomedia");
        if (!nomediaFile.exists()) {
            FileUtils.touchFile(nomediaFile);
        }
        String subDir = "/Users/_default_";
        if (userName.length() > 0) {
            subDir = "/Users/" + userName;
        }
        userDir = baseDir + subDir;
        String oldPath = baseDir + "/BitMake";
        File oldDir = new File(oldPath);
        File newDir = new File(userDir);
        if (oldDir.exists() && !newDir.exists()) {
            newDir.mkdirs();
            oldDir.renameTo(new File(userDir + "/BitMake"));
            File oldPath2 = new File(baseDir + "/device");
            if (oldPath2.exists()) {
                oldPath2.renameTo(new File(userDir + "/device"));
            }
        }
        bitmakeDir = userDir + "/BitMake/BitMake";
        inventionDir = userDir + "/BitMake/Invention";
        bitPianoDir = userDir + "/BitMake/BitPiano";
        firmwareDir = userDir + "/BitMake/Firmware";
        tempFilePath = userDir + "/BitMake/temp.bitmaker";
        // Creates each missing folder; the early return only skips the last mkdirs when BitPiano
        // already exists.
        File dirFile = new File(firmwareDir);
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }
        File dirFile2 = new File(bitmakeDir);
        if (!dirFile2.exists()) {
            dirFile2.mkdirs();
        }
        File dirFile3 = new File(inventionDir);
        if (!dirFile3.exists()) {
            dirFile3.mkdirs();
        }
        File dirFile4 = new File(bitPianoDir);
        if (dirFile4.exists()) {
            return;
        }
        dirFile4.mkdirs();
    }

    /**
     * Throws when called from any thread other than the main looper's.
     */
    public static void checkMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new RuntimeException("SpeechRecognizer should be used only from the application's main thread");
        }
    }

    public static String getAiModuleDir() {
        return baseDir + "/aimodule";
    }

    public static AppController getHostApp() {
        return hostApp;
    }

    /**
     * Mode 0 is MODE_PRIVATE; the constructor also registers a store under this same name.
     */
    public static SharedPreferences getSensorPrefs() {
        return hostApp.getContext().getSharedPreferences("bitsensorctrlcenter", 0);
    }

    public static SharedPreferences.Editor getSensorPrefsEditor() {
        return getSensorPrefs().edit();
    }

    public static String getTmpDir() {
        return cacheDir + "/tmp";
    }

    /** Where files are packed before an upload. */
    public static String getUploadCachePath() {
        return cacheDir + "/upload";
    }

    public static SharedPreferences getBasicPrefs() {
        return hostApp.getContext().getSharedPreferences("bitbasic", 0);
    }

    /**
     * Leaves out the author part when authorId is 4294967295: ("Car", 7, 4294967295) gives
     * "Car-7", while ("Car", 7, 12) gives "Car-7-12".
     */
    public static String makeFileName(String title, int id, long authorId) {
        if (authorId == 4294967295L) {
            return title + "-" + id;
        }
        return title + "-" + id + "-" + authorId;
    }

    public static String getDeviceDir(String title, int id) {
        return userDir + "/device/" + title + "/" + id;
    }

    public static DisplayMetrics getDisplayMetrics() {
        return displayMetrics;
    }

    public static String getDownloadDir() {
        return cacheDir + "/download";
    }

    public static String getBluetoothDir() {
        return externalRootDir + "/bluetooth";
    }

    public static String getPublicDownloadDir() {
        return externalRootDir + "/Download";
    }

    /**
     * False without an adapter; on API 31 and later any adapter counts, while earlier versions
     * also need a non-empty adapter name.
     */
    public static boolean isBluetoothAvailable() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= 31) {
            return true;
        }
        return !TextUtils.isEmpty(adapter.getName());
    }

    /**
     * Case-sensitive, so "song.MP3" does not match.
     */
    public static boolean isAudioFile(String fileName) {
        return fileName.endsWith(".mp3") || fileName.endsWith(".wav") || fileName.endsWith(".m4a");
    }

    /** English texts are in use: true for non-Chinese locales. */
    public static boolean isEnglish() {
        return english;
    }

    public static boolean isLargeScreen() {
        return largeScreen;
    }

    public static boolean isViewableFile(String fileName) {
        return isImageFile(fileName) || fileName.endsWith(".bitlnk") || fileName.endsWith(".html");
    }

    /** Image files that are kept as they are: a vector image cannot be recompressed as a bitmap. */
    public static boolean isUncompressible(String fileName) {
        return fileName.toLowerCase().endsWith(".svg");
    }

    /**
     * Case-sensitive, unlike isUncompressible, which lowercases first: "a.SVG" fails here but
     * passes there.
     */
    public static boolean isImageFile(String fileName) {
        return fileName.endsWith(".png") || fileName.endsWith(".jpg") || fileName.endsWith(".bmp") || fileName.endsWith(".jpeg") || fileName.endsWith(".gif") || fileName.endsWith(".svg");
    }

    public static boolean isVideoFile(String fileName) {
        return fileName.endsWith(".mp4") || fileName.endsWith(".3gp") || fileName.endsWith(".mov");
    }

    /**
     * Increments before returning: 101, 102 and onward in call order.
     */
    public static int nextId() {
        int i = requestCounter + 1;
        requestCounter = i;
        return i;
    }

    /**
     * Builds the base name from the two numbers, e.g. 3 and 4 give "3_4".
     */
    public static void saveBitmapWithIndex(Context context, Bitmap bitmap, int i, int j, String string) throws Exception {
        saveBitmapToPictures(context, bitmap, i + "_" + j, string);
    }

    public static void saveBitmapToPictures(Context context, Bitmap bitmap, String fileName, String message) throws Exception {
        String cameraPath = pictureDir;
        // Appends a timestamp down to milliseconds and ".jpg", giving a name like
        // "3_4_<yyyyMMdd_HHmmss_SSS>.jpg" inside pictureDir.
        String fileName2 = fileName + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.CHINA).format(new Date()) + ".jpg";
        if (bitmap != null) {
            cameraPath = cameraPath + "/" + fileName2;
            if (FileUtils.saveBitmapAsJpeg(bitmap, cameraPath)) {
                FileUtils.notifyMediaScanner(context, cameraPath);
                throw new Exception(message + "\n" + context.getString(R.string.saved_to_dir) + cameraPath);
            }
            throw new Exception(context.getString(R.string.save_failed));
        }
        throw new Exception(context.getString(R.string.save_failed));
    }

    /**
     * True puts baseDir under filesDir and false under externalRootDir; the tmp and download
     * folders are under cacheDir either way. pictureDir is baseDir/../DCIM/bitmaker, made
     * canonical so ".." resolves, e.g. <filesDir>/DCIM/bitmaker. If that fails, the uncanonical
     * path stays.
     */
    public static void initDirs(boolean usePrivateDir) {
        if (usePrivateDir) {
            baseDir = filesDir + "/dornevia";
        } else {
            baseDir = externalRootDir + "/dornevia";
        }
        File pathFile = new File(getTmpDir());
        if (!pathFile.exists()) {
            pathFile.mkdirs();
        }
        File pathFile2 = new File(getDownloadDir());
        if (!pathFile2.exists()) {
            pathFile2.mkdirs();
        }
        pictureDir = baseDir + "/../DCIM/bitmaker";
        File pathFile3 = new File(pictureDir);
        if (!pathFile3.exists()) {
            pathFile3.mkdirs();
        }
        try {
            pictureDir = pathFile3.getCanonicalPath();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
