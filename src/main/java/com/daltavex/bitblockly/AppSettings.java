/*
 * Wraps one SharedPreferences store, taken from AppConfig.getSensorPrefs(), as a process-wide
 * singleton with typed getters and defaults for car driving, servo, sound, debug and display
 * settings. initialize must run before getInstance, which returns null until then. Later
 * initialize calls keep the first instance, and reset clears it so the next initialize builds a
 * new one. Most keys are resolved once in the constructor from string resources or written as
 * literals. The AI threshold, chart size and shoot-sound getters instead look up their keys
 * through a weakly held context on each call, and fall back to their defaults once that context is
 * gone.
 */
package com.daltavex.bitblockly;

import android.content.Context;
import android.content.SharedPreferences;

import com.daltavex.bitcore.AppConfig;
import com.daltavex.bitmaker.R;

import java.lang.ref.WeakReference;

/**
 * 集中管理应用设置，提供类型安全的配置访问接口
 * 使用方法: AppSettings.getInstance().getChartDataSize()
 */
public class AppSettings {
    private static AppSettings instance;
    private final SharedPreferences prefs;
    /**
     * Held weakly so the singleton does not keep the context alive; only the three resource-keyed
     * getters further down read it.
     */
    private final WeakReference<Context> contextRef;

    /** Preference keys that settings screens compare changed keys with. */
    public final String soundKey;
    public final String debugKey;
    public final String driveSpeedKey;
    private final String driveTimeKey;
    private final String soundVolumeKey;

    private AppSettings(Context context) {
        this.contextRef = new WeakReference<>(context);
        this.prefs = AppConfig.getSensorPrefs();
        // Resource-based keys are read here once, so the context must be able to resolve strings
        // when the instance is built.
        soundKey = context.getString(R.string.pkey_comShootSound);
        debugKey = context.getString(R.string.pkey_debugMode);
        driveSpeedKey = context.getString(R.string.pkey_carDriveSpeed);
        driveTimeKey = context.getString(R.string.pkey_carDriveTime);
        soundVolumeKey = context.getString(R.string.pkey_soundVolume);
    }

    public SharedPreferences getPreferences() {
        return prefs;
    }

    // 音量 0-100
    public int getSoundVolume() {
        return prefs.getInt(soundVolumeKey, 100);
    }

    // 小车转一周所需时间(毫秒)
    public int getDriveTime() {
        return prefs.getInt(driveTimeKey, 2000);
    }

    public void setDriveTime(int driveTime) {
        // apply() writes to disk asynchronously, but getDriveTime in the same process sees the new
        // value right away.
        prefs.edit().putInt(driveTimeKey, driveTime).apply();
    }

    // 小车转弯速度(画线时)
    public int getTurnSpeed() {
        return prefs.getInt(driveSpeedKey, 600);
    }

    // 小车原地转动速度(画线时)
    public int getPivotSpeed() {
        return prefs.getInt("carPivotSpeed", 600);
    }

    // 画线时转弯修正(死区)时间(毫秒)
    public int getDeadband() {
        return prefs.getInt("carDeadband", 50);
    }

    // 画线时每步的时间间隔(毫秒)
    public int getStepDelay() {
        return prefs.getInt("carStepDelay", 100);
    }

    // 直行速度
    public int getDefaultSpeedA() {
        return prefs.getInt("carDefaultSpeedA", 1000);
    }

    // 转弯速度
    public int getDefaultSpeedC() {
        return prefs.getInt("carDefaultSpeedC", 600);
    }

    // 右马达速度补偿
    public int getDefaultSpeed() {
        return prefs.getInt("carDefaultSpeed", 0);
    }

    // 舵机角度范围
    public int getServoMaxAngle() {
        return prefs.getInt("servoMaxAngle", 180);
    }

    public int getServoMinAngle() {
        return prefs.getInt("servoMinAngle", 0);
    }

    // 小车控制模式: 0 马达, 1 舵机
    public int getCarCtrlMode() {
        return prefs.getInt("carCtrlMode", 0);
    }

    /**
     * Stores the car control mode (0 motor, 1 servo) and tells the user which one is now in use.
     */
    public void switchMode(Context context, int mode) {
        // The mode is stored with apply() before the toast, so getCarCtrlMode reflects the switch
        // as soon as this returns; any value other than 1 is announced as motor mode.
        prefs.edit().putInt("carCtrlMode", mode).apply();
        android.widget.Toast.makeText(context, mode == 1 ? "已切换为舵机控制模式" : "已切换为马达控制模式",
                android.widget.Toast.LENGTH_SHORT).show();
    }

    public boolean isDebugMode() {
        return prefs.getBoolean(debugKey, false);
    }

    // 视频监控设备加入主界面时是否展开
    public boolean isAutoExpand() {
        return prefs.getBoolean("autoExpand", true);
    }

    public static void reset() {
        instance = null;
    }

    public static AppSettings getInstance() {
        return instance;
    }

    public static void initialize(Context context) {
        // Only the first context is kept; calling again with another context has no effect until
        // reset() runs.
        if (instance == null) {
            instance = new AppSettings(context);
        }
    }

    // 获取AI准确度阈值
    public int getAiThreshold() {
        Context context = contextRef.get();
        // When the context has been collected the key cannot be resolved, so the default is
        // returned without reading prefs.
        if (context == null) return 80; // 默认值
        return prefs.getInt(context.getString(R.string.pkey_aiThreshold), 80);
    }

    // 获取图表数据大小
    public int getChartDataSize() {
        Context context = contextRef.get();
        if (context == null) return 40; // 默认值
        return prefs.getInt(context.getString(R.string.pkey_chartDataSize), 40);
    }

    // 是否射击时声音
    public boolean isShootSoundEnabled() {
        Context context = contextRef.get();
        if (context == null) return false; // 默认值
        return prefs.getBoolean(context.getString(R.string.pkey_comShootSound), false);
    }

    // 注册偏好变化监听器
    public void registerListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        // Any exception from registration is swallowed, so a failed registration is silent to the
        // caller.
        try {
            prefs.registerOnSharedPreferenceChangeListener(listener);
        } catch (Exception e) {
        }
    }

    // 注销偏好变化监听器
    public void unregisterListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        try {
            prefs.unregisterOnSharedPreferenceChangeListener(listener);
        } catch (Exception e) {
        }
    }
}
