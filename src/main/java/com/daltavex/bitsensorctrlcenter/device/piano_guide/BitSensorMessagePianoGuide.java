/*
 * Defines the numbering for the piano guide device. It holds the device type code 18 and a default
 * display name. Control numbers and sensor numbers each run 0 to 5, with the same value for the
 * same function. Value ranges are given in the field comments, and the constructor passes the type
 * and raw bytes to SensorMessage.
 */
package com.daltavex.bitsensorctrlcenter.device.piano_guide;

import com.daltavex.bitcore.sensormessage.SensorMessage;

public class BitSensorMessagePianoGuide extends SensorMessage {

	//设备类型
	public static final int DEVICE_TYPE = 18;
	//默认名字
	public static final String DEFAULT_DEVICE_NAME = "钢琴指挥家";
	
	//可控制设备对应的编号
	//播放速度
	public static final int CTRL_DEVICE_NO_PLAY_SPEED = 0;
	//引导速度
	public static final int CTRL_DEVICE_NO_GUIDE_SPEED = 1;
	//播放次数
	public static final int CTRL_DEVICE_NO_PLAY_COUNT = 2;
	//播放
	public static final int CTRL_DEVICE_NO_PLAY = 3;
	//引导
	public static final int CTRL_DEVICE_NO_GUIDE = 4;
	//设备ID
	public static final int CTRL_DEVICE_NO_PIANO_ID = 5;

	//搜集到的信息对应的编号
	//播放速度 [1-100]
	public static final int SENSOR_NO_PLAY_SPEED = 0;
	//引导速度 [1-100]
	public static final int SENSOR_NO_GUIDE_SPEED = 1;
	//播放次数 [1-32767]
	public static final int SENSOR_NO_PLAY_COUNT = 2;
	//演奏状态 [0-1] 0停止 1演奏中
	public static final int SENSOR_NO_PLAY = 3;
	//引导状态 [0-1] 0停止 1引导中
	public static final int SENSOR_NO_GUIDE = 4;
	//钢琴ID [0-255] 
	public static final int SENSOR_NO_PIANO_ID = 5;

	/**
	 * deviceType is passed through as given and not checked against DEVICE_TYPE, so decoding of
	 * data is left entirely to SensorMessage.
	 */
	public BitSensorMessagePianoGuide(int deviceType, byte[] data) {
		super(deviceType, data);
	}
	
}
