package com.galvivo.authv4.identityverification;

public final class R {
    private R() {
    }

    public static final class id {
        public static int hive_identity_verification_close_btn = 2131362278;
        public static int hive_identity_verification_goback_btn = 2131362279;
        public static int hive_identity_verification_goback_deactive_btn = 2131362280;
        public static int hive_identity_verification_webview = 2131362281;
        public static int hive_identity_verification_webview_spinner = 2131362282;

        private id() {
        }
    }

    public static final class dimen {
        public static int authv4_identity_verification_dialog_close_btn_margin = 2131165279;
        public static int authv4_identity_verification_dialog_close_btn_size = 2131165280;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int authv4_identity_verification_close_btn_down = 2131231018;
        public static int authv4_identity_verification_close_btn_up = 2131231019;
        public static int authv4_identity_verification_goback_btn_down = 2131231020;
        public static int authv4_identity_verification_goback_btn_up = 2131231021;
        public static int authv4_identity_verification_goback_deactive_btn_down = 2131231022;
        public static int authv4_identity_verification_goback_deactive_btn_up = 2131231023;

        private drawable() {
        }
    }

    public static final class layout {
        public static int hive_authv4_identity_verification_dialog = 2131558483;

        private layout() {
        }
    }
}
