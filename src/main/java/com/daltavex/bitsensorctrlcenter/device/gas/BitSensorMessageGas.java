/*
 * Holds the channel and control numbers for the gas experiment box, plus a shared molar-volume
 * value used for mg-to-ppm conversion. setEnvTemperature stores a new temperature and recomputes
 * Vm from it, so every reader of getVm sees the latest reading.
 */
package com.daltavex.bitsensorctrlcenter.device.gas;

import com.daltavex.bitcore.sensormessage.SensorMessage;

public class BitSensorMessageGas extends SensorMessage {

    public static final String DEFAULT_DEVICE_NAME	= "生态环境实验箱";

    public static final int DEVICE_TYPE = 8;
    public static final int SENSOR_NO_O2 = 0;
    public static final int SENSOR_NO_CH2O = 1;
    public static final int SENSOR_NO_CO2 = 2;
    public static final int SENSOR_NO_TEMP = 3;
    public static final int SENSOR_NO_RH = 4;
    public static final int SENSOR_NO_ILLUMINANCE = 5;
    public static final int SENSOR_NO_O2_COEFFICIENT = 6;
    public static final int SENSOR_NO_CH2O_COEFFICIENT = 7;

    public static final int CONTROLLED_NO_O2_COEFFICIENT = 0;
    public static final int CONTROLLED_NO_CH2O_COEFFICIENT = 1;

    private static int envTemperature = 25;
    /**
     * Matches calcVM(25): 22.4 × 298 / 273 ≈ 24.4513, which keeps it in step with envTemperature
     * before any update.
     */
    private static double Vm = 24.4513;

    public BitSensorMessageGas(int deviceType, byte[] frame) {
        super(deviceType, frame);
    }

    public static double getVm() {
        return Vm;
    }

    // Vm = 22.4*(273+ Temp）/273
    public static double calcVM(double envTemp) {
        return 22.4 * (273.0 + envTemp) / 273.0;
    }
    /**
     * 由mg/L转换为ppm
     *
     * @param originalGas	单位为mg/L的气体值
     * @param originalTemp	温度
     * @param convertedM	气体的分子量
     */
    public static double MgToPPM(double originalGas, double originalTemp, int convertedM) {
        // Uses the given temperature, not the shared Vm. For example, 0.12 at 27.6 gives vm2 ≈
        // 24.665, and 0.12 × 24.665 / 30 ≈ 0.0987.
        double vm2 = calcVM(originalTemp);

        return (originalGas * vm2 / convertedM);
    }

    public static int getEnvTemperature() {
        return envTemperature;
    }

    public static void setEnvTemperature(int envTemp) {
        envTemperature = envTemp;
        Vm = calcVM(envTemp);
    }
}
