/*
 * Holds the ID, version, display name and version code that a device reports, and parses them from
 * JSON or from an older newline-separated text form. The static helpers wrap that parse and fall
 * back to a default value when it fails.
 */
package com.daltavex.utils.bitlan;

import com.google.gson.Gson;

/**
 * 设备信息的数据格式，字段名即JSON中的键名
 */
public class ServerDeviceInfo {
	@Override
	public String toString() {
		return toJsonString();
	}

	private String t;// 服务器ID
	private String v;// 服务器版本
	private String n;// 显示名称
	private int c;// 版本号

	public ServerDeviceInfo(String id, String version, String nameDisplay, int versionCode) {
		t = id;
		v = version;
		n = nameDisplay;
		c = versionCode;
	}

	/**
	 * Text starting with "{" or "[" goes to Gson; any other text needs at least three lines: ID,
	 * version and display name. For version "1.2.7", the part after the last dot becomes
	 * versionCode 7 and version becomes "1.2"; a non-numeric tail leaves versionCode 0 but is
	 * still cut off.
	 */
	public static ServerDeviceInfo createFromString(String str) throws Exception {
		if(str.startsWith("{") || str.startsWith("[")){
			return new Gson().fromJson(str, ServerDeviceInfo.class);
		}
		//兼容旧格式
		String[] items = str.split("\n");
		if(items.length<3) {
			throw new Exception("无效的服务器信息字符串！");
		}
		String id = items[0].trim();
		String version = items[1].trim();
		String nameDisplay = items[2].trim();
		int versionCode = 0;
		int pos = version.lastIndexOf(".");
		// pos>0 leaves a version with no dot, or with only a leading dot, whole.
		if(pos>0){
			try {
				versionCode = Integer.parseInt(version.substring(pos + 1));
			}catch (Exception e){
			}
			version = version.substring(0, pos);
		}
		return new ServerDeviceInfo(id, version, nameDisplay, versionCode);
	}


	/**
	 * 从搜索设备时回馈的字符串中获取设备的显示名称
	 * @param statusText  搜索设备时回馈的字符串
	 * @return String, 设备的显示名称.
	 *
	 */
	public static String getServerNameDisplayFromStatusText(String statusText){
		// Null input returns "" here; the other two helpers rely on catching the exception that a
		// null string raises in createFromString.
		if(statusText == null){
			return "";
		}
		try {
			return createFromString(statusText).getServerNameDisplay();
		}catch (Exception e){
			return "";
		}
	}

	public static int getServerVersionCodeStatusText(String statusText){
		try {
			return createFromString(statusText).getServerVersionCode();
		}catch (Exception e){
			return 0;
		}
	}

	public static String getServerVersionStatusText(String statusText){
		try {
			return createFromString(statusText).getServerVersion();
		}catch (Exception e){
			return null;
		}
	}


	/**
	 * Combines name and version, for example "Lab(1.2)", so it differs from the value given to
	 * setServerNameDisplay.
	 */
	public String getServerNameDisplay() {
		return n + "(" + v +")";
	}

	public String getServerNameID() {
		return t;
	}

	public String getServerVersion() {
		return v;
	}

	public int getServerVersionCode() {
		return c;
	}

	public void setServerNameDisplay(String serverNameDisplay) {
		this.n = serverNameDisplay;
	}

	public void setServerNameID(String serverNameID) {
		this.t = serverNameID;
	}

	public void setServerVersion(String serverVersion) {
		this.v = serverVersion;
	}

	public void setServerVersionCode(int serverVersionCode) {
		this.c = serverVersionCode;
	}

	public String toJsonString()
	{
		return new Gson().toJson(this);
	}

}
