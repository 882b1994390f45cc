/*
 * Describes one indexed entry with a kind, a label and an optional device id whose UI settings are
 * loaded from and saved to the host application's DAO. Kind and index are kept to one byte and the
 * id to 32 unsigned bits, with 0xFFFFFFFF meaning no device. Labels are normalized by setLabel on
 * every path, including saveDevice.
 */
package app.device2;

import com.daltavex.bitcore.AppConfig;
import com.daltavex.bitcore.deviceui.DeviceUI;

import app.device.DeviceUiDao;

import java.io.Serializable;
import java.util.Date;

/**
 * An indexed entry with a kind, a label and the device UI looked up by its device id.
 */
public class DeviceRecord implements Serializable {
    private int kind;
    /**
     * 0xFFFFFFFF marks no device; loadDeviceUi and saveDevice do nothing while it is set.
     */
    private long deviceId = 0xFFFFFFFFL;
    private String label;
    private int index;

    private DeviceUI deviceUi = null;
    private boolean saved = false;
    private byte[] payload = null;
    private boolean named = false;

    public DeviceRecord(int index, int kind, String name) {
        // Both are masked to 0..255, so -1 becomes 255 and 300 becomes 44.
        this.kind = kind & 0xFF;
        this.index = index & 0xFF;
        this.label = name;
    }

    public int getKind() {
        return kind;
    }

    public long getDeviceId() {
        return deviceId;
    }

    public String getLabel() {
        return label;
    }

    public int getIndex() {
        return index;
    }

    public DeviceUI getDeviceUi() {
        return deviceUi;
    }

    public byte[] getPayload() {
        return payload;
    }

    public boolean isNamed() {
        return named;
    }

    public boolean isSaved() {
        return saved;
    }

    public void loadDeviceUi(){
        if (deviceId != 0xFFFFFFFFL) {
            DeviceUiDao dao = AppConfig.getHostApp().getDAO();
            deviceUi = dao.getDeviceUi(deviceId);
        }
    }

    public void setDeviceId(long deviceId) {
        // The mask maps negatives onto 32 bits, so -1 becomes the no-device marker. The UI is
        // reloaded only when the id actually changes.
        deviceId = deviceId & 0xFFFFFFFFL;
        if (this.deviceId != deviceId) {
            this.deviceId = deviceId;
            loadDeviceUi();
        }
    }

    /**
     * Sets the label, cut at the first NUL character and trimmed.
     *
     * @param name
     */
    public void setLabel(String name) {
        if (name == null)
            name = "";
        else {
            int pos = name.indexOf("\0");
            // A NUL at position 0 is not cut here; trim then removes it along with spaces, so
            // "\0abc" becomes "abc" while "ab\0cd" becomes "ab".
            if (pos > 0)
                name = name.substring(0, pos);

            name = name.trim();
        }

        label = name;
        // Set on every call, including a null name stored as "".
        named = true;
    }

    public void saveDevice(DeviceUI device, Date lastModified) {
        // Saves only for a valid id that matches the given device; otherwise nothing changes.
        if (deviceId == 0xFFFFFFFFL || device == null || device.getDeviceId() != deviceId)
            return;
        DeviceUiDao dao = AppConfig.getHostApp().getDAO();
        setLabel(device.getDeviceName());
        // The normalized label is written back so the stored device and this record carry the same
        // name.
        device.setDeviceName(label);
        // 保存设备UI（含名称修改）

        dao.saveDeviceUi(device, lastModified);
        deviceUi = device;
    }

    public void setPayload(byte[] value) {
        payload = value;
    }

    public static boolean isValidId(long deviceId) {
        return deviceId != 0xFFFFFFFFL;
    }

    public void setSaved(boolean s) {
        saved = s;
    }
}
