package com.daltavex.bitcore.deviceui;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * One sensor entry of a control-panel layout (DeviceUI): its number, name, ui type, the module id
 * and port it is wired to, its init code, its position on the panel and its extra values.
 * SensorUIItemOld is the legacy subset of this item.
 */
public class SensorUIItem implements Serializable {
	private int no;
	private String name;
	private int ui;//使用的ui编号
	private String id;
	private String portId;
	private String initCode;
	private float x;
	private float y;
	private Map<String, String> vals;

	/**
	 * no and ui both default to -1, the texts to "".
	 */
	public SensorUIItem() {
		no = -1;
		name = "";
		ui = -1;
		id = "";
		portId = "";
		initCode = "";
		vals = new HashMap<String, String>();
	}

	public int getNo() {
		return no;
	}

	public String getName() {
		return name;
	}

	public int getUi() {
		return ui;
	}

	public String getId() {
		return id;
	}

	public String getPortId() {
		return portId;
	}

	public String getInitCode() {
		return initCode;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public Map<String, String> getVals() {
		return vals;
	}

	/**
	 * True when the name and every vals entry are empty strings; the ui number is not checked.
	 */
	public boolean isEmptyExceptUIType() {
		if (name.length() == 0) {
			for (String val : vals.values()) {
				if (val.length() > 0) return false;
			}
			return true;
		}
		return false;
	}

	public void setNo(int no) {
		this.no = no;
	}

	public void setName(String name) {
		this.name = (name == null ? "" : name);
	}

	public void setUi(int ui) {
		this.ui = ui;
	}

	public void setId(String id) {
		this.id = (id == null ? "" : id);
	}

	public void setPortId(String portId) {
		this.portId = (portId == null ? "" : portId);
	}

	public void setInitCode(String initCode) {
		this.initCode = (initCode == null ? "" : initCode);
	}

	public void setX(float x) {
		this.x = x;
	}

	public void setY(float y) {
		this.y = y;
	}
}
