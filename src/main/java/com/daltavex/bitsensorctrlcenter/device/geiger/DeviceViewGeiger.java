/*
 * Builds the Geiger counter screen: the constructor registers seven sensor items numbered 0 to 6,
 * onInitView binds a text view to each number and wires buttons that send control messages, and
 * updateSensorView adjusts extra widgets after the base class has drawn each value. Every action
 * reads the latest decoder from getData and does nothing when it is null. Thresholds are converted
 * between device integers and display units by the RadiationDoseRateItem and RadiationTotalItem
 * registered at numbers 4 and 5.
 */
package com.daltavex.bitsensorctrlcenter.device.geiger;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.daltavex.bitcore.sensormessage.SensorMessage;
import com.daltavex.bitmaker.R;
import com.daltavex.bitsensorctrlcenter.device.DeviceView;

import app.device2.BitFrameDecoder;
import app.ui.InputDialogHelper;
import app.util.DialogHelper;

import view.ChoiceField;
import view.TextField;

public class DeviceViewGeiger extends DeviceView {

	private Button buttonAlarmOn;
	private Button buttonAlarmOff;
	private TextView textViewTotalHour;
	private TextView textViewTotalDays;

	public DeviceViewGeiger(String id_device) {
		super(id_device);
		
		// 设置图表的数量，界面将根据这个值产生相应数量的图表
		sensorChartCount = 2;
		
		// 添加传感器
		addSensorItem(new TextField(0, "","时"));
		addSensorItem(new TextField(1, "","分"));
		// Only the dose rate and total dose items call show(); the time, threshold and alarm items
		// do not.
		addSensorItem(new RadiationDoseRateItem(2, "辐射强度").show());
		addSensorItem(new RadiationTotalItem(3, "辐射总量").show());
		addSensorItem(new RadiationDoseRateItem(4, "强度阈值"));
		addSensorItem(new RadiationTotalItem(5, "总量阈值"));
		// The label order follows the switch encoding, 0 off and 1 on.
		addSensorItem(new ChoiceField(6, "警报", new String[] { "关", "开" }));
	}

	@Override
	protected void onInitView(View view) {
		// 定义视图中的各个子项目的显示控件，后续要根据收到的数据刷新这些视图

		// 设置时间字符串
		textViewTotalHour = (TextView) view.findViewById(R.id.textViewTotalHour);
		textViewTotalDays = (TextView) view.findViewById(R.id.textViewTotalDays);
		
		TextView textViewMinute = (TextView) view.findViewById(R.id.textViewMinute);
		TextView textView_uSv_H = (TextView) view.findViewById(R.id.textView_uSv_H);
		TextView textView_uSv_Total = (TextView) view.findViewById(R.id.textView_uSv_Total);
		TextView textView_uSv_H_Threshold = (TextView) view.findViewById(R.id.textView_uSv_H_Threshold);
		TextView textView_uSv_Total_Threshold = (TextView) view.findViewById(R.id.textView_uSv_Total_Threshold);
		TextView textViewAlarmSwitch = (TextView) view.findViewById(R.id.textViewAlarmSwitch);
		// The keys repeat the sensor numbers registered in the constructor.
		sensorViews.append(0, textViewTotalHour);
		sensorViews.append(1, textViewMinute);
		sensorViews.append(2, textView_uSv_H);
		sensorViews.append(3, textView_uSv_Total);
		sensorViews.append(4, textView_uSv_H_Threshold);
		sensorViews.append(5, textView_uSv_Total_Threshold);
		sensorViews.append(6, textViewAlarmSwitch);
		
		buttonAlarmOn = (Button) view.findViewById(R.id.buttonAlarmOn);
		buttonAlarmOff = (Button) view.findViewById(R.id.buttonAlarmOff);
		
		ImageView buttonResetUSvH = (ImageView) view.findViewById(R.id.buttonReset_uSv_H);
		ImageView buttonResetUsvTotal = (ImageView) view.findViewById(R.id.buttonReset_uSv_Total);
		ImageView buttonSetUsvHThreshold = (ImageView) view.findViewById(R.id.buttonSet_uSv_H_Threshold);
		ImageView buttonSetUsvTotalThreshold = (ImageView) view.findViewById(R.id.buttonSet_uSv_Total_Threshold);

		buttonAlarmOn.setOnClickListener((v)->{
			BitFrameDecoder df = getData();
			if(df==null)
				return;
			
			// 发送控制数据，第一个参数为设备地址
			// 第二个参数为控制编号，第三个参数为控制值
			uiOperation.sendMessage(SensorMessage.getControlMessage(df.getFrame().getKind(), 2,1));
		});
		buttonAlarmOff.setOnClickListener((v)->{
			BitFrameDecoder df = getData();
			if(df==null)
				return;
			
			// 发送控制数据，第一个参数为设备地址
			// 第二个参数为控制编号，第三个参数为控制值
			uiOperation.sendMessage(SensorMessage.getControlMessage(df.getFrame().getKind(), 2,0));
		});
		
		buttonResetUSvH.setOnClickListener((v)->{
			// The clear is sent only after the user confirms, and the decoder is fetched again
			// inside the confirm callback so it reflects the data current at that moment.
			DialogHelper.showQueryDialog(uiOperation.getActivity(), "确定要清零吗?", (vv)->{
				BitFrameDecoder df = getData();
				if(df==null)
					return;
				
				// 发送控制数据，第一个参数为设备地址
				// 第二个参数为控制编号，第三个参数为控制值
				uiOperation.sendMessage(SensorMessage.getControlMessage(df.getFrame().getKind(), 3,1));
			});
		});

		buttonResetUsvTotal.setOnClickListener((v)->{
			DialogHelper.showQueryDialog(uiOperation.getActivity(), "确定要清零吗?", (vv)->{ 
				BitFrameDecoder df = getData();
				if(df==null)
					return;
				
				// 发送控制数据，第一个参数为设备地址
				// 第二个参数为控制编号，第三个参数为控制值
				uiOperation.sendMessage(SensorMessage.getControlMessage(df.getFrame().getKind(), 4,1));
			});
		});

		buttonSetUsvHThreshold.setOnClickListener((v)->{
			BitFrameDecoder df = getData();
			if(df==null)
				return;
			
			// A missing threshold reading opens the dialog at 0.
			Integer iv = df.getIntValue(4);
			if(iv==null)
				iv = 0;
			RadiationDoseRateItem item = (RadiationDoseRateItem) sensorItems.get(4);
			double threshold = item.toDoseRate(iv);
			
			// The upper limit 0xffff/151, about 434.0 uSv/h, is the largest rate that still fits a
			// 16-bit device value after fromDoseRate.
			new InputDialogHelper(uiOperation.getActivity(), "输入辐射强度阈值", threshold, 0xffff/151d, 0, (v2)->{
				BitFrameDecoder df2 = getData();
				if(df2==null)
					return;
				
				RadiationDoseRateItem item2 = (RadiationDoseRateItem) sensorItems.get(4);
				
				// 发送控制数据，第一个参数为设备地址
				// 第二个参数为控制编号，第三个参数为控制值
				uiOperation.sendMessage(SensorMessage.getControlMessage(df2.getFrame().getKind(), 0,item2.fromDoseRate(v2)));
			}).show();
		});

		buttonSetUsvTotalThreshold.setOnClickListener((v)->{
			BitFrameDecoder df = getData();
			if(df==null)
				return;
			
			Integer iv = df.getIntValue(5);
			if(iv==null)
				iv = 0;
			RadiationTotalItem item = (RadiationTotalItem) sensorItems.get(5);
			double threshold = item.toTotalDose(iv);
			
			// Here the limit is 0xffff/100, 655.35 uSv, the highest total that a 16-bit value in
			// hundredths can hold.
			new InputDialogHelper(uiOperation.getActivity(), "输入辐射总量阈值", threshold, 0xffff/100d, 0, (v2)->{
				BitFrameDecoder df2 = getData();
				if(df2==null)
					return;
				
				RadiationTotalItem item2 = (RadiationTotalItem) sensorItems.get(5);
				
				// 发送控制数据，第一个参数为设备地址
				// 第二个参数为控制编号，第三个参数为控制值
				uiOperation.sendMessage(SensorMessage.getControlMessage(df2.getFrame().getKind(), 1,item2.fromTotalDose(v2)));
			}).show();
		});
	}

	@Override
	protected void updateSensorView(BitFrameDecoder df,int sensorNo) {
		// The base class runs first, so the sensor's own text view is filled before the extra
		// widgets are adjusted.
		super.updateSensorView(df, sensorNo);
		
		if (sensorNo == 6) {
			Integer v = df.getIntValue(sensorNo);
			// A missing or zero alarm value is treated as off, so only the On button is offered;
			// any nonzero value offers only Off.
			if (v == null || v == 0) {
				buttonAlarmOff.setVisibility(View.GONE);
				buttonAlarmOn.setVisibility(View.VISIBLE);
			} else {
				buttonAlarmOn.setVisibility(View.GONE);
				buttonAlarmOff.setVisibility(View.VISIBLE);
			}
		} else if(sensorNo==0||sensorNo==1){
			// 更新天数和小时字符串显示
			Integer h = df.getIntValue(0);
			if(h==null)
				return;
			
			// The mask reads the count as an unsigned 16-bit value.
			h &= 0xffff;
			int days = h/24;
			// For example, 50 hours gives 2天 and ：2时.
			int  hours = h%24;
			
			textViewTotalHour.setText("："+hours+"时");
			textViewTotalDays.setText(days+"天");
		}
	}

	@Override
	protected String getDefaultDeviceName() {
		return BitSensorMessageGeiger.DEFAULT_DEVICE_NAME;
	}

	@Override
	public int getDeviceType() {
		return BitSensorMessageGeiger.DEVICE_TYPE;
	}

	@Override
	protected int getViewResourceId() {
		return R.layout.device_geiger;
	}
}
