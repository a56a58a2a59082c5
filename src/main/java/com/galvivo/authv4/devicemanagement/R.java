package com.galvivo.authv4.devicemanagement;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}

        public static int hiveButtonClose = 0x7f040213;
        public static int hiveButtonColorDropdown = 0x7f040214;
        public static int hiveButtonDelete = 0x7f040215;
        public static int hiveButtonDropdown = 0x7f040216;
        public static int hiveButtonDropdownArrowDown = 0x7f040217;
        public static int hiveButtonInput = 0x7f040218;
        public static int hiveDeviceManagementActiveResendFontColor = 0x7f040700;
        public static int hiveDeviceManagementButtonActive = 0x7f04022c;
        public static int hiveDeviceManagementButtonCheckOff = 0x7f04022d;
        public static int hiveDeviceManagementButtonCheckOn = 0x7f04022e;
        public static int hiveDeviceManagementButtonInActive = 0x7f04022f;
        public static int hiveDeviceManagementButtonMore = 0x7f040230;
        public static int hiveDeviceManagementColorDivider = 0x7f040231;
        public static int hiveDeviceManagementFontColorActive = 0x7f040232;
        public static int hiveDeviceManagementFontColorErrorMessage = 0x7f040233;
        public static int hiveDeviceManagementFontColorInActive = 0x7f040234;
        public static int hiveDeviceManagementInActiveResendFontColor = 0x7f040235;
        public static int hiveDeviceManagementPopupBoard = 0x7f040236;
        public static int hiveFontColorDelete = 0x7f040237;
        public static int hiveFontColorDropdown = 0x7f040238;
        public static int hiveFontColorInput = 0x7f040239;
        public static int hiveFontColorInputDefault = 0x7f04023a;
        public static int hiveHyperLinkFontColor = 0x7f04023b;
        public static int hiveIconConnection = 0x7f04023c;
        public static int hiveIconDeleteActive = 0x7f04023d;
        public static int hiveIconDeleteInActive = 0x7f04023e;
        public static int hiveIconEdit = 0x7f04023f;
        public static int hiveIconOval = 0x7f040240;
        public static int hiveIconOval_cookie = 0x7f040241;
        public static int hiveIconQuestion = 0x7f040242;
        public static int hiveNonEditableFontColor = 0x7f040243;
    }

    public static final class color {
        private color() {}

        public static int hiveDarkActiveButtonColor = 0x7f0600d6;
        public static int hiveDarkActiveFontColor = 0x7f0600d7;
        public static int hiveDarkActiveResendFontColor = 0x7f0600d8;
        public static int hiveDarkDeleteButtonColor = 0x7f0600db;
        public static int hiveDarkDeleteFontColor = 0x7f0600dc;
        public static int hiveDarkDropdownButtonColor = 0x7f0600dd;
        public static int hiveDarkDropdownFontColor = 0x7f0600de;
        public static int hiveDarkErrorMessageFontColor = 0x7f0600df;
        public static int hiveDarkHyperLinkFontColor = 0x7f0600e1;
        public static int hiveDarkInActiveButtonColor = 0x7f0600e2;
        public static int hiveDarkInActiveFontColor = 0x7f0600e3;
        public static int hiveDarkInActiveResendFontColor = 0x7f0600e4;
        public static int hiveDarkInputButtonColor = 0x7f0600e5;
        public static int hiveDarkInputFontColor = 0x7f0600e6;
        public static int hiveDarkInputFontColorDefault = 0x7f0600e7;
        public static int hiveDarkNonEditableFontColor = 0x7f0600ef;
        public static int hiveLightActiveButtonColor = 0x7f0600f3;
        public static int hiveLightActiveFontColor = 0x7f0600f4;
        public static int hiveLightActiveResendFontColor = 0x7f0600f5;
        public static int hiveLightDeleteButtonColor = 0x7f0600f8;
        public static int hiveLightDeleteFontColor = 0x7f0600f9;
        public static int hiveLightDropdownButtonColor = 0x7f0600fa;
        public static int hiveLightDropdownFontColor = 0x7f0600fb;
        public static int hiveLightErrorMessageFontColor = 0x7f0600fc;
        public static int hiveLightHyperLinkFontColor = 0x7f0600ff;
        public static int hiveLightInActiveButtonColor = 0x7f060100;
        public static int hiveLightInActiveFontColor = 0x7f060101;
        public static int hiveLightInActiveResendFontColor = 0x7f060102;
        public static int hiveLightInputButtonColor = 0x7f060103;
        public static int hiveLightInputFontColor = 0x7f060104;
        public static int hiveLightInputFontColorDefault = 0x7f060105;
        public static int hiveLightNonEditableFontColor = 0x7f06010c;
    }

    public static final class dimen {
        private dimen() {}

        public static int hive_device_management_button_close_size = 0x7f070167;
        public static int hive_device_management_button_height = 0x7f070168;
        public static int hive_device_management_check_button_size = 0x7f070169;
        public static int hive_device_management_collection_personal_information_content_margin = 0x7f07016a;
        public static int hive_device_management_font_size_12 = 0x7f07016b;
        public static int hive_device_management_font_size_14 = 0x7f07016c;
        public static int hive_device_management_font_size_16 = 0x7f07016d;
        public static int hive_device_management_font_size_18 = 0x7f07016e;
        public static int hive_device_management_font_size_20 = 0x7f07016f;
        public static int hive_device_management_more_button_size = 0x7f070170;
        public static int hive_device_management_popup_width_max = 0x7f070171;
        public static int hive_device_management_size_10 = 0x7f070172;
        public static int hive_device_management_size_12 = 0x7f070173;
        public static int hive_device_management_size_16 = 0x7f070174;
        public static int hive_device_management_size_20 = 0x7f070175;
        public static int hive_device_management_size_24 = 0x7f070176;
        public static int hive_device_management_size_30 = 0x7f070177;
        public static int hive_device_management_size_4 = 0x7f070178;
        public static int hive_device_management_size_6 = 0x7f070179;
        public static int hive_device_management_size_8 = 0x7f07017a;
        public static int hive_device_management_width_max = 0x7f07017b;
    }

    public static final class drawable {
        private drawable() {}

        public static int hive_device_management_dk_active_button = 0x7f0801ee;
        public static int hive_device_management_dk_btn_arrow_down = 0x7f0801ef;
        public static int hive_device_management_dk_btn_check_off = 0x7f0801f0;
        public static int hive_device_management_dk_btn_check_on = 0x7f0801f1;
        public static int hive_device_management_dk_btn_close = 0x7f0801f2;
        public static int hive_device_management_dk_btn_more = 0x7f0801f3;
        public static int hive_device_management_dk_btn_question = 0x7f0801f4;
        public static int hive_device_management_dk_delete_button = 0x7f0801f5;
        public static int hive_device_management_dk_dropdown_button = 0x7f0801f6;
        public static int hive_device_management_dk_icon_connection = 0x7f0801f7;
        public static int hive_device_management_dk_icon_delete_active = 0x7f0801f8;
        public static int hive_device_management_dk_icon_delete_inactive = 0x7f0801f9;
        public static int hive_device_management_dk_icon_edit = 0x7f0801fa;
        public static int hive_device_management_dk_icon_oval = 0x7f0801fb;
        public static int hive_device_management_dk_icon_oval_white = 0x7f0801fc;
        public static int hive_device_management_dk_inactive_button = 0x7f0801fd;
        public static int hive_device_management_dk_input_button = 0x7f0801fe;
        public static int hive_device_management_dk_popup_board = 0x7f0801ff;
        public static int hive_device_management_lt_active_button = 0x7f080200;
        public static int hive_device_management_lt_btn_arrow_down = 0x7f080201;
        public static int hive_device_management_lt_btn_check_off = 0x7f080202;
        public static int hive_device_management_lt_btn_check_on = 0x7f080203;
        public static int hive_device_management_lt_btn_close = 0x7f080204;
        public static int hive_device_management_lt_btn_more = 0x7f080205;
        public static int hive_device_management_lt_btn_question = 0x7f080206;
        public static int hive_device_management_lt_delete_button = 0x7f080207;
        public static int hive_device_management_lt_icon_connection = 0x7f080208;
        public static int hive_device_management_lt_icon_delete_active = 0x7f080209;
        public static int hive_device_management_lt_icon_delete_inactive = 0x7f08020a;
        public static int hive_device_management_lt_icon_edit = 0x7f08020b;
        public static int hive_device_management_lt_icon_oval = 0x7f08020c;
        public static int hive_device_management_lt_icon_oval_black = 0x7f08020d;
        public static int hive_device_management_lt_inactive_button = 0x7f08020e;
        public static int hive_device_management_lt_input_button = 0x7f08020f;
        public static int hive_device_management_lt_popup_board = 0x7f080210;
    }

    public static final class id {
        private id() {}

        public static int hive_device_management_active_button = 0x7f0a0800;
        public static int hive_device_management_bottom_bar = 0x7f0a01aa;
        public static int hive_device_management_btn_check = 0x7f0a01ab;
        public static int hive_device_management_btn_close = 0x7f0a01ac;
        public static int hive_device_management_btn_dropdown_arrow_down = 0x7f0a01ad;
        public static int hive_device_management_btn_more = 0x7f0a01ae;
        public static int hive_device_management_btn_resend = 0x7f0a01af;
        public static int hive_device_management_button_close = 0x7f0a01b0;
        public static int hive_device_management_button_input = 0x7f0a01b1;
        public static int hive_device_management_button_input_1 = 0x7f0a01b2;
        public static int hive_device_management_button_input_2 = 0x7f0a01b3;
        public static int hive_device_management_button_layout = 0x7f0a01b4;
        public static int hive_device_management_button_question = 0x7f0a01b5;
        public static int hive_device_management_cancel_button = 0x7f0a01b6;
        public static int hive_device_management_check_layout = 0x7f0a01b7;
        public static int hive_device_management_contact_customer_support = 0x7f0a01b8;
        public static int hive_device_management_content = 0x7f0a01b9;
        public static int hive_device_management_content_layout = 0x7f0a01ba;
        public static int hive_device_management_date_of_registration_content = 0x7f0a01bb;
        public static int hive_device_management_delete_guide = 0x7f0a01bc;
        public static int hive_device_management_device_management_info_device_list_layout = 0x7f0a01bd;
        public static int hive_device_management_device_management_info_item_date = 0x7f0a01be;
        public static int hive_device_management_device_management_info_item_delete = 0x7f0a01bf;
        public static int hive_device_management_device_management_info_item_divider_vertical = 0x7f0a01c0;
        public static int hive_device_management_device_management_info_item_edit = 0x7f0a01c1;
        public static int hive_device_management_device_management_info_item_icon_connection = 0x7f0a01c2;
        public static int hive_device_management_device_management_info_item_title = 0x7f0a01c3;
        public static int hive_device_management_device_management_info_recycler_view = 0x7f0a01c4;
        public static int hive_device_management_device_management_scroll_layout = 0x7f0a01c5;
        public static int hive_device_management_error_code = 0x7f0a01c6;
        public static int hive_device_management_error_message = 0x7f0a01c7;
        public static int hive_device_management_error_message_1 = 0x7f0a01c8;
        public static int hive_device_management_error_message_2 = 0x7f0a01c9;
        public static int hive_device_management_main = 0x7f0a01ca;
        public static int hive_device_management_non_editable = 0x7f0a01cb;
        public static int hive_device_management_oval_1 = 0x7f0a01cc;
        public static int hive_device_management_oval_2 = 0x7f0a01cd;
        public static int hive_device_management_oval_3 = 0x7f0a01ce;
        public static int hive_device_management_phone_code_spinner = 0x7f0a01cf;
        public static int hive_device_management_phone_number = 0x7f0a01d0;
        public static int hive_device_management_popup_board = 0x7f0a01d1;
        public static int hive_device_management_registered_device_name_content = 0x7f0a01d2;
        public static int hive_device_management_scrollview = 0x7f0a01d3;
        public static int hive_device_management_send_verification_code_button = 0x7f0a01d4;
        public static int hive_device_management_spinner_item = 0x7f0a01d5;
        public static int hive_device_management_sub_info_content = 0x7f0a01d6;
        public static int hive_device_management_sub_info_title = 0x7f0a01d7;
        public static int hive_device_management_sub_title = 0x7f0a01d8;
        public static int hive_device_management_text_1 = 0x7f0a01d9;
        public static int hive_device_management_text_2 = 0x7f0a01da;
        public static int hive_device_management_text_3 = 0x7f0a01db;
        public static int hive_device_management_time_limit = 0x7f0a01dc;
        public static int hive_device_management_title = 0x7f0a01dd;
    }

    public static final class layout {
        private layout() {}

        public static int hive_device_management_a1_subscription_guide = 0x7f0d005c;
        public static int hive_device_management_a2_collection_personal_information = 0x7f0d005d;
        public static int hive_device_management_a3_spinner_item = 0x7f0d005e;
        public static int hive_device_management_a3_verify_identity = 0x7f0d005f;
        public static int hive_device_management_a4_verify_identity_auth_code = 0x7f0d0060;
        public static int hive_device_management_a5_1_device_registration = 0x7f0d0061;
        public static int hive_device_management_a5_2_registration_guide = 0x7f0d0062;
        public static int hive_device_management_a6_error_guide = 0x7f0d0063;
        public static int hive_device_management_a7_timeout_guide = 0x7f0d0064;
        public static int hive_device_management_b1_not_registered_guide = 0x7f0d0065;
        public static int hive_device_management_b2_devices_exceeded_guide = 0x7f0d0066;
        public static int hive_device_management_b3_verification_code_limit_error_guide = 0x7f0d0067;
        public static int hive_device_management_b4_sign_up_limit_error_guide = 0x7f0d0068;
        public static int hive_device_management_c0_guest_error_guide = 0x7f0d0069;
        public static int hive_device_management_c10_change_mobile_phone_no_1 = 0x7f0d006a;
        public static int hive_device_management_c11_change_mobile_phone_no_2 = 0x7f0d006b;
        public static int hive_device_management_c12_change_mobile_phone_no_3 = 0x7f0d006c;
        public static int hive_device_management_c14_change_mobile_phone_no_complete = 0x7f0d006d;
        public static int hive_device_management_c15_last_delete_guide = 0x7f0d006e;
        public static int hive_device_management_c1_device_management_info = 0x7f0d006f;
        public static int hive_device_management_c1_device_management_info_item = 0x7f0d0070;
        public static int hive_device_management_c2_delete_guide = 0x7f0d0071;
        public static int hive_device_management_c3_verification_code_limit_error_guide = 0x7f0d0072;
        public static int hive_device_management_c4_delete_error_guide = 0x7f0d0073;
        public static int hive_device_management_c5_change_name = 0x7f0d0074;
        public static int hive_device_management_c6_change_name_error_guide = 0x7f0d0075;
        public static int hive_device_management_c7_service_cancellation_guide = 0x7f0d0076;
        public static int hive_device_management_c8_service_cancellation_complete = 0x7f0d0300;
    }

    public static final class string {
        private string() {}

        public static int hive_device_management_100 = 0x7f120315;
        public static int hive_device_management_101 = 0x7f120316;
        public static int hive_device_management_102 = 0x7f120317;
        public static int hive_device_management_103_1 = 0x7f120318;
        public static int hive_device_management_103_2 = 0x7f120319;
        public static int hive_device_management_103_3 = 0x7f12031a;
        public static int hive_device_management_104 = 0x7f12031b;
        public static int hive_device_management_105 = 0x7f12031c;
        public static int hive_device_management_106 = 0x7f12031d;
        public static int hive_device_management_107 = 0x7f12031e;
        public static int hive_device_management_108 = 0x7f12031f;
        public static int hive_device_management_109 = 0x7f120320;
        public static int hive_device_management_110 = 0x7f120321;
        public static int hive_device_management_111_1 = 0x7f120322;
        public static int hive_device_management_111_2 = 0x7f120323;
        public static int hive_device_management_111_3 = 0x7f120324;
        public static int hive_device_management_112 = 0x7f120325;
        public static int hive_device_management_113 = 0x7f120326;
        public static int hive_device_management_114 = 0x7f120327;
        public static int hive_device_management_115 = 0x7f120328;
        public static int hive_device_management_116 = 0x7f120329;
        public static int hive_device_management_117 = 0x7f12032a;
        public static int hive_device_management_118 = 0x7f12032b;
        public static int hive_device_management_119 = 0x7f12032c;
        public static int hive_device_management_120 = 0x7f12032d;
        public static int hive_device_management_121 = 0x7f12032e;
        public static int hive_device_management_122 = 0x7f12032f;
        public static int hive_device_management_123 = 0x7f120330;
        public static int hive_device_management_124 = 0x7f120331;
        public static int hive_device_management_125 = 0x7f120332;
        public static int hive_device_management_126 = 0x7f120333;
        public static int hive_device_management_127 = 0x7f120334;
        public static int hive_device_management_128 = 0x7f120335;
        public static int hive_device_management_129 = 0x7f120336;
        public static int hive_device_management_130 = 0x7f120337;
        public static int hive_device_management_131_1 = 0x7f120338;
        public static int hive_device_management_131_2 = 0x7f120339;
        public static int hive_device_management_131_3 = 0x7f12033a;
        public static int hive_device_management_132 = 0x7f12033b;
        public static int hive_device_management_133 = 0x7f12033c;
        public static int hive_device_management_134 = 0x7f12033d;
        public static int hive_device_management_135 = 0x7f12033e;
        public static int hive_device_management_136 = 0x7f12033f;
        public static int hive_device_management_137 = 0x7f120340;
        public static int hive_device_management_138 = 0x7f120341;
        public static int hive_device_management_139 = 0x7f120342;
        public static int hive_device_management_140 = 0x7f120343;
        public static int hive_device_management_141 = 0x7f120344;
        public static int hive_device_management_142 = 0x7f120345;
        public static int hive_device_management_143 = 0x7f120346;
        public static int hive_device_management_144 = 0x7f120347;
        public static int hive_device_management_145 = 0x7f120348;
        public static int hive_device_management_146 = 0x7f120349;
        public static int hive_device_management_147 = 0x7f12034a;
        public static int hive_device_management_148 = 0x7f12034b;
        public static int hive_device_management_149 = 0x7f12034c;
        public static int hive_device_management_150 = 0x7f12034d;
        public static int hive_device_management_151 = 0x7f12034e;
        public static int hive_device_management_152 = 0x7f12034f;
        public static int hive_device_management_153_1 = 0x7f120350;
        public static int hive_device_management_153_2 = 0x7f120351;
        public static int hive_device_management_154_1 = 0x7f120352;
        public static int hive_device_management_154_2 = 0x7f120353;
        public static int hive_device_management_155 = 0x7f120354;
        public static int hive_device_management_156_1 = 0x7f120355;
        public static int hive_device_management_156_2 = 0x7f120356;
        public static int hive_device_management_156_3 = 0x7f120357;
        public static int hive_device_management_157 = 0x7f120358;
        public static int hive_device_management_158 = 0x7f120359;
        public static int hive_device_management_159 = 0x7f12035a;
        public static int hive_device_management_160 = 0x7f12035b;
        public static int hive_device_management_161 = 0x7f12035c;
        public static int hive_device_management_162 = 0x7f12035d;
        public static int hive_device_management_163 = 0x7f12035e;
        public static int hive_device_management_164 = 0x7f12035f;
        public static int hive_device_management_165 = 0x7f120360;
        public static int hive_device_management_166 = 0x7f120361;
        public static int hive_device_management_167 = 0x7f120362;
        public static int hive_device_management_168 = 0x7f120363;
        public static int hive_device_management_169 = 0x7f120364;
        public static int hive_device_management_170 = 0x7f120365;
        public static int hive_device_management_171 = 0x7f120366;
        public static int hive_device_management_172 = 0x7f120367;
        public static int hive_device_management_173 = 0x7f120368;
        public static int hive_device_management_174 = 0x7f120369;
        public static int hive_device_management_175 = 0x7f12036a;
        public static int hive_device_management_176 = 0x7f12036b;
        public static int hive_device_management_177 = 0x7f12036c;
        public static int hive_device_management_178 = 0x7f12036d;
        public static int hive_device_management_179 = 0x7f12036e;
        public static int hive_device_management_180 = 0x7f12036f;
        public static int hive_device_management_181 = 0x7f120370;
        public static int hive_device_management_182 = 0x7f120371;
        public static int hive_device_management_183 = 0x7f120372;
        public static int hive_device_management_184 = 0x7f120373;
        public static int hive_device_management_185 = 0x7f120374;
        public static int hive_device_management_194 = 0x7f120375;
        public static int hive_device_management_195 = 0x7f120376;
        public static int hive_device_management_196 = 0x7f120377;
        public static int hive_device_management_397 = 0x7f120378;
        public static int hive_device_management_398 = 0x7f120379;
        public static int hive_device_management_399 = 0x7f12037a;
        public static int hive_device_management_400 = 0x7f12037b;
        public static int hive_device_management_401 = 0x7f12037c;
        public static int hive_device_management_402 = 0x7f12037d;
        public static int hive_device_management_403 = 0x7f12037e;
        public static int hive_device_management_404 = 0x7f12037f;
        public static int hive_device_management_405 = 0x7f120380;
        public static int hive_device_management_406 = 0x7f120381;
        public static int hive_device_management_407 = 0x7f120382;
        public static int hive_device_management_408 = 0x7f120383;
        public static int hive_device_management_492 = 0x7f120384;
        public static int hive_device_management_91 = 0x7f120385;
        public static int hive_device_management_92 = 0x7f120386;
        public static int hive_device_management_93 = 0x7f120387;
        public static int hive_device_management_94 = 0x7f120388;
        public static int hive_device_management_95 = 0x7f120389;
        public static int hive_device_management_96 = 0x7f12038a;
        public static int hive_device_management_97 = 0x7f12038b;
        public static int hive_device_management_98 = 0x7f12038c;
        public static int hive_device_management_99 = 0x7f12038d;
    }

    public static final class style {
        private style() {}

        public static int HiveColorDark_DeviceManagement = 0x7f130112;
        public static int HiveColorLight_DeviceManagement = 0x7f130117;
    }
}
