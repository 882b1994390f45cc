/*
 * Declares the sensor numbers, the device type and the default name for the flowing-water
 * landscape device, and passes frames unchanged to SensorMessage.
 */
package com.daltavex.bitsensorctrlcenter.device.spring;

import com.daltavex.bitcore.sensormessage.SensorMessage;

/**
 * 流水景观传感器消息。<br>
 */
public class BitSensorMessageSpring extends SensorMessage {

	public static final String DEFAULT_DEVICE_NAME = "流水景观";
	public static final int DEVICE_TYPE = 3;
	public static final int SENSOR_NO_TEMP = 0;
	public static final int SENSOR_NO_RH = 1;
	public static final int SENSOR_NO_WL = 2;
	public static final int SENSOR_NO_ILLUMINANCE = 3;
	public static final int SENSOR_NO_WATERPUMP = 4;
	/**
	 * Output number for pump control, counted separately from the sensor numbers: it is 0, while
	 * the pump's reported state is sensor 4.
	 */
	public static final int CONTROLLED_NO_WATERPUMP = 0;
	public static final int SENSOR_NO_WATERTEMP = 5;

	public BitSensorMessageSpring(int no, byte[] data) {
		super(no, data);
	}

}
