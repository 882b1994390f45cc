/*
 * Drives the smart-home device screen. The constructor registers the display fields and onInitView
 * binds widgets and registers them in sensorViews. For each incoming variable number,
 * onReceiveData reveals optional panels once, updates the temperature dashboard, runs the base
 * handling and then starts or stops the looping alarm sound. updateSensorView adds on/off button
 * swapping after the base refresh. Voice commands from createAsrCmds send control messages built
 * from the current frame's kind; the arm command polls presence on a Timer and arms from the main
 * thread. alarmTimer and lastAlarmStreamId are shared by these paths and released in onDestroy.
 */
package com.daltavex.bitsensorctrlcenter.device.home;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.daltavex.bitcore.AppConfig;
import com.daltavex.bitcore.sensormessage.SensorMessage;
import com.daltavex.bitmaker.R;
import com.daltavex.bitsensorctrlcenter.device.DeviceView;
import com.daltavex.bitsensorctrlcenter.utils.ui.DashboardViewPrimary;

import speech2.AsrResultDispatcher;
import speech2.VoiceController;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import app.device2.BitValue;
import app.device2.BitFrameDecoder;

import view.TextField;
import view.ChoiceField;

import static com.daltavex.bitsensorctrlcenter.device.home.BitSensorMessageHome.CONTROLLED_NO_ALARM;
import static com.daltavex.bitsensorctrlcenter.device.home.BitSensorMessageHome.CONTROLLED_NO_CURTAIN;
import static com.daltavex.bitsensorctrlcenter.device.home.BitSensorMessageHome.CONTROLLED_NO_FAN;
import static com.daltavex.bitsensorctrlcenter.device.home.BitSensorMessageHome.CONTROLLED_NO_LIGHT;
import static com.daltavex.bitsensorctrlcenter.device.home.BitSensorMessageHome.SENSOR_NO_ALARM;
import static com.daltavex.bitsensorctrlcenter.device.home.BitSensorMessageHome.SENSOR_NO_CURTAIN;
import static com.daltavex.bitsensorctrlcenter.device.home.BitSensorMessageHome.SENSOR_NO_FAN;
import static com.daltavex.bitsensorctrlcenter.device.home.BitSensorMessageHome.SENSOR_NO_ILLUMINANCE;
import static com.daltavex.bitsensorctrlcenter.device.home.BitSensorMessageHome.SENSOR_NO_LIGHT;
import static com.daltavex.bitsensorctrlcenter.device.home.BitSensorMessageHome.SENSOR_NO_MAN;
import static com.daltavex.bitsensorctrlcenter.device.home.BitSensorMessageHome.SENSOR_NO_RH;
import static com.daltavex.bitsensorctrlcenter.device.home.BitSensorMessageHome.SENSOR_NO_SMOKE;
import static com.daltavex.bitsensorctrlcenter.device.home.BitSensorMessageHome.SENSOR_NO_TEMP;

public class DeviceViewHome extends DeviceView {

    /**
     * One-shot flags: each optional panel is revealed the first time its variable number reaches
     * onReceiveData and is not touched again.
     */
    private boolean textViewIlluminanceVisible = false;
    private boolean layoutCurtainVisible = false;
    private boolean layoutFanVisible = false;

    private ViewGroup layoutCurtain = null;
    private ViewGroup layoutFan = null;

    private TextView textViewCurtain = null;
    private TextView textViewFan = null;

    private Button buttonFanOn = null;
    private Button buttonFanOff = null;
    private Button buttonCurtainOn = null;
    private Button buttonCurtainOff = null;

    private DashboardViewPrimary dashboardView = null;
    private TextView textViewHumidity = null;
    private TextView textViewSmoke = null;
    private TextView textViewMan = null;
    private TextView textViewLight = null;
    private TextView textViewIlluminance = null;
    private Button buttonLightOpen = null;
    private Button buttonLightClose = null;

    private TextView textViewAlarmState = null;
    private Button buttonAlarmOn = null;
    private Button buttonAlarmOff = null;
    private TextView textViewAlarmTimer = null;                     //报警超时计数

    /**
     * Non-null only while an arm command waits for nobody to be present; the arm command checks it
     * to avoid a second timer, and armAlarm and the disarm command clear it.
     */
    private Timer alarmTimer = null;
    /**
     * Timer tasks run on the timer's own thread, so armAlarm is posted through this main-looper
     * handler before it changes views and sends the arm message.
     */
    private Handler alarmHandler = new Handler(Looper.getMainLooper());

    /**
     * Stream id returned by playAlarmSound; 0 means no alarm sound is playing, which keeps start
     * and stop from repeating.
     */
    private int lastAlarmStreamId = 0;

    /**
     * 更新警报播放状态
     * @param alarmState 警报状态
     * @param smokeState 烟雾状态
     */
    private void updateAlarmMediaPlayer(int alarmState, int smokeState) {
        //2: 警报触发
        if (alarmState == 2 || smokeState == 1) {
            // Sound is wanted when the alarm value is 2 (the third alarm label, 警报触发) or smoke is
            // 1. A stream already playing is left alone, so repeated frames do not stack sounds.
            // Example: alarm 1 with smoke 0 takes the else branch and stops any playing stream.
            if (lastAlarmStreamId == 0) {
                lastAlarmStreamId = AppConfig.getHostApp().playAlarmSound(-1);
            }
        } else {
            if (lastAlarmStreamId != 0) {
                AppConfig.getHostApp().stopAlarmSound(lastAlarmStreamId);
                lastAlarmStreamId = 0;
            }
        }
    }

    /**
     * Builds the command list only when asrCmds is null; a non-null list is returned unchanged
     * with nothing added. Each command pairs a main phrase with extra addPinyin phrases. Every
     * handler reads getData() again when it fires and does nothing if no frame has arrived yet.
     */
    @Override
    protected ArrayList<VoiceController.AsrCommand> createAsrCmds(ArrayList<VoiceController.AsrCommand> asrCmds) {
        if (asrCmds == null) {
            asrCmds = new ArrayList<VoiceController.AsrCommand>();

            VoiceController.AsrCommand cmd;

            cmd = new VoiceController.AsrCommand(new AsrResultDispatcher(null, null, (type, data, extracted)-> {
                BitFrameDecoder frame = getData();
                if (frame == null) {
                    return;
                }
                // The control message carries the current frame's kind, the control number, and 1
                // for on or 0 for off. The light, fan and curtain commands all follow this
                // pattern.
                uiOperation.sendMessage(SensorMessage.getControlMessage(frame.getFrame().getKind(), CONTROLLED_NO_LIGHT, 1));
            }), "电灯开");
            cmd.addPinyin("打开电灯");
            asrCmds.add(cmd);

            cmd = new VoiceController.AsrCommand(new AsrResultDispatcher(null, null, (type, data, extracted)-> {
                BitFrameDecoder frame = getData();
                if (frame == null) {
                    return;
                }
                uiOperation.sendMessage(SensorMessage.getControlMessage(frame.getFrame().getKind(), CONTROLLED_NO_LIGHT, 0));
            }), "电灯关");
            cmd.addPinyin("电灯光");
            cmd.addPinyin("关闭电灯");
            asrCmds.add(cmd);

            cmd = new VoiceController.AsrCommand(new AsrResultDispatcher(null, null, (type, data, extracted)-> {
                BitFrameDecoder frame = getData();
                if (frame == null) {
                    return;
                }
                // Arming needs a live connection; otherwise only a toast is shown.
                if (uiOperation.isConnected()) {
                    textViewAlarmTimer.setVisibility(View.VISIBLE);

                    // The countdown text is made visible before this check. A repeated arm command
                    // during a pending wait therefore keeps the text shown without starting a
                    // second timer.
                    if (alarmTimer != null) {
                        return;
                    }

                    alarmTimer = new Timer("alarmTimer");
                    TimerTask task = new TimerTask() {
                        // Runs on the main thread through alarmHandler. It sends the arm message,
                        // hides the countdown text and tears the timer down, so the periodic task
                        // stops after the first successful arm.
                        private void armAlarm(BitFrameDecoder frame) {
                            uiOperation.sendMessage(SensorMessage.getControlMessage(frame.getFrame().getKind(), CONTROLLED_NO_ALARM, 1));

                            textViewAlarmTimer.setVisibility(View.INVISIBLE);
                            alarmTimer.cancel();
                            alarmTimer.purge();
                            alarmTimer = null;
                        }

                        public void run() {
                            // Reads presence from the frame captured when the command fired. A
                            // null value counts as nobody present, so arming goes ahead; any
                            // non-zero value defers the attempt to the next tick.
                            Integer v = frame.getIntValue(SENSOR_NO_MAN);
                            if (v != null && v != 0) {
                                //有人时暂不布防
                                return;
                            }

                            alarmHandler.post(()-> {
                                    armAlarm(frame);
                            });
                        }
                    };
                    // First check after 2000 ms, then every 2000 ms until armAlarm cancels the
                    // timer.
                    alarmTimer.schedule(task, 2000, 2000);
                } else {
                    uiOperation.showToastRes(R.string.device_not_connected);
                }
            }), "警报布防");
            cmd.addPinyin("警报开");
            cmd.addPinyin("打开警报");
            asrCmds.add(cmd);

            cmd = new VoiceController.AsrCommand(new AsrResultDispatcher(null, null, (type, data, extracted)-> {
                BitFrameDecoder frame = getData();
                if (frame == null) {
                    return;
                }
                // Disarming skips the connection check and first cancels any pending arm wait, so
                // the periodic presence check stops before the disarm message is sent.
                if (alarmTimer != null) {
                    alarmTimer.cancel();
                    alarmTimer.purge();
                    alarmTimer = null;
                }
                textViewAlarmTimer.setVisibility(View.INVISIBLE);

                uiOperation.sendMessage(SensorMessage.getControlMessage(frame.getFrame().getKind(), CONTROLLED_NO_ALARM, 0));
            }), "警报撤防");
            cmd.addPinyin("警报侧翻");
            cmd.addPinyin("警报关");
            cmd.addPinyin("警报光");
            cmd.addPinyin("关闭警报");
            asrCmds.add(cmd);

            cmd = new VoiceController.AsrCommand(new AsrResultDispatcher(null, null, (type, data, extracted)-> {
                BitFrameDecoder frame = getData();
                if (frame == null) {
                    return;
                }
                // The fan control is phrased as 空调 here, matching the "(模拟)空调" label the
                // constructor gives SENSOR_NO_FAN.
                uiOperation.sendMessage(SensorMessage.getControlMessage(frame.getFrame().getKind(), CONTROLLED_NO_FAN, 1));
            }), "空调开");
            cmd.addPinyin("打开空调");
            cmd.addPinyin("模拟空调开");
            asrCmds.add(cmd);

            cmd = new VoiceController.AsrCommand(new AsrResultDispatcher(null, null, (type, data, extracted)-> {
                BitFrameDecoder frame = getData();
                if (frame == null) {
                    return;
                }
                uiOperation.sendMessage(SensorMessage.getControlMessage(frame.getFrame().getKind(), CONTROLLED_NO_FAN, 0));
            }), "空调关");
            cmd.addPinyin("空调光");
            cmd.addPinyin("关闭空调");
            cmd.addPinyin("模拟空调关");
            cmd.addPinyin("模拟空调光");
            asrCmds.add(cmd);

            cmd = new VoiceController.AsrCommand(new AsrResultDispatcher(null, null, (type, data, extracted)-> {
                BitFrameDecoder frame = getData();
                if (frame == null) {
                    return;
                }
                // The curtain control is phrased as 电器, matching the "(模拟)电器" label the
                // constructor gives SENSOR_NO_CURTAIN.
                uiOperation.sendMessage(SensorMessage.getControlMessage(frame.getFrame().getKind(), CONTROLLED_NO_CURTAIN, 1));
            }), "电器开");
            cmd.addPinyin("打开电器");
            cmd.addPinyin("模拟电器开");
            asrCmds.add(cmd);

            cmd = new VoiceController.AsrCommand(new AsrResultDispatcher(null, null, (type, data, extracted)-> {
                BitFrameDecoder frame = getData();
                if (frame == null) {
                    return;
                }
                uiOperation.sendMessage(SensorMessage.getControlMessage(frame.getFrame().getKind(), CONTROLLED_NO_CURTAIN, 0));
            }), "电器关");
            cmd.addPinyin("电器光");
            cmd.addPinyin("关闭电器");
            cmd.addPinyin("模拟电器关");
            asrCmds.add(cmd);
        }

        return asrCmds;
    }

    @Override
    public void onDestroy() {
        // Stops any looping alarm sound and cancels a pending arm wait before the base class tears
        // down. This keeps the timer thread from running the presence check after the screen is
        // gone.
        if (lastAlarmStreamId != 0) {
            AppConfig.getHostApp().stopAlarmSound(lastAlarmStreamId);
            lastAlarmStreamId = 0;
        }

        if (alarmTimer != null) {
            alarmTimer.cancel();
            alarmTimer.purge();
            alarmHandler = null;
        }

        super.onDestroy();
    }

    /**
     * 初始化控件
     *
     * @param v Fragment控件
     */
    @Override
    protected void onInitView(View v) {
        // Binds every widget from the inflated layout. onReceiveData and updateSensorView use
        // these fields without null checks; onReceiveData relies on isViewReady to come after
        // this.
        textViewIlluminance = v.findViewById(R.id.home_illuminance_text);
        textViewHumidity = v.findViewById(R.id.home_humidity_text);
        textViewSmoke = v.findViewById(R.id.home_smoke_text);
        textViewMan = v.findViewById(R.id.home_body_text);
        textViewLight = v.findViewById(R.id.home_light_text);
        textViewAlarmState = v.findViewById(R.id.home_alarm_text);
        textViewAlarmTimer = v.findViewById(R.id.alarmTimerText);

        textViewCurtain = v.findViewById(R.id.textViewCurtain);
        textViewFan = v.findViewById(R.id.textViewFan);

        // Registers text views under their sensor numbers in the inherited sensorViews map.
        // Temperature gets no entry here; onReceiveData draws it on dashboardView instead.
        sensorViews.append(SENSOR_NO_RH, textViewHumidity);
        sensorViews.append(SENSOR_NO_SMOKE, textViewSmoke);
        sensorViews.append(SENSOR_NO_MAN, textViewMan);
        sensorViews.append(SENSOR_NO_LIGHT, textViewLight);
        sensorViews.append(SENSOR_NO_ALARM, textViewAlarmState);
        sensorViews.append(SENSOR_NO_ILLUMINANCE, textViewIlluminance);

        sensorViews.append(SENSOR_NO_FAN, textViewFan);
        sensorViews.append(SENSOR_NO_CURTAIN, textViewCurtain);

        dashboardView = v.findViewById(R.id.dashboardView);
        dashboardView.setRange(-10, 100, 11, 5);
        // Shows 25 until the first temperature value arrives in onReceiveData.
        dashboardView.setRealTimeValue(25f);
        dashboardView.setHeaderText("环境温度(℃)");

        buttonLightOpen = v.findViewById(R.id.home_light_switch_open);
        // The eight buttons pass indices 0 to 7 to doCommand in on/off pairs: light 0/1, alarm
        // 2/3, fan 4/5, curtain 6/7. The constants used for light-on and fan-on equal 0 and 4.
        buttonLightOpen.setOnClickListener((view)-> doCommand(CONTROLLED_NO_LIGHT));

        buttonLightClose = v.findViewById(R.id.home_light_switch_close);
        buttonLightClose.setOnClickListener((view)-> doCommand(1));

        buttonAlarmOn = v.findViewById(R.id.home_alarm_switch_open);
        buttonAlarmOn.setOnClickListener((view)-> doCommand(2));

        buttonAlarmOff = v.findViewById(R.id.home_alarm_switch_close);
        buttonAlarmOff.setOnClickListener((view)-> doCommand(3));

        buttonFanOn = v.findViewById(R.id.buttonFanOn);
        buttonFanOn.setOnClickListener((view)-> doCommand(CONTROLLED_NO_FAN));
        buttonFanOff = v.findViewById(R.id.buttonFanOff);
        buttonFanOff.setOnClickListener((view)-> doCommand(5));

        buttonCurtainOn = v.findViewById(R.id.buttonCurtainOn);
        buttonCurtainOn.setOnClickListener((view)-> doCommand(6));
        buttonCurtainOff = v.findViewById(R.id.buttonCurtainOff);
        buttonCurtainOff.setOnClickListener((view)-> doCommand(7));

        // The fan and curtain panels keep the layout's visibility until onReceiveData first sees
        // their variables.
        layoutFan = v.findViewById(R.id.layoutFan);
        layoutCurtain = v.findViewById(R.id.layoutCurtain);
    }

    @Override
    protected boolean onReceiveData(int variableNo) {
        // Returns false and changes nothing until the view is ready; otherwise returns true after
        // handling.
        if (!isViewReady()) return false;

        BitFrameDecoder data = getData();

        // The flag is set before the entry lookup. If the illuminance entry is missing on this
        // first arrival, no display field is added on later arrivals either.
        if (variableNo == SENSOR_NO_ILLUMINANCE && !textViewIlluminanceVisible) {
            textViewIlluminanceVisible = true;
            textViewIlluminance.setVisibility(View.VISIBLE);

            //获取参数类型
            BitValue bitValue = data.getEntry(SENSOR_NO_ILLUMINANCE);
            if (bitValue != null) {
                // The field is added here rather than in the constructor because its unit depends
                // on the value type, which is only known once a value has been received.
                if (bitValue.getType() == BitValue.ValueType.ONE_BYTE) {
                    //一字节是百分比值
                    addSensorItem(new TextField(SENSOR_NO_ILLUMINANCE, "环境光照", "%").show());
                } else {
                    //其余为LUX值
                    addSensorItem(new TextField(SENSOR_NO_ILLUMINANCE, "环境光照", "lux").show());
                }
            }
        } else if (variableNo == SENSOR_NO_CURTAIN && !layoutCurtainVisible) {
            layoutCurtainVisible = true;
            layoutCurtain.setVisibility(View.VISIBLE);
        } else if (variableNo == SENSOR_NO_FAN && !layoutFanVisible) {
            layoutFanVisible = true;
            layoutFan.setVisibility(View.VISIBLE);
        }

        if (dashboardView != null && variableNo == -1 || variableNo == SENSOR_NO_TEMP) {
            // A null temperature leaves the dashboard showing its previous reading.
            Integer v = data.getIntValue(SENSOR_NO_TEMP);
            if (v != null) {
                dashboardView.setRealTimeValue(v);
            }
        }

        super.onReceiveData(variableNo);

        // The sound is re-evaluated for -1 or when smoke or alarm arrives, and only when both
        // values are present. A frame carrying just one of them leaves the current sound state as
        // it is.
        if (variableNo == -1 || variableNo == SENSOR_NO_SMOKE || variableNo == SENSOR_NO_ALARM) {
            Integer smoke = data.getIntValue(SENSOR_NO_SMOKE);
            Integer alarm = data.getIntValue(SENSOR_NO_ALARM);
            if (smoke != null && alarm != null) {
                updateAlarmMediaPlayer(alarm, smoke);
            }
        }

        return true;
    }

    @Override
    protected void updateSensorView(BitFrameDecoder msg, int variableNo) {
        // Lets the base class refresh first, then shows only the button for the opposite action of
        // each switch.
        super.updateSensorView(msg, variableNo);

        if (variableNo == SENSOR_NO_LIGHT) {
            //灯
            Integer v = msg.getIntValue(variableNo);
            // Any non-zero value counts as on and shows the close button; null or 0 counts as off
            // and shows the open button.
            if (v != null && v != 0) {
                buttonLightOpen.setVisibility(View.GONE);
                buttonLightClose.setVisibility(View.VISIBLE);
            } else {
                buttonLightClose.setVisibility(View.GONE);
                buttonLightOpen.setVisibility(View.VISIBLE);
            }
        } else if (variableNo == BitSensorMessageHome.SENSOR_NO_ALARM) {
            //报警
            Integer v = msg.getIntValue(variableNo);
            // Armed (1) and triggered (2) are both non-zero, so either state shows only the disarm
            // button.
            if (v != null && v != 0) {
                buttonAlarmOn.setVisibility(View.GONE);
                buttonAlarmOff.setVisibility(View.VISIBLE);
            } else {
                buttonAlarmOff.setVisibility(View.GONE);
                buttonAlarmOn.setVisibility(View.VISIBLE);
            }
        } else if (variableNo == BitSensorMessageHome.SENSOR_NO_FAN) {
            Integer v = msg.getIntValue(variableNo);
            if (v != null && v != 0) {
                buttonFanOn.setVisibility(View.GONE);
                buttonFanOff.setVisibility(View.VISIBLE);
            } else {
                buttonFanOff.setVisibility(View.GONE);
                buttonFanOn.setVisibility(View.VISIBLE);
            }
        } else if (variableNo == BitSensorMessageHome.SENSOR_NO_CURTAIN) {
            Integer v = msg.getIntValue(variableNo);
            if (v != null && v != 0) {
                buttonCurtainOn.setVisibility(View.GONE);
                buttonCurtainOff.setVisibility(View.VISIBLE);
            } else {
                buttonCurtainOff.setVisibility(View.GONE);
                buttonCurtainOn.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected String getDefaultDeviceName() {
        return BitSensorMessageHome.DEFAULT_DEVICE_NAME;
    }

    @Override
    public int getDeviceType() {
        return BitSensorMessageHome.DEVICE_TYPE;
    }

    @Override
    protected int getViewResourceId() {
        return R.layout.device_home;
    }

    @Override
    public boolean isVoiceCtrlEnabled() {
        return true;
    }

    /**
     * 构造函数
     *
     * @param userDeviceId 设备id
     */
    public DeviceViewHome(String userDeviceId) {
        super(userDeviceId);

        this.sensorChartCount = 4;
        this.setHelpUrl("https://help.example/manual/%E6%99%BA%E8%83%BD%E5%AE%B6%E5%B1%85");
        //添加温湿度显示
        addSensorItem(new TextField(SENSOR_NO_TEMP, "环境温度", "℃").show());
        addSensorItem(new TextField(SENSOR_NO_RH, "环境湿度", "%").show());
        // The label arrays line up with the values tested elsewhere in this class. For example,
        // updateAlarmMediaPlayer treats alarm 2 as triggered, which is the third alarm label.
        addSensorItem(new ChoiceField(BitSensorMessageHome.SENSOR_NO_SMOKE, "烟雾", new String[]{"无烟", "有烟"}).show());
        addSensorItem(new ChoiceField(BitSensorMessageHome.SENSOR_NO_MAN, "是否有人", new String[]{"无人", "有人"}).show());
        // The light, alarm, fan and curtain fields are added without show(), unlike the four
        // fields before them.
        addSensorItem(new ChoiceField(BitSensorMessageHome.SENSOR_NO_LIGHT, "电灯", new String[]{"关", "开"}));
        addSensorItem(new ChoiceField(BitSensorMessageHome.SENSOR_NO_ALARM, "警报", new String[]{"撤防", "布防", "警报触发"}));

        addSensorItem(new ChoiceField(BitSensorMessageHome.SENSOR_NO_FAN, "(模拟)空调", new String[]{"关", "开"}));
        addSensorItem(new ChoiceField(BitSensorMessageHome.SENSOR_NO_CURTAIN, "(模拟)电器", new String[]{"关", "开"}));
    }
}
