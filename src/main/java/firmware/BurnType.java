package firmware;

import app.programmer.DeviceUtil;

/**
 * The boards whose firmware can be burnt, each with its main chip.
 */
public enum BurnType {
    DORNEVIA_BITMAKE;

    public DeviceUtil getPart() {
        return DeviceUtil.atmega328p();
    }
}
