/*
 * Defines the numbering used for the 3D-printer device: its device type, the sensor slots read
 * from incoming frames (temperatures, progress, remaining time, online state, IP, Z height) and
 * the controlled slots for stop and Z moves. The constructor forwards a controlled number and its
 * parameter bytes to SensorMessage.
 */
package com.daltavex.bitsensorctrlcenter.device.bitprinter3d;

import com.daltavex.bitcore.sensormessage.SensorMessage;

/**
 * 传感器信息和操作信息
 */
public class BitSensorMessageBitPrinter3D extends SensorMessage {
    public static final String DEFAULT_DEVICE_NAME = "";                //默认设备名称
    public static final int DEVICE_TYPE = 0xF0;      //设备类型ID。
    public static final int SENSOR_NO_EXTRUTER1_TEMP = 0;  //第一个喷头温度
    public static final int SENSOR_NO_EXTRUTER2_TEMP = 1;  //第二个喷头温度
    public static final int SENSOR_NO_HEATEDBED_TEMP = 2;  //热床温度
    public static final int SENSOR_NO_PROGRESS = 3;        //打印进度
    public static final int SENSOR_NO_REMAIN_TIME = 4;     //剩余时间
    public static final int SENSOR_NO_ONLINE = 5;          //当前连接状态
    public static final int SENSOR_NO_IP = 6;          //当前IP
    public static final int SENSOR_NO_Z = 7;                       //Z轴当前高度
    /**
     * Controlled numbers go to getControlMessage and sensor numbers go to getIntValue, so equal
     * values in the two groups name different things.
     */
    public static final int CONTROLLED_NO_STOP = 0;       //停止打印
    public static final int CONTROLLED_NO_Z = 1;                   //控制Z轴

    /**
     * 构造子
     *
     * @param controlledNo 受控编号，按设备的定义
     * @param para         参数数据，按设备的定义
     */
    public BitSensorMessageBitPrinter3D(int controlledNo, byte[] para) {
        super(controlledNo, para);
    }
}
