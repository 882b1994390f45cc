/*
 * Defines the number scheme for an irrigation device: its type code, the item numbers for reading
 * values out of its messages, and the separate numbers for sending commands.
 */
package com.daltavex.bitsensorctrlcenter.device.irrigation;

import com.daltavex.bitcore.sensormessage.SensorMessage;

/**
 * Sensor and control numbers are separate sequences: the water switch is sensor 1 but control 0,
 * the delay sensor 2 but control 1, and the threshold sensor 3 but control 2.
 */
public class BitSensorMessageIrrigation extends SensorMessage {
	//该设备类型
	public static final int DEVICE_TYPE = 12;
	
	// 传感器项目-----------------------------
	//传感器项目序号：土壤湿度
	public static final int SENSOR_NO_SOIL_HUMIDITY = 0;
	//传感器项目序号：浇水开关
	public static final int SENSOR_NO_WATER_SWITCH = 1;
	//传感器项目序号：浇水延时
	public static final int SENSOR_NO_WATER_DELAY = 2;
	//传感器项目序号：干燥阈值
	public static final int SENSOR_NO_SOIL_HUMIDITY_THRESHOLD = 3;
	//传感器项目序号：环境温度
	public static final int SENSOR_NO_TEMP = 4;
	//传感器项目序号：环境湿度
	public static final int SENSOR_NO_RH = 5;
	//传感器项目序号：环境光照
	public static final int SENSOR_NO_ILLUMINANCE = 6;
	
	
	// 控制项目-----------------------------
	//控制项目序号：浇水开关
	public static final int CTRL_DEVICE_NO_WATER_SWITCH = 0;
	//控制项目序号：浇水延时
	public static final int CTRL_DEVICE_NO_WATER_DELAY = 1;
	//控制项目序号：干燥阈值
	public static final int CTRL_DEVICE_NO_SOIL_HUMIDITY_THRESHOLD = 2;
	
	public static final String DEFAULT_DEVICE_NAME = "灌溉系统";
	

	public BitSensorMessageIrrigation(int deviceId, byte[] message) {
		super(deviceId, message);
	}
	
}
