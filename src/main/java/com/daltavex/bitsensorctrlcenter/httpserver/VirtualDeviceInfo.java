package com.daltavex.bitsensorctrlcenter.httpserver;

import java.util.Map;

/**
 * What /info reports about the device this app shares (serialized with Gson): protocol version,
 * camera path, shared program name, and the sensors by type ("unitIndex,name").
 */
public class VirtualDeviceInfo {
    public int version;
    public String camera;
    public String name;
    public Map<Integer, String> sensors;
}
