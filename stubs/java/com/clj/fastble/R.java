// Stand-in for the FastBle library's resource class: its app_name field points at the app's own
// app_name string, which the app reads through this class.
package com.clj.fastble;

public final class R {
    private R() {
    }

    public static final class string {
        public static final int app_name = com.daltavex.bitmaker.R.string.app_name;

        private string() {
        }
    }
}
