/*
 * Builds and drives the control screen for the piano device. onInitView adds the mode switch, id
 * field and triggered-key field through createSensorView, then wires the eight key slots, the
 * preset buttons and the control panel. Each handler reads the latest frame through getData before
 * acting. onReceiveData refreshes the key labels, the keyboard layout's visibility and the board
 * image from that same decoded frame. User choices go back to the device through
 * uiOperation.sendMessage as SensorMessage control messages built from the frame kind, a control
 * number and a value.
 */
package com.daltavex.bitsensorctrlcenter.device.piano;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.daltavex.bitcore.sensormessage.SensorMessage;
import com.daltavex.bitmaker.R;
import com.daltavex.bitsensorctrlcenter.device.DeviceView;

import app.device2.BitFrameDecoder;
import app.util.DialogHelper;

import java.util.ArrayList;

import view.ChoiceField;
import view.TextField;

public class DeviceViewPiano extends DeviceView {
	/**
	 * Labels for the control-panel dialog; the tapped position is the which index used to look a
	 * label up again, and the label itself is passed to PianoKeyMap.keyCodeOf.
	 */
	private final ArrayList<String> ctrlPanelKeyList = new ArrayList<String>();
	private ImageView imageViewPianoBoard;

	private View layoutPianoKeyboard;
	private TextView textViewKey1;
	private TextView textViewKey2;
	private TextView textViewKey3;
	private TextView textViewKey4;
	private TextView textViewKey5;
	private TextView textViewKey6;
	private TextView textViewKey7;
	private TextView textViewKey8;
	/**
	 * Maps a key slot's tag (1 to 8) to the number printed before its key name; the tags set here
	 * never read entry 0. For example slot tag 4 is shown as "7:" followed by the key name, and
	 * tag 8 as "1:".
	 */
	private final int[] buttonIndex = new int[] { 0, 2, 3, 7, 6, 5, 4, 8, 1 };

	public DeviceViewPiano(String help) {
		super(help);
		setHelpUrl("https://help.example/manual/fruit-piano");
		// 添加数据
		ctrlPanelKeyList.add("钢琴");
		ctrlPanelKeyList.add("风琴");
		ctrlPanelKeyList.add("小提琴");
		ctrlPanelKeyList.add("小号琴");
		ctrlPanelKeyList.add("曼陀林");
		ctrlPanelKeyList.add("铃声");
		ctrlPanelKeyList.add("音乐盒");
		ctrlPanelKeyList.add("吉他");
		ctrlPanelKeyList.add("鼓声动物切换");
		ctrlPanelKeyList.add("大鼓/鸟叫");
		ctrlPanelKeyList.add("小鼓/狗叫");
		ctrlPanelKeyList.add("吊拔/鸭子");
		ctrlPanelKeyList.add("乡拔/青蛙");
		ctrlPanelKeyList.add("单曲循环");
		ctrlPanelKeyList.add("单键弹奏");
		ctrlPanelKeyList.add("停止");
		ctrlPanelKeyList.add("慢摇滚");
		ctrlPanelKeyList.add("摇滚");
		ctrlPanelKeyList.add("NewNew");
		ctrlPanelKeyList.add("迪斯科");
		ctrlPanelKeyList.add("March");
		ctrlPanelKeyList.add("探戈");
		ctrlPanelKeyList.add("桑巴");
		ctrlPanelKeyList.add("布鲁斯");
	}
	
	@SuppressLint("InflateParams")
	@Override
	protected View createSensorView(int id, int order, int sensorType) {
		View view = null;
		LayoutInflater inflater = uiOperation.getActivity().getLayoutInflater();
		TextView textViewName;
		TextView textViewValue;

		switch (sensorType) {
		case BitSensorMessagePiano.CTRL_DEVICE_NO_PIANO_ID:
			addSensorItem(new TextField(id, getContext().getString(R.string.device_id), ""));
			view = createNormalConfView(inflater, id, 0.0, 255.0, getContext().getString(R.string.device_id), false, null);
			break;
		case BitSensorMessagePiano.CTRL_DEVICE_NO_PIANO_KEY:
			addSensorItem(new TextField(id, "触发按键", ""));
			view = createNormalSensorView(inflater, id, null, null);
			textViewValue = view.findViewById(R.id.textViewValue);
			textViewValue.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					// 根据按键代码，设置按键名字
					try {
						// The device reports a numeric code, which is replaced by its name. The
						// name no longer parses as a number, so when that edit re-enters this
						// listener parseInt throws and the empty catch leaves the name in place. A
						// code for which keyNames.get throws or yields nothing to insert is left
						// as the raw number.
						int keyCode = Integer.parseInt(s.toString());
						s.replace(0, s.length(), PianoKeyMap.keyNames.get(keyCode));
					} catch (Exception e) {
					}
				}
			});
			break;

		case BitSensorMessagePiano.CTRL_DEVICE_NO_MODE:
			addSensorItem(new ChoiceField(id, "设备模式", new String[] { "电子琴", "键盘" }));
			view = inflater.inflate(R.layout.item_switch, null);
			textViewName = view.findViewById(R.id.textViewName);
			textViewValue = view.findViewById(R.id.textViewValue);
			// The name view carries the value view as its tag and is what sensorViews stores under
			// this id, while the value view carries the sensor id that the click handler reads
			// back.
			textViewName.setTag(textViewValue);
			sensorViews.append(id, textViewName);
			textViewValue.setTag(id);
			textViewValue.setOnClickListener((source) -> {
				BitFrameDecoder data = getData();
				if (data != null) {
					int sensor = (int) source.getTag();
					int frameId = data.getFrame().getKind();
					Integer value = data.getIntValue(sensor);
					// A missing mode value means the frame was not fully read, so nothing is sent.
					if (value == null) {
						DialogHelper.showToastText("设备数据不完整，请重新获取设备数据");
					} else {
						// The request is the opposite of the current value: 1 sends 0, and any
						// other value, including 0, sends 1, each only after the user confirms.
						if (value == 1) {
							DialogHelper.showQueryDialog(uiOperation.getActivity(), "确定要把当前设备设为电子琴模式吗?", (view1) -> {
								uiOperation.sendMessage(SensorMessage.getControlMessage(frameId, sensor, 0));
							});
						} else {
							DialogHelper.showQueryDialog(uiOperation.getActivity(), "确定要把当前设备设为键盘模式吗?", (view1) -> {
								uiOperation.sendMessage(SensorMessage.getControlMessage(frameId, sensor, 1));
							});
						}
					}
				}
			});
			break;
		default:
			break;
		}
		return view;
	}

	@Override
	protected void onInitView(View view) {
		// Clearing first keeps repeated initialisation from adding the same sensor items again.
		sensorItems.clear();
		setDefaultDeviceLevel(0);

		// 根据属性创建控件。
		ViewGroup layoutCtrls = view.findViewById(R.id.layoutCtrls);
		View controlItem;

		// 模式
		int order = 0;
		// The mode row is added first, then the id, then the triggered key. Each call uses the
		// control number as both id and sensor type, and all three pass order 0.
		controlItem = createSensorView(BitSensorMessagePiano.CTRL_DEVICE_NO_MODE, order, BitSensorMessagePiano.CTRL_DEVICE_NO_MODE);
		if (controlItem != null) {
			layoutCtrls.addView(controlItem);
		}
		// 设备id
		controlItem = createSensorView(BitSensorMessagePiano.CTRL_DEVICE_NO_PIANO_ID, order, BitSensorMessagePiano.CTRL_DEVICE_NO_PIANO_ID);
		if (controlItem != null) {
			layoutCtrls.addView(controlItem);
		}
		// 触发按键
		controlItem = createSensorView(BitSensorMessagePiano.CTRL_DEVICE_NO_PIANO_KEY, order, BitSensorMessagePiano.CTRL_DEVICE_NO_PIANO_KEY);
		if (controlItem != null) {
			layoutCtrls.addView(controlItem);
		}

		imageViewPianoBoard = view.findViewById(R.id.imageViewPianoBoard);
		layoutPianoKeyboard = view.findViewById(R.id.layoutPianoKeyboard);
		textViewKey1 = view.findViewById(R.id.textViewKey1);
		textViewKey2 = view.findViewById(R.id.textViewKey2);
		textViewKey3 = view.findViewById(R.id.textViewKey3);
		textViewKey4 = view.findViewById(R.id.textViewKey4);
		textViewKey5 = view.findViewById(R.id.textViewKey5);
		textViewKey6 = view.findViewById(R.id.textViewKey6);
		textViewKey7 = view.findViewById(R.id.textViewKey7);
		textViewKey8 = view.findViewById(R.id.textViewKey8);

		// Shared by all eight key slots: the slot's tag is its sensor and control number, and its
		// current value seeds the configuration dialog. The chosen code is shown on the label and
		// sent back under the same number.
		View.OnClickListener onClickListenerKey = (v) -> {
			BitFrameDecoder data = getData();
			if (data == null) {
				DialogHelper.showToastText("设备信息未获取,暂时无法配置");
				return;
			}
			Integer value = data.getIntValue((Integer) v.getTag());
			if (value == null) {
				DialogHelper.showToastText("设备数据不完整，请重新获取设备数据");
			} else {
				PianoKeyMap.showKeyConfig(uiOperation, (byte) data.getFrame().getKind(), value, (buttonInt) -> {
					TextView textViewKey = (TextView) v;
					textViewKey.setText(buttonIndex[(int) textViewKey.getTag()] + ":" + PianoKeyMap.keyNames.get(buttonInt));

					// The frame is fetched again because the dialog answers later, and the device
					// data may be gone by then.
					BitFrameDecoder data1 = getData();
					if (data1 != null) {
						SensorMessage inputMessage = SensorMessage.getControlMessage(data1.getFrame().getKind(), (int) v.getTag(), buttonInt);
						uiOperation.sendMessage(inputMessage);
					} else {
						DialogHelper.showToastTextWithDuration("设备信息未获取,暂时无法配置", 3);
					}
				});
			}
		};
		// Tags must be set before any click, since the listener, the label text and onReceiveData
		// all read them as the slot number.
		textViewKey1.setTag(1);
		textViewKey2.setTag(2);
		textViewKey3.setTag(3);
		textViewKey4.setTag(4);
		textViewKey5.setTag(5);
		textViewKey6.setTag(6);
		textViewKey7.setTag(7);
		textViewKey8.setTag(8);
		textViewKey1.setOnClickListener(onClickListenerKey);
		textViewKey2.setOnClickListener(onClickListenerKey);
		textViewKey3.setOnClickListener(onClickListenerKey);
		textViewKey4.setOnClickListener(onClickListenerKey);
		textViewKey5.setOnClickListener(onClickListenerKey);
		textViewKey6.setOnClickListener(onClickListenerKey);
		textViewKey7.setOnClickListener(onClickListenerKey);
		textViewKey8.setOnClickListener(onClickListenerKey);

		// 加载预设
		view.findViewById(R.id.buttonLoadKeyboard).setOnClickListener(v -> {
			BitFrameDecoder data = getData();
			if (data != null) {
				// A new preset manager is created for each tap and given the current frame kind.
				new PianoPresetManager(uiOperation).showDialog(data.getFrame().getKind());
			} else {
				DialogHelper.showToastTextWithDuration("设备信息未获取,暂时无法配置", 3);
			}
		});

		// 添加预设
		view.findViewById(R.id.buttonAddPreset).setOnClickListener(v -> {
			DialogHelper.InputListener l = new DialogHelper.InputListener() {
				@Override
				public void onInput(String text) {
					text = text.trim();
					// Empty names and names containing a comma or a space are refused before
					// anything is saved.
					if (text.length() == 0 || text.contains(",") || text.contains(" ")) {
						DialogHelper.showTextMessage(uiOperation.getActivity(), "预设名不可为空，且不能包含空格");
					} else {
						try {
							// 保存预设
							BitFrameDecoder dataInfo = getData();
							// The preset is one space-separated line: the name followed by the
							// values of sensors 8, 1, 2, 6, 5, 4, 3 and 7 in that order, which is
							// why the name may not contain a space. If any slot has no value,
							// getIntValue gives null and intValue throws, which the catch below
							// reports as keys not yet all set.
							String input = text + " " + dataInfo.getIntValue(8).intValue();
							input += " " + dataInfo.getIntValue(1).intValue();
							input += " " + dataInfo.getIntValue(2).intValue();
							input += " " + dataInfo.getIntValue(6).intValue();
							input += " " + dataInfo.getIntValue(5).intValue();
							input += " " + dataInfo.getIntValue(4).intValue();
							input += " " + dataInfo.getIntValue(3).intValue();
							input += " " + dataInfo.getIntValue(7).intValue();
							// A false result from savePreset is reported to the user as a likely
							// duplicate name.
							if (PianoPresetManager.savePreset(input)) {
								DialogHelper.showToastTextWithDuration("保存键盘布局成功！", 1);
							} else {
								DialogHelper.showTextMessage(uiOperation.getActivity(), "保存键盘布局失败！\n可能是重名，请尝试填写其他名字。");
							}
						} catch (Exception e) {
							DialogHelper.showTextMessage(uiOperation.getActivity(), "必须设定好每个按键，才能保存为预设");
						}
					}
				}

				@Override
				public void onCancel() {
				}
			};
			DialogHelper.showInputDialogWithHint(uiOperation.getActivity(), "保存当前键盘布局", "", l);
		});

		// 钢琴模式键盘触发
		view.findViewById(R.id.imageViewPianoCtrl).setOnClickListener((v) -> {
			DialogHelper.createItemDialog(uiOperation.getActivity(), "比特钢琴控制面板", null, ctrlPanelKeyList, (DialogInterface dialog, int which) -> {
				// 获取键值
				int keyCode = PianoKeyMap.keyCodeOf(ctrlPanelKeyList.get(which));

				// Nothing is sent if the device data has gone missing while the dialog was open.
				// Otherwise the key code goes to the triggered-key control number with
				// setShootSound(false).
				BitFrameDecoder data1 = getData();
				if (data1 != null) {
					// 发送指令
					uiOperation.sendMessage(SensorMessage.getControlMessage(data1.getFrame().getKind(), BitSensorMessagePiano.CTRL_DEVICE_NO_PIANO_KEY, keyCode).setShootSound(false));
				}
			}, uiOperation.getContext().getString(R.string.close),
					null, false, 4).show();
		});

		// 隐藏编程按钮
		ImageView imageViewPianoProgram = view.findViewById(R.id.imageViewPianoProgram);
		// The program button stays in the layout but is hidden, and its handler does nothing.
		imageViewPianoProgram.setVisibility(View.INVISIBLE);
		imageViewPianoProgram.setOnClickListener((v) -> {

		});
	}

	@Override
	@SuppressLint("SetTextI18n")
	protected boolean onReceiveData(int sensor) {
		if (!super.onReceiveData(sensor)) {
			return false;
		}
		BitFrameDecoder data = getData();

		if (sensor == -1 || sensor == 1) {
			Integer value = data.getIntValue(1);
			if (value != null) {
				textViewKey1.setText(buttonIndex[(int) textViewKey1.getTag()] + ":" + PianoKeyMap.keyNames.get(value.intValue()));
			}
		}
		if (sensor == -1 || sensor == 2) {
			Integer value = data.getIntValue(2);
			if (value != null) {
				textViewKey2.setText(buttonIndex[(int) textViewKey2.getTag()] + ":" + PianoKeyMap.keyNames.get(value.intValue()));
			}
		}
		if (sensor == -1 || sensor == 3) {
			Integer value = data.getIntValue(3);
			if (value != null) {
				textViewKey3.setText(buttonIndex[(int) textViewKey3.getTag()] + ":" + PianoKeyMap.keyNames.get(value.intValue()));
			}
		}
		if (sensor == -1 || sensor == 4) {
			Integer value = data.getIntValue(4);
			if (value != null) {
				textViewKey4.setText(buttonIndex[(int) textViewKey4.getTag()] + ":" + PianoKeyMap.keyNames.get(value.intValue()));
			}
		}
		if (sensor == -1 || sensor == 5) {
			Integer value = data.getIntValue(5);
			if (value != null) {
				textViewKey5.setText(buttonIndex[(int) textViewKey5.getTag()] + ":" + PianoKeyMap.keyNames.get(value.intValue()));
			}
		}
		if (sensor == -1 || sensor == 6) {
			Integer value = data.getIntValue(6);
			if (value != null) {
				textViewKey6.setText(buttonIndex[(int) textViewKey6.getTag()] + ":" + PianoKeyMap.keyNames.get(value.intValue()));
			}
		}
		if (sensor == -1 || sensor == 7) {
			Integer value = data.getIntValue(7);
			if (value != null) {
				textViewKey7.setText(buttonIndex[(int) textViewKey7.getTag()] + ":" + PianoKeyMap.keyNames.get(value.intValue()));
			}
		}
		if (sensor == -1 || sensor == 8) {
			Integer value = data.getIntValue(8);
			if (value != null) {
				textViewKey8.setText(buttonIndex[(int) textViewKey8.getTag()] + ":" + PianoKeyMap.keyNames.get(value.intValue()));
			}
		}

		// Mode 1 shows the eight-key layout and any other value hides it; a missing value leaves
		// the layout as it is.
		if (sensor == -1 || sensor == BitSensorMessagePiano.SENSOR_NO_MODE) {
			Integer value = data.getIntValue(BitSensorMessagePiano.SENSOR_NO_MODE);
			if (value != null) {
				if (value == 1) {
					layoutPianoKeyboard.setVisibility(View.VISIBLE);
				} else {
					layoutPianoKeyboard.setVisibility(View.GONE);
				}
			}
		}

		// Only a report of sensor 63 updates the board image, picking the second drawable when the
		// device level is 5 or more.
		if (sensor == 63) {
			if (getDeviceLevel() >= 5) {
				imageViewPianoBoard.setImageResource(R.drawable.piano_mod2);
			} else {
				imageViewPianoBoard.setImageResource(R.drawable.piano_mod);
			}
		}

		return true;
	}

    @Override
    protected String getDefaultDeviceName() {
        // Same text as DEFAULT_DEVICE_NAME in BitSensorMessagePiano.
        return "比特钢琴";
    }

    @Override
	public boolean wantDeviceLevel() {
		return true;
	}

	@Override
	public int getDeviceType() {
		// Same value as BitSensorMessagePiano.DEVICE_TYPE.
		return 0x11;
	}

	@Override
	protected int getViewResourceId() {
		return R.layout.device_piano;
	}
}
