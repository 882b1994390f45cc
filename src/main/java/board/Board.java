/*
 * Holds a catalog of module entries and a sorted set of channels, which subclass constructors fill
 * with initPins and then label. The language of the catalog is chosen once, when the class loads,
 * from AppConfig.isEnglish(). getEntryField and getCatalogEntries both match catalog lines by
 * their leading type number, and getCatalogEntries is narrowed by any filterIds a subclass adds.
 * copyPinsFrom, isCompatibleWith and resetPins each walk the channel set. getPins returns that
 * same set to callers.
 */
package board;

import app.block.pin.Channel;
import app.block.pin.PinType;
import com.daltavex.bitcore.AppConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeSet;

public class Board {
	/**
	 * Each entry is a comma-separated line whose first field is a type number, and several entries
	 * can share a type. The third field, the code, is the same in both languages, so a lookup by
	 * code works whichever array is loaded.
	 */
	private static String[] catalog;

	static {
		if (AppConfig.isEnglish()) {
			catalog = new String[] {
				 "0,Config Variable,CFG2",
				 "1,IR Reflected Sensor,IL3,Level Input",
				 "1,Smoke,IL4,Level Input,Smoke Sensor",
				 "1,Button,IL5,Level Input",
				 "1,Capacity Touch Sensor,IL6,Level Input",
				 "1,Impact Switch,IL7,Level Input",
				 "1,Self-locking Switch,IL9,Level Input",
				 "1,Hall Sensor,ILA,Level Input",
				 "2,Resistor Sensor,IA1,Analog Input,Voltage Detector",
				 "2,Liquid Sensor,IA3,Analog Input,Resistor Sensor",
				 "2,Soil Humidity Sensor,IA4,Analog Input,Resistor Sensor",
				 "2,Variable Resistor Sensor,IA5,Analog Input",
				 "2,Grayscale Sensor,IA6,Analog Input",
				 "2,IR Range Sensor,IA7,Analog Input",
				 "2,Sun Light,WX5-4,Analog Input,Sun Light Sensor",
				 "2,Light Resistor,IA8,Analog Input,Light Resistor Sensor (Analog)",
				 "2,Sound Intensity,IP2-L,Analog Input,Sound Intensity Sensor",
				 "3,Sound Control Sensor,IP2,Pulse Input",
				 "4,PIR Sensor,IP1,Pulse Input",
				 "5,Temperature,TMP2,Analog Input,Temperature Sensor IA1 Resistor Sensor",
				 "6,Humidity,IX1,1Pin,Humidity Sensor",
				 "7,Light Sensor,II5,I2C,Light Sensor (Digital)",
				 "8,RFID,II7,I2C,RFID Sensor,RF02",
				 "9,Buzzer Module,OL2,Level Output",
				 "9,USB Switch Module,OL3,Level Output",
				 "9,LED Light Module,OL4,Level Output",
				 "9,Red Indicator Module,OL6,Level Output",
				 "9,Green Indicator Module,OL7,Level Output",
				 "9,Vibration Module,OL8,Level Output",
				 "10,Music Player Module,OX3,Pulse Output",
				 "10,Recorder Module,OP1,Pulse Output",
				 "11,Port Expansion Module,OU2,2Pin",
				 "12,Servo 180 Module,SRV2,1Pin,Servo Interface module WX4",
				 "13,Motor,MOT2,4Pin,Motor Driver Module OX4",
				 "14,Voice Segment Module,OX2,2Pin",
				 "15,Virtual Sensor,VRT2",
				 "16,CO2,IIE,I2C,CO2 Sensor",
				 "17,CH2O,II9,I2C,CH2O Sensor",
				 "18,O2,IIF,I2C,O2 Sensor",
				 "19,PM2.5,II0,I2C,PM2.5 Sensor",
				 "20,UV-light,II3,I2C,UV-light Sensor)",
				 "21,Atmos,II4,I2C,Atmos Sensor,SP01",
				 "22,IR Thermometer,IID,I2C,IR Thermometer Sensor",
				 "23,Wind Direction,WX5-2,1Pin,Wind Direction Sensor",
				 "24,Wind Speed,WX5-1,1Pin,Wind Speed Sensor",
				 "25,Rain Meter,WX5-3,1Pin,Rain Meter Sensor",
				 "26,Geomagnetism,II2,I2C,Geomagnetism Sensor,SG01",
				 "27,Acceleration,IIG,I2C,Acceleration Sensor",
				 "28,Tracking Sensor,IL8,2Pin,Tracking Sensor,SX01",
				 "29,Heart Rate,II6,I2C,Heart Rate Sensor",
				 "31,Ultrasonic Sensor,II1,I2C",
				 "32,Fingerprint Sensor,IIC,I2C",
				 "33,Turbidity Sensor,IIA,I2C",
				 "35,LED Digit Module,OX7,2Pin,4LED Digit Module",
				 "36,Gyroscope Sensor,IIG,I2C",
				 "37,Servo 360 Module,SRV3,1Pin,Servo Interface module WX4",
				 "38,Shock Sensor,IP3,Pulse Input",
				 "39,Angle Sensor,ILB,2Pin,Angle Sensor",
				 "40,FM Radio,CX6,2Pin UART,FM Radio",
				 "41,Color,III,I2C,Color Sensor",
				 "42,Colored LED,OX8,1Pin,Colored LED Module",
				 "43,5 Directions,ILC,2Pin,5 Directions Sensor",
				 "44,I2C Sensor,II?,I2C,Custom I2C Sensor",
				 "45,Input Expansion,IX2,3Pin,Input Expansion Module",
				 "46,LED Matrix,OX9,3Pin,LED Matrix Module"
			};
		} else {
			catalog = new String[] {
				 "0,配置变量,CFG2",
				 "1,红外探测,IL3,电平输入",
				 "1,烟雾,IL4,电平输入,烟雾传感器",
				 "1,按钮,IL5,电平输入",
				 "1,电容触摸,IL6,电平输入",
				 "1,碰撞开关,IL7,电平输入",
				 "1,自锁开关,IL9,电平输入",
				 "1,霍尔传感,ILA,电平输入",
				 "2,阻值传感,IA1,模拟输入,电压检测",
				 "2,液体传感,IA3,模拟输入,阻值传感",
				 "2,土壤湿度,IA4,模拟输入,阻值传感",
				 "2,可变电阻,IA5,模拟输入",
				 "2,灰度,IA6,模拟输入,灰度传感器",
				 "2,红外测距,IA7,模拟输入,红外测距传感器",
				 "2,太阳光照,WX5-4,模拟输入,太阳光照传感器",
				 "2,光敏,IA8,模拟输入,光敏传感器 光敏电阻",
				 "2,声音,IP2-L,模拟输入,声音传感器 声音模拟量",
				 "3,声控,IP2,脉冲输入,声控传感器 声音数字量",
				 "4,人体感应,IP1,脉冲输入",
				 "5,温度,TMP2,模拟输入,温度传感器 IA1 阻值传感器",
				 "6,湿度,IX1,单信号口,湿度传感器",
				 "7,光照度,II5,I2C接口,数字光强度",
				 "8,RFID,II7,I2C接口,RFID传感器,RF02",
				 "9,蜂鸣器,OL2,电平输出",
				 "9,USB开关,OL3,电平输出",
				 "9,LED照明灯,OL4,电平输出",
				 "9,红色状态灯,OL6,电平输出",
				 "9,绿色状态灯,OL7,电平输出",
				 "9,震动输出,OL8,电平输出",
				 "10,音乐播放,OX3,脉冲输出",
				 "10,语音录放,OP1,脉冲输出",
				 "11,端口扩展,OU2,双信号口,端口扩展模块 输出扩展,PS01",
				 "12,舵机180,SRV2,单信号口,舵机转接模块 WX4",
				 "13,马达,MOT2,四信号口,电机驱动模块 OX4",
				 "14,多段语音,OX2,双信号口",
				 "15,虚拟传感器,VRT2",
				 "16,二氧化碳,IIE,I2C接口,二氧化碳传感器",
				 "17,甲醛,II9,I2C接口,甲醛传感器",
				 "18,氧气,IIF,I2C接口,氧气传感器",
				 "19,PM2.5,II0,I2C接口,PM2.5传感器",
				 "20,紫外光强,II3,I2C接口,紫外线传感器",
				 "21,大气压,II4,I2C接口,大气压传感器,SP01",
				 "22,红外温度,IID,I2C接口,红外温度传感器",
				 "23,风向,WX5-2,单信号口,风向传感器",
				 "24,风速,WX5-1,单信号口,风速传感器",
				 "25,降雨量,WX5-3,单信号口,降雨量传感器",
				 "26,地磁,II2,I2C接口,地磁传感器,SG01",
				 "27,加速度,IIG,I2C接口,加速度传感器",
				 "28,循迹,IL8,双信号口,循迹传感器,SX01",
				 "29,心率,II6,I2C接口,心率传感器",
				 "31,超声波测距,II1,I2C接口",
				 "32,指纹识别,IIC,I2C接口",
				 "33,浊度,IIA,I2C接口",
				 "35,数码管,OX7,双信号口,四位数码管模块",
				 "36,陀螺仪,IIG,I2C接口",
				 "37,舵机360,SRV3,单信号口,舵机转接模块 WX4",
				 "38,震动传感,IP3,脉冲输入",
				 "39,角度,ILB,双信号口,角度传感器",
				 "40,收音机,CX6,双信号口串口,FM收音机",
				 "41,颜色,III,I2C接口,颜色传感器",
				 "42,全彩LED,OX8,单信号口,全彩LED模块",
				 "43,5向角度,ILC,双信号口,5向角度传感器",
				 "44,I2C传感器,II?,I2C接口,自定义I2C传感器",
				 "45,输入扩展,IX2,三信号口,输入扩展模块",
				 "46,LED点阵,OX9,三信号口,LED点阵模块"
			};
		}
	}
	
	/**
	 * 从分类表中，根据字段条件获得值
	 * @param type 分类编号，即条目的第一个字段
	 * @param id   查找字段
	 * @return 返回与查找字段对应的内容字段，没有时返回""
	 */
	public static String getEntryField(int type, String id) {
		// A null or empty id returns "" straight away, so this method never returns null.
		if (id == null || id.length() == 0) { return ""; }
		// Putting a comma on each side of the id makes it match only a whole middle field. An id
		// that is the last field of a line, such as CFG2, has no comma after it and is never
		// found.
		String key1 = "," + id + ",";
		// The trailing comma stops type 1 from matching lines of type 10 to 19.
		String key2 = type + ",";
		for (String str : catalog) {
			if (str.startsWith(key2)) {
				int pos = str.indexOf(key1);
				// Returns the text between the type prefix and the matched field. For example,
				// with type 9 and id "OL2", the line "9,Buzzer Module,OL2,Level Output" has
				// ",OL2," at index 15, so substring(2, 15) gives "Buzzer Module".
				if (pos > 0) { return str.substring(key2.length(), pos); }
			}
		}
		return "";
	}
	
	/**
	 * Holds the catalog type numbers a subclass allows. If it is left empty, getCatalogEntries
	 * returns every entry.
	 */
	protected ArrayList<Integer> filterIds = new ArrayList<Integer>();
	/**
	 * Only initPins refills this set. getPins returns the set itself, so any change a caller makes
	 * to it shows up here.
	 */
	private final TreeSet<Channel> pins = new TreeSet<Channel>();
	
	/**
	 * For each channel on this board, copies the reference count from the channel with the same id
	 * on b. A channel with no match on b keeps its own count, and channels that exist only on b
	 * are ignored.
	 */
	public void copyPinsFrom(Board b) {
		if (b == null) { return; }
		for (Channel pin : pins) {
			for (Channel pin2 : b.getPins()) {
				if (pin.getChannelId() == pin2.getChannelId()) {
					pin.copyRefCount(pin2);
					break;
				}
			}
		}
	}
	
	public TreeSet<Channel> getPins() {
		return pins;
	}

	/**
	 * Searches the set in order and returns null when no channel has this id. Because of that,
	 * each id a constructor labels must be in the array it passed to initPins.
	 */
	public Channel getPin(int id) {
		for (Channel pin : pins) {
			if (pin.getChannelId() == id) {
				return pin;
			}
		}
		return null;
	}
	
	
	/**
	 * 返回分类表中与 filterIds 匹配的条目；filterIds 为空时返回全部条目
	 */
	public ArrayList<String> getCatalogEntries() {
		ArrayList<String> result = new ArrayList<String>(); 
		if (filterIds.size() > 0) {
			// Entries come out grouped in filterIds order rather than catalog order. A type listed
			// twice in filterIds adds its entries twice.
			for (Integer id : filterIds) {
				String start = id + ",";
				for (String entry : catalog) {
					if (entry.startsWith(start)) {
						result.add(entry);
					}
				}
			}
		} else {
			// The result is a new list, so callers can change it without changing the shared
			// catalog array.
			result.addAll(Arrays.asList(catalog));
		}
		return result;
	}
	
	protected void initPins(int[] channels) {
		pins.clear();
		for (int channel : channels) {
			// Ids below 20 are digital. For example, 3 also becomes an interrupt channel, 15 also
			// analog, and 18 also SDA and analog.
			if (channel < 20) {
				// 通道号小于20：数字通道
				final Channel pin = new Channel(channel, PinType.PIN_TYPE_DIGITAL);
				if (channel >= 14) {
					// 从通道14开始，同时可作模拟通道；18、19另作SDA/SCL
					if (channel == 18) {
						pin.addOwner(PinType.PIN_TYPE_SDA);
					} else if (channel == 19) {
						pin.addOwner(PinType.PIN_TYPE_SCL);
					}
					
					pin.addOwner(PinType.PIN_TYPE_ANALOG);
				} else {
					if (channel == 2 || channel == 3) {
						// 端口号2、3都是中断端口
						pin.addOwner(PinType.PIN_TYPE_INT);
					}
				}
				pins.add(pin);
			} else if (channel < 22) {
				pins.add(new Channel(channel, PinType.PIN_TYPE_ANALOG));
			} else {
				pins.add(new Channel(channel, PinType.PIN_TYPE_MOTOR));
			}
		}
	}

	/**
	 * Returns true when each active channel has a channel with the same id on board2; only ids are
	 * compared, not types. Inactive channels are skipped, so a board with no active channels is
	 * compatible with any board.
	 */
	public boolean isCompatibleWith(Board board2) {
		for (Channel pin1 : pins) {
			if (pin1.isActive()) {
				boolean isExists = false;
				for (Channel pin2 : board2.getPins()) {
					if (pin1.getChannelId() == pin2.getChannelId()) {
						isExists = true;
						break;
					}
				}
				if (!isExists) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * 重置所有通道
	 */
	public void resetPins() {
		for (Channel pin : pins) {
			pin.reset();
		}
	}
}
