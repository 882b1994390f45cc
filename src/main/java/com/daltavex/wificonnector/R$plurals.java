package com.daltavex.wificonnector;

    /**
     * Plural IDs use type byte 0x10, so daily = 0x7F100000. Resolve them with getQuantityString
     * and a count, not getString.
     */
    public final class R$plurals {

        public static final int daily = 2131755008;

        public static final int endByCount = 2131755009;

        public static final int mtrl_badge_content_description = 2131755010;

        public static final int recurrence_end_count = 2131755011;

        public static final int recurrence_interval_daily = 2131755012;

        public static final int recurrence_interval_monthly = 2131755013;

        public static final int recurrence_interval_weekly = 2131755014;

        public static final int recurrence_interval_yearly = 2131755015;

        public static final int weekly = 2131755016;
        private R$plurals() {}
    }
