/*
 * Builds the control panel for the farm device: it registers five sensor fields, binds layout
 * views to the channel numbers from BitSensorMessageFarm, and drives the water pump from two
 * buttons and two voice commands. Incoming frames reach onReceiveData, which adjusts the light
 * unit and the temperature dial before handing on to the base class. updateSensorView then swaps
 * which pump button is visible. Every pump command, clicked or spoken, reads the latest frame from
 * getData and is skipped while there is no frame, because the control message needs that frame's
 * kind.
 */
package com.daltavex.bitsensorctrlcenter.device.farm;

import static com.daltavex.bitsensorctrlcenter.device.farm.BitSensorMessageFarm.CONTROLLED_NO_WATERPUMP;
import static com.daltavex.bitsensorctrlcenter.device.farm.BitSensorMessageFarm.SENSOR_NO_ILLUMINANCE;
import static com.daltavex.bitsensorctrlcenter.device.farm.BitSensorMessageFarm.SENSOR_NO_RH;
import static com.daltavex.bitsensorctrlcenter.device.farm.BitSensorMessageFarm.SENSOR_NO_TEMP;
import static com.daltavex.bitsensorctrlcenter.device.farm.BitSensorMessageFarm.SENSOR_NO_WATERPUMP;
import static com.daltavex.bitsensorctrlcenter.device.farm.BitSensorMessageFarm.SENSOR_NO_SOIL_RH;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.daltavex.bitmaker.R;
import com.daltavex.bitsensorctrlcenter.device.DeviceView;
import com.daltavex.bitsensorctrlcenter.utils.ui.DashboardViewPrimary;
import com.daltavex.bitcore.sensormessage.SensorMessage;

import speech2.AsrResultDispatcher;
import speech2.VoiceController.AsrCommand;

import java.util.ArrayList;

import app.device2.BitFrameDecoder;
import app.device2.BitValue;
import app.device2.BitValue.ValueType;

import view.ChoiceField;
import view.TextField;

/**
 * 智慧农场设备视图类: temperature dial, air and soil humidity, light and a water pump.<br>
 */
public class DeviceViewFarm extends DeviceView {

	/**
	 * Shows temperature. Temperature is never put in sensorViews, so it reaches the screen only
	 * through onReceiveData.
	 */
	private DashboardViewPrimary dashboardView = null;

	private TextView textViewHumidity = null;
	private TextView textViewSoilHumidity = null;
	private TextView textViewLightLevel = null;
	private TextView textViewWaterPump = null;

	private Button buttonWaterPumpOn = null;
	private Button buttonWaterPumpOff = null;

	public DeviceViewFarm(String deviceName) {
		super(deviceName);
		// 4路传感器图表控件
		sensorChartCount = 4;
		addSensorItem(new TextField(SENSOR_NO_TEMP, "环境温度", "℃").show());
		addSensorItem(new TextField(SENSOR_NO_RH, "环境湿度", "%").show());
		addSensorItem(new TextField(SENSOR_NO_SOIL_RH, "土壤湿度", "%").show());
		addSensorItem(new TextField(SENSOR_NO_ILLUMINANCE, "环境光照", "%").show());
		addSensorItem(new ChoiceField(SENSOR_NO_WATERPUMP, "水泵", new String[] { "关", "开" }));
	}

	@Override
	protected ArrayList<AsrCommand> createAsrCmds(ArrayList<AsrCommand> cmds) {
		// A non-null list is handed back unchanged; a fresh list is only built when null is
		// passed.
		if (cmds != null)
			return cmds;

		cmds = new ArrayList<AsrCommand>();

		// 智慧农场：key=水泵开
		AsrCommand c = new AsrCommand(new AsrResultDispatcher(null, null, (ds, ev, arg) -> {
			// Sends 1 on the pump control channel, the same value the on button sends. With no
			// frame there is no kind to address, so the phrase is ignored.
			BitFrameDecoder data = getData();
			if (data == null)
				return;
			uiOperation.sendMessage(
					SensorMessage.getControlMessage(data.getFrame().getKind(), CONTROLLED_NO_WATERPUMP, 1));
		}), "水泵开");
		// Extra phrasings recognised as the same on command.
		c.addPinyin("水半开");
		c.addPinyin("打开水泵");
		c.addPinyin("打开水半");
		cmds.add(c);

		// 智慧农场：key=水泵关
		c = new AsrCommand(new AsrResultDispatcher(null, null, (ds, ev, arg) -> {
			// Mirror of the on command, sending 0 instead of 1.
			BitFrameDecoder data = getData();
			if (data == null)
				return;
			uiOperation.sendMessage(
					SensorMessage.getControlMessage(data.getFrame().getKind(), CONTROLLED_NO_WATERPUMP, 0));
		}), "水泵关");
		// Alternative phrasings for the off command, covering both word orders.
		c.addPinyin("水半关");
		c.addPinyin("水半光");
		c.addPinyin("水泵光");
		c.addPinyin("关闭水泵");
		c.addPinyin("关闭水半");
		cmds.add(c);

		return cmds;
	}

	@Override
	protected void onInitView(View deviceView) {
		dashboardView = (DashboardViewPrimary) deviceView.findViewById(R.id.dashboardView);
		dashboardView.setRange(-10, 100, 11, 5);
		// Starts the dial at 25 until the first temperature reading arrives.
		dashboardView.setRealTimeValue(25f);
		dashboardView.setHeaderText("环境温度(℃)");

		textViewHumidity = (TextView) deviceView.findViewById(R.id.farm_humidity_text);
		textViewLightLevel = (TextView) deviceView.findViewById(R.id.farm_illuminance_text);
		textViewWaterPump = (TextView) deviceView.findViewById(R.id.farm_waterPump_text);
		textViewSoilHumidity = (TextView) deviceView.findViewById(R.id.farm_soilHumidity_text);

		// Each text view is stored under the channel number it displays.
		sensorViews.append(SENSOR_NO_RH, textViewHumidity);
		sensorViews.append(SENSOR_NO_ILLUMINANCE, textViewLightLevel);
		sensorViews.append(SENSOR_NO_WATERPUMP, textViewWaterPump);
		sensorViews.append(SENSOR_NO_SOIL_RH, textViewSoilHumidity);

		buttonWaterPumpOn = (Button) deviceView.findViewById(R.id.farm_waterPump_switch_open);
		// A click sends 1 to the pump channel; it is ignored until a frame has arrived.
		buttonWaterPumpOn.setOnClickListener((v) -> {
			BitFrameDecoder data = getData();
			if (data != null) {
				uiOperation.sendMessage(SensorMessage.getControlMessage(data.getFrame().getKind(),
						CONTROLLED_NO_WATERPUMP, 1));
			}
		});

		// Same as the on button but sends 0.
		buttonWaterPumpOff = (Button) deviceView.findViewById(R.id.farm_waterPump_switch_close);
		buttonWaterPumpOff.setOnClickListener((v) -> {
			BitFrameDecoder data = getData();
			if (data != null) {
				uiOperation.sendMessage(SensorMessage.getControlMessage(data.getFrame().getKind(),
						CONTROLLED_NO_WATERPUMP, 0));
			}
		});
	}

	@Override
	protected boolean onReceiveData(int sensorNo) {
		// -1 is treated as matching every channel, so a full frame refreshes both the unit and the
		// dial.
		BitFrameDecoder data = getData();

		// 根据光照传感器数据类型切换单位
		if (sensorNo == -1 || sensorNo == SENSOR_NO_ILLUMINANCE) {
			BitValue bv = data.getEntry(SENSOR_NO_ILLUMINANCE);
			if (bv != null) {
				// A one-byte reading is shown as a percentage and any wider type is labelled lux,
				// so the unit follows each frame's encoding.
				if (bv.getType() == ValueType.ONE_BYTE)
					sensorItems.get(SENSOR_NO_ILLUMINANCE).setUnit("%");
				else
					sensorItems.get(SENSOR_NO_ILLUMINANCE).setUnit("lux");
			}
		}

		if ((dashboardView != null) && (sensorNo == -1 || sensorNo == SENSOR_NO_TEMP)) {
			Integer value = data.getIntValue(SENSOR_NO_TEMP);
			if (value != null)
				dashboardView.setRealTimeValue(value);
		}

		// The unit is switched before the base handler runs.
		return super.onReceiveData(sensorNo);
	}

	@Override
	protected void updateSensorView(BitFrameDecoder data, int sensorNo) {
		super.updateSensorView(data, sensorNo);
		// Only the pump channel toggles the buttons. A missing or 0 reading shows the on button,
		// and any other value, such as 1, shows the off button, so only the action that changes
		// the state is offered.
		if (sensorNo == SENSOR_NO_WATERPUMP) {
			Integer onoff = data.getIntValue(sensorNo);
			if (onoff == null || onoff == 0) {
				buttonWaterPumpOff.setVisibility(View.GONE);
				buttonWaterPumpOn.setVisibility(View.VISIBLE);
			} else {
				buttonWaterPumpOn.setVisibility(View.GONE);
				buttonWaterPumpOff.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	protected String getDefaultDeviceName() {
		return BitSensorMessageFarm.DEFAULT_DEVICE_NAME;
	}

	@Override
	public int getDeviceType() {
		return BitSensorMessageFarm.DEVICE_TYPE;
	}

	@Override
	protected int getViewResourceId() {
		return R.layout.device_farm;
	}

	@Override
	public boolean isVoiceCtrlEnabled() {
		return true;
	}
}
