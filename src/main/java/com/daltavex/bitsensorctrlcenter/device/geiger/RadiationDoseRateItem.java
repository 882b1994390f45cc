/*
 * Formats a 16-bit device count as a dose rate in uSv/h and converts entered rates back, at 151
 * counts per uSv/h; a null or non-Integer value shows "--".
 */
package com.daltavex.bitsensorctrlcenter.device.geiger;

import java.util.Locale;

import app.device2.BitFrameDecoder;

import view.TextField;

public class RadiationDoseRateItem extends TextField {
	private int countsPerUnit = 151;
	public RadiationDoseRateItem(int value, String n) {
		super(value, n, "uSv/h");
	}
	
	@Override
	public String formatValue(BitFrameDecoder df,Object value) {
		String s = "--";
		if(value==null)
			return s;
		
		if(value instanceof Integer) {
			Integer i = (Integer) value;
			double v = toDoseRate(i);
			s = String.format(Locale.getDefault(), "%1.2f", v);
		}
		return s;
	}
	
	public double toDoseRate(Integer i) {
		// For example, 302 gives 2.00 uSv/h; the mask reads the count as unsigned 16-bit.
		return (double) (i.intValue() & 0xffff) /countsPerUnit;
	}

	public int fromDoseRate(double v) {
		return (int)(v*countsPerUnit);
	}
}
