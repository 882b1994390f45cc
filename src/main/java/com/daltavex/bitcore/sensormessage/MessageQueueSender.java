/*
 * Serializes outgoing SensorMessage objects through a bounded FIFO of 30 that one background
 * thread drains in order, with a 15 ms pause after each send. start always calls stop first, then
 * creates the thread and a BitAlarmManager heartbeat. When the queue is empty and nothing was sent
 * for a minute, the heartbeat has the connector emit a message through this sender, and it retunes
 * its own period by device mode. lastSendTime is written by the send thread and read by the alarm
 * callback.
 */
package com.daltavex.bitcore.sensormessage;

import android.util.Log;

import com.daltavex.bitcore.AppConfig;
import com.daltavex.bitcore.LocalService;

import java.util.concurrent.ArrayBlockingQueue;

import app.device2.BitAlarmManager;
import app.device2.DeviceConnector;
import app.util.AppUtils;
import app.util.WakeLockHolder;

/**
 * <b>串行发送线程</b><br>
 * 将所有发往设备的消息提交给此类，队列会自动管理先进先出，并稳定地发送 <br>
 * 发送消息时只需调用：<code>senderThread.enqueue(m)</code>
 */
public class MessageQueueSender implements Runnable {

	private boolean running = false;
	private ArrayBlockingQueue<SensorMessage> messageQueue = new ArrayBlockingQueue<SensorMessage>(
			30);
	private Thread sendThread;
	private BitAlarmManager heartbeatTimer = null;
	private long lastSendTime = 0;

	private LocalService service;

	public MessageQueueSender(LocalService service) {
		this.service = service;
		new WakeLockHolder(service, "BitMsgSender");
	}

	/**
	 * 将一条消息提交到消息队列，队列满时丢弃最早的消息
	 * 
	 * @param m
	 *            消息
	 */
	public void enqueue(SensorMessage m) {
		// Null messages are ignored. When the 30-slot queue is full, add throws, so the head
		// (oldest) is polled off and the add is retried once; if that still fails, the message is
		// dropped.
		if (m == null) return;
		try {
			messageQueue.add(m);
		} catch (IllegalStateException e) {
			e.printStackTrace();
			messageQueue.poll();
			try {
				messageQueue.add(m);
			} catch (IllegalStateException e2) {
				e2.printStackTrace();
			} 
		}
	}

	/**
	 * 清空队列
	 */
	public void clear() {
		messageQueue.clear();
	}

	public void restart() {
		// Clearing first keeps pending messages from being sent by the new thread.
		clear();
		start();
	}
	
	public void requestHeartbeat() {
		if (heartbeatTimer != null) heartbeatTimer.restart(1);
	}

	/**
	 * 启动队列
	 */
	public void start() {
		// 停止线程
		stop();

		sendThread = new Thread(this, "BitSensorMessageQueueSender");
		running = true;
		sendThread.start();

		if (heartbeatTimer == null) {
			heartbeatTimer = new BitAlarmManager(service, new BitAlarmManager.AlarmListener() {
				private int interval = 1;

				@Override
				public void onAlarm() {
					DeviceConnector conn = service.getConnection();
					if (conn != null && conn.isSupported()) {
						int mode = conn.getDeviceMode();

						if (messageQueue.size() == 0) {
							// 队列为空
							
							// 1分钟内有消息发送的话，跳过心跳包
							if (System.currentTimeMillis() - lastSendTime < 60000) return;
							
							// Modes 0, 1 and 2 each pass this sender to the connector; any other
							// mode sends no heartbeat.
							switch (mode) {
							case 1:
								conn.onSensorMessage(MessageQueueSender.this);
								if (AppUtils.debuggable) {
									Log.i("heartbeatTimer", "");
								}
								break;
							case 0:
							case 2:
								if (AppUtils.debuggable) {
									Log.i("heartbeatTimer", "");
								}
								conn.onSensorMessage(MessageQueueSender.this);
							}
						}
						// Period in minutes: mode 1 gives 3 (debug) or 30, other modes 1 or 30,
						// and no supported connection 10 or 60.
						if (mode == 1) {
							if (AppConfig.debugMode)
								interval = 3;
							else interval = 30;
						} else {
							if (AppConfig.debugMode)
								interval = 1;
							else interval = 30;
						}
					} else {
						if (AppConfig.debugMode)
							interval = 10;
						else interval = 60;
					}
					if (heartbeatTimer.getPeriodMinutes() != interval) {
						heartbeatTimer.restart(interval);
					}

				}
			});
		}
		heartbeatTimer.restart(1);
	}

	/**
	 * 停止队列管理者
	 */
	public void stop() {
		running = false;
		if (heartbeatTimer != null) {
			heartbeatTimer.stopAlarm();
			heartbeatTimer = null;
		}
		if (sendThread != null) {
			try {
				// Interrupt wakes a thread blocked in take or sleep; join waits at most 2 s, and
				// the reference is cleared even if the thread is still running.
				sendThread.interrupt();
				sendThread.join(2000); // 最多等待2秒
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			sendThread = null;
		}
	}

	@Override
	public void run() {

		while (this.running) {
			try {
				SensorMessage m = messageQueue.take();
				// Stamped before send, whose retry loop can block for seconds, so the heartbeat
				// also skips while a send is in progress.
				lastSendTime = System.currentTimeMillis();

				m.send(service);

			} catch (InterruptedException e) {
				Log.e("QueueSender", "退出消息发送器");
				break;
			}

			try {
				Thread.sleep(15);
			} catch (InterruptedException e) {
				Log.e("QueueSender2", "退出消息发送器");
				break;
			}
		}

		this.running = false;
	} // end run

}
