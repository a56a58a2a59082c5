package com.galvivo.iapv4.base;

public final class R {
    private R() {
    }

    public static final class string {
        public static int hive_iap_market_selection_body_line1 = 2131887011;
        public static int hive_iap_market_selection_body_line2 = 2131887012;
        public static int hive_iap_market_selection_body_line3 = 2131887013;
        public static int hive_iap_market_selection_googleplay = 2131887014;
        public static int hive_iap_market_selection_lebi = 2131887015;
        public static int hive_iap_market_selection_title = 2131887016;
        public static int hive_iap_market_selection_warning_msg = 2131887017;
        public static int hive_iapv4_dialog_loading = 2131887018;

        private string() {
        }
    }
}
