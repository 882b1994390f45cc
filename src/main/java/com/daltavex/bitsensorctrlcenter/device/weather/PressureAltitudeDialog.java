/*
 * Shows a modeless dialog with the current pressure in kPa and the altitude relative to a
 * zero-point pressure in Pa. While the dialog is shown, a Timer posts refreshTask to the main
 * thread once a second. refreshTask decodes the weather view's latest pressure reading and updates
 * both displays. The two buttons set the zero point to 101325 Pa or to the current reading, and
 * setPressureZero saves it under "zeroPressure" so the constructor can restore it.
 */
package com.daltavex.bitsensorctrlcenter.device.weather;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.daltavex.bitcore.AppConfig;
import com.daltavex.bitmaker.R;
import com.daltavex.bitsensorctrlcenter.device.DeviceView;
import com.daltavex.bitsensorctrlcenter.utils.ui.DashboardViewPrimary;

import java.util.Timer;
import java.util.TimerTask;

import app.device2.BitFrameDecoder;
import app.util.DialogHelper;

import dialogs.AppDialog;

import view.PressureField;

public class PressureAltitudeDialog  {
    private DeviceViewWeather weatherView;
    private AppDialog dialog;

    private DashboardViewPrimary pressureDashboard; // 气压仪表板

    private TextView altitudeText;// 高度文本
    private TextView pressureZeroText;// 零点气压文本

    private Timer refreshTimer;// 刷新定时器

    // 零点气压(Pa)
    private int pressureZero = 101325;

    /**
     * 事件处理
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    /**
     * 刷新任务
     */
    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            // Runs on the main thread through uiHandler; pressure is in Pa and shown in kPa, so
            // 101325 appears as 101.325, and with no data it is 0.
            int currentPressure = getCurrentPressure();
            // 修改显示当前大气压
            pressureDashboard.setRealTimeValue(currentPressure / 1000f);
            // The int cast truncates the altitude toward zero before it is displayed.
            int altitude = (int) PressureField.altitudeFromPressure(pressureZero, currentPressure);
            // 显示相对高度
            altitudeText.setText(String.valueOf(altitude));
        }
    };

    /**
     * pressureZeroText must be found before setPressureZero runs at the end, because that method
     * writes to it; restoring also commits the value it just read back to the preferences.
     */
    public PressureAltitudeDialog(DeviceViewWeather weatherView) {
        this.weatherView = weatherView;
        Activity activity = DeviceView.uiOperation.getActivity();
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogView = inflater.inflate(R.layout.dialog_weather_altitude, null);
		// Any dialog button closes the dialog through onDialogClick, which hides it and stops the
		// timer.
		dialog = DialogHelper.buildDialog(activity, dialogView, "大气压与高度", null, this::onDialogClick, false);
        dialog.setModal(false).setShowShadow(false); // dialog以Modeless方式打开

        Button buttonSetPressureSea = (Button) dialogView.findViewById(R.id.buttonSetPressureSea);
        buttonSetPressureSea.setOnClickListener(this::onSetSeaPressureClick);

        Button buttonSetPressureCurrent = (Button) dialogView.findViewById(R.id.buttonSetPressureCurrent);
        buttonSetPressureCurrent.setOnClickListener(this::onSetCurrentPressureClick);

        // 设置大气压显示
        pressureDashboard = (DashboardViewPrimary) dialogView.findViewById(R.id.dashboardViewPressure);
        pressureDashboard.setRange(96, 106, 5, 10);
        pressureDashboard.setHeaderText("当前大气压(kPa)");

        altitudeText = (TextView)dialogView.findViewById(R.id.textViewRelAltitude);
        pressureZeroText = (TextView)dialogView.findViewById(R.id.textViewPressureZero);

        // 读取保存的零点气压，默认为101325
        setPressureZero(AppConfig.getSensorPrefs().getInt("zeroPressure", 101325));
    }

    /**
     * 获取当前大气压，单位Pa
     * @return 当前大气压，单位Pa,失败的话，返回0
     */
    private int getCurrentPressure(){
        // Decodes the same raw value AtmosPressureSensor shows and truncates it to Pa: raw 0x0020
        // gives 75.0027 kPa, returned as 75002.
        BitFrameDecoder data = weatherView.getData();
        int currentPressure = 0;
        if (data != null) {
            Integer value = data.getIntValue(BitSensorMessageWeather.SENSOR_NO_ATMOS_PRESSURE);
            if(value!=null){
                double pres= AtmosPressureSensor.decodePressure(value);
                currentPressure = (int) (pres*1000);
            }
        }
        return currentPressure;
    }

    /**
     * Dialog中按钮处理
     * @param dialog dialog
     * @param which 按了那个按钮
     */
    private void onDialogClick(DialogInterface dialog, int which) {
        hide();
    }

    /**
     * 设置当前大气压为海拔0米的大气压
     * @param view 触发视图
     */
    private void onSetSeaPressureClick(View view) {
        // 设置零点气压为海平面
        setPressureZero(101325);
    }

    /**
     * 设置当前大气压为高度的大气压
     * @param view 触发视图
     */
    private void onSetCurrentPressureClick(View view) {
        // 设置零点气压为当前气压
        int currentPressure = getCurrentPressure();
        // A result of 0 means no reading, so the stored zero point stays as it was; any decoded
        // reading is at least 30000 Pa.
        if (currentPressure > 0) {
            setPressureZero(currentPressure);
        }
    }

    /**
     * 隐藏对话框。
     */
    public void hide() {
        // 关闭定时器
        if (refreshTimer != null) {
            // Stopping the timer on hide keeps refreshTask from updating views that are not on
            // screen; show starts a new timer.
            refreshTimer.cancel();
            refreshTimer = null;
        }
        dialog.hide();
    }

    /**
     * 关闭对话框。
     */
    public void dismiss() {
        // 关闭定时器
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
        dialog.dismiss();
    }

    /**
     * 设置参考零点气压
     * @param pressure 大气压
     */
    public void setPressureZero(int pressure) {
        // The value is saved on every call, including the restore from the constructor.
        pressureZero = pressure;
        pressureZeroText.setText(String.valueOf(pressure));
        // 保存参考零点
        AppConfig.getSensorPrefsEditor()
                .putInt("zeroPressure", pressureZero)
                .commit();

    }

    /**
     * 显示本对话框。
     */
    public void show() {
        dialog.show();
        dialog.show();

        // 开始定时刷新当前气压; a timer left from an earlier show() is stopped first
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
        refreshTimer = new Timer();
        // The TimerTask runs on the Timer's own thread, so it only posts refreshTask to the
        // main-thread handler; the first run comes after 1000 ms, then one every 1000 ms.
        refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                uiHandler.post(refreshTask);
            }
        }, 1000, 1000);

    }

}
