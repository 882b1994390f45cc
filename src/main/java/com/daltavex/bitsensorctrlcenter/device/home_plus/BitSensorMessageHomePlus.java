/*
 * Defines the numbers for the enhanced smart-home device: its type number and name, the sensor
 * entry numbers read from incoming data (0 to 8) and the control numbers (0 to 3) passed to
 * SensorMessage.getControlMessage. Sensor and control numbers are separate ranges that both start
 * at 0. The constructor hands the type and raw bytes to SensorMessage unchanged.
 */
package com.daltavex.bitsensorctrlcenter.device.home_plus;

import com.daltavex.bitcore.sensormessage.SensorMessage;

/**
 * 智能家居增强版设备的传感器编号与控制编号<br>
 */
public class BitSensorMessageHomePlus extends SensorMessage {

	/**设备类型编号*/
	public static final int DEVICE_TYPE = 10;

	/**设备类型名称*/
	public static final String DEFAULT_DEVICE_NAME = "智能家居增强版";

	public BitSensorMessageHomePlus(int deviceType, byte[] data) {
		super(deviceType, data);
	}

	// Sensor type
	public static final int SENSOR_NO_TEMP = 0;// 环境温度
	public static final int SENSOR_NO_RH = 1;// 环境湿度
	public static final int SENSOR_NO_SMOKE = 2;// 烟雾
	public static final int SENSOR_NO_MAN = 3; // 是否有人
	public static final int SENSOR_NO_LIGHT = 4; // 灯光状态
	public static final int SENSOR_NO_ALARM = 5; // 警报状态
	public static final int SENSOR_NO_EXPECT_RH = 6; // 预设环境湿度
	public static final int SENSOR_NO_AUTO_RH_SWITCH = 7; // 自动加湿状态
	public static final int SENSOR_NO_ILLUMINANCE = 8; // 环境光照

	// Controls type
	public static final int CONTROLLED_NO_LIGHT = 0;// 灯光控制
	public static final int CONTROLLED_NO_ALARM = 1; // 报警控制
	public static final int CONTROLLED_NO_SET_EXPECT_RH = 2;// 设置环境湿度预设值
	public static final int CONTROLLED_NO_AUTO_RH_SWITCH = 3;// 自动加湿控制
}
