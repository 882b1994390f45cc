package com.daltavex.bitcore.deviceui;

import java.util.HashMap;
import java.util.Map;

public class SensorUIItemOld {
	private int no;
	private String name;
	private int ui;//使用的ui编号
	private Map<String, String> vals;

	/**
	 * no and ui both default to -1.
	 */
	public SensorUIItemOld(){
		no = -1;
		name = "";
		ui = -1;
		vals = new HashMap<String, String>();
	}
	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}
	/**
	 * @return the no
	 */
	public int getNo() {
		return no;
	}
	/**
	 * @return the ui
	 */
	public int getUi() {
		return ui;
	}
	/**
	 * @return the vals
	 */
	public Map<String, String> getVals() {
		return vals;
	}

	/**
	 * True when the name and every vals entry are empty strings; the ui number is not checked.
	 */
	public boolean isEmptyExceptUIType(){
		if(name.length() == 0){
			for(String val : vals.values()){
				if(val.length() > 0) return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		// Null is stored as "" so that isEmptyExceptUIType can call length().
		this.name = (name == null ? "" : name);
	}

	/**
	 * @param no the no to set
	 */
	public void setNo(int no) {
		this.no = no;
	}

	/**
	 * @param ui the ui to set
	 */
	public void setUi(int ui) {
		this.ui = ui;
	}

}
