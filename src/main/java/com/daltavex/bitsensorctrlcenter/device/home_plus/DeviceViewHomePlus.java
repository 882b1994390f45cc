/*
 * Builds the screen for device type 10. The constructor registers the sensor fields, and
 * onInitView binds the layout views and wires the buttons and the humidity dialog. Incoming data
 * reveals the illuminance readout the first time it appears, moves the temperature dashboard, and
 * starts or stops a looping alarm sound. Commands leave through control messages from the dialog
 * and voice handlers, and through doCommand from the buttons. Voice arming is deferred by a timer
 * that arms only once nobody is detected. alarmTimer is shared by the arm, disarm and destroy
 * paths.
 */
package com.daltavex.bitsensorctrlcenter.device.home_plus;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.daltavex.bitcore.AppConfig;
import com.daltavex.bitcore.sensormessage.SensorMessage;
import com.daltavex.bitmaker.R;
import com.daltavex.bitsensorctrlcenter.device.DeviceView;
import com.daltavex.bitsensorctrlcenter.utils.ui.DashboardViewPrimary;

import app.device2.BitFrameDecoder;
import app.device2.BitValue;
import app.device2.BitValue.ValueType;
import app.ui.NumberInputDialog;
import speech2.AsrResultDispatcher;
import speech2.VoiceController.AsrCommand;

import view.ChoiceField;
import view.TextField;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 智能家居增强版设备的视图与控制界面<br>
 */
public class DeviceViewHomePlus extends DeviceView {

	public DeviceViewHomePlus(String deviceId) {
		super(deviceId);
		sensorChartCount = 4;
		setHelpUrl("https://www.maker.example/manual/%E6%99%BA%E8%83%BD%E5%AE%B6%E5%B1%85");

		// The first four fields are added with show(); the remaining state fields are added
		// without it.
		addSensorItem(new TextField(BitSensorMessageHomePlus.SENSOR_NO_TEMP, "环境温度", "℃").show());
		addSensorItem(new TextField(BitSensorMessageHomePlus.SENSOR_NO_RH, "环境湿度", "%").show());
		ChoiceField smokeSensorItem = new ChoiceField(BitSensorMessageHomePlus.SENSOR_NO_SMOKE, "烟雾",
				new String[] { "无烟", "有烟" });
		addSensorItem(smokeSensorItem.show());
		addSensorItem(new ChoiceField(BitSensorMessageHomePlus.SENSOR_NO_MAN, "是否有人",
				new String[] { "无人", "有人" }).show());
		addSensorItem(new ChoiceField(BitSensorMessageHomePlus.SENSOR_NO_LIGHT, "电灯",
				new String[] { "关", "开" }));
		addSensorItem(new ChoiceField(BitSensorMessageHomePlus.SENSOR_NO_ALARM, "警报",
				new String[] { "撤防", "布防", "警报触发" }));
		addSensorItem(new TextField(BitSensorMessageHomePlus.SENSOR_NO_EXPECT_RH, "预设环境湿度", "%"));
		addSensorItem(new ChoiceField(BitSensorMessageHomePlus.SENSOR_NO_AUTO_RH_SWITCH, "自动加湿",
				new String[] { "关", "开" }));
	}

	@Override
	protected void onInitView(View view) {
		textViewIlluminance = view.findViewById(R.id.home_illuminance_text);
		dashboardView = view.findViewById(R.id.dashboardView);
		// Sets the gauge range to -10 to 100 degrees.
		dashboardView.setRange(-10, 100, 11, 5);
		// Sets a placeholder reading of 25 that stays until the first temperature value arrives.
		dashboardView.setRealTimeValue(25);
		dashboardView.setHeaderText("环境温度(℃)");

		textViewHumidity = view.findViewById(R.id.home_humidity_text);
		textViewSmoke = view.findViewById(R.id.home_smoke_text);
		textViewMan = view.findViewById(R.id.home_body_text);
		textViewLight = view.findViewById(R.id.home_light_text);
		textViewAlarmState = view.findViewById(R.id.home_alarm_text);
		textViewAlarmTimer = view.findViewById(R.id.alarmTimerText);
		textViewAutoRH = view.findViewById(R.id.textViewAutoRH);
		textViewExpectHumidity = view.findViewById(R.id.textViewExpectHumidity);

		// Links sensor numbers to their text views. Temperature is not linked, because
		// onReceiveData sends it to the dashboard instead.
		sensorViews.append(BitSensorMessageHomePlus.SENSOR_NO_RH, textViewHumidity);
		sensorViews.append(BitSensorMessageHomePlus.SENSOR_NO_SMOKE, textViewSmoke);
		sensorViews.append(BitSensorMessageHomePlus.SENSOR_NO_MAN, textViewMan);
		sensorViews.append(BitSensorMessageHomePlus.SENSOR_NO_LIGHT, textViewLight);
		sensorViews.append(BitSensorMessageHomePlus.SENSOR_NO_ALARM, textViewAlarmState);
		sensorViews.append(BitSensorMessageHomePlus.SENSOR_NO_AUTO_RH_SWITCH, textViewAutoRH);
		sensorViews.append(BitSensorMessageHomePlus.SENSOR_NO_EXPECT_RH, textViewExpectHumidity);
		sensorViews.append(BitSensorMessageHomePlus.SENSOR_NO_ILLUMINANCE, textViewIlluminance);

		buttonLightOpen = view.findViewById(R.id.home_light_switch_open);
		buttonLightOpen.setOnClickListener(v -> {
			// 开灯
			doCommand(0);
		});
		buttonLightClose = view.findViewById(R.id.home_light_switch_close);
		buttonLightClose.setOnClickListener(v -> {
			// 关灯
			doCommand(1);
		});

		buttonAlarmOn = view.findViewById(R.id.home_alarm_switch_open);
		buttonAlarmOn.setOnClickListener(v -> {
			// 警报布防
			doCommand(2);
		});
		buttonAlarmOff = view.findViewById(R.id.home_alarm_switch_close);
		buttonAlarmOff.setOnClickListener(v -> {
			// 警报撤防
			doCommand(3);
		});

		buttonAutoRHOpen = view.findViewById(R.id.buttonAutoRHOpen);
		buttonAutoRHOpen.setOnClickListener(v -> {
			// 开启自动加湿
			doCommand(4);
		});
		buttonAutoRHClose = view.findViewById(R.id.buttonAutoRHClose);
		buttonAutoRHClose.setOnClickListener(v -> {
			// 关闭自动加湿
			doCommand(5);
		});

		imageViewSetValue = view.findViewById(R.id.imageViewSetValue);
		// Does nothing when no data has arrived yet, because the frame kind for the control
		// message comes from the current data.
		imageViewSetValue.setOnClickListener(v -> {
			// 设置预设环境湿度值
			BitFrameDecoder data = getData();
			if (data != null) {
				Integer value = data.getIntValue(BitSensorMessageHomePlus.SENSOR_NO_EXPECT_RH);
				// If no preset has been received, the dialog starts at 0.
				if (value == null) {
					value = 0;
				}
				int defaultRh = value;
				// The dialog accepts values from 20 to 90 percent.
				int maxRh = 90;
				int minRh = 20;

				NumberInputDialog dialog = new NumberInputDialog(uiOperation.getActivity(), "输入预设环境湿度", defaultRh,
						maxRh, minRh, 1,
						rh -> {
							// Sends the chosen value as the humidity preset, using the frame kind
							// of the data captured at click time.
							uiOperation.sendMessage(SensorMessage.getControlMessage(data.getFrame().getKind(),
									BitSensorMessageHomePlus.CONTROLLED_NO_SET_EXPECT_RH, rh));
						});
				dialog.show(true, false, false);
			}

		});
	}

	/**
	 * Latch that ensures the illuminance readout is revealed and its field added only once per
	 * view.
	 */
	private boolean textViewIlluminanceVisible = false;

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
	private TextView textViewAlarmTimer = null;
	private TextView textViewAutoRH = null;
	private TextView textViewExpectHumidity = null;
	private ImageView imageViewSetValue = null;
	private Button buttonAutoRHOpen = null;
	private Button buttonAutoRHClose = null;

	/**
	 * ID of the playing alarm sound stream, or 0 while silent. It prevents starting a second
	 * stream.
	 */
	private int lastAlarmStreamId = 0;
	/**
	 * Non-null only while a voice-requested arm is waiting for nobody to be present.
	 */
	private Timer alarmTimer = null;
	/**
	 * Main-thread handler, so that the timer thread's arm step can touch views.
	 */
	private Handler alarmHandler = new Handler(Looper.getMainLooper());

	/**
	 * Sounds the alarm when the alarm state is 2 (the third alarm label, triggered) or the smoke
	 * state is 1 (smoke). Otherwise it stops any playing stream. For example, alarm 1 with smoke 0
	 * stops the sound, and alarm 1 with smoke 1 starts it.
	 */
	private void updateAlarmMediaPlayer(int alarmState, int smokeState) {
		if (alarmState == 2 || smokeState == 1) {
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

	@Override
	protected boolean onReceiveData(int what) {
		BitFrameDecoder data = getData();
		if (isViewReady()) {
			// The illuminance entry is optional: its readout stays hidden until the first
			// illuminance update. The unit is "%" for a one-byte value and "lux" for any other
			// type.
			if (what == BitSensorMessageHomePlus.SENSOR_NO_ILLUMINANCE) {
				if (!textViewIlluminanceVisible) {
					textViewIlluminanceVisible = true;
					textViewIlluminance.setVisibility(View.VISIBLE);
					BitValue value = data.getEntry(BitSensorMessageHomePlus.SENSOR_NO_ILLUMINANCE);
					if (value != null) {
						if (value.getType() == ValueType.ONE_BYTE) {
							addSensorItem(
									new TextField(BitSensorMessageHomePlus.SENSOR_NO_ILLUMINANCE, "环境光照", "%")
											.show());
						} else {
							addSensorItem(
									new TextField(BitSensorMessageHomePlus.SENSOR_NO_ILLUMINANCE, "环境光照", "lux")
											.show());
						}
					}
				}
			}

		}

		// If the base class rejects the update, the alarm sound and the dashboard are left as they
		// were.
		if (!super.onReceiveData(what)) {
			return false;
		}

		// 控制报警声
		if (what == -1 || what == BitSensorMessageHomePlus.SENSOR_NO_SMOKE
				|| what == BitSensorMessageHomePlus.SENSOR_NO_ALARM) {
			Integer smokEntry = data.getIntValue(BitSensorMessageHomePlus.SENSOR_NO_SMOKE);
			Integer alarmEntry = data.getIntValue(BitSensorMessageHomePlus.SENSOR_NO_ALARM);
			if (smokEntry != null && alarmEntry != null) {
				updateAlarmMediaPlayer(alarmEntry, smokEntry);
			}
		}

		if (dashboardView != null) {
			if (what == -1 || what == BitSensorMessageHomePlus.SENSOR_NO_TEMP) {
				Integer tempEntry = data.getIntValue(BitSensorMessageHomePlus.SENSOR_NO_TEMP);
				if (tempEntry != null) {
					dashboardView.setRealTimeValue(tempEntry);
				}
			}
		}
		return true;
	}

	@Override
	protected void updateSensorView(BitFrameDecoder data, int no) {
		// After the base update, each two-state control shows only the button that would change
		// the current state. A null or 0 state shows the open or on button; any other value shows
		// the close or off button, including alarm state 2.
		super.updateSensorView(data, no);

		if (no == BitSensorMessageHomePlus.SENSOR_NO_LIGHT) {
			Integer state = data.getIntValue(no);
			if (state == null || state == 0) {
				buttonLightClose.setVisibility(View.GONE);
				buttonLightOpen.setVisibility(View.VISIBLE);
			} else {
				buttonLightOpen.setVisibility(View.GONE);
				buttonLightClose.setVisibility(View.VISIBLE);
			}
		} else if (no == BitSensorMessageHomePlus.SENSOR_NO_ALARM) {
			Integer state = data.getIntValue(no);
			if (state == null || state == 0) {
				buttonAlarmOff.setVisibility(View.GONE);
				buttonAlarmOn.setVisibility(View.VISIBLE);
			} else {
				buttonAlarmOn.setVisibility(View.GONE);
				buttonAlarmOff.setVisibility(View.VISIBLE);
			}
		} else if (no == BitSensorMessageHomePlus.SENSOR_NO_AUTO_RH_SWITCH) {
			Integer state = data.getIntValue(no);
			if (state == null || state == 0) {
				buttonAutoRHClose.setVisibility(View.GONE);
				buttonAutoRHOpen.setVisibility(View.VISIBLE);
			} else {
				buttonAutoRHOpen.setVisibility(View.GONE);
				buttonAutoRHClose.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public boolean isVoiceCtrlEnabled() {
		// Voice control is always on for this device.
		return true;
	}

	@Override
	protected ArrayList<AsrCommand> createAsrCmds(ArrayList<AsrCommand> asrCommands) {
		if (asrCommands == null) {
			asrCommands = new ArrayList<>();

			AsrResultDispatcher asrResultDispatcherLightOn = new AsrResultDispatcher(null, null, (s, n, jsonObject) -> {
				BitFrameDecoder data = getData();
				if (data == null) {
					return;
				}
				uiOperation.sendMessage(SensorMessage.getControlMessage(
						data.getFrame().getKind(), BitSensorMessageHomePlus.CONTROLLED_NO_LIGHT, 1));
			});
			// Each command's first string is its main phrase; the addPinyin strings are extra
			// phrases that also trigger it.
			AsrCommand asrCommandLightOn = new AsrCommand(asrResultDispatcherLightOn, "电灯开");
			asrCommandLightOn.addPinyin("打开电灯");
			asrCommands.add(asrCommandLightOn);

			AsrResultDispatcher asrResultDispatcherLightOff = new AsrResultDispatcher(null, null, (s, n, jsonObject) -> {
				BitFrameDecoder data = getData();
				if (data == null) {
					return;
				}
				uiOperation.sendMessage(SensorMessage.getControlMessage(
						data.getFrame().getKind(), BitSensorMessageHomePlus.CONTROLLED_NO_LIGHT, 0));
			});
			AsrCommand asrCommandLightOff = new AsrCommand(asrResultDispatcherLightOff, "电灯关");
			asrCommandLightOff.addPinyin("电灯光");
			asrCommandLightOff.addPinyin("关闭电灯");
			asrCommands.add(asrCommandLightOff);

			AsrResultDispatcher asrResultDispatcherAlarmOn = new AsrResultDispatcher(null, null, (s, n, jsonObject) -> {
				BitFrameDecoder data = getData();
				if (data == null) {
					return;
				}
				// Arming is deferred rather than sent at once. While the device is connected, the
				// timer text is shown and a check every 2 seconds (first after 2 s) posts armAlarm
				// once the presence entry is missing or 0.
				if (uiOperation.isConnected()) {
					textViewAlarmTimer.setVisibility(View.VISIBLE);
					// A pending timer means an arm is already waiting, so a repeated command only
					// re-shows the text.
					if (alarmTimer != null) {
						return;
					}

					// 每2秒检查一次，无人时发送布防命令
					alarmTimer = new Timer("alarmTimer");
					alarmTimer.schedule(new TimerTask() {

						// Runs on the main thread through alarmHandler. It sends arm (1), hides
						// the timer text and cancels and clears the timer, so a new arm command
						// can start a fresh wait.
						private void armAlarm(BitFrameDecoder data) {
							uiOperation.sendMessage(SensorMessage.getControlMessage(
									data.getFrame().getKind(), BitSensorMessageHomePlus.CONTROLLED_NO_ALARM, 1));
							textViewAlarmTimer.setVisibility(View.INVISIBLE);
							alarmTimer.cancel();
							alarmTimer.purge();
							alarmTimer = null;
						}

						@Override
						public void run() {
							// Reads the decoder captured when the command was handled, not a fresh
							// getData() result.
							Integer manEntry = data.getIntValue(BitSensorMessageHomePlus.SENSOR_NO_MAN);
							if (manEntry == null || manEntry == 0) {
								alarmHandler.post(() -> armAlarm(data));
							}

						}

					}, 2000, 2000);

				} else {
					uiOperation.showToastRes(R.string.device_not_connected);
				}
			});
			AsrCommand asrCommandAlarmOn = new AsrCommand(asrResultDispatcherAlarmOn, "警报布防");
			asrCommandAlarmOn.addPinyin("警报开");
			asrCommandAlarmOn.addPinyin("打开警报");
			asrCommands.add(asrCommandAlarmOn);

			AsrResultDispatcher asrResultDispatcherAlarmOff = new AsrResultDispatcher(null, null,
					(s, n, jsonObject) -> {
						BitFrameDecoder data = getData();
						if (data == null) {
							return;
						}

						// Disarming also abandons any pending deferred arm before sending 0.
						if (alarmTimer != null) {
							alarmTimer.cancel();
							alarmTimer.purge();
							alarmTimer = null;
						}
						textViewAlarmTimer.setVisibility(View.INVISIBLE);
						uiOperation.sendMessage(SensorMessage.getControlMessage(
								data.getFrame().getKind(), BitSensorMessageHomePlus.CONTROLLED_NO_ALARM, 0));
					});
			AsrCommand asrCommandAlarmOff = new AsrCommand(asrResultDispatcherAlarmOff, "警报撤防");
			asrCommandAlarmOff.addPinyin("警报侧翻");
			asrCommandAlarmOff.addPinyin("警报关");
			asrCommandAlarmOff.addPinyin("警报光");
			asrCommandAlarmOff.addPinyin("关闭警报");
			asrCommands.add(asrCommandAlarmOff);

			AsrResultDispatcher asrResultDispatcherAutoRHOn = new AsrResultDispatcher(null, null,
					(s, n, jsonObject) -> {
						BitFrameDecoder data = getData();
						if (data == null) {
							return;
						}
						uiOperation.sendMessage(SensorMessage.getControlMessage(
								data.getFrame().getKind(), BitSensorMessageHomePlus.CONTROLLED_NO_AUTO_RH_SWITCH, 1));
					});
			AsrCommand asrCommandAutoRHOn = new AsrCommand(asrResultDispatcherAutoRHOn, "自动加湿开");
			asrCommandAutoRHOn.addPinyin("打开自动加湿");
			asrCommands.add(asrCommandAutoRHOn);

			AsrResultDispatcher asrResultDispatcherAutoRHOff = new AsrResultDispatcher(null, null,
					(s, n, jsonObject) -> {
						BitFrameDecoder data = getData();
						if (data == null) {
							return;
						}
						uiOperation.sendMessage(SensorMessage.getControlMessage(
								data.getFrame().getKind(), BitSensorMessageHomePlus.CONTROLLED_NO_AUTO_RH_SWITCH, 0));
					});
			AsrCommand asrCommandAutoRHOff = new AsrCommand(asrResultDispatcherAutoRHOff, "自动加湿关");
			asrCommandAutoRHOff.addPinyin("关闭自动加湿");
			asrCommandAutoRHOff.addPinyin("自动加湿光");
			asrCommands.add(asrCommandAutoRHOff);
		}
		return asrCommands;
	}

	@Override
	public void onDestroy() {
		// Stops a playing alarm stream and cancels any pending arm timer before the base teardown.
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

	@Override
	public int getDeviceType() {
		// Returns 10.
		return BitSensorMessageHomePlus.DEVICE_TYPE;
	}

	@Override
	protected String getDefaultDeviceName() {
		return BitSensorMessageHomePlus.DEFAULT_DEVICE_NAME;
	}

	@Override
	protected int getViewResourceId() {
		return R.layout.device_home_plus;
	}
}
