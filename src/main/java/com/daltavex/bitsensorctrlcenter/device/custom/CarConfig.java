/*
 * Holds the car-control settings: the target device address, the ports of the left motor, right
 * motor, servo and speaker, and a servo-invert flag. When built with saveToPrefs true, it loads
 * every value from the sensor preferences, and each setter writes its value back with apply, so
 * the settings survive restarts. With false it is an in-memory copy only. A value of -1 means that
 * a port or address has not been chosen.
 */
package com.daltavex.bitsensorctrlcenter.device.custom;

import android.content.SharedPreferences;

import com.daltavex.bitcore.AppConfig;

public class CarConfig {
    private int deviceAddr = -1;
    private int leftMotorNo = -1;
    private int rightMotorNo = -1;
    private int servoNo = -1;
    private int speakerNo = -1;
    private boolean servoInvert = false;

    /**
     * Fixed at construction; it decides for every setter whether the value is also persisted.
     */
    private boolean saveToPrefs;

    public CarConfig(boolean saveToPrefs) {
        this.saveToPrefs = saveToPrefs;

        if (saveToPrefs) {
            SharedPreferences prefs = AppConfig.getSensorPrefs();

            // Missing keys fall back to -1 (unset) and false, matching the field defaults.
            deviceAddr = prefs.getInt("BitMakerCarConfigDeviceAddr", -1);
            leftMotorNo = prefs.getInt("BitMakerCarConfigLeftMotorNo", -1);
            rightMotorNo = prefs.getInt("BitMakerCarConfigRightMotorNo", -1);
            servoNo = prefs.getInt("BitMakerCarConfigServoNo", -1);
            speakerNo = prefs.getInt("BitMakerCarConfigSpeakerNo", -1);
            servoInvert = prefs.getBoolean("BitMakerCarConfigServoInvert", false);
        }
    }

    public int getDeviceAddr() {
        return deviceAddr;
    }

    public int getLeftMotorNo() {
        return leftMotorNo;
    }

    public int getRightMotorNo() {
        return rightMotorNo;
    }

    public int getServoNo() {
        return servoNo;
    }

    public int getSpeakerNo() {
        return speakerNo;
    }

    public boolean isServoInvert() {
        return servoInvert;
    }

    public void setDeviceAddr(int deviceAddr) {
        this.deviceAddr = deviceAddr;
        // apply writes asynchronously, but the field is already updated, so the getters return the
        // new value at once.
        if (saveToPrefs) {
            AppConfig.getSensorPrefsEditor()
                    .putInt("BitMakerCarConfigDeviceAddr", deviceAddr)
                    .apply();
        }

    }

    /**
     * The key names written here must match the ones read in the constructor, or the saved value
     * is not found on the next load.
     */
    public void setLeftMotorNo(int leftMotorNo) {
        this.leftMotorNo = leftMotorNo;
        if (saveToPrefs) {
            AppConfig.getSensorPrefsEditor()
                    .putInt("BitMakerCarConfigLeftMotorNo", leftMotorNo)
                    .apply();
        }
    }

    public void setRightMotorNo(int rightMotorNo) {
        this.rightMotorNo = rightMotorNo;
        if (saveToPrefs) {
            AppConfig.getSensorPrefsEditor()
                    .putInt("BitMakerCarConfigRightMotorNo", rightMotorNo)
                    .apply();
        }
    }

    public void setServoInvert(boolean servoInvert) {
        this.servoInvert = servoInvert;
        if (saveToPrefs) {
            AppConfig.getSensorPrefsEditor()
                    .putBoolean("BitMakerCarConfigServoInvert", this.servoInvert)
                    .apply();
        }
    }

    public void setServoNo(int servoNo) {
        this.servoNo = servoNo;
        if (saveToPrefs) {
            AppConfig.getSensorPrefsEditor()
                    .putInt("BitMakerCarConfigServoNo", servoNo)
                    .apply();
        }
    }

    public void setSpeakerNo(int speakerNo) {
        this.speakerNo = speakerNo;
        if (saveToPrefs) {
            AppConfig.getSensorPrefsEditor()
                    .putInt("BitMakerCarConfigSpeakerNo", speakerNo)
                    .apply();
        }
    }
}
