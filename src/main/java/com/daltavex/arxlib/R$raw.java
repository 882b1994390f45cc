package com.daltavex.arxlib;

/**
 * These are raw-file IDs for openRawResource. beep is 0x7F110006, which is entry 6.
 */
public final class R$raw {
    public static final int beep = 2131820550;
    public static final int shoot = 2131820565;
    public static final int time_regex = 2131820568;
    public static final int zxl_beep = 2131820570;
    
    private R$raw() {
        super();
    }
}
