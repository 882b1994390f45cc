/*
 * Collects the weather station's fixed identifiers (device type 11, default name, sensor numbers
 * and control numbers) and builds a SensorMessage from a device type and raw bytes.
 */
package com.daltavex.bitsensorctrlcenter.device.weather;

import com.daltavex.bitcore.sensormessage.SensorMessage;

public class BitSensorMessageWeather extends SensorMessage {
    public static final String DEFAULT_DEVICE_NAME = "气象站";
    public static final int DEVICE_TYPE = 11;
    /**
     * Sensor numbers index readings in the received data, and DeviceViewWeather registers its
     * fields and views under them.
     */
    public static final int SENSOR_NO_WIND_SPEED = 0;
    public static final int SENSOR_NO_RAIN = 1;
    public static final int SENSOR_NO_LIGHT_LEVEL = 2;
    public static final int SENSOR_NO_TEMP = 3;
    public static final int SENSOR_NO_RH = 4;
    public static final int SENSOR_NO_ATMOS_PRESSURE = 5;
    public static final int SENSOR_NO_WIND_ORIENT = 6;
    public static final int SENSOR_NO_WIND_SPEED_ALARM_THRESHOLD = 7;
    public static final int SENSOR_NO_WIND_SPEED_ALARM_SWITCH = 8;
    public static final int SENSOR_NO_RAIN_ALARM_SWITCH = 9;
    /**
     * Control numbers form a separate sequence for commands sent with
     * SensorMessage.getControlMessage, so the wind alarm switch is sensor 8 but control 1.
     */
    public static final int CONTROLLED_NO_RESET_RAIN = 0;
    public static final int CONTROLLED_NO_WIND_SPEED_ALARM_SWITCH = 1;
    public static final int CONTROLLED_NO_WIND_SPEED_ALARM_THRESHOLD = 2;
    public static final int CONTROLLED_NO_RAIN_ALARM_SWITCH = 3;

    public BitSensorMessageWeather(int devType, byte[] data) {
        super(devType, data);
    }
}
