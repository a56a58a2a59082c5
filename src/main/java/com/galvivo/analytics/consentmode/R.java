package com.galvivo.analytics.consentmode;

/**
 * Simple class that just has references to all the resources.
 */
public final class R {

    private R() {}

    public static final class attr {

        private attr() {}

        //attr
        public static int hiveConsentModeButtonCheckOff = 0x7f040219;
        public static int hiveConsentModeButtonCheckOn = 0x7f04021a;
        public static int hiveConsentModeButtonMeatball = 0x7f04021b;
        public static int hiveConsentModeButtonMeatballDisable = 0x7f04021c;
        public static int hiveConsentModeCancelAllTextColor = 0x7f04021d;
        public static int hiveConsentModeFormAlpha = 0x7f04021e;
        public static int hiveConsentModeFormBackground = 0x7f04021f;
        public static int hiveConsentModeFormDescriptionBgColor = 0x7f040220;
        public static int hiveConsentModeFormDetailBackButtonOff = 0x7f040221;
        public static int hiveConsentModeFormDetailBackButtonOn = 0x7f040222;
        public static int hiveConsentModeFormDividerColor = 0x7f040223;
        public static int hiveConsentModeHyperLinkColor = 0x7f040224;
        public static int hiveConsentModeSubButton = 0x7f040225;

    }

    public static final class color {

        private color() {}

        //color
        public static int hiveConsentModeDarkCancelAllTextColor = 0x7f0600cf;
        public static int hiveConsentModeDarkFormDescriptionBgColor = 0x7f0600d0;
        public static int hiveConsentModeDarkFormDividerColor = 0x7f0600d1;
        public static int hiveConsentModeLightCancelAllTextColor = 0x7f0600d2;
        public static int hiveConsentModeLightFormDescriptionBgColor = 0x7f0600d3;
        public static int hiveConsentModeLightFormDividerColor = 0x7f0600d4;

    }

    public static final class dimen {

        private dimen() {}

        // dimen
        public static int hiveConsentModeLightFormAlpha = 0x7f070165;
        public static int hive_consent_mode_contents_margin_30 = 0x7f070166;

        
    }

    public static final class drawable {

        private drawable() {}

        // drawable
        public static int hive_consent_mode_dk_btn_check_off = 0x7f0801d0;
        public static int hive_consent_mode_dk_btn_check_on = 0x7f0801d1;
        public static int hive_consent_mode_dk_form_background = 0x7f0801d2;
        public static int hive_consent_mode_dk_form_btn_meatball = 0x7f0801d3;
        public static int hive_consent_mode_dk_form_btn_meatball_disable = 0x7f0801d4;
        public static int hive_consent_mode_dk_form_detail_back_off = 0x7f0801d5;
        public static int hive_consent_mode_dk_form_detail_back_on = 0x7f0801d6;
        public static int hive_consent_mode_dk_sub_button = 0x7f0801d7;
        public static int hive_consent_mode_lt_btn_check_off = 0x7f0801d8;
        public static int hive_consent_mode_lt_btn_check_on = 0x7f0801d9;
        public static int hive_consent_mode_lt_form_background = 0x7f0801da;
        public static int hive_consent_mode_lt_form_btn_meatball = 0x7f0801db;
        public static int hive_consent_mode_lt_form_btn_meatball_disable = 0x7f0801dc;
        public static int hive_consent_mode_lt_form_detail_back_off = 0x7f0801dd;
        public static int hive_consent_mode_lt_form_detail_back_on = 0x7f0801de;
        public static int hive_consent_mode_lt_sub_button = 0x7f0801df;

        
    }

    public static final class id {

        private id() {}

        // id
        public static int hive_consent_mode_bottom_layout = 0x7f0a018b;
        public static int hive_consent_mode_button_back = 0x7f0a018c;
        public static int hive_consent_mode_button_close = 0x7f0a018d;
        public static int hive_consent_mode_form_data_usage_btn_check = 0x7f0a018e;
        public static int hive_consent_mode_form_data_usage_btn_meatball = 0x7f0a018f;
        public static int hive_consent_mode_form_data_usage_layout = 0x7f0a0190;
        public static int hive_consent_mode_form_data_usage_title = 0x7f0a0191;
        public static int hive_consent_mode_form_detail_contents = 0x7f0a0192;
        public static int hive_consent_mode_form_detail_scroll = 0x7f0a0193;
        public static int hive_consent_mode_form_detail_title = 0x7f0a0194;
        public static int hive_consent_mode_form_divider = 0x7f0a0195;
        public static int hive_consent_mode_form_personalization_btn_check = 0x7f0a0196;
        public static int hive_consent_mode_form_personalization_btn_meatball = 0x7f0a0197;
        public static int hive_consent_mode_form_personalization_layout = 0x7f0a0198;
        public static int hive_consent_mode_form_personalization_title = 0x7f0a0199;
        public static int hive_consent_mode_form_root = 0x7f0a019a;
        public static int hive_consent_mode_main = 0x7f0a019b;
        public static int hive_consent_mode_main_button = 0x7f0a019c;
        public static int hive_consent_mode_privacy_policy = 0x7f0a019d;
        public static int hive_consent_mode_recycler_view = 0x7f0a019e;
        public static int hive_consent_mode_sub_button = 0x7f0a019f;
        public static int hive_consent_mode_title = 0x7f0a01a0;

        
    }

    public static final class layout {

        private layout() {}

        // layout
        public static int hive_consent_mode = 0x7f0d0058;
        public static int hive_consent_mode_form = 0x7f0d0059;
        public static int hive_consent_mode_form_detail = 0x7f0d012f;

        
    }

    public static final class string {

        private string() {}

        //string
        public static int hive_consent_mode_text_adjust_form_data_usage_desc = 0x7f1202cc;
        public static int hive_consent_mode_text_adjust_form_data_usage_desc_daldavel = 0x7f1202cd;
        public static int hive_consent_mode_text_adjust_form_data_usage_desc_holdings = 0x7f1202ce;
        public static int hive_consent_mode_text_adjust_form_data_usage_title = 0x7f1202cf;
        public static int hive_consent_mode_text_adjust_form_data_usage_title_daldavel = 0x7f1202d0;
        public static int hive_consent_mode_text_adjust_form_data_usage_title_holdings = 0x7f1202d1;
        public static int hive_consent_mode_text_adjust_form_personalization_desc = 0x7f1202d2;
        public static int hive_consent_mode_text_adjust_form_personalization_desc_daldavel = 0x7f1202d3;
        public static int hive_consent_mode_text_adjust_form_personalization_desc_holdings = 0x7f1202d4;
        public static int hive_consent_mode_text_adjust_form_personalization_title = 0x7f1202d5;
        public static int hive_consent_mode_text_adjust_form_personalization_title_daldavel = 0x7f1202d6;
        public static int hive_consent_mode_text_adjust_form_personalization_title_holdings = 0x7f1202d7;
        public static int hive_consent_mode_text_airbridge_form_data_usage_desc = 0x7f1202d8;
        public static int hive_consent_mode_text_airbridge_form_data_usage_desc_daldavel = 0x7f1202d9;
        public static int hive_consent_mode_text_airbridge_form_data_usage_desc_holdings = 0x7f1202da;
        public static int hive_consent_mode_text_airbridge_form_data_usage_title = 0x7f1202db;
        public static int hive_consent_mode_text_airbridge_form_data_usage_title_daldavel = 0x7f1202dc;
        public static int hive_consent_mode_text_airbridge_form_data_usage_title_holdings = 0x7f1202dd;
        public static int hive_consent_mode_text_airbridge_form_personalization_desc = 0x7f1202de;
        public static int hive_consent_mode_text_airbridge_form_personalization_desc_daldavel = 0x7f1202df;
        public static int hive_consent_mode_text_airbridge_form_personalization_desc_holdings = 0x7f1202e0;
        public static int hive_consent_mode_text_airbridge_form_personalization_title = 0x7f1202e1;
        public static int hive_consent_mode_text_airbridge_form_personalization_title_daldavel = 0x7f1202e2;
        public static int hive_consent_mode_text_airbridge_form_personalization_title_holdings = 0x7f1202e3;
        public static int hive_consent_mode_text_appsflyer_form_data_usage_desc = 0x7f1202e4;
        public static int hive_consent_mode_text_appsflyer_form_data_usage_desc_daldavel = 0x7f1202e5;
        public static int hive_consent_mode_text_appsflyer_form_data_usage_desc_holdings = 0x7f1202e6;
        public static int hive_consent_mode_text_appsflyer_form_data_usage_title = 0x7f1202e7;
        public static int hive_consent_mode_text_appsflyer_form_data_usage_title_daldavel = 0x7f1202e8;
        public static int hive_consent_mode_text_appsflyer_form_data_usage_title_holdings = 0x7f1202e9;
        public static int hive_consent_mode_text_appsflyer_form_personalization_desc = 0x7f1202ea;
        public static int hive_consent_mode_text_appsflyer_form_personalization_desc_daldavel = 0x7f1202eb;
        public static int hive_consent_mode_text_appsflyer_form_personalization_desc_holdings = 0x7f1202ec;
        public static int hive_consent_mode_text_appsflyer_form_personalization_title = 0x7f1202ed;
        public static int hive_consent_mode_text_appsflyer_form_personalization_title_daldavel = 0x7f1202ee;
        public static int hive_consent_mode_text_appsflyer_form_personalization_title_holdings = 0x7f1202ef;
        public static int hive_consent_mode_text_cancel_all = 0x7f1202f0;
        public static int hive_consent_mode_text_click_all = 0x7f1202f1;
        public static int hive_consent_mode_text_google_form_data_usage_desc = 0x7f1202f2;
        public static int hive_consent_mode_text_google_form_data_usage_desc_daldavel = 0x7f1202f3;
        public static int hive_consent_mode_text_google_form_data_usage_desc_holdings = 0x7f1202f4;
        public static int hive_consent_mode_text_google_form_data_usage_title = 0x7f1202f5;
        public static int hive_consent_mode_text_google_form_data_usage_title_daldavel = 0x7f1202f6;
        public static int hive_consent_mode_text_google_form_data_usage_title_holdings = 0x7f1202f7;
        public static int hive_consent_mode_text_google_form_personalization_desc = 0x7f1202f8;
        public static int hive_consent_mode_text_google_form_personalization_desc_daldavel = 0x7f1202f9;
        public static int hive_consent_mode_text_google_form_personalization_desc_holdings = 0x7f1202fa;
        public static int hive_consent_mode_text_google_form_personalization_title = 0x7f1202fb;
        public static int hive_consent_mode_text_google_form_personalization_title_daldavel = 0x7f1202fc;
        public static int hive_consent_mode_text_google_form_personalization_title_holdings = 0x7f1202fd;
        public static int hive_consent_mode_text_main_form_desc = 0x7f1202fe;
        public static int hive_consent_mode_text_main_form_desc_daldavel = 0x7f1202ff;
        public static int hive_consent_mode_text_main_form_desc_holdings = 0x7f120300;
        public static int hive_consent_mode_text_main_form_title = 0x7f120301;
        public static int hive_consent_mode_text_main_form_title_daldavel = 0x7f120302;
        public static int hive_consent_mode_text_main_form_title_holdings = 0x7f120303;
        public static int hive_consent_mode_text_privacy_policy = 0x7f120304;
        public static int hive_consent_mode_text_singular_form_data_usage_desc = 0x7f120305;
        public static int hive_consent_mode_text_singular_form_data_usage_desc_daldavel = 0x7f120306;
        public static int hive_consent_mode_text_singular_form_data_usage_desc_holdings = 0x7f120307;
        public static int hive_consent_mode_text_singular_form_data_usage_title = 0x7f120308;
        public static int hive_consent_mode_text_singular_form_data_usage_title_daldavel = 0x7f120309;
        public static int hive_consent_mode_text_singular_form_data_usage_title_holdings = 0x7f12030a;
        public static int hive_consent_mode_text_singular_form_personalization_desc = 0x7f12030b;
        public static int hive_consent_mode_text_singular_form_personalization_desc_daldavel = 0x7f12030c;
        public static int hive_consent_mode_text_singular_form_personalization_desc_holdings = 0x7f12030d;
        public static int hive_consent_mode_text_singular_form_personalization_title = 0x7f12030e;
        public static int hive_consent_mode_text_singular_form_personalization_title_daldavel = 0x7f12030f;
        public static int hive_consent_mode_text_singular_form_personalization_title_holdings = 0x7f120310;
        public static int hive_consent_mode_text_submit = 0x7f120311;
        public static int hive_consent_mode_text_title = 0x7f120312;
        public static int hive_consent_mode_text_title_daldavel = 0x7f120313;
        public static int hive_consent_mode_text_title_holdings = 0x7f120314;

        
    }

    public static final class style {

        private style() {}

        //style
        public static int HiveColorDark_ConsentMode = 0x7f130113;
        public static int HiveColorLight_ConsentMode = 0x7f130118;

        
    }


}
