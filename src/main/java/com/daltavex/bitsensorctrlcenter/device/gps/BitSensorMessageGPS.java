/*
 * Names the variable slots carried by a GPS sensor frame (latitude and longitude, each with a type
 * slot, then speed, altitude, quality and satellite count), plus its device type code and default
 * display name. The constructor passes the mask and byte buffer straight to SensorMessage.
 */
package com.daltavex.bitsensorctrlcenter.device.gps;

import com.daltavex.bitcore.sensormessage.SensorMessage;

/**
 * BIT+传感器模块消息解析类
 *
 */

public class BitSensorMessageGPS extends SensorMessage {

    public static final String DEFAULT_DEVICE_NAME = "GPS卫星定位";

    public static final int CONTROLLED_NO_ = 0;

    public static final int SENSOR_NO_Latitude = 0;
    public static final int SENSOR_NO_Latitude_Type = 1;
    public static final int SENSOR_NO_Longitude = 2;
    public static final int SENSOR_NO_Longitude_Type = 3;
    public static final int SENSOR_NO_Speed = 4;
    public static final int SENSOR_NO_Altitude = 5;
    public static final int SENSOR_NO_Quality = 6;
    public static final int SENSOR_NO_SatelliteCount = 7;

    public static final int DEVICE_TYPE = 14;

    public BitSensorMessageGPS(int variableMask, byte[] buffer) {
        super(variableMask, buffer);
    }

}
