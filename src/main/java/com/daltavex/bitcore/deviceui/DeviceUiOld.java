/*
 * Legacy layout with a device id, a name and a list of SensorUIItemOld entries, converted to and
 * from JSON by Gson. Lookup and update match entries by sensor number, as in DeviceUI.
 */
package com.daltavex.bitcore.deviceui;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.util.ArrayList;

public class DeviceUiOld implements Serializable {
    private long deviceId;
    private String deviceName;
    private ArrayList<SensorUIItemOld> sensorUIs;

    public DeviceUiOld() {
        deviceId = 0xffffffffL;
        deviceName = "";
        createEmptySensorUI();
    }


    public static DeviceUiOld createDeviceUIFromJson(final String jsonStr){
        Gson gson = new Gson();
        try{
            return gson.fromJson(jsonStr, new TypeToken<DeviceUiOld>() {}.getType() );
        }catch (Exception e){
            return null;
        }
    }

    /**
     * Replaces any existing list with a new empty one.
     */
    public void createEmptySensorUI(){
        sensorUIs = new ArrayList<SensorUIItemOld>();
    }

    public SensorUIItemOld findSensorUIItem(int sensorNo){
        if(sensorUIs == null) return null;
        for (SensorUIItemOld ui : sensorUIs){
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

    public ArrayList<SensorUIItemOld> getSensorUIs() {
        return sensorUIs;
    }

    /*
     *
     * @param uiJsonString  json格式的控制面板数据
     * @return 成功或者失败
    */
    public boolean loadDeviceUI(final String uiJsonString){

        // Unlike DeviceUI, this does not reset deviceId and does not substitute "{}". A null or
        // empty string makes Gson return null, so the method returns false and deviceId keeps its
        // old value.
        Gson gson = new Gson();
        deviceName = "";
        sensorUIs = null;
        try {
            DeviceUiOld ui = gson.fromJson(uiJsonString, new TypeToken<DeviceUiOld>() {
            }.getType());
            if (ui != null) {
                deviceName = ui.getDeviceName();
                deviceId = ui.getDeviceId();
                sensorUIs = ui.getSensorUIs();
            }
        } catch (Exception e) {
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

    public String toJsonString() {
        Gson gson = new Gson();
        try{
            return gson.toJson(this, new TypeToken<DeviceUiOld>() {}.getType() );
        }catch (Exception e){
            return "{}";
        }
    }



    /**
     * A matching number updates only name and ui, leaving vals as they were; otherwise the object
     * itself is appended.
     */
    public void updateSensorUIItem(SensorUIItemOld ui){
        if(ui == null) return;
        if(sensorUIs == null) createEmptySensorUI();
        for (SensorUIItemOld item : sensorUIs){
            if(item.getNo() == ui.getNo()){
                item.setName(ui.getName());
                item.setUi(ui.getUi());
                return;
            }
        }
        sensorUIs.add(ui);
    }
}
