/*
 * Public-field sensor entry for the DeviceUiApple JSON; the defaults remain when Gson finds a
 * field missing.
 */
package com.daltavex.bitcore.deviceui;

//苹果端json格式中的传感器项
public class SensorUIItemApple {
    public int no = 0;
    public String name = "";
    public String id = "";
    public String portId = "";
    public float x = 0.0F;//坐标
    public float y = 0.0F;//坐标
    public String initCode = "";//初始化代码
}
