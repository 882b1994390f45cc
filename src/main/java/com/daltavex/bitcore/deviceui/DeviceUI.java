/*
 * Serializable control-panel layout for one device: name, id, main board id and a list of
 * SensorUIItem entries. Gson converts it to and from its own JSON, the DeviceUiApple shape and the
 * DeviceUiOld shape. Each load method first resets every field, then copies from the parsed
 * object, and reports success as whether the sensor list ended up non-null.
 */
package com.daltavex.bitcore.deviceui;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.util.ArrayList;

public class DeviceUI implements Serializable
{
    private String deviceName;

    private ArrayList<SensorUIItem> sensorUIs;

    private String mainBoardId;
    /**
     * The load methods reset this to 0xffffffffL as well, so a failed load leaves the default id.
     */
    private long deviceId;

    public DeviceUI() {
        deviceId = 0xffffffffL;//默认是0xffffffff
        deviceName = "";
        mainBoardId = "";
        createEmptySensorUI();
    }


    /**
     * Returns null on malformed JSON instead of throwing.
     */
    public static DeviceUI createDeviceUIFromJson(final String jsonStr){
        Gson gson = new Gson();
        try{
            return gson.fromJson(jsonStr, new TypeToken<DeviceUI>() {}.getType() );
        }catch (Exception e){
            return null;
        }
    }

    public void createEmptySensorUI(){
        sensorUIs = new ArrayList<SensorUIItem>();
    }

    /**
     * Returns the first entry with a matching number, or null when there is none.
     */
    public SensorUIItem findSensorUIItem(int sensorNo){
        if(sensorUIs == null) return null;
        for (SensorUIItem ui : sensorUIs){
            if(ui.getNo() == sensorNo) return ui;
        }
        return null;
    }

    public long getDeviceId() {
        return deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getMainBoardId() {
        return mainBoardId;
    }

    /**
     * Returns the live list, so callers' changes alter this layout.
     */
    public ArrayList<SensorUIItem> getSensorUIs() {
        return sensorUIs;
    }

    /*
     *
     * @param uiJsonString  json格式的控制面板数据
     * @return 成功或者失败
    */
    public boolean loadDeviceUI(final String uiJsonString){

        Gson gson = new Gson();
        deviceName = "";
        mainBoardId = "";
        sensorUIs = null;
        deviceId = 0xffffffffL;
        try {
            // Null or empty input becomes "{}". Gson builds that through the no-argument
            // constructor, which creates an empty sensor list, so the method returns true with no
            // sensors.
            String jsonString = (uiJsonString == null || uiJsonString.length() == 0 ? "{}" : uiJsonString);
            DeviceUI ui = gson.fromJson(jsonString, new TypeToken<DeviceUI>() {
            }.getType());
            if (ui != null) {
                deviceName = ui.getDeviceName();
                deviceId = ui.getDeviceId();
                sensorUIs = ui.getSensorUIs();
                mainBoardId = ui.getMainBoardId();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sensorUIs != null;
    }

    //从苹果端格式的json字列加载
    public boolean loadDeviceUIFromAppleString(final String uiJsonString, String deviceName){
        Gson gson = new Gson();
        // Only mainBoardId and the sensor fields are read from the input; the name comes from the
        // caller and ui is set to -1 for each item. If the parsed object has no sensors array, the
        // loop throws after the list was created, so the method still returns true with an empty
        // list.
        this.deviceName = deviceName;
        sensorUIs = null;
        this.deviceId = 0xffffffffL;
        mainBoardId = "";
        try{
            DeviceUiApple uiApple = gson.fromJson(uiJsonString, new TypeToken<DeviceUiApple>() {}.getType() );
            if(uiApple != null)
            {
                mainBoardId = uiApple.mainBoardId;
                sensorUIs = new ArrayList<>();
                for(SensorUIItemApple sensor : uiApple.sensors)
                {
                    SensorUIItem item = new SensorUIItem();
                    item.setPortId(sensor.portId);
                    item.setInitCode(sensor.initCode);
                    item.setId(sensor.id);
                    item.setName(sensor.name);
                    item.setNo(sensor.no);
                    item.setUi(-1);
                    item.setX(sensor.x);
                    item.setY(sensor.y);
                    sensorUIs.add(item);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return sensorUIs != null;

    }


    public void setDeviceId(long deviceId) {
        this.deviceId = deviceId;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }


    public void setMainBoardId(String mainBoardId) {
        this.mainBoardId = mainBoardId;
    }

    public String toJsonString() {
        Gson gson = new Gson();
        try{
            return gson.toJson(this, new TypeToken<DeviceUI>() {}.getType() );
        }catch (Exception e){
            return "{}";
        }
    }

    /**
     * Exports only mainBoardId and each sensor's id, initCode, name, no, portId, x and y; the
     * device name, the id, ui and vals are not included.
     */
    public String toJsonStringForApple() {
        DeviceUiApple deviceUiApple = new DeviceUiApple();
        deviceUiApple.mainBoardId = mainBoardId;
        deviceUiApple.sensors = new ArrayList<>();
        if(sensorUIs != null)
        {
            for(SensorUIItem sensor : sensorUIs)
            {
                SensorUIItemApple item = new SensorUIItemApple();
                item.id = sensor.getId();
                item.initCode = sensor.getInitCode();
                item.name = sensor.getName();
                item.no = sensor.getNo();
                item.portId = sensor.getPortId();
                item.x = sensor.getX();
                item.y = sensor.getY();
                deviceUiApple.sensors.add(item);
            }
        }


        Gson gson = new Gson();
        try{
            return gson.toJson(deviceUiApple, new TypeToken<DeviceUiApple>() {}.getType() );
        }catch (Exception e){
            return "{}";
        }
    }

    //适合与旧的json字列。
    public String toOldJasonString() {
        // Exports the device id and name plus each sensor's name, no, ui and vals. Port, id,
        // coordinates, init code and main board id are dropped.
        if(sensorUIs == null)
        {
            return "{}";
        }

        DeviceUiOld deviceUi = new DeviceUiOld();
        deviceUi.setDeviceId(deviceId);
        deviceUi.setDeviceName(deviceName);
        ArrayList<SensorUIItemOld> sensorUiItems = deviceUi.getSensorUIs();

        for(SensorUIItem sensor : sensorUIs)
        {
            SensorUIItemOld item = new SensorUIItemOld();
            item.setName(sensor.getName());
            item.setNo(sensor.getNo());
            item.setUi(sensor.getUi());
            item.getVals().putAll(sensor.getVals());
            sensorUiItems.add(item);
        }

        Gson gson = new Gson();
        try{
            return gson.toJson(deviceUi, new TypeToken<DeviceUiOld>() {}.getType() );
        }catch (Exception e){
            return "{}";
        }
    }



    /**
     * An existing entry with the same number gets only its name and ui updated; otherwise the
     * passed object itself is appended, not a copy.
     */
    public void updateSensorUIItem(SensorUIItem ui){
        if(ui == null) return;
        if(sensorUIs == null) createEmptySensorUI();
        for (SensorUIItem item : sensorUIs){
            if(item.getNo() == ui.getNo()){
                item.setName(ui.getName());
                item.setUi(ui.getUi());
                return;
            }
        }
        sensorUIs.add(ui);
    }
}
