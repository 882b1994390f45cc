/*
 * Starts the app's shared services and serves as the AppController that the rest of the code
 * reaches through the static instance. onCreate builds the config, then sets up upgrade reporting,
 * toasts, display size and orientation, the gateway factory, the sound pool, the video proxy cache
 * and BLE. It then restores the saved alarm list from alarm.dat, registers two broadcast receivers
 * and EventBus, and starts BitMakeService. Lifecycle callbacks fill a static synchronized activity
 * stack, which backs the find/finish helpers and the top-activity queries. Alarm broadcasts become
 * entries in a capped list and are shown as notifications. onAppExit undoes this setup and writes
 * the list back to the same file; appExit runs it before finishing every activity and ending the
 * process.
 */
package com.daltavex.bitsensorctrlcenter;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.WindowManager;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.daltavex.bitblockly.ui.BitBlocklyActivity;
import com.daltavex.bitcore.AppConfig;
import com.daltavex.bitcore.LocalService;
import com.daltavex.bitmaker.R;
import com.daltavex.bitsensorctrlcenter.bitbasic.ui.ProjectBrowserActivity;
import com.daltavex.bitsensorctrlcenter.device.camera_car.AlarmReceiver;
import com.daltavex.bitsensorctrlcenter.start.SplashActivity;
import com.daltavex.bitsensorctrlcenter.website.LoginActivity;
import com.daltavex.bittoy.ToyProjectsActivity;
import com.clj.fastble.BleManager;
import com.danikula.videocache.HttpProxyCacheServer;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hjq.toast.ToastUtils;
import com.tencent.bugly.Bugly;
import com.tencent.bugly.beta.Beta;

import speech2.VoiceController;
import speech.BaiduSpeaker;

import app.dornevia.web.UserSession;
import app.dornevia.web.Downloader;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;

import app.util.DialogHelper;
import app.util.FileUtils;
import app.util.AudioHelper;

import ui.ToastStyle;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.gateway.WifiGatewayDevice;
import app.gateway.BluetoothGateway;
import app.gateway.IotGatewayMode;
import app.gateway.UsbGateway;

import com.daltavex.bitblockly.AppSettings;

import app.device.AppController;
import app.device.DeviceUiDao;

import httpclient.HttpCallback;

import app.web.CookieHelper;

/**
 * 应用入口
 */
public class BitSensorApplication extends Application implements AppController {

    /**
     * Set once in onCreate and left null if building it threw, so callers of
     * getHttpProxyCacheServer must handle null.
     */
    private static HttpProxyCacheServer httpProxyCacheServer;
    public static String currentUserPath = "";
    /**
     * Action the exported closeAppReceiver listens for; receiving it runs appExit, which ends the
     * whole process.
     */
    public static String closeAppActionName = "nousdtech.ACTION_CLOSE_3RD_APP";
    /**
     * Assigned first thing in onCreate; appExit, getContext and the static helpers that reach
     * through it depend on onCreate having run.
     */
    public static BitSensorApplication instance;
    private Intent serviceIntent;
    private DeviceUiDao dao;
    private AudioHelper soundPool;
    /**
     * Ids returned by loadSound in onCreate; each play method passes one of them to the same pool,
     * and playCloseSound reuses trashSoundId.
     */
    private int shootSoundId, alarmSoundId, trashSoundId, clickSoundId, errorSoundId, infoSoundId,
            showSoundId, slideSoundId;
    /**
     * hasNewAlarm is raised by onAlarmInfo and only cleared when a caller uses setHasNewAlarm;
     * shootMuted is read only by shootSound.
     */
    private boolean hasNewAlarm = false, shootMuted = false;
    /**
     * Kept newest first and capped at 100 entries by onAlarmInfo. onCreate replaces it with the
     * list parsed from alarm.dat, and onAppExit writes it back there.
     */
    private static List<Map<String, Object>> alarmInfoList = new ArrayList<>();
    /**
     * Runtime mode, read from the "appMode" preference in onCreate; setAppMode can store a new
     * value without changing this field.
     */
    private int appMode = 0;
    /**
     * Built in onCreate before alarmReceiver is registered, so every alarm notification opens
     * AlarmHistoryActivity when tapped.
     */
    private PendingIntent alarmPendingIntent = null;
    private OrientationEventListener orientationListener;

    /**
     * Posted on EventBus; only type 0 has an effect, which is making onEvent open
     * BitBlocklyActivity.
     */
    public static class BitBlocklyMessageEvent {
        int type;

        public BitBlocklyMessageEvent(int type) {
            this.type = type;
        }
    }

    /**
     * 强制退出系统
     */
    public static void appExit() {
        // Errors from onAppExit are swallowed so the process still exits even if saving or
        // unregistering fails halfway.
        try {
            instance.onAppExit();
        } catch (Exception e) {
        }

        // After 100 ms on the main looper, every tracked activity is finished and System.exit(0)
        // runs, even if finishing threw.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            try {
                finishAllActivity();
            } catch (Exception e10) {
            }
            System.exit(0);
        }, 100);
    }

    /**
     * 关闭Android P的隐藏API警告弹窗
     */
    private void closeAndroidPDialog() {
        // The first block only makes a hidden constructor accessible. The second gets the current
        // ActivityThread and sets its mHiddenApiWarningShown field to true, so the warning counts
        // as already shown. Failures in either block are only logged.
        try {
            Class aClass = Class.forName("android.content.pm.PackageParser$Package");
            Constructor declaredConstructor = aClass.getDeclaredConstructor(String.class);
            declaredConstructor.setAccessible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            Class cls = Class.forName("android.app.ActivityThread");
            Method declaredMethod = cls.getDeclaredMethod("currentActivityThread");
            declaredMethod.setAccessible(true);
            Object currentActivityThread = declaredMethod.invoke(null);
            Field declaredField = cls.getDeclaredField("mHiddenApiWarningShown");
            declaredField.setAccessible(true);
            declaredField.setBoolean(currentActivityThread, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Entries are added on creation, so the last element is the newest live activity; returns null
     * when nothing is tracked.
     */
    public static Activity currentActivity() {
        List<Activity> list = activityStack;
        if (list.isEmpty()) return null;
        return activityStack.get(list.size() - 1);
    }

    /**
     * Called from onActivityCreated, so every activity created after registerActivityListener ran
     * is tracked in creation order.
     */
    public void pushActivity(Activity activity) {
        activityStack.add(activity);
    }

    /**
     * Called from onActivityDestroyed only when the activity is still in the stack.
     */
    public void popActivity(Activity activity) {
        activityStack.remove(activity);
    }

    /**
     * 结束指定的Activity
     */
    public static void finishActivity(Activity activity) {
        // Removing before finish means the later onActivityDestroyed finds it gone and skips
        // popActivity; a null activity is ignored.
        List<Activity> list = activityStack;
        if (list.isEmpty()) return;
        if (activity != null) {
            activityStack.remove(activity);
            activity.finish();
        }
    }

    /**
     * 查询活动是否存活, 不管前台或后台
     */
    public static Activity findActivity(Class<?> cls) {
        // Matches the exact class only, so subclasses are not found. Iteration starts at the
        // front, so the oldest instance wins when several exist.
        Iterator<Activity> it = activityStack.iterator();
        while (it.hasNext()) {
            Activity next = it.next();
            if (next.getClass().equals(cls)) {
                return next;
            }
        }
        return null;
    }

    /**
     * 结束指定类名的Activity
     */
    public static void finishActivity(Class<?> cls) {
        List<Activity> list = activityStack;
        if (list.isEmpty()) return;
        // 遍历副本, 因为finishActivity会从栈中移除
        for (Activity activity : new ArrayList<>(list)) {
            // Every instance of exactly this class is finished, oldest first.
            if (activity.getClass().equals(cls)) {
                finishActivity(activity);
            }
        }
    }

    /**
     * 结束所有Activity
     */
    public static void finishAllActivity() {
        // Clearing right after finishing means the destroy callbacks that follow find nothing left
        // to pop.
        for (Iterator<Activity> it = activityStack.iterator(); it.hasNext(); ) {
            it.next().finish();
        }
        activityStack.clear();
    }

    /**
     * 结束当前Activity
     */
    public static void finishCurrentActivity() {
        List<Activity> list = activityStack;
        if (list.isEmpty()) return;
        // The last entry is the most recently created activity, which may differ from the one in
        // the foreground.
        finishActivity(activityStack.get(list.size() - 1));
    }

    public Activity getTopActivity() {
        List<Activity> list = activityStack;
        // Holding the list's own lock keeps the size check and the get together, so a concurrent
        // pop cannot make the index invalid in between.
        synchronized (list) {
            final int size = list.size() - 1;
            if (size < 0) {
                return null;
            }
            return list.get(size);
        }
    }

    public String getTopActivityName() {
        List<Activity> list = activityStack;
        Activity act;
        synchronized (list) {
            final int size = list.size() - 1;
            if (size < 0) {
                return null;
            }
            act = list.get(size);
        }
        // The class name is read after the lock is released; this works because the activity
        // reference was already captured inside it.
        return act.getClass().getName();
    }

    /**
     * 判断是否是主进程
     */
    public boolean isMainProcess() {
        // Finds the running-process entry with this pid and compares its name with the package
        // name. Secondary processes therefore return false, as does a missing ActivityManager or
        // an unlisted pid.
        int pid = android.os.Process.myPid();
        ActivityManager mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (mActivityManager == null) return false;
        for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager.getRunningAppProcesses()) {
            if (appProcess.pid == pid) {
                return getApplicationInfo().packageName.equals(appProcess.processName);
            }
        }
        return false;
    }

    @Override
    public int playAlarmSound(int repeatCount) {
        // Returns the stream id that stopAlarmSound needs; repeatCount is handed to the pool
        // unchanged.
        return soundPool.playSound(alarmSoundId, 1.0F, repeatCount);
    }

    @Override
    public void stopAlarmSound(int streamId) {
        soundPool.stopSound(streamId);
    }

    @Override
    public int playInfoSound() {
        return soundPool.playSound(infoSoundId, 1.0F, 0);
    }

    @Override
    public int playErrorSound() {
        return soundPool.playSound(errorSoundId, 1.0F, 0);
    }

    @Override
    public int playClickSound() {
        return soundPool.playSound(clickSoundId, 1.0F, 0);
    }

    @Override
    public int playTrashSound() {
        return soundPool.playSound(trashSoundId, 1.0F, 0);
    }

    @Override
    public int playCloseSound(float volume) {
        return soundPool.playSound(trashSoundId, volume, 0);
    }

    @Override
    public int playSlideSound(float volume) {
        return soundPool.playSound(slideSoundId, volume, 0);
    }

    @Override
    public int playShowSound(float volume) {
        return soundPool.playSound(showSoundId, volume, 0);
    }

    @Override
    public int shootSound() {
        // A muted shot still plays at volume 0, so a stream id is returned either way. Otherwise
        // the 0–100 setting is scaled: for example, 80 gives 0.8F.
        if (shootMuted) {
            return soundPool.playSound(shootSoundId, 0, 0);
        }
        return soundPool.playSound(shootSoundId, AppSettings.getInstance().getSoundVolume() / 100F, 0);
    }

    public void setGlobalShootMute(boolean mute) {
        shootMuted = mute;
    }

    @Override
    public Context getContext() {
        // Returns the static instance, which is this object once onCreate has run.
        return instance;
    }

    @Override
    public int getAppMode() {
        return appMode;
    }

    /**
     * @param update = true时, 更新运行时的模式, 否则只更新配置
     */
    @Override
    public void setAppMode(final int mode, boolean update) {
        // commit writes synchronously. onCreate reads this key at the next launch, so with update
        // false the mode only takes effect after a restart.
        AppConfig.getSensorPrefsEditor().putInt("appMode", mode).commit();
        if (update) {
            appMode = mode;
        }
    }

    @Override
    public void updatePathByCurrentUser() {
        // A logged-in user gets a directory keyed by user name; otherwise initUserDir receives an
        // empty name.
        if (UserSession.hasCookie(this)) {
            UserSession session = UserSession.load(this);
            AppConfig.initUserDir(session.getUserName());
        } else {
            AppConfig.initUserDir("");
        }
    }

    @Override
    public boolean getHasNewAlarm() {
        return hasNewAlarm;
    }

    @Override
    public void setHasNewAlarm(boolean value) {
        hasNewAlarm = value;
    }

    public static List<Map<String, Object>> getAlarmInfoDataList() {
        return alarmInfoList;
    }

    /**
     * Exported, so broadcasts from outside the app can trigger appExit; intents without an action
     * are ignored.
     */
    private final BroadcastReceiver closeAppReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            if (action.equals(closeAppActionName)) {
                appExit();
            }
        }
    };

    private final BroadcastReceiver alarmReceiver =
            new AlarmReceiver() {
                @Override
                public void onAlarmConfig(String str) {
                    // The text is split into lines and each line into space-separated fields. A
                    // lone "ERROR" shows a failure toast and stops. The first "sysinfo" line with
                    // at least three comma values is shown, and then the method returns. Lines
                    // starting with anything else are skipped.
                    String[] split = str.split("\n");
                    for (String line : split) {
                        String[] fields = line.split(" ");
                        if (fields.length == 1) {
                            if (fields[0].equals("ERROR")) {
                                DialogHelper.showToastText("获取信息失败, 请重试！");
                                return;
                            }
                        } else if (fields[0].equals("sysinfo")) {
                            String[] values = fields[1].split(",");
                            // For example, "sysinfo 1024,512,256" yields only the three memory
                            // lines. Six or more values also add reboot, reconnect and
                            // latest-alarm times.
                            if (values.length >= 3) {
                                StringBuilder sb = new StringBuilder();
                                sb.append("最大内存：");
                                sb.append(values[0]);
                                sb.append(" B\n");
                                sb.append("申请内存：");
                                sb.append(values[1]);
                                sb.append(" B\n");
                                sb.append("可用内存：");
                                sb.append(values[2]);
                                sb.append(" B");
                                if (values.length >= 6) {
                                    sb.append("\n");
                                    // Values 3–5 are read as epoch milliseconds. A value that does
                                    // not parse stays 0, and 0 or a negative value prints the
                                    // "none" text instead of a date.
                                    long rebootTime = 0;
                                    try {
                                        rebootTime = Long.parseLong(values[3]);
                                    } catch (Exception e2) {
                                    }
                                    sb.append("系统重启：");
                                    if (rebootTime <= 0) {
                                        sb.append("未重启");
                                    } else {
                                        sb.append(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault()).format(new Date(rebootTime)));
                                    }
                                    sb.append("\n");
                                    long reconnectTime = 0;
                                    try {
                                        reconnectTime = Long.parseLong(values[4]);
                                    } catch (Exception e3) {
                                    }
                                    sb.append("掉线重连：");
                                    if (reconnectTime <= 0) {
                                        sb.append("未重连");
                                    } else {
                                        sb.append(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault()).format(new Date(reconnectTime)));
                                    }
                                    sb.append("\n");
                                    long alarmTime = 0;
                                    try {
                                        alarmTime = Long.parseLong(values[5]);
                                    } catch (Exception e4) {
                                    }
                                    sb.append("最新警报：");
                                    if (alarmTime <= 0) {
                                        sb.append("无警报");
                                    } else {
                                        sb.append(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault()).format(new Date(alarmTime)));
                                    }
                                }
                                DialogHelper.showToastTextWithLength("服务器系统信息\n" + sb.toString(), 0, 1);
                                return;
                            }
                        }
                    }
                }

                @Override
                public void onAlarmInfo(String[] strArr) {
                    // strArr needs at least time, server and info. A missing or non-numeric fourth
                    // entry is caught and leaves the id at 100.
                    int notificationId = 100;
                    String time = strArr[0];
                    String server = strArr[1];
                    String info = strArr[2];
                    try {
                        notificationId = Integer.parseInt(strArr[3]);
                    } catch (Exception e) {
                    }
                    HashMap hashMap = new HashMap();
                    hashMap.put("server", "设备：" + server);
                    hashMap.put("time", "时间：" + time);
                    // quoteReplacement backslash-escapes each $, so the pattern matches the
                    // literal text "$@$": "door$@$open" becomes "door\nopen". The notification
                    // below still shows the raw info.
                    hashMap.put("info", info.replaceAll(Matcher.quoteReplacement("$@$"), "\n"));
                    // The newest entry goes to the front. When the list reaches 101 entries, the
                    // last (oldest) one is dropped, keeping the cap at 100.
                    alarmInfoList.add(0, hashMap);
                    if (alarmInfoList.size() > 100) {
                        alarmInfoList.remove(alarmInfoList.size() - 1);
                    }
                    // alarmLooping defaults to true, which makes the notification insistent.
                    boolean loop = AppConfig.getSensorPrefs().getBoolean("alarmLooping", true);
                    showAlarmNotification(notificationId, info, "比特创造 警报", server + ": " + info, loop, alarmPendingIntent);
                    setHasNewAlarm(true);
                }
            };

    public void stopLocalService() {
        // serviceIntent is assigned only near the end of onCreate, so both service methods depend
        // on onCreate having finished.
        stopService(serviceIntent);
    }

    public void startLocalService() {
        // From API 26, a background start must use startForegroundService, and the service is then
        // expected to call startForeground.
        if (Build.VERSION.SDK_INT >= 26) {
            startForegroundService(serviceIntent);
        } else {
            startService(serviceIntent);
        }
    }

    /**
     * Delivered on the main thread. NEW_TASK is needed because the activity is started from the
     * application context rather than from an activity.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final BitBlocklyMessageEvent messageEvent) {
        if (messageEvent.type == 0) {
            Log.i("blkrun", "BitBlocklyActivityMessageEvent reply 0");
            Intent intent = new Intent(BitSensorApplication.this, BitBlocklyActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            BitSensorApplication.this.startActivity(intent);
        }
    }

    /**
     * Synchronized wrapper over a LinkedList; list order is creation order, and callbacks from any
     * thread can touch it.
     */
    private static final List<Activity> activityStack = Collections.synchronizedList(new LinkedList<Activity>());

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Built first because the later steps read preferences, temp and user directories, and
        // display settings through AppConfig.
        new AppConfig(this);
        //初始话bugly
        Beta.autoInit = true;//自动初始化开关
        Beta.autoDownloadOnWifi = true;//WiFi下自动下载开关

        // Limits which activities may show the upgrade prompt to these four.
        Beta.canShowUpgradeActs.add(SplashActivity.class);
        Beta.canShowUpgradeActs.add(ToyProjectsActivity.class);
        Beta.canShowUpgradeActs.add(ProjectBrowserActivity.class);
        Beta.canShowUpgradeActs.add(LoginActivity.class);

        Bugly.init(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);

        closeAndroidPDialog();//关闭Android P的隐藏API警告弹窗

        // Registered before any activity exists, so the stack and the started counter see every
        // activity from launch on.
        registerActivityListener();

        CookieHelper.clearCache(this);

        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();

        ToastUtils.init(this);
        ToastUtils.initStyle(new ToastStyle());

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        if (windowManager != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getRealMetrics(metrics);
            AppConfig.setDisplayMetrics(metrics);

            // For example, 1080x1920 counts as large because one side exceeds 1600, while 800x1280
            // does not. A large screen at 160 dpi or lower is fixed as landscape without asking
            // the sensor.
            boolean largeScreen = metrics.heightPixels > 1600 || metrics.widthPixels > 1600;
            AppConfig.setLargeScreen(largeScreen);

            if (metrics.densityDpi <= 160 && AppConfig.isLargeScreen()) {
                landscape = true;
            } else {
                startOrientationChangeListenerOnce();
            }
        }

        // Runs after AppConfig exists, so the user directory is set before later code uses
        // AppConfig paths.
        updatePathByCurrentUser();

        appMode = AppConfig.getSensorPrefs().getInt("appMode", 0);

        //设备网关实现
        LocalService.setServiceFactory((type, context, device) -> {
            // Type 1 selects IotGatewayMode, 2 Bluetooth and 3 USB; any other value, including 0,
            // falls through to the WiFi gateway.
            if (type == 1) {
                return IotGatewayMode.getInstance(context, device);
            } else if (type == 2) {
                return BluetoothGateway.getInstance(context, device);
            } else if (type == 3) {
                return UsbGateway.getInstance(context, device);
            }
            return WifiGatewayDevice.getInstance(context, device);
        });

        VoiceController.appKey = "";
        VoiceController.appSecret = "";
        // Speech synthesis uses the same cloud app as recognition; its offline models go to the cache.
        BaiduSpeaker.apiKey = VoiceController.appKey;
        BaiduSpeaker.secretKey = VoiceController.appSecret;
        BaiduSpeaker.cacheDir = getCacheDir().getAbsolutePath();

        AppSettings.initialize(this);

        dao = new DeviceUiDao(this);
        // Every sound id comes from this single pool, so the play methods fail if called before
        // this point runs.
        soundPool = new AudioHelper(this, 4);
        shootSoundId = soundPool.loadSound(R.raw.shoot);
        alarmSoundId = soundPool.loadSound(R.raw.alarm1);
        clickSoundId = soundPool.loadSound(R.raw.click);
        trashSoundId = soundPool.loadSound(R.raw.trash);
        errorSoundId = soundPool.loadSound(R.raw.bdspeech_recognition_error);
        infoSoundId = soundPool.loadSound(R.raw.bdspeech_recognition_start);
        showSoundId = soundPool.loadSound(R.raw.show);
        slideSoundId = soundPool.loadSound(R.raw.slide);

        try {
            // Reuses a server already held in the static field and creates one only when none
            // exists.
            HttpProxyCacheServer proxy = getHttpProxyCacheServer();
            if (proxy == null) {
                proxy = newHttpProxyCacheServer();
                httpProxyCacheServer = proxy;
            }
            httpProxyCacheServer = proxy;
        } catch (Exception e) {
            e.printStackTrace();
            httpProxyCacheServer = null;
        }

        //蓝牙初始化
        BleManager.getInstance().init(this);
        BleManager.getInstance().enableLog(false);

        //读取以前的警报信息
        File cfile = new File(AppConfig.getTmpDir() + "/alarm.dat");
        // The whole file is read and parsed as a JSON list of maps. On an exception, the list
        // keeps its current value; a null result, which Gson returns for an empty file, becomes an
        // empty list.
        if (cfile.exists()) {
            try {
                StringBuilder content = new StringBuilder();
                BufferedReader cpfile = new BufferedReader(new FileReader(cfile));
                String tline = "";
                while ((tline = cpfile.readLine()) != null) {
                    content.append(tline);
                    content.append("\n");
                }
                Gson gson = new Gson();
                alarmInfoList = gson.fromJson(content.toString(), new TypeToken<List<Map<String, Object>>>() {
                }.getType());
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (alarmInfoList == null) {
                alarmInfoList = new ArrayList<>();
            }
        }

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClass(this, com.daltavex.bitsensorctrlcenter.AlarmHistoryActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 1 keeps this PendingIntent separate from others in the app; FLAG_IMMUTABLE
        // is required from API 31.
        alarmPendingIntent = PendingIntent.getActivity(this, 1, intent,
                PendingIntent.FLAG_IMMUTABLE);

        // Alarm broadcasts are accepted only from inside the app, while the close action is
        // exported so it can arrive from outside.
        registerReceiver(alarmReceiver, new IntentFilter("BROADCAST_ALARM_MESSAGE"),
                Context.RECEIVER_NOT_EXPORTED);
        registerReceiver(closeAppReceiver, new IntentFilter(closeAppActionName),
                Context.RECEIVER_EXPORTED);

        // The guard avoids the exception EventBus throws when the same subscriber is registered
        // twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        serviceIntent = new Intent(this, BitMakeService.class);
        startLocalService();
    }

    public void showNormalNotification(int id, String title, String content, PendingIntent pendingIntent) {
        try {
            // Uses the same channel id as the alarm notifications. Auto-cancel plus not ongoing
            // lets the user dismiss it, and only-alert-once keeps re-posting the same id silent.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "com.daltavex.bitmake");
            builder.setContentIntent(pendingIntent)
                    .setTicker("比特创造提示")
                    .setContentTitle(title)
                    .setContentText(content)
                    .setDefaults(0xffffffff)
                    .setAutoCancel(true)
                    .setOngoing(false)
                    .setOnlyAlertOnce(true);
            if (Build.VERSION.SDK_INT < 21) {
                builder.setSmallIcon(R.mipmap.ic_launcher);
            } else {
                builder.setSmallIcon(R.drawable.ic_bitblockly_white_24dp);
            }

            Notification notification = builder.build();
            // The insistent flag is cleared so the sound plays once and does not repeat.
            notification.flags &= ~Notification.FLAG_INSISTENT;
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.notify(id, notification);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showAlarmNotification(int id, String ticker, String title, String content,
                                      boolean loop, PendingIntent pendingIntent) {
        try {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "com.daltavex.bitmake");
            // Ongoing keeps the alarm in the shade until it is tapped (auto-cancel) or cancelled
            // through cancelNotification.
            builder.setContentIntent(pendingIntent)
                    .setTicker(ticker)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setDefaults(0xffffffff)
                    .setAutoCancel(true)
                    .setOngoing(true)
                    .setLights(0xff00, 200, 200);
            if (Build.VERSION.SDK_INT < 21) {
                builder.setSmallIcon(R.mipmap.ic_launcher);
            } else {
                builder.setSmallIcon(R.drawable.ic_bitblockly_white_24dp);
            }

            Notification notification = builder.build();
            // When set, FLAG_INSISTENT repeats the sound until the notification is cancelled or
            // opened.
            if (loop) {
                notification.flags |= Notification.FLAG_INSISTENT;
            } else {
                notification.flags &= ~Notification.FLAG_INSISTENT;
            }

            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.notify(id, notification);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private HttpProxyCacheServer newHttpProxyCacheServer() {
        // The cap is 1024*1024*1024 = 1073741824 bytes (1 GiB), which still fits in an int.
        return new HttpProxyCacheServer.Builder(this)
                .maxCacheSize(1024 * 1024 * 1024)
                .build();
    }

    public static HttpProxyCacheServer getHttpProxyCacheServer() {
        return httpProxyCacheServer;
    }

    /**
     * Decided once at startup: by the screen check in onCreate, by a single sensor reading, or
     * left false.
     */
    private boolean landscape = false;

    private void startOrientationChangeListenerOnce() {
        // The setting is 0 when auto-rotate is off, so the app assumes portrait and starts no
        // listener.
        int screen = Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        if (screen == 0) {
            // 禁止旋转显示, 竖屏
            landscape = false;
            return;
        }

        // 当前可以旋转方向
        orientationListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int rotation) {
                // Angles in the range 46–135 or 226–315 mean landscape. For example, 90 gives true
                // and 180 gives false; an unknown value of -1 (device lying flat) gives false.
                landscape = false;

                if (((rotation > 45) && (rotation <= 135))) {
                    landscape = true;
                } else if (((rotation > 225) && (rotation <= 315))) {
                    landscape = true;
                }
                // 获取一次即可判断横竖屏
                orientationListener.disable();
            }
        };
        orientationListener.enable();
        // A fallback stop after 500 ms, in case no reading arrives; landscape then stays false.
        new Handler(Looper.getMainLooper()).postDelayed(() -> orientationListener.disable(), 500);
    }

    /**
     * 查看是否横屏
     */
    @Override
    public boolean isAppLandscape() {
        return landscape;
    }

    /**
     * 退出应用
     */
    public void onAppExit() {
        Log.d("BitSensorApp", "onAppExit");

        // EventBus is unregistered first, so onEvent can no longer start activities while the app
        // shuts down.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        // Written as JSON to the same alarm.dat path that onCreate reads at the next launch.
        String jsonString = new Gson().toJson(alarmInfoList);
        try {
            BufferedWriter out =
                    new BufferedWriter(new FileWriter(AppConfig.getTmpDir() + "/alarm.dat"));
            out.write(jsonString);
            out.flush();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        //注销警报广播
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is already
            // gone, so a second exit call does not fail here.
            unregisterReceiver(alarmReceiver);
        } catch (IllegalArgumentException e) {
        }
        try {
            unregisterReceiver(closeAppReceiver);
        } catch (IllegalArgumentException e) {
        }

        // Stops BitMakeService, which startLocalService launched at the end of onCreate.
        stopLocalService();

        FileUtils.deleteMatchingFiles(AppConfig.getTmpDir(), ".apk:.bitapp:.zip:.imake:uploadTmp.jpg:media_tmp.*");
    }

    @Override
    public DeviceUiDao getDAO() {
        return dao;
    }

    @Override
    public int getDeviceGatewayType() {
        // Defaults to 2. When the type is 2 but the device has no Bluetooth adapter, 0 is returned
        // instead; other stored values pass through unchanged.
        int gatewayType = AppConfig.getSensorPrefs().getInt("gatewayType", 2);
        if (gatewayType == 2) {
            if (BluetoothAdapter.getDefaultAdapter() == null) {
                gatewayType = 0;
            }
        }
        return gatewayType;
    }

    private void registerActivityListener() {
        this.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                BitSensorApplication.this.pushActivity(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // Counts started activities. When switching inside the app, the next activity
                // starts before the previous one stops, so the count briefly reaches 2.
                startedCount++;
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // The count is 1 only when this is the sole started activity, which is typically
                // at first launch or when the app returns from the background. A browser resumed
                // from inside the app sees 2 and posts no refresh.
                if (startedCount == 1) {
                    if (activity instanceof ProjectBrowserActivity || activity instanceof ToyProjectsActivity) {
                        EventBus.getDefault().post(new BitBlocklyActivity.RefreshEvent());
                    }
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedCount--;
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // 在onActivityCreated时入栈, 而destory时出栈
                if (BitSensorApplication.activityStack.contains(activity)) {
                    // Activities already removed by finishActivity or finishAllActivity fail the
                    // contains check and are skipped.
                    BitSensorApplication.this.popActivity(activity);
                }
            }

            // One counter per callback object; only the single listener registered in onCreate
            // uses it.
            private int startedCount = 0;

        });
    }

    @Override
    public void cancelNotification(int id) {
        // Returns early when the service is unavailable. A negative id cancels all of this app's
        // notifications; 0 or more cancels only that id.
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;

        if (id >= 0) {
            manager.cancel(id);
        } else {
            manager.cancelAll();
        }
    }

    public static void logoutUser(Activity activity) {
        // When logged in, the server logout runs asynchronously and the toast appears at once. The
        // remaining steps run in onFinish.
        if (Downloader.isLoggedIn(activity)) {
            Downloader.exitStudent(new HttpCallback() {
                @Override
                public void onFinish() {
                    activity.sendBroadcast(new Intent("CLOSE_CONNECTION_ACTION_STRING"));
                    // The session is loaded before the cookie is removed, so the user name can
                    // still be read and passed to SplashActivity.
                    UserSession session = UserSession.load(activity);
                    Downloader.removeCookie(activity);
                    Intent intent = new Intent(activity, SplashActivity.class);
                    intent.putExtra("userName", session.getUserName());
                    activity.startActivity(intent);
                    activity.overridePendingTransition(0, R.anim.push_left_out);
                }
            });
            DialogHelper.showToastText("正在注销,请等待...");
        } else {
            // Without a login, SplashActivity opens at once with the same exit animation and no
            // user name.
            activity.startActivity(new Intent(activity, SplashActivity.class));
            activity.overridePendingTransition(0, R.anim.push_left_out);
        }
    }
}
