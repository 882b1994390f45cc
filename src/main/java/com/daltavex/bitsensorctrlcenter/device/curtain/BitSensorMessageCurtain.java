package com.daltavex.bitsensorctrlcenter.device.curtain;

import com.daltavex.bitcore.sensormessage.SensorMessage;

/**
 * Channel numbers for curtain messages. Sensor and control numbers line up for 1 to 3 only. Max
 * light is control 4 but sensor 5.
 */
public class BitSensorMessageCurtain extends SensorMessage {
    public static final int DEVICE_TYPE = 9;    //设备类型ID
    public static final String DEFAULT_DEVICE_NAME = "智能窗帘";

    //发送给模块的控制编号
    public static final int CONTROLLED_NO_MANUAL_CTRL = 0;      //手动调节窗帘, 0停止, 1上升, 2下降
    public static final int CONTROLLED_NO_TARGET_LIGHT = 1;     //设置目标光照, 1~MaxLight光照值
    public static final int CONTROLLED_NO_AUTO_CTRL_SWITCH = 2; //设置是否自动调节, 0不自动, 1自动
    public static final int CONTROLLED_NO_MAX_ADJUST_TIME = 3;  //设置窗帘上升下降的最大时间
    public static final int CONTROLLED_NO_MAX_LIGHT = 4;        //设置最大光照值

    //模块上传的传感器项目编号
    public static final int SENSOR_NO_CURRENT_LIGHT = 0;        //读取当前光照值, lux
    public static final int SENSOR_NO_TARGET_LIGHT = 1;         //读取目标光照值, lux
    public static final int SENSOR_NO_AUTO_CTRL_SWITCH = 2;     //读取设备是否自动调节, 0不自动调节, 1自动调节
    public static final int SENSOR_NO_MAX_ADJUST_TIME = 3;      //读取设置的窗帘上升下降的最大时间, s
    /**
     * Holds the same 0 to 2 values as CONTROLLED_NO_MANUAL_CTRL.
     */
    public static final int SENSOR_NO_STATUS = 4;               //最后执行的手动调节窗帘命令, 0停止, 1上升, 2下降
    public static final int SENSOR_NO_MAX_LIGHT = 5;            //读取设置的最大光照值

    /**
     * 从二进制数据中构造对象
     *
     * @param deviceType 设备类型
     * @param data       二进制数据
     */
    public BitSensorMessageCurtain (int deviceType, byte[] data) {
        super(deviceType, data);
    }
}
