// Stand-in for FastBle's BleScanRuleConfig: which advertised names a scan keeps and how long it
// runs.
package com.clj.fastble.scan;

public class BleScanRuleConfig {
    private final String[] deviceNames;
    private final boolean fuzzy;
    private final long scanTimeOut;

    private BleScanRuleConfig(Builder builder) {
        deviceNames = builder.deviceNames;
        fuzzy = builder.fuzzy;
        scanTimeOut = builder.scanTimeOut;
    }

    public String[] getDeviceNames() {
        return deviceNames;
    }

    public boolean isFuzzy() {
        return fuzzy;
    }

    public long getScanTimeOut() {
        return scanTimeOut;
    }

    /**
     * True when no names are set, or when name equals one of them (fuzzy: starts with or contains
     * one of them).
     */
    public boolean accepts(String name) {
        if (deviceNames == null || deviceNames.length == 0) return true;
        if (name == null) return false;
        for (String n : deviceNames) {
            if (fuzzy ? name.contains(n) : name.equals(n)) return true;
        }
        return false;
    }

    public static class Builder {
        private String[] deviceNames;
        private boolean fuzzy;
        private long scanTimeOut = 10000;

        public Builder setDeviceName(boolean fuzzy, String... names) {
            this.fuzzy = fuzzy;
            this.deviceNames = names;
            return this;
        }

        public Builder setScanTimeOut(long timeOut) {
            this.scanTimeOut = timeOut;
            return this;
        }

        public BleScanRuleConfig build() {
            return new BleScanRuleConfig(this);
        }
    }
}
