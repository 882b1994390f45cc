package com.daltavex.bitsensorctrlcenter.device.farm;

import com.daltavex.bitcore.sensormessage.SensorMessage;

/**
 * 智慧农场设备消息。<br>
 * The type number 2 is the one left free between the home card (1) and the spring card (3), in
 * the order DeviceRegistry registers them; the channel numbers follow the spring card's layout,
 * with soil humidity in place of the water level.
 */
public class BitSensorMessageFarm extends SensorMessage {

	public static final String DEFAULT_DEVICE_NAME = "智慧农场";
	public static final int DEVICE_TYPE = 2;
	public static final int SENSOR_NO_TEMP = 0;
	public static final int SENSOR_NO_RH = 1;
	public static final int SENSOR_NO_SOIL_RH = 2;
	public static final int SENSOR_NO_ILLUMINANCE = 3;
	public static final int SENSOR_NO_WATERPUMP = 4;
	public static final int CONTROLLED_NO_WATERPUMP = 0;

	public BitSensorMessageFarm(int no, byte[] data) {
		super(no, data);
	}

}
