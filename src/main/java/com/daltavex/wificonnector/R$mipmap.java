package com.daltavex.wificonnector;

    /**
     * Mipmap IDs carry type byte 0x0F under package 0x7F, so asv = 2131689472 = 0x7F0F0000, which
     * is entry 0.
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
        /**
         * A holder for constants only, never instantiated.
         */
        private R$mipmap() {}
    }
