/*
 * Fixes the smart-home device's sensor numbers, control numbers, type code and default name.
 * DeviceViewHome reads incoming values by the sensor numbers and sends commands by the control
 * numbers. The constructor passes the mask and buffer to SensorMessage without change.
 */
package com.daltavex.bitsensorctrlcenter.device.home;

import com.daltavex.bitcore.sensormessage.SensorMessage;

/**
 * BIT+传感器模块消息解析类
 *
 */

public class BitSensorMessageHome extends SensorMessage {
    public static final String DEFAULT_DEVICE_NAME = "智能家居";

    public static final int DEVICE_TYPE = 1;

    public static final int SENSOR_NO_TEMP = 0;
    public static final int SENSOR_NO_RH = 1;
    public static final int SENSOR_NO_SMOKE = 2;
    public static final int SENSOR_NO_MAN = 3;
    public static final int SENSOR_NO_LIGHT = 4;                //电灯
    public static final int SENSOR_NO_ALARM = 5;                //警报

    public static final int SENSOR_NO_ILLUMINANCE = 8;          //光照强度
    public static final int SENSOR_NO_FAN = 9;                  //风扇
    public static final int SENSOR_NO_CURTAIN = 10;             //窗帘

    /**
     * Control numbers are counted apart from the sensor numbers above. The fan is read as sensor 9
     * but commanded as control 4, and the curtain is read as 10 but commanded as 5.
     */
    public static final int CONTROLLED_NO_LIGHT = 0;            //电灯
    public static final int CONTROLLED_NO_ALARM = 1;            //警报

    public static final int CONTROLLED_NO_FAN = 4;              //风扇
    public static final int CONTROLLED_NO_CURTAIN = 5;          //窗帘

    public BitSensorMessageHome(int variableMask, byte[] buffer) {
        super(variableMask, buffer);
    }

}
