/*
 * Builds the control screen for a piano-type device: a mode switch, an id field, a
 * last-pressed-key field and eight key labels whose assignments can be edited, saved as a named
 * preset or reloaded. Setup happens in onInitView, which creates the sensor rows through
 * createSensorView, stores the key views and tags each key label with its sensor index (1 to 8).
 * onReceiveData then refreshes the affected widget for each incoming event, using -1 as a refresh
 * of everything. User actions send control messages through uiOperation, re-reading getData() at
 * the moment of sending rather than trusting an earlier snapshot.
 */
package com.daltavex.bitsensorctrlcenter.device.piano;

import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.daltavex.bitcore.data.DeviceData;
import com.daltavex.bitcore.message.ControlMessageFactory;
import com.daltavex.bitsensorctrlcenter.R;
import com.daltavex.bitsensorctrlcenter.sensor.ChoiceSensorItem;
import com.daltavex.bitsensorctrlcenter.sensor.TextSensorItem;
import com.daltavex.bitsensorctrlcenter.device.DeviceViewBase;
import com.daltavex.utils.DialogUtils;

import java.util.ArrayList;

public abstract class DeviceViewPianoBase extends DeviceViewBase {
	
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
	 * Entries shown in the control panel list; each entry is turned into a key index by name
	 * through PianoKeyMap.getKeyIndex, so the names must match that map's key names, while their
	 * order only sets the display order.
	 */
	private ArrayList<String> ctrlPanelKeyList = new ArrayList<>();
	
	// Number shown on each key label, indexed by the key's tag
	private int[] buttonIndex = new int[]{0,2,3,7,6,5,4,8,1};

	/**
	 * Registers the help page and fills the control panel list once per instance.
	 */
	public DeviceViewPianoBase(String versionCode) throws Exception {
		super(versionCode);

		setHelpUrl("http://manual.example:82/upfile/app/BitSensorCtrlCenter/1.2pro/manual/%E6%B0%B4%E6%9E%9C%E9%92%A2%E7%90%B4");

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

	@Override
	protected View createSensorView(int deviceId, int dispModel, int sensorIndex) {
		LayoutInflater inflater = DeviceViewBase.uiOperation.getActivity().getLayoutInflater();
		View view = null;
		switch (sensorIndex) {
		case 0:
			addSensorItem(new TextSensorItem(deviceId, getContext().getString(R.string.device_id), ""));
			view = createNormalConfView(inflater, deviceId, 0.0, 255.0, getContext().getString(R.string.device_id), false, null);
			break;
		case 10:
			addSensorItem(new ChoiceSensorItem(deviceId, "设备模式", new String[] { "电子琴", "键盘"}));
			view = inflater.inflate(R.layout.item_switch, null);
			TextView textName = (TextView) view.findViewById(R.id.textViewName);
			TextView textViewSwitch = (TextView) view.findViewById(R.id.textViewValue);
			// The name view carries the value view in its tag, and it is the view registered in
			// sensorViews for this sensor.
			textName.setTag(textViewSwitch);
			sensorViews.append(deviceId, textName);
			textViewSwitch.setTag(deviceId);
			textViewSwitch.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					DeviceData deviceData = getData();
					if (deviceData == null) {
						return;
					}
					// This reads the sensor index from the tag; the real device id comes from the
					// device info on the next line, which shadows the parameter name.
					final int sensorIndex = (int) v.getTag();
					final int deviceId = deviceData.getDeviceInfo().getId();
					Integer value = deviceData.getValue(sensorIndex);
					if (value == null) {
						DialogUtils.showMessage(uiOperation.getContext(), "设备数据不完整，请重新获取设备数据");
					} else if (value == 1) {
						DialogUtils.showConfirm(uiOperation.getContext(), 
								"确定要把当前设备设为电子琴模式吗?", new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								uiOperation.sendMessage(BitSensorMessagePiano.getControlMessage(deviceId, sensorIndex, 0));
							}
						});
					} else {
						DialogUtils.showConfirm(uiOperation.getContext(), 
								"确定要把当前设备设为键盘模式吗?", new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								uiOperation.sendMessage(BitSensorMessagePiano.getControlMessage(deviceId, sensorIndex, 1));
							}
						});
					}
				}
			});

			break;
		case 9:
			addSensorItem(new TextSensorItem(deviceId, "上次按键", ""));
			view = createNormalSensorView(inflater, deviceId, null, null);
			TextView textViewValue = (TextView) view.findViewById(R.id.textViewValue);
			textViewValue.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				@Override
				public void afterTextChanged(Editable s) {
					// replace() fires this listener again with the key name; parseInt then throws
					// and the empty catch ends the re-entry, and it also absorbs unknown indexes.
					try {
						int keyIndex = Integer.parseInt(s.toString());

						s.replace(0, s.length(), PianoKeyMap.keyNames.get(keyIndex));
					} catch (Exception e) {
					}
				}
			});
			break;
		}
		return view;
	}

	@Override
	protected boolean onReceiveData(int event) {
		// The base class decides whether the data is usable; if it rejects the event, no widget is
		// touched.
		if (!super.onReceiveData(event)) {
			return false;
		}

		DeviceData deviceData = getData();
		// Events 1 to 8 refresh only their own key label and -1 refreshes all of them; a null
		// value leaves the old label in place, and the tag set in onInitView picks the displayed
		// number.
		if (event == -1 || event == 1) {
			Integer imageId = deviceData.getValue(1);
			if (imageId != null) {
				textViewKey1.setText(buttonIndex[(int)textViewKey1.getTag()] + ":" + PianoKeyMap.keyNames.get(imageId));
			}
		}
		if (event == -1 || event == 2) {
			Integer imageId = deviceData.getValue(2);
			if (imageId != null) {
				textViewKey2.setText(buttonIndex[(int)textViewKey2.getTag()] + ":" + PianoKeyMap.keyNames.get(imageId));
			}
		}
		if (event == -1 || event == 3) {
			Integer imageId = deviceData.getValue(3);
			if (imageId != null) {
				textViewKey3.setText(buttonIndex[(int)textViewKey3.getTag()] + ":" + PianoKeyMap.keyNames.get(imageId));
			}
		}
		if (event == -1 || event == 4) {
			Integer imageId = deviceData.getValue(4);
			if (imageId != null) {
				textViewKey4.setText(buttonIndex[(int)textViewKey4.getTag()] + ":" + PianoKeyMap.keyNames.get(imageId));
			}
		}
		if (event == -1 || event == 5) {
			Integer imageId = deviceData.getValue(5);
			if (imageId != null) {
				textViewKey5.setText(buttonIndex[(int)textViewKey5.getTag()] + ":" + PianoKeyMap.keyNames.get(imageId));
			}
		}
		if (event == -1 || event == 6) {
			Integer imageId = deviceData.getValue(6);
			if (imageId != null) {
				textViewKey6.setText(buttonIndex[(int)textViewKey6.getTag()] + ":" + PianoKeyMap.keyNames.get(imageId));
			}
		}
		if (event == -1 || event == 7) {
			Integer imageId = deviceData.getValue(7);
			if (imageId != null) {
				textViewKey7.setText(buttonIndex[(int)textViewKey7.getTag()] + ":" + PianoKeyMap.keyNames.get(imageId));
			}
		}
		if (event == -1 || event == 8) {
			Integer imageId = deviceData.getValue(8);
			if (imageId != null) {
				textViewKey8.setText(buttonIndex[(int)textViewKey8.getTag()] + ":" + PianoKeyMap.keyNames.get(imageId));
			}
		}

		// Value 1 of sensor 10 shows the key layout; any other value hides it.
		if (event == -1 || event == 10) {
			Integer value = deviceData.getValue(10);
			if (value != null) {
				if (value == 1) {
					layoutPianoKeyboard.setVisibility(View.VISIBLE);
				} else {
					layoutPianoKeyboard.setVisibility(View.GONE);
				}
			}
		}
		
		// Event 63 only swaps the board image, choosing the alternate drawing when the device
		// level is 5 or more.
		if (event == 63) {
			if (getDeviceLevel() >= 5) {
				imageViewPianoBoard.setImageResource(R.drawable.piano_mod2);
			} else {
				imageViewPianoBoard.setImageResource(R.drawable.piano_mod);
			}
		}

		return true;
	}

	@Override
	protected void onInitView(View rootView) {
		// Clearing first keeps sensor items from piling up if the view is initialised again, since
		// createSensorView adds a new item on every call.
		sensorItems.clear();
		setDefaultDeviceLevel(0);

		ViewGroup layoutCtrls = (ViewGroup) rootView.findViewById(R.id.layoutCtrls);

		// These calls decide the row order in layoutCtrls: mode first, then id, then last key.
		View modeView = createSensorView(10, 0, 10);
		if (modeView != null) {
			layoutCtrls.addView(modeView);
		}
		View idView = createSensorView(0, 0, 0);
		if (idView != null) {
			layoutCtrls.addView(idView);
		}
		View buttonView = createSensorView(9, 0, 9);
		if (buttonView != null) {
			layoutCtrls.addView(buttonView);
		}
		imageViewPianoBoard = (ImageView) rootView.findViewById(R.id.imageViewPianoBoard);

		layoutPianoKeyboard = rootView.findViewById(R.id.layoutPianoKeyboard);
		textViewKey1 = (TextView) rootView.findViewById(R.id.textViewKey1);
		textViewKey2 = (TextView) rootView.findViewById(R.id.textViewKey2);
		textViewKey3 = (TextView) rootView.findViewById(R.id.textViewKey3);
		textViewKey4 = (TextView) rootView.findViewById(R.id.textViewKey4);
		textViewKey5 = (TextView) rootView.findViewById(R.id.textViewKey5);
		textViewKey6 = (TextView) rootView.findViewById(R.id.textViewKey6);
		textViewKey7 = (TextView) rootView.findViewById(R.id.textViewKey7);
		textViewKey8 = (TextView) rootView.findViewById(R.id.textViewKey8);

		View.OnClickListener onPianoKeyButtonClick = new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				DeviceData deviceData = getData();
				if (deviceData == null) {
					DialogUtils.showMessage(uiOperation.getContext(), "");
					return ;
				}
				// The tag is the sensor index (1 to 8), and its current value is passed to the
				// picker as the starting selection.
				Integer value = deviceData.getValue((int)view.getTag());
				if (value != null) {
					PianoKeyMap.selectKey(uiOperation, (byte)deviceData.getDeviceInfo().getId(), value, new PianoKeyMap.PianoKeySelectListener() {
						@Override
						public void onKeySelected(int keyIndex) {
							// The label updates at once, before the device confirms the change;
							// the message is sent only if device data still exists when the choice
							// is made.
							TextView textViewKey = (TextView)view;
							textViewKey.setText(buttonIndex[(int)textViewKey.getTag()] + ":" + PianoKeyMap.keyNames.get(keyIndex));
							DeviceData deviceData = getData();
							if (deviceData != null) {
								uiOperation.sendMessage(ControlMessageFactory.getControlMessage(deviceData.getDeviceInfo().getId(), (int)view.getTag(), keyIndex));
							} else {
								DialogUtils.showMessage(uiOperation.getContext(), "设备信息未获取,暂时无法配置", 3);
							}
						}
					});
				} else {
					DialogUtils.showMessage(uiOperation.getContext(), "设备数据不完整，请重新获取设备数据");
					
				}
			}
		};
		
		// These tags must be set before any data event arrives, because onReceiveData unboxes each
		// key's tag and a missing tag would fail there.
		textViewKey1.setTag(1);
		textViewKey2.setTag(2);
		textViewKey3.setTag(3);
		textViewKey4.setTag(4);
		textViewKey5.setTag(5);
		textViewKey6.setTag(6);
		textViewKey7.setTag(7);
		textViewKey8.setTag(8);
		
		textViewKey1.setOnClickListener(onPianoKeyButtonClick);
		textViewKey2.setOnClickListener(onPianoKeyButtonClick);
		textViewKey3.setOnClickListener(onPianoKeyButtonClick);
		textViewKey4.setOnClickListener(onPianoKeyButtonClick);
		textViewKey5.setOnClickListener(onPianoKeyButtonClick);
		textViewKey6.setOnClickListener(onPianoKeyButtonClick);
		textViewKey7.setOnClickListener(onPianoKeyButtonClick);
		textViewKey8.setOnClickListener(onPianoKeyButtonClick);

		rootView.findViewById(R.id.buttonLoadKeyboard).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DeviceData deviceData = getData();
				if (deviceData != null) {
					// Loading a stored layout is delegated to PianoLayoutSaver for the current
					// device id.
					PianoLayoutSaver pianoLayoutSaver = new PianoLayoutSaver(uiOperation) ;
							pianoLayoutSaver.load(deviceData.getDeviceInfo().getId());
				} else {
					DialogUtils.showMessage(uiOperation.getContext(), "设备信息未获取,暂时无法配置", 3);
				}
			}
		});
		
		rootView.findViewById(R.id.buttonAddPreset).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				DialogUtils.showInputDialog(uiOperation.getContext(), "保存当前键盘布局", "", new DialogUtils.DialogInputCallback() {
					@Override
					public void onInput(String text) {
						text = text.trim();
						// The name is trimmed first, so a whitespace-only name counts as empty.
						// Names containing a comma or a space are rejected.
						if (text.length() == 0 || text.contains(",") || text.contains(" ")) {
							DialogUtils.showMessage(uiOperation.getContext(), (CharSequence) "预设名不可为空，且不能包含空格");
						} else {
							try {
								DeviceData deviceData = getData();
								// Preset line: name followed by the key values in keyboard order
								text += " " + deviceData.getValue(8).intValue() + " "
										+ deviceData.getValue(1).intValue() + " "
										+ deviceData.getValue(2).intValue() + " "
										+ deviceData.getValue(6).intValue() + " "
										+ deviceData.getValue(5).intValue() + " "
										+ deviceData.getValue(4).intValue() + " "
										+ deviceData.getValue(3).intValue() + " "
										+ deviceData.getValue(7).intValue() ;
								
								// A false result is reported as a likely duplicate name.
								if (PianoLayoutSaver.save(text)) {
									DialogUtils.showMessage(uiOperation.getContext(), "保存键盘布局成功！", 1);						
								} else {
									DialogUtils.showMessage(uiOperation.getContext(), (CharSequence) "保存键盘布局失败！\n可能是重名，请尝试填写其他名字。");
								}
								
							} catch (Exception e) {
								DialogUtils.showMessage(uiOperation.getContext(), (CharSequence) "必须设定好每个按键，才能保存为预设");
							}
						}
					}
					
					@Override
					public void onCancel() {
					}
				});
			}
		});
		

		rootView.findViewById(R.id.imageViewPianoCtrl).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DialogUtils.showListDialog(uiOperation.getContext(), "比特钢琴控制面板", null, ctrlPanelKeyList.toArray(new String[0]), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The chosen entry is looked up by name, and the resulting index is sent
						// to sensor 9 with the shoot sound turned off.
						int keyIndex = PianoKeyMap.getKeyIndex(ctrlPanelKeyList.get(which));
						DeviceData deviceData = getData();
						if (deviceData != null) {
							uiOperation.sendMessage(ControlMessageFactory.getControlMessage(deviceData.getDeviceInfo().getId(), 9, keyIndex).setShootSound(false));
						} 					
					}
				}, "关闭", null, false, 4).show();
			}
		});


	}


	@Override
	protected String getDefaultDeviceName() {
		return "比特钢琴";
	}


	@Override
	public int getDeviceType() {
		// Fixed type code that identifies this device family to the shared device code.
		return 17;
	}


	@Override
	protected int getViewResourceId() {
		return R.layout.device_piano;
	}

	@Override
	public boolean wantDeviceLevel() {
		return true;
	}

}
