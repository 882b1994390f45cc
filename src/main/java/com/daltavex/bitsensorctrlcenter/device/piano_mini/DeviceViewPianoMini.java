/*
 * Builds and drives the panel for the piano device. onInitView creates two rows through
 * createSensorView and adds them to the controls layout: a text row for the pressed key (sensor 0)
 * and a choice row for whether the device is placed (sensor 1). onReceiveData reads the decoded
 * frame. It plays a plug-in or plug-off sound when the placed state changes, and one of eight
 * piano notes for key readings. lastWakeupStatus is the only state kept between calls, so sounds
 * follow changes rather than every reading.
 */
package com.daltavex.bitsensorctrlcenter.device.piano_mini;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.daltavex.bitmaker.R;
import com.daltavex.bitsensorctrlcenter.device.DeviceView;

import app.util.AudioHelper;

import app.device2.BitFrameDecoder;

import view.TextField;
import view.ChoiceField;

//彩虹音乐家
public class DeviceViewPianoMini extends DeviceView {

	public DeviceViewPianoMini(String uniqueDeviceId) {
		super(uniqueDeviceId);
	}

	/**
	 * Starts false, so a first reading of 1 plays the plug-in sound while a first reading of 0
	 * stays silent.
	 */
	private boolean lastWakeupStatus = false;

	@Override
	protected View createSensorView(int sensorNo, int parentSensorNo, int viewType) {
		LayoutInflater inflater = uiOperation.getActivity().getLayoutInflater();
		View result = null;
		// View types other than 0 and 1 leave the result null, and onInitView skips null rows.
		switch (viewType) {
			case 0:
				addSensorItem(new TextField(sensorNo, "触发按键", ""));
				result = createNormalSensorView(inflater, sensorNo, null, null);
				break;
			case 1:
				addSensorItem(new ChoiceField(sensorNo, "是否放好", new String[]{"未放好", "已放好"}));
				result = createNormalSensorView(inflater, sensorNo, null, null);
				break;
		}
		return result;
	}

	@Override
	protected void onInitView(View view) {

		// Emptied first so that running init again rebuilds the item list instead of appending to
		// it.
		sensorItems.clear();
		ImageView imageViewLogo = (ImageView) view.findViewById(R.id.imageViewDeviceLogo);
		imageViewLogo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		ViewGroup layoutCtrls = (ViewGroup) view.findViewById(R.id.layoutCtrls);

		int sensorNo = BitSensorMessagePianoMini.SENSOR_NO_PIANO_KEY;
		View viewItem = createSensorView(sensorNo, 0, 0);
		if (viewItem != null) layoutCtrls.addView(viewItem);

		sensorNo = BitSensorMessagePianoMini.SENSOR_NO_WAKE_UP;
		viewItem = createSensorView(sensorNo, 0, 1);
		if (viewItem != null) layoutCtrls.addView(viewItem);
	}

	@Override
	protected boolean onReceiveData(final int sensorNo) {
		// Stops here when the base class rejects the data.
		if (!super.onReceiveData(sensorNo)) return false;

		BitFrameDecoder package1 = getData(); //取得数据

		// Runs for -1 as well as for the wake-up number, while the key sounds below run only for
		// sensor 0.
		if (sensorNo == -1 || sensorNo == BitSensorMessagePianoMini.SENSOR_NO_WAKE_UP) {
			Integer value = package1.getIntValue(BitSensorMessagePianoMini.SENSOR_NO_WAKE_UP);
			if (value != null) {
				// Only 0x01 counts as placed. For example, with last false, a value of 1 plays
				// plugin and stores true, a second 1 plays nothing, and a following 0 plays
				// plugoff and vibrates for 200.
				boolean currentWakeupStatus = (value == 0x01);
				if (lastWakeupStatus != currentWakeupStatus) {
					if (currentWakeupStatus) AudioHelper.playResource(getContext(), R.raw.plugin, 1);
					else {
						AudioHelper.playResource(getContext(), R.raw.plugoff, 1);
						AudioHelper.vibrate(uiOperation.getActivity(), 200);
					}
					lastWakeupStatus = currentWakeupStatus;
				}
			}
		}

		if (sensorNo == 0) {
			if (uiOperation.getActivity().rootPath)
				switch (package1.getIntValue(BitSensorMessagePianoMini.SENSOR_NO_PIANO_KEY)) {
					case 1:
						AudioHelper.playResource(getContext(), R.raw.piano1, 1);
						break;
					case 2:
						AudioHelper.playResource(getContext(), R.raw.piano2, 1);
						break;
					case 3:
						AudioHelper.playResource(getContext(), R.raw.piano3, 1);
						break;
					case 4:
						AudioHelper.playResource(getContext(), R.raw.piano4, 1);
						break;
					case 5:
						AudioHelper.playResource(getContext(), R.raw.piano5, 1);
						break;
					case 6:
						AudioHelper.playResource(getContext(), R.raw.piano6, 1);
						break;
					case 7:
						AudioHelper.playResource(getContext(), R.raw.piano7, 1);
						break;
					case 8:
						AudioHelper.playResource(getContext(), R.raw.piano8, 1);
						break;
				}
		}
		return true;
	}

	@Override
	protected String getDefaultDeviceName() {
		return BitSensorMessagePianoMini.DEFAULT_DEVICE_NAME;
	}

	@Override
	protected int getViewResourceId() {
		return R.layout.device_piano_mini;
	}

	@Override
	public int getDeviceType() {
		return BitSensorMessagePianoMini.DEVICE_TYPE;
	}

}
