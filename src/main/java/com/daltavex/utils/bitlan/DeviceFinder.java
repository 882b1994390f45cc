/*
 * Abstract base for a local-network device search that keeps the single listener given at
 * construction and leaves start, stop and isRunning to subclasses. The listener receives each
 * found device and any failure, and its boolean answers decide whether the search goes on.
 */
package com.daltavex.utils.bitlan;

public abstract class DeviceFinder {
	public final static int DEVICE_FINDER_RESULT_MODE_BEGIN_FIND = 0;//开始查找
	public final static int DEVICE_FINDER_RESULT_MODE_FIND_A_DEVICE = 1;//一次查找的设备
	public final static int DEVICE_FINDER_RESULT_MODE_FINISH_FIND = 2;//完成查找
	public final static int DEVICE_FINDER_RESULT_MODE_FAIL = 3;//查找失败
	public final static int DEVICE_FINDER_RESULT_MODE_DEVICE_ONLINE = 4;//设备上线了

	public interface DeviceFinderListener{
		/**
		 * 查找完成之后，是否继续查找下一轮
		 */
		boolean shouldKeepSearching();

		/**
		 * 查找到一个设备服务器
		 * @return 是否继续搜索
		 */
		boolean onDeviceFound(String remoteHostName, ServerDeviceInfo deviceInfo);

		/**
		 * 搜索失败
		 */
		void onFailure(String errMsg);
	}

	private DeviceFinderListener deviceFinderListener = null;

	public DeviceFinder(DeviceFinderListener deviceFinderListener) {
		this.deviceFinderListener = deviceFinderListener;
	}

	public DeviceFinderListener getDeviceFinderListener() {
		return deviceFinderListener;
	}

	/**
	 * 是否正在运行
	 */
	public abstract boolean isRunning();

	/**
	 * Returns whether a search was launched; DeviceFinderUDP returns false only when no listener
	 * was given.
	 */
	public abstract boolean start();
	/**
	 * 强制终结设备搜索的线程
	 */
	public abstract void stop();
}
