/*
 * Models a block that occupies channels, holding a type id, a port count, a name, a 16-bit config
 * split into low and high bytes, and placement state (index, enabled flag, label, UI item).
 * Channels are claimed with addPort or attachPort, which call acquire on each one, and handed back
 * by releasePorts, which calls release and empties the list. Display text falls back from the UI
 * item's name, to the label-table entry for the config high byte, to the name with that entry as a
 * suffix. Subclasses supply getLabelTable, which is null here, and may override pin types, icon
 * and description.
 */
package app.block.pin;

import android.util.SparseArray;

import com.daltavex.bitblockly.BoardManager;
import com.daltavex.bitcore.deviceui.SensorUIItem;
import com.daltavex.bitmaker.R;

import board.Board;
import sensor.module.SensorModule;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class BaseBlock implements Cloneable, Serializable {
    /**
     * The module manager argument is not stored, and the prefix becomes the initial name.
     */
    public BaseBlock(ModuleManager moduleManager, int type, int portCount, String prefix) {
        typeId = type;
        this.portCount = portCount;
        name = prefix;
    }

    private void resolveName() {
        // The name changes only when the label is non-empty and the board lookup returns a
        // non-empty string; otherwise the current name stays.
        if (label.length() == 0) return;
        String s = Board.getEntryField(getTypeId(), label);
        if (s.length() > 0)
            setName(s);
    }


    public void setConfig(int value) {
        // Only the low 16 bits are kept, so 0x12345 is stored as 0x2345, with low byte 0x45 and
        // high byte 0x23.
        config = value & 0xFFFF;
    }

    public void setConfigPair(int low, int high) {
        // A byte outside 0..255 leaves config unchanged with no error; low 3 and high 2 store 3 +
        // 512 = 515.
        if (low < 0 || low > 255 || high < 0 || high > 255) return;
        config = low + (high << 8);
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setLabel(String label) {
        this.label = label;
        resolveName();
    }

    protected void setName(String name) {
        // An empty name is never stored and triggers a lookup from the label instead; resolveName
        // only passes non-empty strings back, so this cannot recurse.
        if (name.length() == 0) {
            resolveName();
        } else {
            this.name = name;
        }
    }

    public void setUiItem(SensorUIItem uiItem) {
        this.uiItem = uiItem;
    }

    public boolean addPort(Channel channel) {
        if (channel == null) return false;
        // A channel that is already active is refused with false, while attachPort below adds it
        // without that check.
        if (channel.isActive()) return false;

        ports.add(channel);
        channel.acquire();
        return true;
    }

    @Override
    public BaseBlock clone() {
        try {
            BaseBlock n = (BaseBlock) super.clone();
            // The copy gets its own list, so adding or removing ports on it leaves the original's
            // list alone, but the Channel objects and the UI item are shared and acquire is not
            // called again.
            n.ports = new ArrayList<>(ports);
            return n;
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    public void attachPort(Channel channel) {
        if (channel == null) return;
        ports.add(channel);
        channel.acquire();
    }

    public int getConfig() {
        return config;
    }

    public int getDefaultIconResId() {
        return getIconResId(BoardManager.getMainBoardId());
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Set<PinType> getPinTypes() {
        Set<PinType> types = new HashSet<>();
        types.add(PinType.PIN_TYPE_DIGITAL);
        return types;
    }

    public int getIndex() {
        return index;
    }

    public String getLabel() {
        return getLocalizedLabel(BoardManager.getMainBoardId());
    }

    public String getLocalizedLabel(String boardName) {
        // The board name is ignored here, and an unset label gives an empty string.
        if (label.length() > 0) return label;
        return "";
    }

    public int getFlags(boolean unkownFlag) {
        int futureVer = getConfigHigh();
        // Bit 0 is the enabled flag, bit 1 the argument, and the config high byte is shifted left
        // by 5; high byte 3, enabled, argument true gives 96 | 1 | 2 = 99.
        int flags = (futureVer << 5) | (isEnabled() ? 1 : 0);
        if (unkownFlag) {
            flags = flags | 2;
        }
        return flags;
    }

    /**
     * 获取当块在放置在模块板上时显示的名称（不含模块板索引）。
     *
     * @return 依次取第一个非空的名称：
     * 1、传感器块的定制名称。
     * 2、配置高位对应的标签。
     * 3、带有标签后缀的块名称。
     */
    public String getDisplayName() {
        String str = "";
        if (uiItem != null) {
            str = uiItem.getName();
        }
        // An empty name from the UI item also falls through to the label table.
        if (str.length() == 0) {
            str = lookupPortLabel();
            if (str.length() == 0) {
                str = getFullName();
            }
        }
        return str;
    }

    /**
     * 获取配置低位
     *
     * @return [0..255]
     */
    public int getConfigLow() {
        return config & 0xFF;
    }

    public String getName() {
        return name;
    }

    public int getPortCount() {
        return portCount;
    }

    public ArrayList<Channel> getPorts() {
        return ports;
    }

    public String getPortPair() {
        // Expects the list to hold at least portCount channels; channel 12, 6 or 19 alone expands
        // to its fixed pair, and any other id is returned by itself.
        if (portCount == 1) {
            int p = ports.get(0).getChannelId();
            if (p == 12) return "12,13";
            else if (p == 6) return "6,7";
            else if (p == 19) return "19,18";
            return String.valueOf(p);
        } else if (portCount == 2) {
            // Any SensorModule with two ports reports "19,18" whatever channels it holds.
            if (this instanceof SensorModule) {
                return "19,18";
            } else {
                String s = ports.get(0).getChannelId() + "," + ports.get(1).getChannelId();
                // Known pairs given in reverse are normalized, so ports 13 then 12 give "12,13";
                // other pairs keep their order.
                switch (s) {
                    case "13,12":
                        return "12,13";
                    case "7,6":
                        return "6,7";
                    case "18,19":
                        return "19,18";
                }
                return s;
            }
        } else {
            return "";
        }
    }

    public SensorUIItem getUiItem() {
        return uiItem;
    }

    public int getConfigHigh() {
        return (config >> 8) & 0xFF;
    }

    public String lookupPortLabel() {
        try {
            SparseArray<String> sa = getLabelTable();
            // A missing or empty table, or any exception thrown while reading it, gives an empty
            // string.
            if (sa == null || sa.size() <= 0) return "";

            int configHigh = (getConfig() >> 8) & 0xff;
            return sa.get(configHigh, "");

        } catch (Exception e) {
            return "";
        }

    }

    public int getTypeId() {
        return typeId;
    }

    public String getFullName() {
        String s = getName();
        try {
            SparseArray<String> sa = getLabelTable();
            if (sa == null || sa.size() <= 0) return s;

            int configHigh = (getConfig() >> 8) & 0xff;
            // A null entry means the high byte has no label; name "led" with entry "red" for high
            // byte 1 gives "led_red".
            String t = sa.get(configHigh);
            if (t == null) return s;

            return s + "_" + t;
        } catch (Exception e) {
            return s;
        }

    }

    public SparseArray<String> getLabelTable() {
        return null;
    }

    public String getSuffix() {
        // The placement index becomes a lowercase letter, so index 0 gives "a" and index 2 gives
        // "c".
        return new String(new byte[]{(byte) (index + 0x61)});
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void releasePorts() {
        for (Channel channel : ports) {
            channel.release();
        }
        // Clearing after release stops a second call from releasing the same channels again.
        ports.clear();
    }

    public int getIconResId(String board) {
        return R.drawable.mod_sensor;
    }

    public String getDescription() {
        return "";
    }

    private String name;
    final private int typeId;
    final private int portCount;
    private int config = 0;

    // 以下域适用于放置在模块板上的块实例。

    /**
     * 放置在模块板上的 块索引。
     */
    private int index = 0;
    /**
     * 放置在模块板上时是否启用。
     */
    private boolean enabled = true;
    /**
     * 已占用的通道列表。
     */
    protected ArrayList<Channel> ports = new ArrayList<>();
    /**
     * The key passed to Board.getEntryField to find this block's name for its type.
     */
    protected String label = "";
    private SensorUIItem uiItem = null;
}
