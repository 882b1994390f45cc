/*
 * Builds framed command packets for sensor modules and delivers them through the service's
 * DeviceConnector. Factory methods shape the payload (control, refresh, X1, X2), and
 * packBitMessage wraps it with header, length, target address and checksum into packedData. send
 * retries until the connector accepts the bytes or the device is closed. In the closed case, a
 * control message is instead recorded in the connector's data sink.
 */
package com.daltavex.bitcore.sensormessage;

import android.content.Intent;
import android.util.Log;

import com.daltavex.bitcore.AppConfig;
import com.daltavex.bitcore.LocalService;

import java.io.Serializable;

import app.device2.BitFrameDecoder;
import app.device2.DeviceDataProcessor;
import app.device2.DeviceConnector;
import app.util.AppUtils;

/**
 * <b>封装对BitSensor的命令</b>
 */
public class SensorMessage implements Serializable {
	private static final String TAG = "BitSensorMessage";

	/** 打包后的有符号字节数组 */
	protected byte[] packedData = null;
	/** 是否在发送时响声音 */
	private boolean shootSound = true;

	private int targetAddr = 0;
	private int deviceType = 0;

	public SensorMessage(int targetAddr, int deviceType, byte[] bitData) {
		this.deviceType = deviceType;
		this.targetAddr = targetAddr;
		packBitMessage(targetAddr, bitData);
	}

	/**
	 * 构造发往指定对象的消息
	 * 
	 * @param targetAddr
	 *            要发往的对象地址
	 * @param bitData
	 *            发往的数据
	 */
	public SensorMessage(int targetAddr, byte[] bitData) {
		packBitMessage(targetAddr, bitData);
	}

	/**
	 * 初始化为一个控制消息
	 * 
	 * @param targetAddr
	 *            目标设备地址
	 * @param cmd
	 *            指令
	 * @param val
	 *            指令参数
	 * @return 消息对象
	 */
	public static SensorMessage getControlMessage(int targetAddr, int cmd,
			int val) {
		byte[] data = new byte[4];
		data[0] = (byte) 0x03;
		data[1] = (byte) cmd;
		// The value goes big-endian into two bytes, keeping only its low 16 bits: val 0x1234
		// yields 0x12, 0x34. cmd keeps its low 8 bits.
		data[2] = (byte) (val >> 8);
		data[3] = (byte) val;
		return new SensorMessage(targetAddr, data);
	}

	/**
	 * 初始化为一个控制消息
	 * 
	 * @param targetAddr
	 *            目标设备地址
	 * @param deviceType
	 *            设备类型
	 * @param cmd
	 *            指令
	 * @param val
	 *            指令参数
	 * @return 消息对象
	 */
	public static SensorMessage getControlMessage(int targetAddr,
			int deviceType, int cmd, int val) {
		byte[] data = new byte[4];
		data[0] = (byte) 0x03;
		data[1] = (byte) cmd;
		data[2] = (byte) (val >> 8);
		data[3] = (byte) val;
		return new SensorMessage(targetAddr, deviceType, data);
	}

	/** 刷新所有感知信息 */
	public static SensorMessage getRefreshAllMessage() {
		// An empty payload gives a 9-byte frame whose length byte is 4.
		return new SensorMessage(0xff, new byte[0]);
	}

	/**
	 * 一个对象的感知刷新消息
	 * 
	 * @param targetAddr
	 *            对象地址
	 */
	public static SensorMessage getRefreshMessage(int targetAddr) {
		return new SensorMessage(targetAddr, new byte[0]);
	}

	/**
	 * 根据对象地址设置起始位X2
	 * 
	 * @param targetAddr
	 *            对象地址
	 * @param x2
	 *            X2指令内容，最多15字节
	 * @return 消息对象
	 */
	public static SensorMessage getX2Message(int targetAddr, byte[] x2) {
		// Fixed 16-byte payload: a marker byte, then x2. An x2 longer than 15 bytes throws
		// ArrayIndexOutOfBoundsException, and unused trailing bytes stay zero.
		byte[] data = new byte[16];
		data[0] = (byte) 0xBB;
		for (int i = 1; i <= x2.length; i++) {
			data[i] = x2[i - 1];
		}
		return new SensorMessage(targetAddr, data);
	}

	/**
	 * 根据对象地址设置起始位X1
	 * 
	 * @param targetAddr
	 *            对象地址
	 * @return 消息对象
	 */
	public static SensorMessage getX1Message(int targetAddr) {
		byte[] data = new byte[1];
		data[0] = (byte) 0xBA;
		return new SensorMessage(targetAddr, data);
	}

	/**
	 * 是否是控制的消息
	 * 
	 * @return 是否是控制消息
	 */
	public boolean isControlMessage() {
		// Offset 8 is the first payload byte, which getControlMessage sets to 0x03.
		if ((packedData != null) && (packedData.length > 8)
				&& (packedData[8] == 0x03))
			return true;
		return false;
	}

	/**
	 * 消息打包。加上打包层的帧头和校验
	 * 
	 * @param targetAddr
	 *            目标模块地址
	 * @param bitData
	 *            传感器层命令数据字节数组
	 * @return 是否成功
	 */
	public boolean packBitMessage(int targetAddr, byte[] bitData) {
		if (bitData == null)
			return false;
		// Layout: two header bytes, the length at 2 (payload length plus 4) and its bitwise
		// complement at 3, the target address at 5, the payload from 8, and the checksum last. A
		// 4-byte control payload gives a 13-byte frame with length 8, complement 0xF7 and the
		// checksum at 12.
		packedData = new byte[9 + bitData.length];
		packedData[0] = (byte) 0x55;
		packedData[1] = (byte) 0x56;
		packedData[2] = (byte) (4 + bitData.length);
		packedData[3] = (byte) ~packedData[2];
		packedData[4] = (byte) 0x00;
		packedData[5] = (byte) targetAddr;
		packedData[6] = (byte) 0x00;
		packedData[7] = (byte) 0x00;
		int start = 8;
		for (int i = 0; i < bitData.length; ++i, ++start) {
			packedData[start] = bitData[i];
		}
		packedData[start] = (byte) BitFrameDecoder.checksum(packedData, 4,
				4 + bitData.length);
		return true;
	}

	/**
	 * 发送消息。失败时自动重试
	 * 
	 * @return 是否发送成功
	 */
	public boolean send(LocalService service) {

		if (service == null)
			return false;

		DeviceConnector conn;

		// 循环发送，直到成功或设备关闭
		while (true) {

			conn = service.getConnection();
			// With no connection, the message is treated as sent.
			if (conn == null)
				return true;

			int connState = conn.getConnState();
			// No current device, or state 0 or 4, counts as closed and leaves the loop for the
			// control bookkeeping below. That bookkeeping is never reached after a successful
			// send.
			if ((conn.getCurrentDevice() == null)
					|| (connState == 0)
					|| (connState == 4)) {
				// 设备关闭。
				break;
			}
			// Only state 2 attempts sendData; any other state or a failed send waits 1 s before
			// the reconnect check.
			if (conn.getConnState() == 2
					&& conn.sendData(packedData)) {
				// 发送成功
				if (AppUtils.debuggable) {
					Log.i(TAG, "命令发送成功....");
				}
				if (shootSound)
					AppConfig.getHostApp().shootSound();
				return true;
			} else {
				// 发送失败
				if (AppUtils.debuggable) {
					Log.d(TAG, "命令发送失败....");
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
					return false;
				}
			}

			// 不成功，尝试重连
			conn = service.getConnection();
			// With a device present outside mode 2, states other than 0 and 4 retry at once;
			// otherwise a restart broadcast goes out and the loop waits 2 s. In all other cases it
			// waits 500 ms and retries. An interrupt during any wait returns false.
			if (conn != null && conn.getCurrentDevice() != null
					&& conn.getDeviceMode() != 2) {
				if (conn.getConnState() != 0 && conn.getConnState() != 4)
					continue;
				if (AppUtils.debuggable)
					Log.w(TAG, "");

				Intent intent = new Intent();
				intent.setAction("BITSENSOR_GATEWAY_ACTION");
				intent.putExtra("cmd", "restart");
				service.sendBroadcast(intent);

				try {
					// 重连后等待2秒。否则有可能命令仍然无法发送成功
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
					return false;
				}
				continue;
			}
			if (AppUtils.debuggable) {
				Log.d(TAG,
						"设备网关处于关闭状态，不重连....（蓝牙模式不在这里重连）");
			}
			try {
				// 等待500毫秒。否则有可能命令仍然无法发送成功
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
				return false;
			}
		}

		if (isControlMessage()) {
			// 增加设备
			String addr = deviceType + "," + targetAddr;
			DeviceDataProcessor sink = conn.getDataSink();
			BitFrameDecoder device = sink.getDevice(addr);
			if (device == null) {
				device = new BitFrameDecoder(deviceType, targetAddr);
				sink.putDevice(addr, device);
			}
			if (packedData != null && packedData.length > 11) {
				byte to = packedData[9];
				// Feeds the decoder the command byte ORed with 0x40, plus both value bytes: cmd
				// 0x02 with val 0x0105 gives 0x42, 0x01, 0x05. A true result registers the pending
				// sensor.
				if (device.feed(new byte[] { (byte) (0x40 | to),
						packedData[10], packedData[11] })) {
					// 已经得到了一个完整命令。提交到待发送状态中。
					sink.addPendingSensor(to, targetAddr, addr);
				}
			}

			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
				return false;
			}
		}

		return true;
	}

	/**
	 * Returns this so the call can be chained after a factory method.
	 */
	public SensorMessage setShootSound(boolean shootSound) {
		this.shootSound = shootSound;
		return this;
	}
}
