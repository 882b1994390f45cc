/*
 * Message type for the plant device. It holds the device type code, the default name and two
 * separate numbering schemes: sensor numbers 0 to 11 for readings and controlled numbers 0 to 6
 * for settings. The type and bytes go to SensorMessage.
 */
package com.daltavex.bitsensorctrlcenter.device.plant;

import com.daltavex.bitcore.sensormessage.SensorMessage;

public class BitSensorMessagePlant extends SensorMessage {
	public static final int DEVICE_TYPE = 0x07;
	public static final String DEFAULT_DEVICE_NAME = "生态家园";

	public static final int SENSOR_NO_PLANT_COUNT = 0;

	/**
	 * Light readings and their thresholds take sensor numbers 1 to 5.
	 */
	public static final int SENSOR_NO_LIGHT_MIRROR = 1;
	public static final int SENSOR_NO_LIGHT_MIRROR_THRESHOLD = 2;
	public static final int SENSOR_NO_LIGHT_ENVIRONMENT = 3;
	public static final int SENSOR_NO_LIGHT_PLANT = 4;
	public static final int SENSOR_NO_LIGHT_THRESHOLD_WIDTH = 5;

	public static final int SENSOR_NO_ALL_PLANT_TIME = 6;
	public static final int SENSOR_NO_CUR_PLANT_TIME = 7;
	public static final int SENSOR_NO_WATER_LEVEL = 8;
	public static final int SENSOR_NO_SOIL_HUMIDITY = 9;
	public static final int SENSOR_NO_SOIL_HUMIDITY_THRESHOLD = 10;
	public static final int SENSOR_NO_CURRENT_TIME_MODE = 11;

	/**
	 * Controlled numbers restart at 0, so one integer names different items in the two schemes;
	 * for example, 2 is the mirror light threshold as a sensor but the light threshold width as a
	 * control.
	 */
	public static final int CONTROLLED_NO_PLANT_COUNT = 0;
	public static final int CONTROLLED_NO_SCAN_THRESHOLD = 1;
	public static final int CONTROLLED_NO_LIGHT_THRESHOLD_WIDTH = 2;
	public static final int CONTROLLED_NO_PLANT_NO_TIME = 3;
	public static final int CONTROLLED_NO_SOIL_HUMIDITY_THRESHOLD = 4;
	public static final int CONTROLLED_NO_CURRENT_PLANT_NO = 5;
	public static final int CONTROLLED_NO_TIME_MODE = 6;

	public BitSensorMessagePlant(int msgType, byte[] data) {
		super(msgType, data);
	}

}
