/*
 * Message type for the piano device, holding its device type code, its default display name and
 * the sensor numbers its readings use; the type and bytes go to SensorMessage.
 */
package com.daltavex.bitsensorctrlcenter.device.piano_mini;

import com.daltavex.bitcore.sensormessage.SensorMessage;

//彩虹音乐家
public class BitSensorMessagePianoMini extends SensorMessage {
	public static final int DEVICE_TYPE = 0x13;
	public static final String DEFAULT_DEVICE_NAME = "彩虹音乐家";

	public static final int SENSOR_NO_PIANO_KEY = 0;//触发的钢琴按键
	public static final int SENSOR_NO_WAKE_UP = 1;//唤醒状态

	public BitSensorMessagePianoMini(int msgType, byte[] data) {
		super(msgType, data);
	}

}
