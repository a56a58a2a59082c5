package com.galvivo.iapv4.repayment;

public final class R {
    private R() {
    }

    public static final class attr {
        public static int com_galvivo_repayment_bg = 2130968863;
        public static int com_galvivo_repayment_item_bg = 2130968864;
        public static int com_galvivo_repayment_item_button = 2130968865;
        public static int com_galvivo_repayment_item_non_payable_product_font = 2130968866;
        public static int com_galvivo_repayment_item_start_game_button = 2130968867;
        public static int com_galvivo_repayment_refresh_button = 2130968868;

        private attr() {
        }
    }

    public static final class color {
        public static int com_galvivo_repayment_bg_color = 2131099754;
        public static int com_galvivo_repayment_bg_color_dark = 2131099755;
        public static int com_galvivo_repayment_item_bg = 2131099756;
        public static int com_galvivo_repayment_item_bg_dark = 2131099757;
        public static int com_galvivo_repayment_item_non_payable_product_font = 2131099758;
        public static int com_galvivo_repayment_item_non_payable_product_font_dark = 2131099759;
        public static int com_galvivo_repayment_item_start_game_button_bg = 2131099760;
        public static int com_galvivo_repayment_item_start_game_button_bg_dark = 2131099761;

        private color() {
        }
    }

    public static final class dimen {
        public static int com_galvivo_sdk_repayment_button_font = 2131165381;
        public static int com_galvivo_sdk_repayment_button_height = 2131165382;
        public static int com_galvivo_sdk_repayment_button_refresh_padding = 2131165383;
        public static int com_galvivo_sdk_repayment_button_width = 2131165384;
        public static int com_galvivo_sdk_repayment_content_font = 2131165385;
        public static int com_galvivo_sdk_repayment_cs_code_font = 2131165386;
        public static int com_galvivo_sdk_repayment_cs_code_height = 2131165387;
        public static int com_galvivo_sdk_repayment_cs_code_layout_margin = 2131165388;
        public static int com_galvivo_sdk_repayment_rectangle_2_content_layout_margin = 2131165389;
        public static int com_galvivo_sdk_repayment_rectangle_2_item_button_font = 2131165390;
        public static int com_galvivo_sdk_repayment_rectangle_2_item_font = 2131165391;
        public static int com_galvivo_sdk_repayment_rectangle_2_item_height = 2131165392;
        public static int com_galvivo_sdk_repayment_rectangle_2_item_margin_bottom = 2131165393;
        public static int com_galvivo_sdk_repayment_rectangle_2_item_margin_left = 2131165394;
        public static int com_galvivo_sdk_repayment_rectangle_2_item_margin_right = 2131165395;
        public static int com_galvivo_sdk_repayment_rectangle_2_item_margin_top = 2131165396;
        public static int com_galvivo_sdk_repayment_rectangle_2_item_refund_time_height = 2131165397;
        public static int com_galvivo_sdk_repayment_rectangle_2_item_title_height = 2131165398;
        public static int com_galvivo_sdk_repayment_rectangle_2_item_title_margin_right = 2131165399;
        public static int com_galvivo_sdk_repayment_rectangle_2_item_title_width = 2131165400;
        public static int com_galvivo_sdk_repayment_rectangle_2_item_width = 2131165401;
        public static int com_galvivo_sdk_repayment_rectangle_between_margin = 2131165402;
        public static int com_galvivo_sdk_repayment_rectangle_height = 2131165403;
        public static int com_galvivo_sdk_repayment_rectangle_layout_margin = 2131165404;
        public static int com_galvivo_sdk_repayment_rectangle_width = 2131165405;
        public static int com_galvivo_sdk_repayment_title_font = 2131165406;
        public static int com_galvivo_sdk_repayment_title_height = 2131165407;

        private dimen() {
        }
    }

    public static final class integer {
        public static int com_galvivo_sdk_repayment_orientation = 2131427346;

        private integer() {
        }
    }

    public static final class style {
        public static int HiveColorDark_Repayment = 2131951893;
        public static int HiveColorLight_Repayment = 2131951898;

        private style() {
        }
    }

    public static final class id {
        public static int hive_repayment = 2131362291;
        public static int hive_repayment_button_layout = 2131362292;
        public static int hive_repayment_rectangle_1_content = 2131362293;
        public static int hive_repayment_rectangle_1_title = 2131362294;
        public static int hive_repayment_rectangle_2_cs_code = 2131362295;
        public static int hive_repayment_rectangle_2_inquire_button = 2131362296;
        public static int hive_repayment_rectangle_2_item_button = 2131362297;
        public static int hive_repayment_rectangle_2_item_refund_time = 2131362298;
        public static int hive_repayment_rectangle_2_item_title = 2131362299;
        public static int hive_repayment_rectangle_2_recycler_view = 2131362300;
        public static int hive_repayment_rectangle_2_refresh = 2131362301;
        public static int hive_repayment_rectangle_2_start_game_button = 2131362302;
        public static int hive_repayment_rectangle_2_title = 2131362303;

        private id() {
        }
    }

    public static final class drawable {
        public static int hive_repayment_item_start_game_button = 2131231267;
        public static int hive_repayment_item_start_game_button_dark = 2131231268;
        public static int hive_repayment_refresh_dark = 2131231269;
        public static int hive_repayment_refresh_light = 2131231270;

        private drawable() {
        }
    }

    public static final class layout {
        public static int hive_repayment = 2131558525;
        public static int hive_repayment_rectangle_1 = 2131558526;
        public static int hive_repayment_rectangle_2 = 2131558527;
        public static int hive_repayment_rectangle_2_item = 2131558528;

        private layout() {
        }
    }

    public static final class string {
        public static int hive_repayment_cases = 2131887116;
        public static int hive_repayment_customer_support = 2131887117;
        public static int hive_repayment_non_payable_product = 2131887118;
        public static int hive_repayment_repayment = 2131887119;
        public static int hive_repayment_repayment_complete = 2131887120;
        public static int hive_repayment_repayment_item = 2131887121;
        public static int hive_repayment_start_game = 2131887122;

        private string() {
        }
    }
}
