/*
 * Holds the numbers shared by the piano device's messages: its device type, its default name, the
 * sensor numbers read from incoming frames and the control numbers used when sending commands.
 * Both sets use 0 for the id, 1 to 8 for the keyboard slots, 9 for the triggered key and 10 for
 * the mode. The constructor only hands the frame type and raw bytes to SensorMessage.
 */
package com.daltavex.bitsensorctrlcenter.device.piano;

import com.daltavex.bitcore.sensormessage.SensorMessage;

public class BitSensorMessagePiano extends SensorMessage {
	// 设备类别
	public static final int DEVICE_TYPE = 0x11;

    // 默认设备名称
    public static final String DEFAULT_DEVICE_NAME = "比特钢琴";


	public static final int SENSOR_NO_PIANO_ID = 0;
	public static final int CTRL_DEVICE_NO_PIANO_ID = 0;

	public static final int SENSOR_NO_KEY_BOARD_1 = 1;
	public static final int SENSOR_NO_KEY_BOARD_2 = 2;
	public static final int SENSOR_NO_KEY_BOARD_3 = 3;
	public static final int SENSOR_NO_KEY_BOARD_4 = 4;
	public static final int SENSOR_NO_KEY_BOARD_5 = 5;
	public static final int SENSOR_NO_KEY_BOARD_6 = 6;
	public static final int SENSOR_NO_KEY_BOARD_7 = 7;
	public static final int SENSOR_NO_KEY_BOARD_8 = 8;

	public static final int SENSOR_NO_PIANO_KEY = 9;
	public static final int CTRL_DEVICE_NO_PIANO_KEY = 9;

	public static final int SENSOR_NO_MODE = 10;
	public static final int CTRL_DEVICE_NO_MODE = 10;

	public static final int CTRL_DEVICE_NO_KEYBOARD_1 = 1;
	public static final int CTRL_DEVICE_NO_KEYBOARD_2 = 2;
	public static final int CTRL_DEVICE_NO_KEYBOARD_3 = 3;
	public static final int CTRL_DEVICE_NO_KEYBOARD_4 = 4;
	public static final int CTRL_DEVICE_NO_KEYBOARD_5 = 5;
	public static final int CTRL_DEVICE_NO_KEYBOARD_6 = 6;
	public static final int CTRL_DEVICE_NO_KEYBOARD_7 = 7;
	public static final int CTRL_DEVICE_NO_KEYBOARD_8 = 8;
	/**
	 * Control number 11 has no matching sensor number among these constants.
	 */
	public static final int CTRL_DEVICE_NO_LOAD_DEFAULT_KEYBOARD = 11;


	public BitSensorMessagePiano(int frameType, byte[] data) {
		super(frameType, data);
	}
}
