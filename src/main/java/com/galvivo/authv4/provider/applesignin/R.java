package com.galvivo.authv4.provider.applesignin;

public final class R {
    private R() {
    }

    public static final class id {
        public static int hive_authv4_close_button = 2131363328;
        public static int hive_authv4_webview = 2131363329;
        public static int hive_authv4_webview_spinner = 2131363330;
        public static int leftCutoutLayout = 2131362341;
        public static int rightCutoutLayout = 2131362755;
        public static int topCutoutLayout = 2131362909;

        private id() {
        }
    }

    public static final class layout {
        public static int hive_authv4_applesignin_dialog = 2131558479;

        private layout() {
        }
    }
}
