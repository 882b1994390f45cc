/*
 * Keeps the programming target for the whole process in static fields: main board ID, board type,
 * selected device code, level and UID, parameter fields, and the Blockly script and toolbox paths.
 * loadProjectConfig reads the board ID from a project file and derives the other values from it.
 * startBoardSelection and pickDevice fill the device fields from the user or from connected
 * devices. openBitBasicEditor and openBitBlockly then launch an editor. Because every field is
 * shared, each call sees whatever the last setter or loader left behind.
 */
package com.daltavex.bitblockly;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.daltavex.bitblockly.ui.BitBlocklyActivity;
import com.daltavex.bitcore.AppConfig;
import com.daltavex.bitcore.LocalService;
import com.daltavex.bitmaker.R;
import com.daltavex.bitsensorctrlcenter.bitbasic.ui.BitBasicActivity;
import com.daltavex.bitsensorctrlcenter.bitbasic.ui.ProjectBrowserActivity;
import com.daltavex.bitsensorctrlcenter.device.DeviceView;

import app.device2.BitFrameDecoder;
import app.device2.BitValue;
import app.device2.DeviceRecord;
import view.ChoiceField;
import view.Field2;
import view.TextField;
import menu.PopupMenuItem;
import app.article.ProgramSerializer;
import app.util.AppUtils2;
import app.util.DialogHelper;
import app.util.FileUtils;
import app.util.SerializableSparseArray;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

// 主板类型文件
public class BoardManager {
	// 板子类型
	public enum BoardType {
		eNormal,
		// 经典BitMaker编程
		eBitMaker,
		// 平衡车编程
		eBalanceCar,
		// 智能钢琴编程
		ePiano,
		// 智能钢琴精简版编程
		ePianoMini
	};
	// 参数项目
	private static SerializableSparseArray<Field2> paramItems = new SerializableSparseArray<Field2>();

	/**
	 * Generator and block script asset paths for the current board type. The getters return these
	 * same list objects, and loadProjectConfig clears and refills them in place.
	 */
	private static final ArrayList<String> generatorScripts = new ArrayList<String>();
	private static final ArrayList<String> blockScripts = new ArrayList<String>();

	/**
	 * -1 means no device is selected, and getDeviceList then returns an empty list.
	 * loadProjectConfig sets a fixed code per board type, for example 0xF1 for the balance car,
	 * which is the same value pickDevice compares with a frame index.
	 */
	private static int deviceCode = -1;
	/**
	 * -1 means no level is known; startBoardSelection then takes the level from the project file
	 * or asks the user.
	 */
	private static int deviceLevel = -1;
	/**
	 * loadProjectConfig resets this to -1, while pickDevice reports 0xFFFFFFFF when it has no
	 * device to offer.
	 */
	private static long deviceUid = -1;

	/**
	 * Toolbox asset path; it is null for the classic BitMaker type.
	 */
	private static String toolboxPath = null;
	private static BoardType boardType = BoardType.eBitMaker;

	private static String mainBoardId = "cx2";//默认主板cx2，为了兼容老项目无mainBoardId的情况，在读取项目文件时，会覆盖

	public static void setDeviceLevel(int level) {
		deviceLevel = level;
	}

	public static void setBoardType(BoardType boardType) {
		BoardManager.boardType = boardType;
	}

	public static void setParamItems(SerializableSparseArray<Field2> paramItems) {
		BoardManager.paramItems = paramItems;
	}

	// 根据主板ID获取图标
	public static int getBoardIcon(String boardId) {
		switch (boardId) {
			case "cx5":
				return R.drawable.mod_cx5;
			case "cx6k":
				return R.drawable.mod_cx6k;
			case "cx8":
				return R.drawable.mod_cx8;
			case "cx4-1": // 智能钢琴精简版
				return R.drawable.board_piano_mini;
			case "cx4-2": // 智能钢琴
				return R.drawable.board_piano;
            case "cx4-3":
                return R.drawable.mod_sensor;
			case "bitai_buddy": // AIBuddy板
				return R.drawable.bitai_buddy;
			case "ev80l": // EV80L板
				return R.drawable.mod_ev80l;
			case "ev80s": // EV80S板
				return R.drawable.mod_ev80s;
			case "tw02": // TW02模块
				return R.drawable.board1;

			default:
			case "cx2":
			case "cx2-1":
			case "cx3":
			case "cx3-1":
			case "cx4":
				return R.drawable.board2_3;
		}
	}

	// 获取当前主板图标
	public static int getCurrentBoardIcon() {
		return getBoardIcon(getMainBoardId());
	}


	public static int getDeviceCode() {
		return deviceCode;
	}

	public static long getDeviceUid() {
		return deviceUid;
	}

	/**
	 * Devices the current program talks to: the selected device, when one is set.
	 */
	public static ArrayList<Integer> getDeviceList() {
		ArrayList<Integer> list = new ArrayList<Integer>();
		if (deviceCode >= 0) {
			list.add(deviceCode);
		}
		return list;
	}

	public static int getDeviceLevel() {
		return deviceLevel;
	}

	public static BoardType getBoardType() {
		return boardType;
	}

	public static ArrayList<String> getGeneratorScripts() {
		return generatorScripts;
	}

	public static ArrayList<String> getBlockScripts() {
		return blockScripts;
	}

	public static String getMainBoardId() {
		return mainBoardId;
	}

	public static SerializableSparseArray<Field2> getParamItems() {
		return paramItems;
	}

	public static String getToolboxPath() {
		return toolboxPath;
	}


	/**
	 * Resets the board type to classic BitMaker, stores the given device and clears the parameter
	 * fields. It then needs a level before opening the BitBasic editor: the stored level if it is
	 * not -1, else the version read from the temporary project file, else one the user picks from
	 * a popup. For example, deviceLevel -1 and a project version of 4 set level 4 and open the
	 * editor at once.
	 */
	public static void startBoardSelection(final Activity activity, final View caller, int deviceCode, int deviceLevel, long deviceUid) {
		// 设备代码
		boardType = BoardType.eBitMaker;
		BoardManager.deviceCode = deviceCode;
		BoardManager.deviceLevel = deviceLevel;
		BoardManager.deviceUid = deviceUid;
		BoardManager.paramItems.clear();

		int projectVer = ProjectBrowserActivity.readProjectVersion(AppConfig.tempFilePath);

		if (BoardManager.getDeviceLevel() == -1) {
			if (projectVer == -1) {
				// 弹出菜单选择主控功能等级
				ArrayList<PopupMenuItem> menuItems = new ArrayList<PopupMenuItem>();
				// The header takes index 0, so the three level entries reach
				// onBoardMenuItemClicked as indices 1 to 3. Any added or reordered entry must be
				// matched there.
				menuItems.add(new PopupMenuItem(">> 选择主控功能等级 <<"));
				String menuItemText5 = "选择 等级5 - 创客2.0或3.0主控";
				PopupMenuItem menuItem5 = new PopupMenuItem(menuItemText5);
				menuItem5.setIcon(AppUtils2.getDrawableSafe(caller.getContext(), R.drawable.board2_3_small));
				menuItems.add(menuItem5);

				String menuItemText4 = "选择 等级4 - 创客1.0主控";
				PopupMenuItem menuItem4 = new PopupMenuItem(menuItemText4);
				menuItem4.setIcon(AppUtils2.getDrawableSafe(caller.getContext(), R.drawable.board1_small));
				menuItems.add(menuItem4);

				String menuItemText3 = "选择 等级3 - 创想编码主控";
				PopupMenuItem menuItem3 = new PopupMenuItem(menuItemText3);
				menuItem3.setIcon(AppUtils2.getDrawableSafe(caller.getContext(), R.drawable.board1_small));
				menuItems.add(menuItem3);

				me.kareluo.ui.PopupMenuView menu = new me.kareluo.ui.PopupMenuView(caller.getContext());
				menu.setOrientation(1);
				menu.setMenuItems(menuItems);
				menu.setOnMenuClickListener((index, item) -> onBoardMenuItemClicked(activity, index, item));
				menu.show(caller);
			}else {
				//否则使用项目中的等级直接打开BitMaker编程
				BoardManager.setDeviceLevel(projectVer);

				openBitBasicEditor(activity, null, 0);
			}
		} else {
			openBitBasicEditor(activity, null, 0);
		}

	}

	/**
	 * pickDevice can call this once for the ticked device and again when the user then clicks a
	 * menu entry.
	 */
	public interface DeviceSelectListener {
		void onSelect(int deviceCode, int deviceLevel, long deviceUid);
	}
	// 选择手机连接过的设备代码
	public static void pickDevice(final View caller, final LocalService localService, final DeviceSelectListener listener) {
		// Without a service or an anchor view there is neither a device list nor a menu, so the
		// current code and level are reported with UID 0xFFFFFFFF.
		if (localService == null || caller == null) {
			if(listener == null) {
				return;
			}
			listener.onSelect(BoardManager.getDeviceCode(), BoardManager.getDeviceLevel(), 0xFFFFFFFFl);
			return;
		}
		final ArrayList<BitFrameDecoder> deviceDecoders = new ArrayList<BitFrameDecoder>(); 
		// 获取软件连接过和正在连接的所有设备
		for(BitFrameDecoder decoder : localService.getMonitor().getDevices().values()) {
			if(decoder.isReady()) {
				if(BoardManager.getBoardType() == BoardManager.BoardType.eBitMaker) {
					deviceDecoders.add(decoder);
				}
				continue;
			} 
			int kind = decoder.getFrame().getIndex();
			if(kind == 0xF1 && BoardManager.getBoardType() == BoardManager.BoardType.eBalanceCar
			  || kind == 0x13 && BoardManager.getBoardType() == BoardManager.BoardType.ePianoMini
			  || kind == 0x11 && BoardManager.getBoardType() == BoardManager.BoardType.ePiano) {
				deviceDecoders.add(decoder);
			}
		}

		// A single candidate is chosen without a menu; several candidates are listed in a popup.
		if(deviceDecoders.size() > 0) {
			boolean bAtLeastOneDeviceMatched = false;
			if(deviceDecoders.size() > 1) {
				ArrayList<PopupMenuItem> menuItems = new ArrayList<PopupMenuItem>();
				String menuItemHead = "请选择要编程的设备";
				PopupMenuItem menuItem = new PopupMenuItem(menuItemHead);
				// The disabled header sits at index 0, which is why onDeviceMenuItemClicked uses
				// index - 1.
				menuItem.setEnabled(false);
				menuItems.add(menuItem);
				for(BitFrameDecoder decoder : deviceDecoders) {
					DeviceRecord deviceRecord = decoder.getFrame();
					if(deviceRecord.getIndex() == 0xF1) {
						menuItemHead = "设备：平衡车" + ", 地址：" + deviceRecord.getKind();						
					} else {
						menuItemHead = "设备："+deviceRecord.getLabel() + ", 地址：" + deviceRecord.getKind();
					}
					// The entry whose address equals the current device code is ticked and is
					// reported to the listener at once, before any click.
					if(deviceRecord.getKind() == BoardManager.getDeviceCode()) {
						menuItemHead = "✓ " + menuItemHead;
					}
					menuItem = new PopupMenuItem(menuItemHead);
					menuItem.setIcon(AppUtils2.getDrawableSafe(caller.getContext(), R.drawable.ic_bitblock_white));
					menuItems.add(menuItem);
					if(deviceRecord.getKind() == BoardManager.getDeviceCode()) {
						bAtLeastOneDeviceMatched = true;
						int lvl = -1;
						// The value of entry 63 is turned into a level by convertDeviceLevel;
						// without the entry the level stays -1.
						BitValue v = decoder.getEntry(63);
						if(v != null) {
							lvl = DeviceView.convertDeviceLevel((int)v.getValue(), localService.getConnection());
						}
						if(listener != null) {
							listener.onSelect(deviceRecord.getKind(), lvl, deviceRecord.getDeviceId());
						}
					}
				}
				me.kareluo.ui.PopupMenuView menu = new me.kareluo.ui.PopupMenuView(caller.getContext());
				menu.setOrientation(1);
				menu.setMenuItems(menuItems);
				menu.setOnMenuClickListener((index, item) -> onDeviceMenuItemClicked(deviceDecoders, localService, listener, index, item));
				menu.show(caller);
				// When no listed device matched, execution continues below and also reports the
				// first candidate while the menu stays open.
				if(bAtLeastOneDeviceMatched) {
					return;
				}
			}
			BitFrameDecoder decoder = deviceDecoders.get(0);
			DeviceRecord deviceRecord = decoder.getFrame();
			int lvl = -1;
			BitValue v = decoder.getEntry(63);
			if(v != null) {
				lvl = DeviceView.convertDeviceLevel((int)v.getValue(), localService.getConnection());
			}
			if(listener != null) {
				listener.onSelect(deviceRecord.getKind(), lvl, deviceRecord.getDeviceId());
			}
		} else {
			if(listener != null) {
				listener.onSelect(BoardManager.getDeviceCode(), BoardManager.getDeviceLevel(), 0xFFFFFFFFl);
			}
		}
	}

	/**
	 * Maps a menu click back to its decoder by shifting past the header, reports that device, and
	 * always returns true.
	 */
	private static boolean onDeviceMenuItemClicked(ArrayList<BitFrameDecoder> deviceDecoders, LocalService localService, DeviceSelectListener listener, int index, PopupMenuItem item) {
		BitFrameDecoder decoder = deviceDecoders.get(index - 1);
		int lvl = -1;
		BitValue v = decoder.getEntry(63);
		if(v != null) {
			lvl = DeviceView.convertDeviceLevel((int)v.getValue(), localService.getConnection());
		}
		DeviceRecord deviceRecord = decoder.getFrame();
		if(listener != null) {
			listener.onSelect(deviceRecord.getKind(), lvl, deviceRecord.getDeviceId());
		}
		return true;
	}


	/**
	 * Indices 1, 2 and 3 set levels 5, 4 and 3 to follow the menu order built in
	 * startBoardSelection. The header at 0 opens nothing and returns false; any other index does
	 * nothing and returns true.
	 */
	private static boolean onBoardMenuItemClicked(final Activity activity, int index, PopupMenuItem item) {
		switch (index) {
			default:
				break;
			case 0:
				// 标题项不处理
				return false;
			case 1:
				//设置等级为5，并打开编辑器
				BoardManager.setDeviceLevel(5);
				openBitBasicEditor(activity, null, 0);
				break;
			case 2:
				//设置等级为4，并打开编辑器
				BoardManager.setDeviceLevel(4);
				openBitBasicEditor(activity, null, 0);
				break;
			case 3:
				//设置等级为3，并打开编辑器
				BoardManager.setDeviceLevel(3);
				openBitBasicEditor(activity, null, 0);
				break;
		}
		return true;
	}


	/**
	 * Copies the project into the temporary program store first and stops if that fails. A null
	 * path writes nothing before launch. The activity is started for result with request code 106
	 * and receives the path and the type as extras.
	 */
	public static void openBitBasicEditor(Activity activity, String qualifiedPath, int type) {
		if(!BoardManager.saveCodeToTemp(activity, qualifiedPath)) {
			return;
		}
		Intent intent = new Intent(activity, BitBasicActivity.class);
		intent.putExtra("filePath", qualifiedPath);
		intent.putExtra("defaultIndex", type);
		activity.startActivityForResult(intent, 106);
	}

	/**
	 * Parameter fields are cleared before the Blockly screen starts; overridePendingTransition(0,
	 * 0) turns off the switch animation.
	 */
	public static void openBitBlockly(final Activity activity, String qualifiedPath) {
		BoardManager.getParamItems().clear();
		Intent intent = new Intent(activity,BitBlocklyActivity.class);
		intent.putExtra("filePath", qualifiedPath);
		activity.startActivity(intent);
		activity.overridePendingTransition(0, 0);
	}

	/**
	 * Finds the value by plain string search, not JSON parsing. 15 is the length of the quoted
	 * key, colon and opening quote, and the value ends at the next quote. For
	 * {"mainBoardId":"cx5"} it returns cx5. A space after the colon, an empty value or a missing
	 * file gives null.
	 */
	public static String readMainBoardId(File file) {
		if (file.exists()) {
			String jsonString = FileUtils.readTextFile(file);
			if (jsonString == null) return null;
			int pos = jsonString.indexOf("\"mainBoardId\":\"");
			if (pos >= 0) {
				pos += 15;
				int pos2 = jsonString.indexOf("\"", pos);
				if (pos2 > pos)
					return jsonString.substring(pos, pos2);
			}
		}
		return null;
	}

	/**
	 * Same search as readMainBoardId, applied to text already in memory.
	 */
	public static String parseMainBoardId(String jsonString) {
		if (jsonString == null) return null;
		int pos = jsonString.indexOf("\"mainBoardId\":\"");
		if (pos >= 0) {
			pos += 15;
			int pos2 = jsonString.indexOf("\"", pos);
			if (pos2 > pos)
				return jsonString.substring(pos, pos2);
		}
		return null;
	}

	/**
	 * Takes the board ID from the file when it has one and otherwise keeps the previous ID. It
	 * then derives the board type and sets that type's scripts, toolbox, parameter fields and
	 * device code.
	 */
	public static boolean loadProjectConfig(String filePath) {
		File file = new File(filePath);
		// 先读取板子型号ID
		String deviceModel = readMainBoardId(file);
		if(deviceModel != null) {
			setMainBoardId(deviceModel);
		}
		// IDs without a case here, such as cx5 or ev80l, get the classic BitMaker type.
		switch (BoardManager.getMainBoardId()) {
			default:
			case "cx2":
			case "cx2-1":
			case "cx3":
			case "cx3-1":
			case "cx4":
				boardType = BoardType.eBitMaker;
				break;
			case "cx4-1":
				boardType = BoardType.ePianoMini;
				break;
			case "cx4-2":
				boardType = BoardType.ePiano;
				break;
			case "cx4-3":
				boardType = BoardType.eBalanceCar;
				break;
		}
		paramItems.clear();
		switch (boardType) {
			case eBitMaker:
				// 经典BitMaker编程
				generatorScripts.clear();
				blockScripts.clear();
				toolboxPath = null;
				// The level is read from the project only while no device code is set. The lines
				// below set the code to 242, so a later call for a BitMaker project keeps the old
				// level unless a negative code was set in between.
				if(file.exists() && BoardManager.getDeviceCode() < 0) {
					// 从项目文件读取等级
					int level = ProjectBrowserActivity.readProjectVersion(filePath);
					BoardManager.setDeviceLevel(level);
				}
				deviceCode = 242;
				deviceUid = -1;
				paramItems.clear();
				break;
			case eBalanceCar: {
				//选择平衡车编程
				ChoiceField operateField = new ChoiceField(7, "平衡车方向", new String[]{"停止", "前进", "后退", "左转","右转"});
				operateField.setUnitIndex(15);
				paramItems.append(7, operateField);

				TextField speedField = new TextField(8, "直行速度", "");
				speedField.setUnitIndex(15);
				paramItems.append(8, speedField);

				generatorScripts.clear();
				generatorScripts.add("bitblockly/balance_car/generators.js");
				blockScripts.clear();

				// English builds load the toolbox and blocks from the en subfolder; the generator
				// script has a single copy for all languages.
				if(AppConfig.isEnglish()){
                    toolboxPath = "bitblockly/en/balance_car/toolbox.xml";
                    blockScripts.add("bitblockly/en/balance_car/blocks.json");
                }else{
                    toolboxPath = "bitblockly/balance_car/toolbox.xml";
                    blockScripts.add("bitblockly/balance_car/blocks.json");
                }

				deviceCode = 0xF1;
				deviceLevel = -1;
				deviceUid = -1;
			}
			break;
			// Only the toolbox and device fields change here; the parameter fields, cleared above,
			// get no entries.
			case ePiano:
                if(AppConfig.isEnglish()){
                    toolboxPath = "bitblockly/en/bitmake/piano_toolbox.xml";
                }else{
                    toolboxPath = "bitblockly/bitmake/piano_toolbox.xml";
                }

				deviceCode = 17;
				deviceLevel = -1;
				deviceUid = -1;
				break;
			case ePianoMini: {
                // Mini-piano parameter fields are stored under keys 0 and 1.
                Field2 field0 = new TextField(0, "上次按键", "");
                field0.setUnitIndex(15);
                paramItems.append(0, field0);
                Field2 field1 = new ChoiceField(1, "是否放好", new String[]{"未放好", "已放好"});
                field1.setUnitIndex(15);
                paramItems.append(1, field1);
                if(AppConfig.isEnglish()){
                    toolboxPath = "bitblockly/en/bitmake/piano_toolbox_mini.xml";
                }else{
                    toolboxPath = "bitblockly/bitmake/piano_toolbox_mini.xml";
                }
                deviceCode = 19;
                deviceLevel = -1;
                deviceUid = -1;
            } break;
			default:
				return false;
		}
		return true;
	}

	/**
	 * Puts the program at filePath into the temporary program store. An existing file is copied
	 * line by line, with each line ended by \n whatever the file used. A missing file gets a
	 * header and a jump line instead: level 5 and demo.bas give "#[BitMaker5]demo\ngoto 1". A null
	 * path writes nothing and returns true; failures show a message dialog and return false.
	 */
	public static boolean saveCodeToTemp(Activity activity, String filePath) {
		if(filePath != null) {
			File file = new File(filePath);
			if(file.exists()) {
				// 读取该文件的内容
				String content = null;
				try {
					BufferedReader read = new BufferedReader(new FileReader(file));
					StringBuilder builder = new StringBuilder();
					String line = null;

					while ((line = read.readLine()) != null) {
						builder.append(line);
						builder.append("\n");
					}

					read.close();

					content = builder.toString();
					if(!ProgramSerializer.saveTemporary("", content)) {
						DialogHelper.showTextMessage(activity, "存储代码到临时空间失败！");
						return false;
					}
				} catch (IOException e) {
					e.printStackTrace();
					DialogHelper.showTextMessage(activity, "加载文件失败！");
					return false;
				} 
			}else {
				String name = file.getName();
				int pos = name.lastIndexOf(".");
				String progName = name.substring(0, pos);
				int labelIndex = 1;
				String content = "#[BitMaker"+deviceLevel+"]"+progName+"\ngoto "+labelIndex;
				if(!ProgramSerializer.saveTemporary("", content)) {
					DialogHelper.showTextMessage(activity, "存储代码到临时空间失败！");
					return false;
				}
			}
		}
		return true;
	}

    public static void setMainBoardId(String mainBoardId) {
        BoardManager.mainBoardId = mainBoardId;
    }

	public static void setDeviceCode(int deviceCode) {
		BoardManager.deviceCode = deviceCode;
	}

	public static void setDeviceUid(long deviceUid) {
		BoardManager.deviceUid = deviceUid;
	}
}
