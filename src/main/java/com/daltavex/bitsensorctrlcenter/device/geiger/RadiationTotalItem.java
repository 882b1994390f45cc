/*
 * Formats a 16-bit device value holding the total dose in hundredths of a uSv, and converts an
 * entered total back for the threshold control; a null or non-Integer value shows "--".
 */
package com.daltavex.bitsensorctrlcenter.device.geiger;

import java.util.Locale;

import app.device2.BitFrameDecoder;

import view.TextField;

public class RadiationTotalItem extends TextField {
	public RadiationTotalItem(int value, String n) {
		super(value, n, "uSv");
	}
	
	@Override
	public String formatValue(BitFrameDecoder df,Object value) {
		String s = "--";
		if(value==null)
			return s;
		
		if(value instanceof Integer) {
			Integer i = (Integer) value;
			double v = toTotalDose(i);
			s = String.format(Locale.getDefault(), "%1.2f", v);
		}
		return s;
	}
	
	public double toTotalDose(Integer i) {
		// For example, 12345 displays as 123.45 uSv, and fromTotalDose(1.239) truncates to 123.
		return (i.intValue() & 0xffff) /100d;
	}

	public int fromTotalDose(double v) {
		return (int)(v*100);
	}
}
