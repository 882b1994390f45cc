package com.daltavex.arxlib;

/**
 * asv is 0x7F0F0000, meaning type 0x0F and entry 0. The values skip entries, so never compute one
 * ID from another.
 */
public final class R$mipmap {
    public static final int asv = 2131689472;
    public static final int asy = 2131689473;
    public static final int btn_selected = 2131689474;
    public static final int btn_unselected = 2131689475;
    public static final int default_check = 2131689476;
    public static final int default_error = 2131689477;
    public static final int ic_action_discard = 2131689478;
    public static final int text_indicator_normal = 2131689482;
    public static final int text_indicator_pressed = 2131689483;
    
    private R$mipmap() {
        super();
    }
}
