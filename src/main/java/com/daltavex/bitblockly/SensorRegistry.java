/*
 * Builds a table of sensor handlers keyed by sensor type and offers bulk stop, deactivate and
 * activate over it. Each system sensor that SensorManager lists and that has a known Android type
 * gets a matching handler under that type; other types are skipped. A magnetic field sensor also
 * adds a compass handler under key 1001. Sound (1000), location (1002) and Bluetooth RSSI (1003)
 * handlers are always added, even with no SensorManager. sensorName turns the same keys into
 * Chinese display labels.
 */
package com.daltavex.bitblockly;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.util.SparseArray;

import java.util.List;

import sensors.CompassSensor;
import sensors.GravitySensor;
import sensors.GyroscopeSensor;
import sensors.LightSensor;
import sensors.LinearAccelerationSensor;
import sensors.LocationSensor;
import sensors.MagneticFieldSensor;
import sensors.PressureSensor;
import sensors.ProximitySensor;
import sensors.RotationVectorSensor;
import sensors.SensorHandler;
import sensors.SoundSensor;

public class SensorRegistry {
    private final SparseArray<SensorHandler> sensorHandlers= new SparseArray<>();

    public SensorRegistry(Context c) {
        // 初始化系统传感器
        SensorManager sm = (SensorManager) c.getSystemService(Context.SENSOR_SERVICE);
        if (sm != null) {
            // TYPE_ALL lists every sensor, so a device with two sensors of one type reaches append
            // twice for that key, and SparseArray then replaces the earlier handler.
            List<Sensor> sList = sm.getSensorList(Sensor.TYPE_ALL);
            for (Sensor sensor : sList) {
                SensorHandler sh;
                switch (sensor.getType()) {
                    case Sensor.TYPE_MAGNETIC_FIELD:
                        sh = new MagneticFieldSensor(c);
                        // 指南针方向角度也作为传感器之一
                        int key = 1001;
                        // The compass handler is created per magnetic sensor, so it exists only on
                        // devices that report a magnetometer.
                        sensorHandlers.append(key, new CompassSensor(c));
                        break;
                    case Sensor.TYPE_GYROSCOPE:
                        sh = new GyroscopeSensor(c);
                        break;
                    case Sensor.TYPE_LIGHT:
                        sh = new LightSensor(c);
                        break;
                    case Sensor.TYPE_PRESSURE:
                        sh = new PressureSensor(c);
                        break;
                    case Sensor.TYPE_PROXIMITY:
                        sh = new ProximitySensor(c);
                        break;
                    case Sensor.TYPE_GRAVITY:
                        sh = new GravitySensor(c);
                        break;
                    case Sensor.TYPE_LINEAR_ACCELERATION:
                        sh = new LinearAccelerationSensor(c);
                        break;
                    case Sensor.TYPE_ROTATION_VECTOR:
                        sh = new RotationVectorSensor(c);
                        break;
                    default:
                        // continue skips the shared append below for types without a handler
                        // class.
                        continue;
                }

                sensorHandlers.append(sensor.getType(), sh);
            }
        }

        // 声音传感器
        sensorHandlers.append(1000, new SoundSensor(c));

        // GPS传感器
        sensorHandlers.append(1002, new LocationSensor(c));

        // 蓝牙设备信号RSSI传感器
        sensorHandlers.append(1003, new RssiPoller(c));
    }

    public SensorHandler getHandler(int type) {
        // Returns null for any type not registered, such as a system sensor this device lacks.
        return sensorHandlers.get(type);
    }

    public void releaseAll() {
        // Stops every handler, started or not; the table itself is kept.
        for (int i = 0; i < sensorHandlers.size(); i ++) {
            SensorHandler v = sensorHandlers.valueAt(i);
            v.stop();
        }
    }

    /** Pauses every started handler (they stay marked active); activateAll resumes them. */
    public void deactivateAll() {
        for (int i = 0; i < sensorHandlers.size(); i ++) {
            sensorHandlers.valueAt(i).deactivate();
        }
    }

    public void activateAll() {
        for (int i = 0; i < sensorHandlers.size(); i ++) {
            sensorHandlers.valueAt(i).activate();
        }
    }

    public static String sensorName(int type) {
        switch (type) {
        case Sensor.TYPE_PROXIMITY:
            return "接近传感器";
        case Sensor.TYPE_MAGNETIC_FIELD:
            return "磁场传感器";
        case Sensor.TYPE_GRAVITY:
            return "重力传感器";
        case Sensor.TYPE_GYROSCOPE:
            return "陀螺仪传感器";
        case Sensor.TYPE_LIGHT:
            return "光线传感器";
        case Sensor.TYPE_PRESSURE:
            return "大气压";
        case Sensor.TYPE_LINEAR_ACCELERATION:
            return "线性加速度传感器";
        case Sensor.TYPE_ROTATION_VECTOR:
            return "旋转向量传感器";
        case 1000:
            return "声音传感器";
        case 1001:
            return "与北方相对角度";
        case 1002:
            return "位置传感器";
        case 1003:
            return "蓝牙信号强度";
        default:
            // Unknown types get an empty label.
            return "";
        }
    }
}
