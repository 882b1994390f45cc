/*
 * Drives the screen of an irrigation device by binding layout widgets to sensor numbers, reacting
 * to incoming frames, and sending control messages for the water switch, watering delay and
 * dryness threshold. Incoming data goes through onReceiveData, which reveals the optional
 * temperature, humidity and light readings the first time each appears, hands off to the base
 * class, and then refreshes the two soil progress bars. Controls come from the settings dialog,
 * the on/off buttons and two voice commands; the dialog and the voice commands read the current
 * frame via getData and send through uiOperation. The data handlers touch widgets that onInitView
 * looks up, so they depend on it having run.
 */
package com.daltavex.bitsensorctrlcenter.device.irrigation;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.daltavex.bitmaker.R;
import com.daltavex.bitsensorctrlcenter.MainActivity;
import com.daltavex.bitsensorctrlcenter.device.DeviceView;
import com.daltavex.bitcore.sensormessage.SensorMessage;

import speech2.AsrResultDispatcher;
import speech2.VoiceController.AsrCommand;

import app.util.DialogHelper;
import app.util.AppUtils2;
import app.device2.BitFrameDecoder;
import app.device2.BitValue;
import app.device2.BitValue.ValueType;

import view.TextField;
import view.ChoiceField;

import dialogs.AppDialog;

import java.util.ArrayList;

public class DeviceViewIrrigation extends DeviceView {
	private ProgressBar progressBarSoilHumidity = null;
	private TextView textViewSoilHumidity = null;
	private ProgressBar progressBarSoilHumidityThreshold = null;
	private TextView textViewSoilHumidityThreshold = null;
	private TextView textViewWaterDelay = null;
	private TextView textViewWaterSwitch = null;
	private TextView textViewIlluminance = null;
	private TextView textViewTemperature = null;
	private TextView textViewHumidity = null;
	private Button buttonSwitchOn;
	private Button buttonSwitchOff;

	
	/**
	 * Each flag records that its optional reading has already been revealed, so its view is shown
	 * and its sensor item added only once.
	 */
	private boolean tempVisible = false;  //温度是否显示
	private boolean rhVisible = false;  //湿度是否显示
	private boolean illuminanceVisible = false;  //光照是否显示
	
	public DeviceViewIrrigation(String id) {
		super(id);
		// Set to 4, matching the four sensor items registered below; temperature, humidity and
		// light are added later in onReceiveData when first received.
		sensorChartCount = 4;
		
		setHelpUrl("https://www.mybitlab.net/upfile/bitlabapp/BitSensorCtrlCenter/1.2pro/manual/%E6%99%BA%E6%85%A7%E5%86%9C%E4%B8%9A");
		
		// Index 0 is off and 1 is on, lining up with the 0/1 switch values sent by the voice
		// commands.
		String[] dnSwitch = {"关", "开"};
		
		addSensorItem(new TextField(BitSensorMessageIrrigation.SENSOR_NO_SOIL_HUMIDITY, "土壤湿度", "").show());
		addSensorItem(new ChoiceField(BitSensorMessageIrrigation.SENSOR_NO_WATER_SWITCH, "浇水开关", dnSwitch));
		addSensorItem(new TextField(BitSensorMessageIrrigation.SENSOR_NO_WATER_DELAY, "浇水时间", "秒"));
		addSensorItem(new TextField(BitSensorMessageIrrigation.SENSOR_NO_SOIL_HUMIDITY_THRESHOLD, "浇水阈值", ""));	
	}
	
	//语音控制的命令，在子类做修改
	@Override
	protected ArrayList<AsrCommand> createAsrCmds(ArrayList<AsrCommand> asrcmds) {
		// Builds the list only when the caller passes null; a non-null list is returned untouched.
		if(asrcmds == null){
			asrcmds = new ArrayList<AsrCommand>();
			
			// Each voice action reads the latest frame and does nothing if none has arrived yet,
			// since the control message needs that frame's kind.
			AsrCommand cmd = new AsrCommand(new AsrResultDispatcher(null, null, (source, word, command) -> {
				BitFrameDecoder data = getData();
				if (data == null)
					return;
				// Control item 0 is the water switch; value 1 turns it on, and the next command
				// sends 0 to turn it off.
				uiOperation.sendMessage(SensorMessage.getControlMessage(data.getFrame().getKind(),
						BitSensorMessageIrrigation.CTRL_DEVICE_NO_WATER_SWITCH, 1));
			}), "浇水开关开");
			cmd.addPinyin("打开浇水开关");
			asrcmds.add(cmd);
			
			cmd = new AsrCommand(new AsrResultDispatcher(null, null, (source, word, command) -> {
				BitFrameDecoder data = getData();
				if (data == null)
					return;
				uiOperation.sendMessage(SensorMessage.getControlMessage(data.getFrame().getKind(),
						BitSensorMessageIrrigation.CTRL_DEVICE_NO_WATER_SWITCH, 0));
			}), "浇水开关关");
			cmd.addPinyin("关闭浇水开关");
			// A further alias phrase that maps to the same off command.
			cmd.addPinyin("浇水开关光");
			asrcmds.add(cmd);
		}
		return asrcmds;
	}
	
	
	@Override
	protected void onInitView(final View ivView) {
		progressBarSoilHumidity = ivView.findViewById(R.id.progressBarSoilHumidity);
		progressBarSoilHumidityThreshold = ivView.findViewById(R.id.progressBarSoilHumidityThreshold);
		
		// Both bars share the 0..255 range, the same range the settings dialog enforces for the
		// threshold, so humidity and threshold are drawn on one scale.
		progressBarSoilHumidity .setMax(255);
		progressBarSoilHumidityThreshold.setMax(255);		
		
		textViewSoilHumidity = ivView.findViewById(R.id.textViewSoilHumidity);
		textViewSoilHumidityThreshold = ivView.findViewById(R.id.textViewSoilHumidityThreshold);
		textViewWaterDelay = ivView.findViewById(R.id.textViewWaterDelay);
		textViewWaterSwitch = ivView.findViewById(R.id.textViewWaterSwitch);
		textViewIlluminance = ivView.findViewById(R.id.textViewIlluminance);
		textViewTemperature = ivView.findViewById(R.id.textViewTemperature);
		textViewHumidity = ivView.findViewById(R.id.textViewHumidity);
		
		// Registers each text view under its sensor number so the base class can fill it when that
		// item changes; temperature, humidity and light are registered here even though
		// onReceiveData only makes them visible on first data.
		sensorViews.append(BitSensorMessageIrrigation.SENSOR_NO_SOIL_HUMIDITY, textViewSoilHumidity);
		sensorViews.append(BitSensorMessageIrrigation.SENSOR_NO_SOIL_HUMIDITY_THRESHOLD, textViewSoilHumidityThreshold);
		sensorViews.append(BitSensorMessageIrrigation.SENSOR_NO_WATER_DELAY, textViewWaterDelay);
		sensorViews.append(BitSensorMessageIrrigation.SENSOR_NO_WATER_SWITCH, textViewWaterSwitch);
		sensorViews.append(BitSensorMessageIrrigation.SENSOR_NO_TEMP, textViewTemperature);
		sensorViews.append(BitSensorMessageIrrigation.SENSOR_NO_RH, textViewHumidity);
		sensorViews.append(BitSensorMessageIrrigation.SENSOR_NO_ILLUMINANCE, textViewIlluminance);
		
		ImageView imageViewModifySettings = ivView.findViewById(R.id.buttonModifySettings);
		buttonSwitchOn = ivView.findViewById(R.id.buttonSwitchOn);
		buttonSwitchOff = ivView.findViewById(R.id.buttonSwitchOff);
		
		imageViewModifySettings.setOnClickListener(v -> {
			MainActivity activity = DeviceView.uiOperation.getActivity();
			final BitFrameDecoder data = getData();
			// Without a frame there is no device kind to address, so the dialog is not opened.
			if(data == null){
				uiOperation.showMessage("数据未初始化，无法配置");
				return;
			}
			View ivView1 = activity.getLayoutInflater().inflate(R.layout.dialog_irrigation_settings, null);
			EditText editTextSoilHumidityThreshold = ivView1.findViewById(R.id.editTextSoilHumidityThreshold);
			EditText editTextWaterDelay = ivView1.findViewById(R.id.editTextWaterDelay);

             // 设置一开始打开的对话框内容默认值
			Integer threshold = data.getIntValue(BitSensorMessageIrrigation.SENSOR_NO_SOIL_HUMIDITY_THRESHOLD);
			// Prefills each field from the last received value; a missing value leaves the field
			// empty.
			if(threshold != null){
				editTextSoilHumidityThreshold.setText("" + threshold);
			}
			
			Integer delay = data.getIntValue(BitSensorMessageIrrigation.SENSOR_NO_WATER_DELAY);
			if(delay != null){
				editTextWaterDelay.setText("" + delay);  //后面的 "" 意思是转为字符串
			}
			
			//弹框
			AppDialog dialog = DialogHelper.buildDialog(activity, ivView1, "灌溉参数配置", null, null, false);
			dialog.setPositiveText(activity.getString(R.string.save)).setPositiveClick(v1 -> {
				// Text that fails to parse leaves the value at 0; the value must lie in 0..255, so
				// for example 300 is rejected and the dialog stays open.
				int tempThreshold = 0;
				try {
					tempThreshold = Integer.parseInt(editTextSoilHumidityThreshold.getText().toString());
				} catch(Exception e){
				}
				if(tempThreshold < 0 || tempThreshold > 255){
					DialogHelper.showTextMessage(activity, "浇水阈值必须在0~255之间");	
					
					return;
				}
				
				int tempDelay = 0;
				try {
					tempDelay = Integer.parseInt(editTextWaterDelay.getText().toString());
				} catch(Exception e){
				}
				// Here 0 lies outside the allowed 1..30000, so empty or unparsable text is
				// rejected as well.
				if(tempDelay <=0 || tempDelay > 30000){
					DialogHelper.showTextMessage(activity, "浇水延时须在1~30000之间");	
					return;
				}
				
				// Re-reads the frame at save time; if none is available nothing is sent but the
				// dialog still closes. Delay and threshold go out as two separate control
				// messages.
				final BitFrameDecoder data1 = getData();
				if(data1 != null){
					uiOperation.sendMessage(SensorMessage.getControlMessage(data1.getFrame().getKind(), BitSensorMessageIrrigation.CTRL_DEVICE_NO_WATER_DELAY, tempDelay));
					uiOperation.sendMessage(SensorMessage.getControlMessage(data1.getFrame().getKind(), BitSensorMessageIrrigation.CTRL_DEVICE_NO_SOIL_HUMIDITY_THRESHOLD, tempThreshold));
				}
				dialog.dismiss();
			});
			dialog.setNegativeText(activity.getString(android.R.string.cancel)).setNegativeClick(v1 -> {
				dialog.dismiss();
			});
			
			// Hides the keyboard for both fields however the dialog closes, by save or by cancel.
			dialog.setOnDismissListener(dialog1 -> {
				AppUtils2.hideKeyboardForView(editTextWaterDelay);
				AppUtils2.hideKeyboardForView(editTextSoilHumidityThreshold);
			});
			
			dialog.show();
		});
		
		buttonSwitchOn.setOnClickListener(v -> {
			doCommand(BitSensorMessageIrrigation.CTRL_DEVICE_NO_WATER_SWITCH);
		});
		
		buttonSwitchOff.setOnClickListener(v -> {
			doCommand(1);
		});
		
	}

	// 收到数据的处理
	@Override
	protected boolean onReceiveData(int sensorNo) {
		final BitFrameDecoder data = getData();

		// The optional readings are only revealed once the view exists; if one arrives earlier its
		// flag stays false, so a later arrival still reveals it.
		if(isViewReady()){  //view建立好了
			if(sensorNo == BitSensorMessageIrrigation.SENSOR_NO_TEMP && !tempVisible){
				tempVisible = true;
				textViewTemperature.setVisibility(View.VISIBLE);
				addSensorItem(new TextField(BitSensorMessageIrrigation.SENSOR_NO_TEMP, "环境温度", "℃").show());

			}

			if(sensorNo == BitSensorMessageIrrigation.SENSOR_NO_RH && !rhVisible){
				rhVisible = true;
				textViewHumidity.setVisibility(View.VISIBLE);
				addSensorItem(new TextField(BitSensorMessageIrrigation.SENSOR_NO_RH, "环境湿度", "%").show());
			}

			if(sensorNo == BitSensorMessageIrrigation.SENSOR_NO_ILLUMINANCE && !illuminanceVisible){
				illuminanceVisible = true;
				textViewIlluminance.setVisibility(View.VISIBLE);
				// The unit depends on how the device encodes light: a one-byte value is labelled
				// as a percentage, any other type as lux. If no entry exists yet, the view is
				// shown but no sensor item is added, and the flag prevents a later attempt.
				BitValue bitvalue = data.getEntry(BitSensorMessageIrrigation.SENSOR_NO_ILLUMINANCE);
				if(bitvalue != null){
					// 单字节光照值以百分比显示，否则以lux显示
					if (bitvalue.getType() == ValueType.ONE_BYTE){ 
						addSensorItem(new TextField(BitSensorMessageIrrigation.SENSOR_NO_ILLUMINANCE, "环境光照", "%").show());
					}
					else{
						addSensorItem(new TextField(BitSensorMessageIrrigation.SENSOR_NO_ILLUMINANCE, "环境光照", "lux").show());
					}
					
				}
			}
		}
		
		// If the base class declines the data, the progress bars are left as they were.
		if(!super.onReceiveData(sensorNo))
			return false;
		// A sensorNo of -1 refreshes both bars just like a change to either soil value; each bar
		// keeps its old position when its value is missing.
		if(sensorNo == -1 || sensorNo == BitSensorMessageIrrigation.SENSOR_NO_SOIL_HUMIDITY || sensorNo == BitSensorMessageIrrigation.SENSOR_NO_SOIL_HUMIDITY_THRESHOLD){
			Integer threshold = data.getIntValue(BitSensorMessageIrrigation.SENSOR_NO_SOIL_HUMIDITY_THRESHOLD);
			if(threshold != null)
				progressBarSoilHumidityThreshold.setProgress(threshold);
			Integer humidity = data.getIntValue(BitSensorMessageIrrigation.SENSOR_NO_SOIL_HUMIDITY);
			if(humidity != null)
				progressBarSoilHumidity.setProgress(humidity);
		}
		return true;
	}
	

	@Override
	protected void updateSensorView(BitFrameDecoder data, int sensorNo){
		super.updateSensorView(data, sensorNo);
		// A nonzero switch value shows only the off button, while zero or a missing value shows
		// only the on button, so the visible button always offers the opposite action.
		if(sensorNo == BitSensorMessageIrrigation.SENSOR_NO_WATER_SWITCH){
			Integer on = data.getIntValue(sensorNo);
			if(on != null && on != 0){
				buttonSwitchOn.setVisibility(View.GONE);
				buttonSwitchOff.setVisibility(View.VISIBLE);
			}
			else{
				buttonSwitchOff.setVisibility(View.GONE);
				buttonSwitchOn.setVisibility(View.VISIBLE);				
			}
		}
	}
	
	@Override
	protected String getDefaultDeviceName() {
		return BitSensorMessageIrrigation.DEFAULT_DEVICE_NAME;
	}

	@Override
	public int getDeviceType() {
		return BitSensorMessageIrrigation.DEVICE_TYPE;
	}

	@Override
	protected int getViewResourceId() {
		return R.layout.device_irrigation;
	}

	@Override
	public boolean isVoiceCtrlEnabled() {
		return true;
	}

}
