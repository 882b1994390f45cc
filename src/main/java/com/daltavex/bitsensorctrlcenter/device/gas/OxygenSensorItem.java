/*
 * Keeps one oxygen calibration factor per frame decoder in a static map that every instance
 * shares, and uses it to turn integer readings into percentage text. The factor is stored either
 * as a fixed-point value or derived from a raw reading and a reference value by convertRaw. It is
 * read back through getScaledValue or formatValue, and a decoder with no stored factor falls back
 * to invalidValue.
 */
package com.daltavex.bitsensorctrlcenter.device.gas;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import app.device2.BitFrameDecoder;

import view.TextField;

public class OxygenSensorItem extends TextField {
	// 未保存数值或原始读数为0xffff时使用的默认值
	private static final double invalidValue = convertRaw(0x120, 20.8d);
	private static Map<BitFrameDecoder,Double> valuesByChannel = new HashMap<BitFrameDecoder,Double>();
	public OxygenSensorItem(int value, String n) {
		super(value, n, "%");
	}
	
	public static void setScaledValue(BitFrameDecoder df,int v) {
		Double v2 = Double.valueOf(v>=0xffff ? invalidValue : v/100000d) ;
		valuesByChannel.put(df, v2);
	}

	public static double convertRaw(int valueRaw,double refV) {
	    valueRaw &= 0xffff;
		return valueRaw==0xffff ? invalidValue: 50*refV/(valueRaw * 80);
	}
	public static void setRawValue(BitFrameDecoder df, int v, double refV) {
		Double v2 = Double.valueOf(convertRaw(v, refV)) ;
		valuesByChannel.put(df, v2);
	}
	
	
	/**
	 * 获取的值为工程单位值乘以100 000
	 */
	public static int getScaledValue(BitFrameDecoder df) {
		Double v = valuesByChannel.get(df);
		double v2 = v==null ? invalidValue : v.doubleValue() ;
		return (int) (v2*100000);
	}
	
	@Override
	public String formatValue(BitFrameDecoder df,Object value) {
		if(value==null)
			return null;
		
		if(!(value instanceof Integer))
			return null;
		
		Double v1 = valuesByChannel.get(df);
		double v2 = v1==null ? invalidValue : v1.doubleValue() ;
		Integer i = (Integer) value;
		System.out.println("o2: "+i);
		// This inverts convertRaw: with the 0.04514 default and i = 288, 0.04514*80*288/50 gives
		// back 20.8.
		v2 = v2*80*i/50;
		return String.format(Locale.getDefault(), "%1.1f", v2);
	}

}
