/*
 * Builds the control screen for the piano guide device and sends guide score files to it. The
 * constructor makes sure the score directory exists, registers a broadcast receiver for
 * ACTION_SEND_GUIDE_FILE, and attaches a result listener to the activity's DeviceProgrammer;
 * onDestroy unregisters the receiver. onInitView builds six sensor controls through
 * createSensorView and wires a button that opens a file browser rooted at the score directory.
 * When a broadcast brings a file path, the receiver reads the file and processBitPianoCode
 * validates and encodes it: first a key table padded to 32 bytes, then one byte per note. The
 * encoded bytes go to startProgram with this device's address, and device feedback is shown in a
 * dialog by the listener.
 */
package com.daltavex.bitsensorctrlcenter.device.piano_guide;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.daltavex.bitcore.AppConfig;
import com.daltavex.bitmaker.R;
import com.daltavex.bitsensorctrlcenter.FileBrowserActivity;
import com.daltavex.bitsensorctrlcenter.MainActivity;
import com.daltavex.bitsensorctrlcenter.device.DeviceProgrammer;
import com.daltavex.bitsensorctrlcenter.device.DeviceView;
import com.daltavex.bitsensorctrlcenter.device.piano.PianoKeyMap;

import app.dornevia.web.Downloader;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import app.util.DialogHelper;

import view.ChoiceField;
import view.TextField;

/**
 * 钢琴引导家设备
 */
public class DeviceViewPianoGuide extends DeviceView {
	
	/**
	 * A broadcast with this action and a "filePath" string extra makes the receiver load that file
	 * and send it as a score.
	 */
	public static final String ACTION_SEND_GUIDE_FILE = "ACTION_SEND_GUIDE_FILE";
	/**
	 * Used by processBitPianoCode to transmit the encoded score bytes.
	 */
	private final DeviceProgrammer codeSender;
	
	public DeviceViewPianoGuide(String name) {
		super(name);
		
		// The file browser opened by buttonLocal is rooted at this directory, so it is created up
		// front; the mkdirs result is not checked.
		File dirHelper = new File(AppConfig.bitPianoDir + "/");
		if (!dirHelper.exists())
			dirHelper.mkdirs();
		
		setHelpUrl(
				"https://www.devicehelp.example/manual/piano_guide");
		
		// Paired with unregisterReceiver in onDestroy; the receiver stays registered for the whole
		// life of this view.
		uiOperation.getActivity().registerReceiver(broadcastReceiver, new IntentFilter(ACTION_SEND_GUIDE_FILE));
		
		//程序发送
		codeSender = uiOperation.getActivity().getDeviceUiHelper();
		codeSender.addListener(new DeviceProgrammer.ProgramListener() {

			@Override
			public void onSuccess() {
				// Shown when the data has been handed off; the device's own confirmation arrives
				// later through onResult.
				uiOperation.showErrorToast("程序已发送到设备, 等待反馈");
			}

			@Override
			public void onResult(boolean result, int size, int blockSize) {
				if (size == -1)
					return;
				
				// blockSize is compared with DEVICE_TYPE (18), so only results carrying that value
				// produce a dialog here; size -1 is ignored above.
				if (blockSize != BitSensorMessagePianoGuide.DEVICE_TYPE)
					return;
				
				if (result) {
					DialogHelper.showTextMessage(uiOperation.getActivity(),
							"收到设备反馈, 发送数据成功!");
				}
				else {
					DialogHelper.showTextMessage(uiOperation.getActivity(),
							"保存到设备中失败,请重试!\n检查网络是否正常, 数据长度是否过长!");
				}
				
			}

			// No message is shown on failure from this listener.
			@Override
			public void onFailure() {
			}

			@Override
			public boolean isFinished() {
				return true;
			}
			
		});
	}
	
	@Override
	protected View createSensorView(int sensorType, int columnCount, int viewType) {
		// Stays null for any viewType not listed; onInitView skips null views.
		View result = null;
		LayoutInflater layoutInflater = uiOperation.getActivity().getLayoutInflater();
		//按视图类型选择, 视图类型与传感器编号一致
		switch (viewType) {
		// Numeric sensors get a TextField plus a config view with the same limits as the ranges
		// documented in BitSensorMessagePianoGuide: 1-100 for speeds, 1-32767 for play count,
		// 0-255 for the ID.
		case BitSensorMessagePianoGuide.SENSOR_NO_GUIDE_SPEED:
			addSensorItem(new TextField(sensorType, "引导速度", ""));
			result = createNormalConfView(layoutInflater, sensorType, (double)1, (double)100,
					"引导速度", false, null);
			break;
		case BitSensorMessagePianoGuide.SENSOR_NO_PLAY_SPEED:
			addSensorItem(new TextField(sensorType, "播放速度", ""));
			result = createNormalConfView(layoutInflater, sensorType, (double)1, (double)100,
					"播放速度", false, null);
			break;
		case BitSensorMessagePianoGuide.SENSOR_NO_PLAY_COUNT:
			addSensorItem(new TextField(sensorType, "播放次数", ""));
			result = createNormalConfView(layoutInflater, sensorType, (double)1, (double)32767,
					"播放次数", false, null);
			break;
		case BitSensorMessagePianoGuide.SENSOR_NO_PIANO_ID:
			addSensorItem(new TextField(sensorType, "设备ID", ""));
			result = createNormalConfView(layoutInflater, sensorType, (double)0, (double)255,
					"设备ID", false, null);
			break;
		case BitSensorMessagePianoGuide.SENSOR_NO_GUIDE:
			// Two-state sensors get a ChoiceField whose label index matches the 0 = stopped, 1 =
			// running value the device reports.
			addSensorItem(new ChoiceField(sensorType,
					"引导",
					new String[] { "已停止", "引导中"}));
			result = createSwitchButtonView(layoutInflater, BitSensorMessagePianoGuide.SENSOR_NO_GUIDE,
					"引导", false, "已停止", "引导中");
			break;
		case BitSensorMessagePianoGuide.SENSOR_NO_PLAY:
			addSensorItem(new ChoiceField(sensorType,
					"播放",
					new String[] { "已停止", "播放中"}));
			result = createSwitchButtonView(layoutInflater, BitSensorMessagePianoGuide.SENSOR_NO_PLAY,
					"播放", false, "已停止", "播放中");
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * 检查钢琴代码有效性, 无效时提示原因
	 */
	public static boolean checkBitPianoCodeValid(Activity activity, String[] lines) {
		// Accepts a first line starting with "#[BitPiano", with or without a leading UTF-8
		// byte-order mark. At least three lines are required because processBitPianoCode reads
		// lines[2] without checking. For example, ["#[BitPiano]", "#name x"] fails here with the
		// too-few-lines dialog, and an empty array falls to the invalid-code dialog.
		if (lines.length>0 && (lines[0].startsWith("#[BitPiano") || lines[0].startsWith("\uFEFF#[BitPiano"))) {
			if (lines.length < 3) {
				DialogHelper.showTextMessage(activity, "引导琴谱行数太少");
				return false;
			}
			else if (!lines[1].startsWith("#name ")) {
				DialogHelper.showTextMessage(activity,
						"引导琴谱必须包含名字");
				return false;
			}
		} else {
			DialogHelper.showTextMessage(activity,
					"无效的代码");
			return false;
		}
		return true;
	}
	
	@Override
	public void onDestroy() {
		// Unregistered before super.onDestroy so no broadcast reaches this view afterwards.
		uiOperation.getActivity().unregisterReceiver(broadcastReceiver);
		super.onDestroy();
	}

	@Override
	protected void onInitView(View parent) {

		//设置要显示需要控制的组件
		ViewGroup layoutCtrls = (ViewGroup) parent
				.findViewById(R.id.layoutCtrls);

		//添加需要显示的传感器
		View layout;
		// sensorType and viewType get the same number because createSensorView switches on
		// viewType. Controls are added in this fixed order: ID, play speed, play count, play,
		// guide speed, guide.
		layout = createSensorView(BitSensorMessagePianoGuide.SENSOR_NO_PIANO_ID, 
				0, BitSensorMessagePianoGuide.SENSOR_NO_PIANO_ID);
		if (layout != null) {
			layoutCtrls.addView(layout);
		}
		
		layout = createSensorView(BitSensorMessagePianoGuide.SENSOR_NO_PLAY_SPEED, 
				0, BitSensorMessagePianoGuide.SENSOR_NO_PLAY_SPEED);
		if (layout != null) {
			layoutCtrls.addView(layout);
		}
		
		layout = createSensorView(BitSensorMessagePianoGuide.SENSOR_NO_PLAY_COUNT, 
				0, BitSensorMessagePianoGuide.SENSOR_NO_PLAY_COUNT);
		if (layout != null) {
			layoutCtrls.addView(layout);
		}
		
		layout = createSensorView(BitSensorMessagePianoGuide.SENSOR_NO_PLAY, 
				0, BitSensorMessagePianoGuide.SENSOR_NO_PLAY);
		if (layout != null) {
			layoutCtrls.addView(layout);
		}
		
		layout = createSensorView(BitSensorMessagePianoGuide.SENSOR_NO_GUIDE_SPEED, 
				0, BitSensorMessagePianoGuide.SENSOR_NO_GUIDE_SPEED);
		if (layout != null) {
			layoutCtrls.addView(layout);
		}
		
		layout = createSensorView(BitSensorMessagePianoGuide.SENSOR_NO_GUIDE, 
				0, BitSensorMessagePianoGuide.SENSOR_NO_GUIDE);
		if (layout != null) {
			layoutCtrls.addView(layout);
		}
		
		// Opens the file browser on the score directory for files only, with a confirmation
		// prompt; its result returns to the activity under request code 13.
		Button buttonLocal = (Button) parent.findViewById(R.id.buttonLocal);
		buttonLocal.setOnClickListener(v -> {
			Intent intent = new Intent(uiOperation.getContext(),
					FileBrowserActivity.class);

			intent.putExtra("rootPath", AppConfig.bitPianoDir + "/");
			intent.putExtra("isSelectFile", true);
			intent.putExtra("showFolder", false);
			intent.putExtra("confirmMessage", "确定要发送琴谱吗?");
			uiOperation.getActivity().startActivityForResult(intent, 13);
		});
		
		Button buttonNetwork = (Button) parent.findViewById(R.id.buttonNetwork);
		buttonNetwork.setOnClickListener(v -> {
			Downloader.openWebPage(uiOperation.getContext(), "https://www.devicehelp.example/manual/piano_guide/guideqrcodes.htm");
		});
	}
	
	private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// Broadcasts without an action or without a filePath extra are ignored silently.
			if (action == null)
				return;
			
			if (action.equals(ACTION_SEND_GUIDE_FILE)) {
				String filePath = intent.getStringExtra("filePath");
				
				if (filePath == null)
					return;
				
				//加载文件内容
				BufferedReader fileReader;
				try {
					// readLine strips line endings, so each line is rejoined with "\n" before
					// processing.
					fileReader = new BufferedReader(new FileReader(filePath));
					
					StringBuilder stringBuilder = new StringBuilder();
					
					String line;
					while ((line = fileReader.readLine()) != null) {
						stringBuilder.append(line);
						stringBuilder.append("\n");
					}
					fileReader.close();
					
					// processBitPianoCode reports its own format errors in dialogs; only file read
					// failures reach the catch block.
					processBitPianoCode(stringBuilder.toString());
				} catch (IOException e) {
					e.printStackTrace();
					DialogHelper.showTextMessage(uiOperation.getActivity(), "文件加载失败!");
					return;
				}
			}
		}
		
	};

	/**
	 * 发送BitPiano代码
	 * @param code 琴谱文本
	 */
	public void processBitPianoCode(String code) {
		// CRLF is normalised first so a file written with Windows line endings splits the same
		// way; String.split drops trailing empty strings.
		String[] lines = code.replace("\r\n", "\n").split("\n");
		
		final MainActivity activity = uiOperation.getActivity();
		
		if (checkBitPianoCodeValid(activity, lines)) {
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			
			String[] allKeys = null;
			
			int m = 0;
			
			// The third line chooses the key layout. "#mode 1" or "#mode 2" picks a preset, and
			// "#layout" lists key names explicitly. With neither, mode 1 is used and that line is
			// read as note data, since i stays 2.
			boolean hasMode = lines[2].startsWith("#mode ");
			int i=2;
			if (hasMode) {
				String modeString = lines[2].substring(6).trim();
				if (modeString.equals("1"))
					m=1;
				else if (modeString.equals("2"))
					m=2;
				else {
					DialogHelper.showTextMessage(activity,
							"目前只支持mode 1或2, 无法发送!");
					return;
				}
				i=3;
			}
			else {
				boolean hasLayout = lines[2].startsWith("#layout ");
				if (hasLayout) {
					String layoutString = lines[2].substring(8).trim();
					// Splits on runs of spaces, e.g. "#layout 1 2 3" gives ["1","2","3"]. The
					// upper limit of 32 keeps every key index within the 5 bits processNodeItem
					// uses.
					allKeys = layoutString.split(" +");
					if (allKeys.length < 2 || allKeys.length > 32) {
						DialogHelper.showTextMessage(activity,
								"按键个数必须为2~32, 无法发送!");
						return;
					}
					i=3;
				}
				else {
					//未指定mode和layout时默认mode 1
					m=1;
				}
			}
					
			if (allKeys == null)
			switch (m) {
			case 1:
				// Mode 1 provides 8 keys and mode 2 provides 14; m is only used when no #layout
				// line was given.
				allKeys = new String[] {"1","2","3","4","5","6","7","1."};
				break;
			case 2:
				allKeys = new String[] {".5",".6",".7","1","2","3","4","5","6","7","1.","2.","3.","4."};
				break;
			default:
				DialogHelper.showTextMessage(activity,
						"目前只支持mode 1或2, 无法发送!");
				return;
			}
			
			// Each key name is turned into its key code through PianoKeyMap and written as one
			// byte; an unknown name aborts the send before anything is transmitted.
			for (String key : allKeys) {
				if (key.length()==0)
					continue;
				Integer keyCode = PianoKeyMap.keyCodes.get(key);
				if (keyCode == null) {
					DialogHelper.showTextMessage(activity,
							"键盘布局错误, 无法发送!");
					return;
				}
				
				byteArrayOutputStream.write((int) keyCode);
			}
			
			// Pads the key table with zeros to 32 slots, e.g. mode 1 writes 8 codes and then 24
			// zeros, so note bytes follow at a fixed offset.
			for (int j=allKeys.length; j<32; j++) {
				byteArrayOutputStream.write(0);
			}
		
			// Every remaining line holds space-separated notes written as key-halfbeats, such as
			// "3-2" or "1.-4"; blank lines and repeated spaces are skipped.
			for (; i < lines.length; i++) {
				lines[i] = lines[i].trim();
				if (lines[i].length() == 0)
					continue;
				
				String[] nodes = lines[i].split(" ");
				for (String node : nodes) {
					if (node.length() == 0)
						continue;
					
					String[] nodeItems = node.split("-");
					// A note with no "-" or with more than one fails here and cancels the whole
					// send.
					if (nodeItems.length != 2) {
						DialogHelper.showTextMessage(activity,
								"数据格式不正确, 无法发送!");
						return;
					}
					
					// Any exception from processNodeItem, including a non-numeric beat count,
					// aborts the send with nothing transmitted.
					try {
						byteArrayOutputStream.write(processNodeItem(
								allKeys,
								nodeItems));
					} catch (Exception e) {
						DialogHelper.showTextMessage(activity,
								"数据格式不正确, 无法发送!");
						return;
					}
				}
			}
			
			//发送
			codeSender.startProgram(byteArrayOutputStream.toByteArray(), getAddr(), false);
		}
	}
	
	/**
	 * One note becomes one byte: bits 7-5 hold the half-beat count and bits 4-0 the key's index in
	 * allKeys. For example, with mode 1, "3-2" gives index 2 and half-beat 2, so 2<<5 | 2 = 66.
	 * Half-beat counts outside 0-7 do not fit in 3 bits and are rejected.
	 */
	private byte processNodeItem(String[] allKeys, String[] nodeItems) throws Exception {
		// A NumberFormatException from a non-numeric count propagates to the caller's catch block.
		int halfBeat = Integer.parseInt(nodeItems[1]);
		if (halfBeat < 0 || halfBeat > 7)
			throw new Exception("数据格式不正确");

		byte result = 0;
		// Counts 4 to 7 make the byte negative, but the caller's write(int) keeps only the low 8
		// bits, so the bit pattern is sent unchanged.
		result = (byte) (halfBeat << 5);
		if (allKeys == null)
			throw new Exception("键盘布局错误");
		for (int i=0;i<allKeys.length;i++) {
			if (allKeys[i].equals(nodeItems[0])) {
				// The index is below 32, so it never overlaps the beat bits. With duplicate key
				// names, the first match wins.
				result |= i;
				return result;
			}
		}
		
		throw new Exception("音符在键盘布局中不存在");
	}
	
	@Override
	protected String getDefaultDeviceName() {
		return BitSensorMessagePianoGuide.DEFAULT_DEVICE_NAME;
	}

	@Override
	public int getDeviceType() {
		// The same value is used in the constructor's listener to pick out results for this
		// device.
		return BitSensorMessagePianoGuide.DEVICE_TYPE;
	}

	@Override
	protected int getViewResourceId() {
		return R.layout.device_piano_guide;
	}

}
