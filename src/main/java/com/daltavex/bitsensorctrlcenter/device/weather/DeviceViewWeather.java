/*
 * Shows a weather station on screen. The constructor registers formatters for ten sensor numbers.
 * onInitView inflates the layout, builds the alarm and pressure-altitude dialogs and maps sensor
 * numbers to TextViews, and onReceiveData reacts to each update. When a rain or wind-speed alarm
 * switch reports the triggered state, a system notification is posted once, and not again until
 * the status leaves that value. Buttons send a control message to reset rainfall or open the
 * dialogs, and onDestroy dismisses both dialogs and clears notifications.
 */
package com.daltavex.bitsensorctrlcenter.device.weather;

import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.daltavex.bitcore.AppConfig;
import com.daltavex.bitcore.sensormessage.SensorMessage;
import com.daltavex.bitmaker.R;
import com.daltavex.bitremote.xmpp.msgtask.AlarmTask;
import com.daltavex.bitsensorctrlcenter.device.DeviceView;
import com.daltavex.bitsensorctrlcenter.utils.ui.DashboardViewPrimary;

import app.device2.BitFrameDecoder;
import app.util.DialogHelper;

import view.ChoiceField;
import view.ScaledField;
import view.TextField;

public class DeviceViewWeather extends DeviceView {
    /**
     * Obtained in the constructor and used only in onDestroy to cancel notifications.
     */
    private NotificationManager mNotificationManager = null; // 获取通知管理器
    private TextView textViewHumidity = null;// 湿度
    private TextView textViewAtmosPressure = null;// 大气压
    private TextView textViewLightLevel = null;// 光照度
    private TextView textViewWindSpeed = null;// 风速
    private TextView textViewWindOrient = null;// 风向
    private TextView textViewRain = null;// 雨量

    private DashboardViewPrimary dashboardView = null;// 仪表

    private WeatherAlarmDialog weatherAlarmDialog = null; // 气象站警报界面
    private PressureAltitudeDialog weatherHeightDialog = null; // 气象站高度界面

    /**
     * These flags make each alarm notify once per trigger: they are set when a notification goes
     * out and cleared by any other status.
     */
    private boolean rainAlarmIsActive = false; // 下雨警报是否已经激活（已提醒）
    private boolean windSpeedAlarmIsActive = false; // 风速警报是否已经激活（已提醒）

    public DeviceViewWeather(String addr) {
        super(addr);

        // Set to 7; exactly the first seven items below are added with show(), wind speed through
        // wind direction, and the three alarm items are not.
        sensorChartCount = 7;

        addSensorItem(new ScaledField(BitSensorMessageWeather.SENSOR_NO_WIND_SPEED, "风速", "m/s", 1000.0).show());
        addSensorItem(new ScaledField(BitSensorMessageWeather.SENSOR_NO_RAIN, "降雨量", "mm", 10.0).show());
        addSensorItem(new TextField(BitSensorMessageWeather.SENSOR_NO_LIGHT_LEVEL, "光照度", "%").show());
        addSensorItem(new TextField(BitSensorMessageWeather.SENSOR_NO_TEMP, "环境温度", "℃").show());
        addSensorItem(new TextField(BitSensorMessageWeather.SENSOR_NO_RH, "环境湿度", "%").show());
        addSensorItem(new AtmosPressureSensor(BitSensorMessageWeather.SENSOR_NO_ATMOS_PRESSURE, "大气压").show());
        addSensorItem(new ChoiceField(BitSensorMessageWeather.SENSOR_NO_WIND_ORIENT, "风向",
                new String[]{"东南", "正东", "东北", "正北", "西北", "正西", "西南", "正南"}).show());
        // This raw value is the one WeatherAlarmDialog shows divided by 10 as cm/s and sends back
        // multiplied by 10.
        addSensorItem(new ScaledField(BitSensorMessageWeather.SENSOR_NO_WIND_SPEED_ALARM_THRESHOLD, "风速警报阈值", "m/s", 1000.0));
        // The labels put 触发 at index 2, the value WeatherAlarmDialog.ON_ALARM that onReceiveData
        // treats as a triggered alarm.
        addSensorItem(new ChoiceField(BitSensorMessageWeather.SENSOR_NO_WIND_SPEED_ALARM_SWITCH, "风速警报", new String[]{"关", "开", "触发"}));
        addSensorItem(new ChoiceField(BitSensorMessageWeather.SENSOR_NO_RAIN_ALARM_SWITCH, "下雨警报", new String[]{"关", "开", "触发"}));

        // cancelAll in onDestroy removes every notification this app has shown, not only this
        // station's alarms.
        mNotificationManager = (NotificationManager) DeviceView.uiOperation.getContext().getSystemService(Context.NOTIFICATION_SERVICE);// 获取通知管理器
    }

    /**
     * Dismissing also stops the pressure dialog's refresh timer; both dialogs are null until
     * onInitView runs, hence the checks.
     */
    @Override
    public void onDestroy() {
        if (weatherAlarmDialog != null) {
            weatherAlarmDialog.dismiss();
            weatherAlarmDialog = null;
        }
        if (weatherHeightDialog != null) {
            weatherHeightDialog.dismiss();
            weatherHeightDialog = null;
        }
        mNotificationManager.cancelAll();
        super.onDestroy();
    }

    @Override
    protected int getViewResourceId() {
        return R.layout.device_weather;
    }

    @Override
    protected void onInitView(View view) {
        // The dialogs must exist before the sensorViews entries below, which take TextViews from
        // the alarm dialog.
        weatherAlarmDialog = new WeatherAlarmDialog(this);
        weatherHeightDialog = new PressureAltitudeDialog(this);

        textViewHumidity = (TextView) view.findViewById(R.id.textViewHumidity);
        textViewAtmosPressure = (TextView) view.findViewById(R.id.textViewAtmosPressure);
        textViewLightLevel = (TextView) view.findViewById(R.id.textViewLightLevel);
        textViewWindSpeed = (TextView) view.findViewById(R.id.textViewWindSpeed);
        textViewWindOrient = (TextView) view.findViewById(R.id.textViewWindOrient);
        textViewRain = (TextView) view.findViewById(R.id.textViewRain);

        // 复位雨量
        ImageView buttonRainReset = (ImageView) view.findViewById(R.id.buttonRainReset);

        // 报警设置
        ImageView buttonAlarmSetting = (ImageView) view.findViewById(R.id.buttonAlarmSetting);

        // 风级说明
        ImageView imageViewWindInfo = (ImageView) view.findViewById(R.id.imageViewWindInfo);
        // Shows a fixed wind-force reference table and reads no sensor value.
        imageViewWindInfo.setOnClickListener(v -> DialogHelper.showTextMessageWithTitle(DeviceView.uiOperation.getActivity(),
                "  0级(无风):   0.0~0.2m/s,   静烟直上\n" +
                        "  1级(软风):   0.3~1.5m/s,   烟示风向\n" +
                        "  2级(轻风):   1.6~3.3m/s,   感觉有风\n" +
                        "  3级(微风):   3.4~5.4m/s,   旌旗展开\n" +
                        "  4级(和风):   5.5~7.9m/s,   吹起尘土\n" +
                        "  5级(劲风):   8.0~10.7m/s, 小树摇摆\n" +
                        "  6级(强风): 10.8~13.8m/s, 电线有声\n" +
                        "  7级(疾风): 13.9~17.1m/s, 步行困难\n" +
                        "  8级(大风): 17.2~20.7m/s, 折毁树枝\n" +
                        "  9级(烈风): 20.8~24.4m/s, 小损房屋\n" +
                        "10级(狂风): 24.5~28.4m/s, 拔起树木\n" +
                        "11级(暴风): 28.5~32.6m/s, 损毁重大\n" +
                        "12级(飓风): 32.7~36.9m/s, 摧毁极大\n",
                "风速相关知识"));

        // 大气压信息
        ImageView imageViewAtmosPressureInfo = (ImageView) view.findViewById(R.id.imageViewAtmosPressureInfo);
        // Showing the pressure dialog starts its one-second refresh, which runs until the dialog
        // is hidden or dismissed.
        imageViewAtmosPressureInfo.setOnClickListener(v -> weatherHeightDialog.show());

        dashboardView = view.findViewById(R.id.dashboardView);
        dashboardView.setRange(-10, 100, 11, 5);
        // The dashboard shows 25 until a temperature reading arrives in onReceiveData.
        dashboardView.setRealTimeValue(25.0F);
        dashboardView.setHeaderText("环境温度(℃)");

        // Pairs each displayed sensor number with its TextView in sensorViews; temperature is
        // absent because it goes to the dashboard instead.
        sensorViews.append(BitSensorMessageWeather.SENSOR_NO_ATMOS_PRESSURE, textViewAtmosPressure);
        sensorViews.append(BitSensorMessageWeather.SENSOR_NO_LIGHT_LEVEL, textViewLightLevel);
        sensorViews.append(BitSensorMessageWeather.SENSOR_NO_RAIN, textViewRain);
        sensorViews.append(BitSensorMessageWeather.SENSOR_NO_RH, textViewHumidity);
        sensorViews.append(BitSensorMessageWeather.SENSOR_NO_WIND_ORIENT, textViewWindOrient);
        sensorViews.append(BitSensorMessageWeather.SENSOR_NO_WIND_SPEED, textViewWindSpeed);

        // The three alarm sensors map to TextViews inside the alarm dialog rather than the main
        // layout.
        sensorViews.append(BitSensorMessageWeather.SENSOR_NO_RAIN_ALARM_SWITCH, weatherAlarmDialog.getRainSwitchText());
        sensorViews.append(BitSensorMessageWeather.SENSOR_NO_WIND_SPEED_ALARM_SWITCH, weatherAlarmDialog.getWindSpeedSwitchText());
        sensorViews.append(BitSensorMessageWeather.SENSOR_NO_WIND_SPEED_ALARM_THRESHOLD, weatherAlarmDialog.getWindSpeedThresholdText());

        // 复位雨量
        buttonRainReset.setOnClickListener(v -> DialogHelper.showQueryDialog(DeviceView.uiOperation.getActivity(), "确定要清零降雨量吗?", clickedView -> {
            // The reset command needs the frame kind of the latest data, so nothing is sent before
            // any data has arrived; it sends value 1 to control 0.
            BitFrameDecoder data = getData();
            if (data != null) {
                DeviceView.uiOperation.sendMessage(SensorMessage.getControlMessage(data.getFrame().getKind(),
                        BitSensorMessageWeather.CONTROLLED_NO_RESET_RAIN, 1));
            }
        }));

        // 报警警报
        buttonAlarmSetting.setOnClickListener(v -> weatherAlarmDialog.show());

    }

    /**
     * Runs the base handling first and stops if that rejects the update; an updateSensorNo of -1
     * matches every check below, so a full refresh updates both alarms and the temperature.
     */
    @Override
    protected boolean onReceiveData(int updateSensorNo) {
        if (!super.onReceiveData(updateSensorNo)) {
            return false;
        }
        BitFrameDecoder data = getData();

        // 如果有数据过来了，就在屏幕上显示
        if (updateSensorNo == -1 || updateSensorNo == BitSensorMessageWeather.SENSOR_NO_RAIN_ALARM_SWITCH) {
            Integer alarmStatus = data.getIntValue(BitSensorMessageWeather.SENSOR_NO_RAIN_ALARM_SWITCH);
            if (alarmStatus != null) {
                onUpdateRainAlarm(alarmStatus);
            }
        }
        if (updateSensorNo == -1 || updateSensorNo == BitSensorMessageWeather.SENSOR_NO_WIND_SPEED_ALARM_SWITCH) {
            Integer alarmStatus = data.getIntValue(BitSensorMessageWeather.SENSOR_NO_WIND_SPEED_ALARM_SWITCH);
            if (alarmStatus != null) {
                onUpdateWindSpeedAlarm(alarmStatus);
            }
        }
        // dashboardView is null until onInitView, so readings that arrive before the layout exists
        // skip the dashboard.
        if (dashboardView != null && (updateSensorNo == -1 || updateSensorNo == BitSensorMessageWeather.SENSOR_NO_TEMP)) {
            Integer intValue = data.getIntValue(BitSensorMessageWeather.SENSOR_NO_TEMP);
            if (intValue != null) {
                // The raw integer is passed as-is, with no scaling.
                dashboardView.setRealTimeValue(intValue);
            }
        }
        return true;
    }

    /**
     * 下雨报警更新
     *
     * @param status 报警状态
     */
    public void onUpdateRainAlarm(int status) {
        // Only the change into ON_ALARM posts a notification: for statuses 2, 2, 1, 2, two
        // notifications go out, the second after status 1 cleared the flag.
        if (status == WeatherAlarmDialog.ON_ALARM) {
            // 下雨了,先提醒用户
            if (!rainAlarmIsActive) {
                // Each notification takes an id from AppConfig.nextId() and names the device
                // address in its title.
                AlarmTask.showAlarmNotification(DeviceView.uiOperation.getContext(),
                        "比特气象站(" + getAddr() + ")降雨",
                        "降雨警报触发！", AppConfig.nextId());
                rainAlarmIsActive = true;
            }
        } else {
            rainAlarmIsActive = false;
        }
    }

    /**
     * 风速警报更新
     *
     * @param status 报警状态
     */
    public void onUpdateWindSpeedAlarm(int status) {
        // Follows the same once-per-trigger rule as the rain alarm, with its own flag.
        if (status == WeatherAlarmDialog.ON_ALARM) {
            // 警报触发,先提醒用户
            if (!windSpeedAlarmIsActive) {
                AlarmTask.showAlarmNotification(DeviceView.uiOperation.getContext(),
                        "比特气象站(" + getAddr() + ")风速",
                        "当前风速已超出预定值！", AppConfig.nextId());
                windSpeedAlarmIsActive = true;
            }
        } else {
            windSpeedAlarmIsActive = false;
        }
    }

    @Override
    protected String getDefaultDeviceName() {
        return BitSensorMessageWeather.DEFAULT_DEVICE_NAME;
    }

    /**
     * Returns 11, the weather station's type from BitSensorMessageWeather.
     */
    @Override
    public int getDeviceType() {
        return BitSensorMessageWeather.DEVICE_TYPE;
    }


}
