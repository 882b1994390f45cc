/*
 * Holds a known device's name, address, alias, flags and level, and derives a display name from
 * names of the form "alias (name)" when the address has colons at positions 2 and 5. resolveAlias
 * rebuilds the name from a saved alias keyed by address, and clone lets holders keep their own
 * copy.
 */
package app.device2;

import com.daltavex.bitcore.AppConfig;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

public class DeviceInfo {

    private String name;
    private String alias;
    private String address;
    private boolean favorite;
    private boolean enabled;
    // -1000 until a level is set
    private int level = -1000;

    public DeviceInfo(String deviceName, String deviceAddress) {
        address = deviceAddress;
        name = deviceName;
        alias = "";
        favorite = false;
        enabled = true;
    }

    @Override
    public DeviceInfo clone() {
        DeviceInfo x = new DeviceInfo(name, address);
        x.alias = alias;
        x.favorite = favorite;
        x.enabled = enabled;
        x.level = level;
        return x;
    }

    public String getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName(){
        // Example: address "AA:BB:CC:DD:EE:FF" with name "Kitchen (Sensor1)" yields "Sensor1", the
        // text after the first "(" without the final ")". Any other address returns the name as it
        // is.
        if(address == null || address.length() <= 6 || !address.startsWith(":", 2) || !address.startsWith(":", 5))
            return name;
        String name2 = "";
        if (name != null && name.endsWith(")"))
            name2 = name.substring(name.indexOf("(") + 1, name.length() - 1);
        else
            name2 = name;
        return name2;
    } //得到设备名

    public int getLevel() {
        return level;
    }

    public String getAlias() {
        return alias;
    }

    /**
     * 未断开连接
     */
    public boolean isEnabled() {
        return enabled;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setEnabled(boolean en) {
        enabled = en;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setFavorite(boolean fav) {
        favorite = fav;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setAlias(String name) {
        alias = name;
    }

    public String toJson() {
        String r;
        Gson gson = new Gson();
        try {
            r = gson.toJson(this, new TypeToken<DeviceInfo>() {
            }.getType());
        } catch (Exception e) {
            // Any Gson failure yields an empty JSON object instead of throwing.
            r = "{}";
        }
        return r;
    }

    public void resolveAlias() {
        if(address == null)
            return;
    if(address.length() <= 6)
        return;
        if (!address.startsWith(":", 2) || !address.startsWith(":", 5))
            return;

        // macName = 保存的设备的别名
        String macName = AppConfig.getSensorPrefs().getString(address, "");

        if (macName.length() > 0){
            // Because the inner part comes from getDisplayName, calling this again does not nest:
            // "Kitchen (Sensor1)" becomes "Kitchen (Sensor1)" again. With no saved alias the name
            // falls back to the bare inner part.
            name = macName + " (" + getDisplayName() + ")";
        }
        else
            name = getDisplayName();
    }
}
