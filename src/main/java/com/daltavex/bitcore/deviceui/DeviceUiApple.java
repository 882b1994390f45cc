/*
 * Gson transfer shape holding a main board id and a sensor list.
 */
package com.daltavex.bitcore.deviceui;

import java.io.Serializable;
import java.util.ArrayList;

public class DeviceUiApple implements Serializable {
    public String mainBoardId = "";
    public ArrayList<SensorUIItemApple> sensors;
}
