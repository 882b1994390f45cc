/*
 * Displays formaldehyde readings by converting the raw value to ppm with a per-frame coefficient
 * and then to mg/m3. It also turns calibration inputs into that coefficient and its integer code.
 * Coefficients live in a static map keyed by BitFrameDecoder, so every instance and the
 * calibration dialog share them; a frame with no entry falls back to the default coefficient.
 */
package com.daltavex.bitsensorctrlcenter.device.gas;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import app.device2.BitFrameDecoder;

import view.TextField;

public class FormaldehydeSensor extends TextField {

    /**
     * Computed with MgToPPM, which uses calcVM rather than the shared Vm, so it does not depend on
     * the current temperature; it comes out near 2.8188.
     */
    private final static double defaultCoefficient = computeCoefficient(70, 0.12, 27.6);

    private static Map<BitFrameDecoder, Double> calibrations = new HashMap<>();


    public FormaldehydeSensor(int no, String labelCN) {
        super(no, labelCN, "mg/m3");
    }

    public static void calibrate(BitFrameDecoder myData, int rawValue, double mgVal, double temp) {
        Double coefficient = computeCoefficient(rawValue, mgVal, temp);
        calibrations.put(myData, coefficient);
    }

    public static int getCalibrationCode(BitFrameDecoder myData) {
        Double coefficient = calibrations.get(myData);
        if (coefficient == null) {
            coefficient = defaultCoefficient;
        }

        return (int)(coefficient * 1000);
    }

    public static void setCalibrationCode(BitFrameDecoder myData, int code) {
        Double coefficient;
        if (code >= 0xFFFF) {
            coefficient = defaultCoefficient;
        } else {
            coefficient = code / 1000d;
        }
        calibrations.put(myData, coefficient);
    }

    public static double computeCoefficient(int rawValue, double mgVal, double temp){
        // Only the low 16 bits count, and 0xFFFF yields the default coefficient.
        int raw = rawValue & 0xFFFF;
        if (raw == 0xFFFF)
            return defaultCoefficient;

        double mm = raw * 1;
        // 甲醛分子量为30
        return 2000 * BitSensorMessageGas.MgToPPM(mgVal, temp, 30) / mm;
    }



    //将ppm转换为mg/m3
    public static double ppmToMgPerM3(double ppmVal) {
        // Uses the shared Vm, so the mg/m3 figure follows the last temperature set in
        // BitSensorMessageGas. At 25 degrees, 0.0987 ppm gives about 0.121.
        double cmVal = ppmVal * (30.0 / BitSensorMessageGas.getVm());

        return cmVal;
    }

    public static double getConcentration(BitFrameDecoder myData, int rawValue) {
        System.out.println("ch2o: " + rawValue);
        //转换为ppm
        Double coefficientObj = calibrations.get(myData);
        double coefficient = coefficientObj == null ? defaultCoefficient : coefficientObj;
        // Inverse of computeCoefficient: raw 70 with the default ≈ 2.8188 gives 2.8188 × 70 / 2000
        // ≈ 0.0987 ppm.
        double ppm = coefficient * rawValue / 2000d;
        return ppm;
    }

    @Override
    public String toPlainText(BitFrameDecoder myData, Object obj) {
        // Shown when the value is missing or not an Integer.
        String txt = "--ppm = --";
        if(obj != null && obj instanceof Integer){
            double ppm = getConcentration(myData, (Integer) obj);
            txt = String.format(Locale.getDefault(), "%1.2fppm = %1.2f", ppm, ppmToMgPerM3(ppm));
        }

        return shortLabel + "：" +  txt + unit;
    }

    @Override
    public String formatValue(BitFrameDecoder myData, Object obj) {
        if (obj == null)
            return null;

        if (obj instanceof Integer) {
            double ppm = getConcentration(myData, (int) obj);
            return String.format(Locale.getDefault(), "%1.2f", ppmToMgPerM3(ppm));
        }

        return  null;
    }
}
