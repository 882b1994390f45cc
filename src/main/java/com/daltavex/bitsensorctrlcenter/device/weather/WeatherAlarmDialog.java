/*
 * Builds a modeless dialog for the rain and wind-speed alarms of a weather station. Each button
 * reads the weather view's latest data and, if there is any, sends a control message with that
 * frame's kind. Switch commands send 1 for on and 0 for off, and the threshold command sends the
 * entered cm/s value times 10. Its three status TextViews are handed to DeviceViewWeather, which
 * maps the alarm sensor numbers to them, and ON_ALARM is the status that view treats as triggered.
 */
package com.daltavex.bitsensorctrlcenter.device.weather;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.daltavex.bitcore.sensormessage.SensorMessage;
import com.daltavex.bitmaker.R;
import com.daltavex.bitsensorctrlcenter.device.DeviceView;

import app.device2.BitFrameDecoder;
import app.ui.NumberInputDialog;
import app.util.DialogHelper;

import dialogs.AppDialog;

public class WeatherAlarmDialog  {
    private DeviceViewWeather weatherView;
    private AppDialog dialog;
    private View dialogView;
    private TextView rainSwitchText; // 下雨警报触发状态
    private TextView windSpeedSwitchText; // 风速警报触发状态
    private TextView windSpeedThresholdText; // 风速警报阈值


    /**
     * The TextViews are looked up here, so the getters return them as soon as the object exists,
     * before the dialog is ever shown.
     */
    public WeatherAlarmDialog(DeviceViewWeather weatherView) {
        this.weatherView = weatherView;
        Activity activity = DeviceView.uiOperation.getActivity();
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dialogView = inflater.inflate(R.layout.dialog_weather_alarm, null);
        dialog = DialogHelper.buildDialog(activity, dialogView, "警报参数设置", null, this::onDialogClick, false);
        dialog.setModal(false).setShowShadow(false); // dialog以Modeless方式打开，不显示阴影

        rainSwitchText = (TextView)dialogView.findViewById(R.id.textViewRainAlarmSwitch);
        windSpeedThresholdText = (TextView)dialogView.findViewById(R.id.textViewWindSpeedAlarmThreshold);
        windSpeedSwitchText = (TextView)dialogView.findViewById(R.id.textViewWindSpeedAlarmSwitch);

        //设置风速警报阈值
        Button buttonSetWindSpeedAlarmThreshold = (Button) dialogView.findViewById(R.id.buttonSetWindSpeedAlarmThreshold);
        buttonSetWindSpeedAlarmThreshold.setOnClickListener(this::onSetWindSpeedThresholdClick);

        // 打开风速警报
        Button buttonWindSpeedAlarmOn = (Button) dialogView.findViewById(R.id.buttonWindSpeedAlarmOn);
        buttonWindSpeedAlarmOn.setOnClickListener(this::onWindSpeedAlarmOnClick);

        // 关闭风速警报
        Button buttonWindSpeedAlarmOff = (Button) dialogView.findViewById(R.id.buttonWindSpeedAlarmOff);
        buttonWindSpeedAlarmOff.setOnClickListener(this::onWindSpeedAlarmOffClick);

        // 关闭下雨警报
        Button buttonRainAlarmOff = (Button) dialogView.findViewById(R.id.buttonRainAlarmOff);
        buttonRainAlarmOff.setOnClickListener(this::onRainAlarmOffClick);

        // 打开下雨警报
        Button buttonRainAlarmOn = (Button) dialogView.findViewById(R.id.buttonRainAlarmOn);
        buttonRainAlarmOn.setOnClickListener(this::onRainAlarmOnClick);

    }

    /**
     * Any dialog button hides the dialog without sending anything.
     */
    private void onDialogClick(DialogInterface dialog, int which) {
        hide();
    }

    /**
     * 设置风速报警阈值
     *
     * @param v 阈值
     */
    private static void setWindSpeedAlarmThreshold(BitFrameDecoder data, int v) {
        // The dialog works in cm/s and the device value is ten times the entered number, so an
        // entry of 300 is sent as 3000.
        DeviceView.uiOperation.sendMessage(SensorMessage.getControlMessage(data.getFrame().getKind(),
                BitSensorMessageWeather.CONTROLLED_NO_WIND_SPEED_ALARM_THRESHOLD, v * 10));
    }

    /**
     * 设置风速报警警
     *
     * @param view 视图
     */
    private void onSetWindSpeedThresholdClick(View view) {
        // Without data there is no frame kind to address the command to, so the click does
        // nothing.
        BitFrameDecoder data = weatherView.getData();
        if (data == null) {
            return;
        }

        Integer value = data.getIntValue(BitSensorMessageWeather.SENSOR_NO_WIND_SPEED_ALARM_THRESHOLD);
        // With no threshold reported yet, a raw 3000 is assumed, shown as 300 in the input dialog.
        if (value == null) {
            value = 3000;
        }

        // The callback keeps the data captured at click time and passes the entered number to
        // setWindSpeedAlarmThreshold.
        NumberInputDialog dialog = new NumberInputDialog(DeviceView.uiOperation.getActivity(), "风速警报阈值(cm/s)", value / 10,
                2000, 10, 10,
                hour -> WeatherAlarmDialog.setWindSpeedAlarmThreshold(data, hour));
        dialog.show(true, false, false);// 显示对话框

    }

    /**
     * The four switch handlers differ only in control number and value: wind on and off use
     * control 1, rain on and off use control 3.
     */
    private void onWindSpeedAlarmOnClick(View view) {
        BitFrameDecoder data = weatherView.getData();
        if (data == null) {
            return;
        }

        DeviceView.uiOperation.sendMessage(SensorMessage.getControlMessage(data.getFrame().getKind(),
                BitSensorMessageWeather.CONTROLLED_NO_WIND_SPEED_ALARM_SWITCH, 1));
    }


    private void onWindSpeedAlarmOffClick(View view) {
        BitFrameDecoder data = weatherView.getData();
        if (data == null) {
            return;
        }

        DeviceView.uiOperation.sendMessage(SensorMessage.getControlMessage(data.getFrame().getKind(),
                BitSensorMessageWeather.CONTROLLED_NO_WIND_SPEED_ALARM_SWITCH, 0));
    }

    private void onRainAlarmOffClick(View view) {
        BitFrameDecoder data = weatherView.getData();
        if (data == null) {
            return;
        }

        DeviceView.uiOperation.sendMessage(SensorMessage.getControlMessage(data.getFrame().getKind(),
                BitSensorMessageWeather.CONTROLLED_NO_RAIN_ALARM_SWITCH, 0));
    }


    private void onRainAlarmOnClick(View view) {
        BitFrameDecoder data = weatherView.getData();
        if (data == null) {
            return;
        }

        DeviceView.uiOperation.sendMessage(SensorMessage.getControlMessage(data.getFrame().getKind(),
                BitSensorMessageWeather.CONTROLLED_NO_RAIN_ALARM_SWITCH, 1));
    }

    /**
     * Equals the index of 触发 in the alarm switch ChoiceFields that DeviceViewWeather registers;
     * any other status clears that view's notified flag.
     */
    public static final int ON_ALARM = 2; // 触发警报中


    /**
     * Returns the view DeviceViewWeather registers for SENSOR_NO_RAIN_ALARM_SWITCH.
     */
    public TextView getRainSwitchText() {
        return rainSwitchText;
    }

    /**
     * Registered for SENSOR_NO_WIND_SPEED_ALARM_SWITCH.
     */
    public TextView getWindSpeedSwitchText() {
        return windSpeedSwitchText;
    }

    /**
     * Registered for SENSOR_NO_WIND_SPEED_ALARM_THRESHOLD.
     */
    public TextView getWindSpeedThresholdText() {
        return windSpeedThresholdText;
    }

    /**
     * 隐藏对话框。
     */
    public void hide() {
        // Called from onDialogClick, while dismiss is called from DeviceViewWeather.onDestroy.
        dialog.hide();
    }

    /**
     * 关闭对话框。
     */
    public void dismiss() {
        dialog.dismiss();
    }

    /**
     * 显示本对话框。
     */
    public void show() {
        dialog.show();
        dialog.show();
    }

}
