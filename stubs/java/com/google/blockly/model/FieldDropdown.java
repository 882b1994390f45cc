// Stand-in for the Blockly Android library's FieldDropdown (as modified for this app): a choice
// among fixed options. The fork's static maps rename options for the board in use: an option
// whose value is "$v$<port letter>" shows displayNameMap's name for that key, and one whose value
// is "$m$<port type>" shows motorMap's name for that port type.
package com.google.blockly.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FieldDropdown extends Field {
    /** Display names of sensor ports, keyed "$v$a", "$v$b", ... */
    public static final Map<String, String> displayNameMap = Collections.synchronizedMap(new HashMap<>());
    /** Display names of motor ports, keyed by port type. */
    public static final Map<Integer, String> motorMap = Collections.synchronizedMap(new HashMap<>());

    /** One choice: the value that is saved and the text that is shown. */
    public static class Option {
        public final String value;
        public final String displayName;

        public Option(String value, String displayName) {
            this.value = value;
            this.displayName = displayName;
        }
    }

    private final List<Option> mOptions;
    private int mSelectedIndex = 0;

    public FieldDropdown(String name, List<Option> options) {
        super(name, TYPE_DROPDOWN);
        mOptions = new ArrayList<>(options);
    }

    public List<Option> getOptions() {
        return Collections.unmodifiableList(mOptions);
    }

    public int getSelectedIndex() {
        return mSelectedIndex;
    }

    public String getSelectedValue() {
        return mOptions.isEmpty() ? null : mOptions.get(mSelectedIndex).value;
    }

    public String getSelectedDisplayName() {
        return mOptions.isEmpty() ? null : getDisplayName(mSelectedIndex);
    }

    /** The text shown for an option, renamed through displayNameMap or motorMap when they hold it. */
    public String getDisplayName(int index) {
        Option option = mOptions.get(index);
        String value = option.value;
        if (value != null && value.startsWith("$v$")) {
            String name = displayNameMap.get(value);
            if (name != null) return name;
        } else if (value != null && value.startsWith("$m$")) {
            try {
                String name = motorMap.get(Integer.parseInt(value.substring(3)));
                if (name != null) return name;
            } catch (NumberFormatException e) {
                // not a port type: keep the option's own text
            }
        }
        return option.displayName;
    }

    public void setSelectedIndex(int index) {
        if (index < 0 || index >= mOptions.size() || index == mSelectedIndex) {
            return;
        }
        String old = getSelectedValue();
        mSelectedIndex = index;
        fireValueChanged(old, getSelectedValue());
    }

    @Override
    public String getSerializedValue() {
        String value = getSelectedValue();
        return value == null ? "" : value;
    }

    @Override
    public boolean setFromString(String text) {
        for (int i = 0; i < mOptions.size(); i++) {
            if (mOptions.get(i).value.equals(text)) {
                setSelectedIndex(i);
                return true;
            }
        }
        return false;
    }

    @Override
    public FieldDropdown clone() {
        FieldDropdown copy = new FieldDropdown(getName(), mOptions);
        copy.mSelectedIndex = mSelectedIndex;
        return copy;
    }
}
