/*
 * Searches the local network for devices along two paths at once: a worker thread broadcasts a UDP
 * request and parses the replies, while NsdManager discovers DNS-SD services and resolves each
 * one. Both paths turn a found device into a ServerDeviceInfo and pass it to the shared listener,
 * skipping addresses of this machine. start calls stop first, so the previous worker and socket
 * are asked to end before new ones are made. discoveryStatus tracks NSD, so a start during a
 * running discovery waits for the stop callback and then restarts with the new service type.
 */
package com.daltavex.utils.bitlan;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.util.Log;

import app.wifi.NetworkUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Collection;

/**
 * 通过UDP广播和NSD服务发现在局域网内查找设备。
 */
public class DeviceFinderUDP extends DeviceFinder {
	private static final String TAG = "DeviceFinderUDP";
	private Thread findThread = null;
	/**
	 * Set by start, cleared by stop, by the listener's answers and by the worker itself; the
	 * worker checks it between sends and receives to know when to end.
	 */
	private boolean running = false;

	public static final String SERVICE_TYPE_BITMAKE = "_bitmake._tcp.";
	public static final String SERVICE_TYPE_BITAPP = "_bitapp._tcp.";

	private String broadcastIP;// 广播地址
	private int serverPort;// 服务器端口
	private int clientPort;// 本机端口
	/**
	 * Opened by the worker thread; stop closes it so that a blocked receive returns at once with
	 * an exception.
	 */
	private DatagramSocket dgSocket = null;

	private final NsdManager mNsdManager;
	// 0: 未运行, 1: 正在搜索, 2: 停止后重新开始搜索
	private int discoveryStatus = 0;
	// 状态为2时，重新开始搜索所用的服务类型
	private String pendingServiceType;


	public DeviceFinderUDP(Context context, DeviceFinderListener listener) {
		super(listener);
		mNsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
	}

	@Override
	public boolean isRunning() {
		return running;
	}
	
	public void setBroadcastIP(String broadcastIP) {
		this.broadcastIP = broadcastIP;
	}

	/**
	 * The worker thread reads these values while it runs, so they must be set before start with
	 * startThread true; a clientPort left at 0 binds any free local port.
	 */
	public void setOldDeviceParams(String broadcastIP, int serverPort, int clientPort) {
		this.broadcastIP = broadcastIP;
		this.serverPort = serverPort;
		this.clientPort = clientPort;
	}

	@Override
	public synchronized boolean start() {
		// Runs both NSD discovery for the bitmake service type and the UDP broadcast thread.
		return start(true, SERVICE_TYPE_BITMAKE);
	}

	@Override
	public synchronized void stop() {
		try {
			// Only a running discovery is stopped; in status 2 a stop is already pending, and its
			// callback will restart discovery.
			if(discoveryStatus == 1) {
				mNsdManager.stopServiceDiscovery(discoveryListener);
			}
		} catch (Exception e) {}

		if(findThread != null) {
			running = false;
			// The socket is closed before the interrupt because an interrupt alone does not end a
			// blocked DatagramSocket.receive; the join then waits at most two seconds for the
			// thread to finish.
			if(dgSocket != null) {
				try {
					dgSocket.close();
				}catch(Exception e) {}
			}
			findThread.interrupt();
			try {
				findThread.join(2000);
			}catch (Exception e) {}
			findThread = null;
		}
	}

	public synchronized boolean start(boolean startThread, String serviceType) {
		Log.d(TAG, "find thread start");
		// Ends any earlier worker and asks a running NSD discovery to stop before the new search
		// begins.
		stop();
		final DeviceFinderListener deviceFinderListener = getDeviceFinderListener();
		if(deviceFinderListener == null) return false;

		try {
			if(discoveryStatus == 0) {//服务未运行
				mNsdManager.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, discoveryListener);
			}else {
				// Discovery is running or stopping, so it cannot be started again now;
				// onDiscoveryStopped reads this type and restarts.
				pendingServiceType = serviceType;
				discoveryStatus = 2;//停止后重新开始搜索
			}
		} catch (Exception e) {}

		// With startThread false, only the NSD path runs.
		if(!startThread) return true;

		running = true;
		findThread = new Thread(() -> {
			try {
				dgSocket = new DatagramSocket(clientPort);
			} catch (SocketException e) {
				Log.e(TAG, "", e);
				deviceFinderListener.onFailure("通信端口被占用。\n请关闭一些无关的应用。");
				return;
			}

			try {
				// After three seconds without a reply, receive throws, which ends the current
				// round of reading replies.
				dgSocket.setSoTimeout(3000);//毫秒
			} catch (SocketException e) {
				Log.e(TAG, "", e);
				dgSocket.close();
				deviceFinderListener.onFailure("搜索设备失败，请重试。");
				return;
			}

			Collection<String> localIps = NetworkUtil.getLocalIpAddresses();

			String msg = "get device\n";
			byte data[] = msg.getBytes();

			// Each round sends one broadcast, reads replies until a receive fails, then pauses 500
			// ms before the next round, unless running was cleared.
			while (running) {
				try {
					DatagramPacket dpSend = new DatagramPacket(data, data.length,
							InetAddress.getByName(broadcastIP), serverPort);
					dgSocket.send(dpSend);
				} catch (IOException e) {
					Log.e(TAG, "", e);
				}
				while (running) {
					byte[] buffer = new byte[100];
					DatagramPacket dpReceive = new DatagramPacket(buffer, buffer.length);
					try {
						dgSocket.receive(dpReceive);
					} catch (IOException e) {
						// 接收失败，可能是超时，也可能是网络故障等等等
						Log.e(TAG, "get device timeout or failed");
						// The listener decides after every timeout or receive error whether
						// another round follows.
						if (!deviceFinderListener.shouldKeepSearching()) {
							running = false;
						}
						break;
					}
					String remoteHostName = dpReceive.getAddress().getHostAddress();
					if (localIps.contains(remoteHostName)) {//忽略本机广播
						continue;
					}
					// Only the received bytes are decoded, with the platform default charset; a
					// reply longer than the 100-byte buffer is cut off.
					String value = new String(dpReceive.getData(), 0, dpReceive.getLength());
					try {
						ServerDeviceInfo deviceInfo = ServerDeviceInfo.createFromString(value);
						// A null result is skipped; a false answer from the listener ends the
						// search once this round's pause is over.
						if(deviceInfo != null && !deviceFinderListener.onDeviceFound(remoteHostName, deviceInfo)){
							running = false;
						}
					} catch(Exception e) {
						Log.e(TAG, "", e);
					}
				}

				try {
					// stop interrupts this sleep, which breaks out of the loop at once.
					Thread.sleep(500);
				} catch (InterruptedException e) {
					break;
				}
			}
			dgSocket.close();
			running = false;
		}, "DeviceFinderUDP");
		findThread.setDaemon(true);
		findThread.start();
		return true;
	}

	private final NsdManager.DiscoveryListener discoveryListener = new NsdManager.DiscoveryListener() {
		// Called as soon as service discovery begins.
		@Override
		public void onDiscoveryStarted(String regType) {
			// Moves to status 1, also after a restart from status 2, so a later stop will call
			// stopServiceDiscovery.
			discoveryStatus = 1;
			System.out.println("NsdManager: onDiscoveryStarted: " + regType);
		}

		@Override
		public void onServiceFound(final NsdServiceInfo service) {
			System.out.println("NsdManager: onServiceFound: " + service.getServiceName());

			// Each found service is resolved before use, because the host and port come from the
			// resolved info.
			mNsdManager.resolveService(service, new NsdManager.ResolveListener() {
				@Override
				public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
					System.out.println("NsdManager: onResolveFailed: "
							            +errorCode+": "+ serviceInfo.getServiceName());
				}

				@Override
				public void onServiceResolved(NsdServiceInfo serviceInfo) {
					System.out.println("NsdManager: onServiceResolved: " + serviceInfo.getServiceName());
					String remoteHostName = serviceInfo.getHost().getHostAddress();
					Collection<String> localIps = NetworkUtil.getLocalIpAddresses();
					if (!localIps.contains(remoteHostName)) {//忽略本机广播
						// Splits the service name at '#' into at most three parts: for example
						// "Lab#BitMake#3" gives display name "Lab", ID "BitMake" and version "3".
						// A name with fewer than two '#' keeps its first part as display name and
						// gets ID "BitMake" and version "2".
						String[] ss = serviceInfo.getServiceName().split("#", 3);
						String serverNameID;
						String serverVersion;
						if (ss.length == 3) {
							serverNameID = ss[1];
							serverVersion = ss[2];
						} else {
							serverNameID = "BitMake";
							serverVersion = "2";
						}
						String serverNameDisplay = ss[0];
						// The version code is fixed at 50 for every device found through NSD.
						ServerDeviceInfo deviceInfo = new ServerDeviceInfo(serverNameID,
								serverVersion, serverNameDisplay, 50);

						// The port is appended here, unlike the UDP path, which passes the bare
						// host address.
						String remoteAddr = remoteHostName + ":" + serviceInfo.getPort();
						getDeviceFinderListener().onDeviceFound(remoteAddr, deviceInfo);
					}
				}
			});
		}

		@Override
		public void onServiceLost(NsdServiceInfo service) {
			System.out.println("NsdManager: onServiceLost: " + service.getServiceName());
		}

		@Override
		public void onDiscoveryStopped(String serviceType) {
			// Status 2 comes from start() while discovery was running. Discovery restarts with the
			// type last requested in start().
			if(discoveryStatus == 2) {//等待重新开始搜索
				mNsdManager.discoverServices(pendingServiceType, NsdManager.PROTOCOL_DNS_SD, discoveryListener);
			}else{
				// Any other stop returns to idle, so the next start calls discoverServices
				// directly.
				discoveryStatus = 0;
			}
			System.out.println("NsdManager: onDiscoveryStopped: " +serviceType);
		}

		@Override
		public void onStartDiscoveryFailed(String serviceType, int errorCode) {
			System.out.println("NsdManager: onStartDiscoveryFailed: "
									+errorCode+": "+ serviceType);
		}

		@Override
		public void onStopDiscoveryFailed(String serviceType, int errorCode) {
			System.out.println("NsdManager: onStopDiscoveryFailed: "
									+errorCode+": "+serviceType);
		}
	};
}
