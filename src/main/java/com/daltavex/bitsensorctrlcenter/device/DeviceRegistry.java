/*
 * Maps each device type code to a view class and a message class, filled once when the class loads
 * by reading each message class's public static DEVICE_TYPE through reflection. createView looks
 * up the view class for a type and builds it through its single String constructor, passing the
 * flag name. An unknown type, or any failure during registration or construction, gives null
 * instead of an exception.
 */
package com.daltavex.bitsensorctrlcenter.device;

import android.util.SparseArray;

import com.daltavex.bitsensorctrlcenter.device.bitprinter3d.BitSensorMessageBitPrinter3D;
import com.daltavex.bitsensorctrlcenter.device.bitprinter3d.DeviceViewBitPrinter3D;
import com.daltavex.bitsensorctrlcenter.device.camera_car.BitSensorMessageCameraCar;
import com.daltavex.bitsensorctrlcenter.device.camera_car.DeviceViewCameraCar;
import com.daltavex.bitsensorctrlcenter.device.curtain.BitSensorMessageCurtain;
import com.daltavex.bitsensorctrlcenter.device.curtain.DeviceViewCurtain;
import com.daltavex.bitsensorctrlcenter.device.custom.BitSensorMessageCustom;
import com.daltavex.bitsensorctrlcenter.device.custom.DeviceViewCustom;
import com.daltavex.bitsensorctrlcenter.device.farm.BitSensorMessageFarm;
import com.daltavex.bitsensorctrlcenter.device.farm.DeviceViewFarm;
import com.daltavex.bitsensorctrlcenter.device.gas.BitSensorMessageGas;
import com.daltavex.bitsensorctrlcenter.device.gas.DeviceViewGas;
import com.daltavex.bitsensorctrlcenter.device.geiger.BitSensorMessageGeiger;
import com.daltavex.bitsensorctrlcenter.device.geiger.DeviceViewGeiger;
import com.daltavex.bitsensorctrlcenter.device.home.BitSensorMessageHome;
import com.daltavex.bitsensorctrlcenter.device.home.DeviceViewHome;
import com.daltavex.bitsensorctrlcenter.device.home_plus.BitSensorMessageHomePlus;
import com.daltavex.bitsensorctrlcenter.device.home_plus.DeviceViewHomePlus;
import com.daltavex.bitsensorctrlcenter.device.irrigation.BitSensorMessageIrrigation;
import com.daltavex.bitsensorctrlcenter.device.irrigation.DeviceViewIrrigation;
import com.daltavex.bitsensorctrlcenter.device.piano.BitSensorMessagePiano;
import com.daltavex.bitsensorctrlcenter.device.piano.DeviceViewPiano;
import com.daltavex.bitsensorctrlcenter.device.piano_guide.BitSensorMessagePianoGuide;
import com.daltavex.bitsensorctrlcenter.device.piano_guide.DeviceViewPianoGuide;
import com.daltavex.bitsensorctrlcenter.device.piano_mini.BitSensorMessagePianoMini;
import com.daltavex.bitsensorctrlcenter.device.piano_mini.DeviceViewPianoMini;
import com.daltavex.bitsensorctrlcenter.device.plant.BitSensorMessagePlant;
import com.daltavex.bitsensorctrlcenter.device.plant.DeviceViewPlant;
import com.daltavex.bitsensorctrlcenter.device.spring.BitSensorMessageSpring;
import com.daltavex.bitsensorctrlcenter.device.spring.DeviceViewSpring;
import com.daltavex.bitsensorctrlcenter.device.weather.BitSensorMessageWeather;
import com.daltavex.bitsensorctrlcenter.device.weather.DeviceViewWeather;

import java.lang.reflect.Constructor;

public class DeviceRegistry {

    /**
     * SparseArray keys by int without boxing, and put replaces an existing key, so if two message
     * classes share a DEVICE_TYPE the later registration wins.
     */
    private static SparseArray<Class<?>> viewClasses = new SparseArray<>();
    private static SparseArray<Class<?>> messageClasses = new SparseArray<>();

    /**
     * 注册设备和消息类型
     */
    static {
        // Order only matters when two classes report the same DEVICE_TYPE.
        register(DeviceViewHome.class, BitSensorMessageHome.class);
        register(DeviceViewFarm.class, BitSensorMessageFarm.class);
        register(DeviceViewSpring.class, BitSensorMessageSpring.class);
        register(DeviceViewPlant.class, BitSensorMessagePlant.class);
        register(DeviceViewGas.class, BitSensorMessageGas.class);
        register(DeviceViewCurtain.class, BitSensorMessageCurtain.class);
        register(DeviceViewHomePlus.class, BitSensorMessageHomePlus.class);
        register(DeviceViewWeather.class, BitSensorMessageWeather.class);
        register(DeviceViewIrrigation.class, BitSensorMessageIrrigation.class);
        register(DeviceViewGeiger.class, BitSensorMessageGeiger.class);
        register(DeviceViewPiano.class, BitSensorMessagePiano.class);
        register(DeviceViewPianoGuide.class, BitSensorMessagePianoGuide.class);
        register(DeviceViewPianoMini.class, BitSensorMessagePianoMini.class);
        register(DeviceViewBitPrinter3D.class, BitSensorMessageBitPrinter3D.class);
        register(DeviceViewCameraCar.class, BitSensorMessageCameraCar.class);
        register(DeviceViewCustom.class, BitSensorMessageCustom.class);
    }

    private static void register(Class<?> viewClass, Class<?> messageClass) {
        try {
            // getField finds only public fields, inherited ones included, and getInt(null) needs a
            // static field whose value converts to int; any failure skips the pair, and createView
            // then returns null for that type.
            int DEVICE_TYPE = messageClass.getField("DEVICE_TYPE").getInt(null);
            viewClasses.put(DEVICE_TYPE, viewClass);
            messageClasses.put(DEVICE_TYPE, messageClass);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static DeviceView createView(int deviceType, String flagName) {
        Class<?> viewClass = viewClasses.get(deviceType);
        if (viewClass == null) return null;
        try {
            // The String constructor must be declared on the view class itself and be reachable
            // from here, or the reflective call throws and is caught below.
            Constructor<?> constructor = viewClass.getDeclaredConstructor(String.class);
            // A class that is not a DeviceView throws ClassCastException, which is caught like the
            // other failures.
            return (DeviceView) constructor.newInstance(flagName);
        } catch (Exception e) {
            // Covers a missing constructor, access errors, and exceptions thrown inside the
            // constructor (wrapped as InvocationTargetException); all of them lead to null.
            e.printStackTrace();
        }
        return null;
    }
}
