/*
 * Declares the device type code, the default name and the numbering a Geiger counter uses. Sensor
 * numbers 0 to 6 cover hours, minutes, dose rate, total dose, their two thresholds and the alarm
 * switch. Control numbers 0 to 4 set the two thresholds or the alarm, or clear the readings.
 * DeviceViewGeiger uses the same numbers as literals, so a change here must be matched there.
 */
package com.daltavex.bitsensorctrlcenter.device.geiger;

import com.daltavex.bitcore.sensormessage.SensorMessage;

public class BitSensorMessageGeiger extends SensorMessage {
	
    /**
     * 设备类型
     */
	public final static int DEVICE_TYPE = 13;
	
	/**
	 * 设备默认名称
	 */
	public final static String DEFAULT_DEVICE_NAME = "盖革计数器" ;
	
	/**
	 * 累计时间-时
	 */
	public final static int SENSOR_NO_TOTAL_HOUR = 0;
	
	/**
	 * 累计时间-分钟
	 */
	public final static int SENSOR_NO_TOTAL_MINUTE = 1;
	
	/**
	 * 当前辐射强度，单位uSv/h
	 */
	public final static int SENSOR_NO_uSv_H = 2;
	
	/**
	 * 累计辐射总量，单位uSv（乘以100）
	 */
	public final static int SENSOR_NO_uSv_TOTAL = 3;
	
	/**
	 * 辐射强度阈值，单位uSv/h
	 */
	public final static int SENSOR_NO_uSv_H_THRESHOLD = 4;
	
	/**
	 * 总辐射阈值，单位uSv（乘以100）
	 */
	public final static int SENSOR_NO_uSv_TOTAL_THRESHOLD = 5;
	
	/**
	 * 报警器开关 1=开，0=关
	 */
	public final static int SENSOR_NO_ALARM_SWITCH = 6;
	
	/**
	 * 根据param设置总辐射阈值
	 */
	public final static int CONTROLLED_NO_uSv_TOTAL_THRESHOLD = 1;
	
	/**
	 * 根据param设置辐射强度阈值
	 */
	public final static int CONTROLLED_NO_uSv_H_THRESHOLD = 0;

	/**
	 * 根据param设置是否开启报警
	 */
	public final static int CONTROLLED_NO_ALARM_SWITCH = 2;
	
	/**
	 * 清零辐射强度
	 */
	public final static int CONTROLLED_NO_RESET_uSv_H = 3;

	/**
	 * 清零辐射总量
	 */
	public final static int CONTROLLED_NO_RESET_uSv_TOTAL = 4;
	
	
	public BitSensorMessageGeiger(int intSn, byte[] param) {
		super(intSn, param);
	}

}
