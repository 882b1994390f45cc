/*
 * Holds the number constants for the camera car device: its type ID, the sensor numbers it reports
 * and the controlled numbers it accepts. For 6, 7, 8 and 12 to 15, the two groups use the same
 * values. Two static helpers build SensorMessage instances with empty payloads, and the
 * constructor only forwards to SensorMessage.
 */
package com.daltavex.bitsensorctrlcenter.device.camera_car;

import android.util.SparseArray;

import com.daltavex.bitcore.sensormessage.SensorMessage;

import view.Field2;

/**
 * 传感器信息和操作信息
 */
public class BitSensorMessageCameraCar extends SensorMessage {
    public static final int DEVICE_TYPE = 0xF1;      //设备类型ID。
    public static final String DEFAULT_DEVICE_NAME = ""; //默认设备名称
    public static final int SENSOR_NO_MAN = 0;              //是否有人存在
    public static final int SENSOR_NO_LINE_SCALE = 6;       //线的比例
    public static final int SENSOR_NO_CAR_MOTION = 7;       //小车运动数据
    public static final int SENSOR_NO_CAR_SPEED = 8;        //小车当前速度值
    public static final int SENSOR_NO_BALANCE_KP = 15;
    /**
     * The tuning numbers are listed out of numeric order. The sensor and controlled groups pair
     * 12–15 with the same names, with KP and KD swapped between the balance entries.
     */
    public static final int SENSOR_NO_BALANCE_KD = 14;
    public static final int SENSOR_NO_TURN_KD = 12;
    public static final int SENSOR_NO_SPEED_KP = 13;
    public static final int CONTROLLED_NO_LEFT_MOTOR_SPEED = 0;  //左轮速度
    public static final int CONTROLLED_NO_RIGHT_MOTOR_SPEED = 1; //右轮速度
    public static final int CONTROLLED_NO_MOTOR_RUN_TIME = 2;    //电机运行时间
    public static final int CONTROLLED_NO_SPEAKER = 3;          //扬声器
    public static final int CONTROLLED_NO_CAMERA_ANGLE = 4;     //相机角度
    public static final int CONTROLLED_NO_CAMERA_STEP10 = 5;    //相机步进角度
    public static final int CONTROLLED_NO_LINE_SCALE = 6;       //线的比例
    public static final int CONTROLLED_NO_CAR_MOTION = 7;  //控制车辆移动
    public static final int CONTROLLED_NO_CAR_SPEED = 8;  //控制车辆速度
    public static final int CONTROLLED_NO_TURN_KD = 12;
    public static final int CONTROLLED_NO_SPEED_KP = 13;
    public static final int CONTROLLED_NO_BALANCE_KD = 14;
    public static final int CONTROLLED_NO_BALANCE_KP = 15;
    /**
     * This is static, so every instance and caller shares one map. Nothing here puts entries into
     * it.
     */
    public static SparseArray<Field2> sensorItems = new SparseArray<>();


    public BitSensorMessageCameraCar(int controlledNo, byte[] para) {
        super(controlledNo, para);
    }

    /**
     * 获取重置角度消息
     *
     * @param deviceId 设备ID
     * @return 重置角度消息
     */
    public static SensorMessage getAdjustAngleMessage(int deviceId) {
        // The id is passed as the first SensorMessage argument, the same slot the subclass
        // constructor uses for controlledNo. getSaveConfigMessage builds a message of the same
        // shape.
        return new SensorMessage(deviceId, new byte[]{});
    }

    public static SensorMessage getSaveConfigMessage(int deviceId) {
        return new SensorMessage(deviceId, new byte[]{});
    }

}
