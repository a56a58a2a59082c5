package com.galvivo.ui;

public final class R {
  private R() {}

  public static final class attr {
    public static int OffAnimation = 0x7f040002;
    public static int OnAnimation = 0x7f040003;
    public static int authv4AdultConfirmCloseBtnDown = 0x7f040049;
    public static int authv4AdultConfirmCloseBtnUp = 0x7f04004a;
    public static int authv4AdultConfirmGobackBtnDown = 0x7f04004b;
    public static int authv4AdultConfirmGobackBtnUp = 0x7f04004c;
    public static int authv4AdultConfirmGobackDeactiveBtnDown = 0x7f04004d;
    public static int authv4AdultConfirmGobackDeactiveBtnUp = 0x7f04004e;
    public static int authv4CloseBtnDown = 0x7f04004f;
    public static int authv4CloseBtnUp = 0x7f040050;
    public static int bgColor = 0x7f04007a;
    public static int bgDim = 0x7f04007b;
    public static int bgPages = 0x7f04007c;
    public static int bgPopup = 0x7f04007d;
    public static int btnPagesActive = 0x7f040093;
    public static int btnPagesInActive = 0x7f040094;
    public static int btnPagesSubRed = 0x7f040095;
    public static int btnPopupActive = 0x7f040096;
    public static int btnPopupInActive = 0x7f040097;
    public static int btnPopupSubRed = 0x7f040098;
    public static int commonBlack = 0x7f040126;
    public static int commonWhite = 0x7f040127;
    public static int fontPagesBlue = 0x7f0401e4;
    public static int fontPagesMain = 0x7f0401e5;
    public static int fontPagesRed = 0x7f0401e6;
    public static int fontPagesSub = 0x7f0401e7;
    public static int fontPopupBlue = 0x7f0401e8;
    public static int fontPopupMain = 0x7f0401e9;
    public static int fontPopupRed = 0x7f0401ea;
    public static int fontPopupSub = 0x7f0401eb;
    public static int forceLineBreak = 0x7f0401f8;
    public static int hiveDefaultPopupBackground = 0x7f040227;
    public static int hiveDefaultPopupMainButton = 0x7f040228;
    public static int hiveDefaultPopupScrollbar = 0x7f040229;
    public static int hiveDefaultPopupSubButton = 0x7f04022a;
    public static int hiveDefaultPopupSubDisableButton = 0x7f04022b;
    public static int maxHeight = 0x7f04030f;
    public static int sl_cornerRadius = 0x7f040404;
    public static int sl_dx = 0x7f040405;
    public static int sl_dy = 0x7f040406;
    public static int sl_shadowColor = 0x7f040407;
    public static int sl_shadowRadius = 0x7f040408;
    public static int syncLineHeight = 0x7f040445;

    private attr() {}
  }

  public static final class color {
    public static int BlackchestnutOak = 0x7f060000;
    public static int MaximumRed = 0x7f060001;
    public static int TrueBlue = 0x7f060002;
    public static int colorAccent = 0x7f060053;
    public static int colorPrimary = 0x7f060057;
    public static int colorPrimaryDark = 0x7f060058;
    public static int colorWhite = 0x7f060059;
    public static int com_galvivo_sdk_default_popup_scrollbar_color = 0x7f060072;
    public static int com_galvivo_sdk_default_popup_shadow_color = 0x7f060073;
    public static int com_galvivo_sdk_default_shadow_color = 0x7f060074;
    public static int hiveBlack = 0x7f0600cb;
    public static int hiveBlackDim = 0x7f0600cc;
    public static int hiveBlueGrey = 0x7f0600cd;
    public static int hiveCommonBlack = 0x7f0600ce;
    public static int hiveCommonWhite = 0x7f0600cf;
    public static int hiveCoral = 0x7f0600d6;
    public static int hiveDarkBgColor = 0x7f0600da;
    public static int hiveDarkBlack = 0x7f0600db;
    public static int hiveDarkErrorMessageFontColor = 0x7f0600e0;
    public static int hiveDarkHintTextColor = 0x7f0600e1;
    public static int hiveDarkNavy = 0x7f0600e9;
    public static int hiveDefaultPopupSubDisableButton = 0x7f0600f1;
    public static int hiveDefaultPopupSubDisableButton_dark = 0x7f0600f2;
    public static int hiveGreyBlue = 0x7f0600f3;
    public static int hiveLightBgColor = 0x7f0600f7;
    public static int hiveLightCoral = 0x7f0600f8;
    public static int hiveLightErrorMessageFontColor = 0x7f0600fd;
    public static int hiveLightGrey = 0x7f0600fe;
    public static int hiveLightHintTextColor = 0x7f0600ff;
    public static int hiveLightRed = 0x7f06010e;
    public static int hiveMainWaterBlue = 0x7f06010f;
    public static int hiveRed = 0x7f060110;
    public static int hiveSkyBlue = 0x7f060111;
    public static int hiveSkyGrey = 0x7f060112;
    public static int hiveSubRed = 0x7f060113;
    public static int hiveSubWaterBlue = 0x7f060114;
    public static int hiveTranslucentBlack = 0x7f060115;
    public static int hiveWaterBlue = 0x7f060116;
    public static int hiveWaterGrey = 0x7f060117;
    public static int hiveWhiteDim = 0x7f060118;
    public static int hiveblueGrey = 0x7f060119;

    private color() {}
  }

  public static final class dimen {
    public static int authv4_adult_confirm_dialog_close_btn_margin = 0x7f07005b;
    public static int authv4_adult_confirm_dialog_close_btn_size = 0x7f07005c;
    public static int authv4_dialog_close_btn_margin = 0x7f07005d;
    public static int authv4_dialog_close_btn_size = 0x7f07005e;
    public static int authv4_signinapple_dialog_close_btn_margin_right = 0x7f070061;
    public static int authv4_signinapple_dialog_close_btn_margin_top = 0x7f070062;
    public static int com_galvivo_sdk_default_btn_corner_radius = 0x7f070084;
    public static int com_galvivo_sdk_default_corner_radius = 0x7f070085;
    public static int com_galvivo_sdk_default_popup_2btn_width = 0x7f070086;
    public static int com_galvivo_sdk_default_popup_bottom_margin = 0x7f070087;
    public static int com_galvivo_sdk_default_popup_btn_height = 0x7f070088;
    public static int com_galvivo_sdk_default_popup_btn_layout_width = 0x7f070089;
    public static int com_galvivo_sdk_default_popup_btn_space_width = 0x7f07008a;
    public static int com_galvivo_sdk_default_popup_btn_text_padding = 0x7f07008b;
    public static int com_galvivo_sdk_default_popup_btn_text_size = 0x7f07008c;
    public static int com_galvivo_sdk_default_popup_button_area_horizontal_margin = 0x7f07008d;
    public static int com_galvivo_sdk_default_popup_button_area_vertical_margin = 0x7f07008e;
    public static int com_galvivo_sdk_default_popup_button_area_vertical_margin_bottom = 0x7f07008f;
    public static int com_galvivo_sdk_default_popup_close_btn_size = 0x7f070090;
    public static int com_galvivo_sdk_default_popup_close_padding = 0x7f070091;
    public static int com_galvivo_sdk_default_popup_close_right_margin = 0x7f070092;
    public static int com_galvivo_sdk_default_popup_close_start_margin = 0x7f070093;
    public static int com_galvivo_sdk_default_popup_close_top_margin = 0x7f070094;
    public static int com_galvivo_sdk_default_popup_inner_width = 0x7f070095;
    public static int com_galvivo_sdk_default_popup_margin_horizontal = 0x7f070096;
    public static int com_galvivo_sdk_default_popup_message_bottom_margin = 0x7f070097;
    public static int com_galvivo_sdk_default_popup_message_text_size = 0x7f070098;
    public static int com_galvivo_sdk_default_popup_message_top_margin = 0x7f070099;
    public static int com_galvivo_sdk_default_popup_scroll_max_height = 0x7f07009a;
    public static int com_galvivo_sdk_default_popup_scroll_spare_margin = 0x7f07009b;
    public static int com_galvivo_sdk_default_popup_shadow_radius = 0x7f07009c;
    public static int com_galvivo_sdk_default_popup_shadow_y = 0x7f07009d;
    public static int com_galvivo_sdk_default_popup_size_10 = 0x7f07009e;
    public static int com_galvivo_sdk_default_popup_size_20 = 0x7f07009f;
    public static int com_galvivo_sdk_default_popup_size_8 = 0x7f0700a0;
    public static int com_galvivo_sdk_default_popup_timer_bottom_margin = 0x7f0700a1;
    public static int com_galvivo_sdk_default_popup_timer_text_size = 0x7f0700a2;
    public static int com_galvivo_sdk_default_popup_title_end_margin = 0x7f0700a3;
    public static int com_galvivo_sdk_default_popup_title_text_size = 0x7f0700a4;
    public static int com_galvivo_sdk_default_popup_top_margin = 0x7f0700a5;
    public static int com_galvivo_sdk_default_popup_width = 0x7f0700a6;
    public static int com_galvivo_sdk_default_shadow_radius = 0x7f0700a7;
    public static int com_galvivo_sdk_exit_popup_button_layout_margin_top = 0x7f0700a8;
    public static int com_galvivo_sdk_exit_popup_text_margin_top = 0x7f0700a9;
    public static int com_galvivo_sdk_permission_content_margin = 0x7f0700aa;
    public static int com_galvivo_sdk_permission_content_text_size = 0x7f0700ab;
    public static int com_galvivo_sdk_permission_popup_btn_width = 0x7f0700ac;
    public static int com_galvivo_sdk_permission_popup_inner_width = 0x7f0700ad;
    public static int com_galvivo_sdk_permission_popup_shadow_radius = 0x7f0700ae;
    public static int com_galvivo_sdk_permission_popup_shadow_y = 0x7f0700af;
    public static int com_galvivo_sdk_permission_popup_width = 0x7f0700b0;
    public static int com_galvivo_sdk_permission_scroll_max_height = 0x7f0700b1;
    public static int com_galvivo_sdk_permission_scroll_text_width = 0x7f0700b2;
    public static int com_galvivo_sdk_permission_title_text_size = 0x7f0700b3;

    private dimen() {}
  }

  public static final class drawable {
    public static int authv4_adult_confirm_close_btn_down = 0x7f080124;
    public static int authv4_adult_confirm_close_btn_up = 0x7f080125;
    public static int authv4_adult_confirm_goback_btn_down = 0x7f080126;
    public static int authv4_adult_confirm_goback_btn_up = 0x7f080127;
    public static int authv4_adult_confirm_goback_deactive_btn_down = 0x7f080128;
    public static int authv4_adult_confirm_goback_deactive_btn_up = 0x7f080129;
    public static int authv4_social_close_btn_down_to_up = 0x7f080130;
    public static int authv4_social_close_btn_down_to_up_dark = 0x7f080131;
    public static int authv4_social_close_btn_up_to_down = 0x7f080132;
    public static int authv4_social_close_btn_up_to_down_dark = 0x7f080133;
    public static int hive_default_popup_btn_close_down = 0x7f0801e2;
    public static int hive_default_popup_btn_close_down_dark = 0x7f0801e3;
    public static int hive_default_popup_btn_close_up = 0x7f0801e4;
    public static int hive_default_popup_btn_close_up_dark = 0x7f0801e5;
    public static int hive_default_popup_round_background = 0x7f0801e6;
    public static int hive_default_popup_round_background_dark = 0x7f0801e7;
    public static int hive_default_popup_round_main_button = 0x7f0801e8;
    public static int hive_default_popup_round_main_button_dark = 0x7f0801e9;
    public static int hive_default_popup_round_sub_button = 0x7f0801ea;
    public static int hive_default_popup_round_sub_button_dark = 0x7f0801eb;
    public static int hive_default_popup_round_sub_disable_button = 0x7f0801ec;
    public static int hive_default_popup_round_sub_disable_button_dark = 0x7f0801ed;
    public static int hive_default_popup_scrollbar = 0x7f0801ee;
    public static int hive_default_popup_scrollbar_dark = 0x7f0801ef;
    public static int hive_fullscreen_webview_close_btn_down_to_up = 0x7f080213;
    public static int hive_fullscreen_webview_close_btn_up_to_down = 0x7f080214;
    public static int hive_popup_border = 0x7f080216;
    public static int hive_popup_round_button_box = 0x7f080217;
    public static int hive_popup_round_top = 0x7f080218;
    public static int hive_popup_round_touch_box = 0x7f080219;

    private drawable() {}
  }

  public static final class id {
    public static int hive_default_popup_dialog_close = 0x7f0a01a5;
    public static int hive_default_popup_dialog_main_button = 0x7f0a01a6;
    public static int hive_default_popup_dialog_message = 0x7f0a01a7;
    public static int hive_default_popup_dialog_sub_button = 0x7f0a01a8;
    public static int hive_default_popup_dialog_timer = 0x7f0a01a9;
    public static int hive_default_popup_dialog_title = 0x7f0a01aa;
    public static int hive_default_popup_scroll_view = 0x7f0a01ab;
    public static int popupLayout = 0x7f0a0366;
    public static int socialv4_layout = 0x7f0a0400;

    private id() {}
  }

  public static final class layout {
    public static int hive_default_popup = 0x7f0d005a;
    public static int hive_socialv4_ui = 0x7f0d0081;

    private layout() {}
  }

  public static final class raw {
    public static int hive_error_embed = 0x7f110006;
    public static int hive_error_embed_v2 = 0x7f110007;

    private raw() {}
  }

  public static final class string {
    public static int hive_auth_getlogintype_call = 0x7f1202cb;
    public static int hive_auth_initialize_call = 0x7f1202cc;
    public static int hive_authv4helper_dialog_cancel = 0x7f120a11;
    public static int hive_authv4helper_dialog_conflictmsg1 = 0x7f1202ce;
    public static int hive_authv4helper_dialog_conflictmsg2 = 0x7f120a12;
    public static int hive_authv4helper_dialog_conflictmsg_guest = 0x7f120a13;
    public static int hive_authv4helper_dialog_ok = 0x7f120a10;
    public static int hive_authv4impl_provider_type_facebook = 0x7f120a14;
    public static int hive_authv4impl_provider_type_google = 0x7f120a15;
    public static int hive_authv4impl_provider_type_googleplay = 0x7f120a16;
    public static int hive_authv4impl_provider_type_hive = 0x7f120a17;
    public static int hive_authv4impl_provider_type_huawei = 0x7f120a18;
    public static int hive_authv4impl_provider_type_line = 0x7f120a19;
    public static int hive_authv4impl_provider_type_qq = 0x7f120a1a;
    public static int hive_authv4impl_provider_type_signinwithapple = 0x7f120a1b;
    public static int hive_authv4impl_provider_type_steam = 0x7f120a1c;
    public static int hive_authv4impl_provider_type_telegram = 0x7f120a1d;
    public static int hive_authv4impl_provider_type_vk = 0x7f120a1e;
    public static int hive_authv4impl_provider_type_wechat = 0x7f120a1f;
    public static int hive_authv4impl_provider_type_weibo = 0x7f1202de;
    public static int hive_authv4impl_provider_type_weverse = 0x7f120a20;
    public static int hive_authv4impl_provider_type_x = 0x7f120a21;
    public static int hive_language_ar = 0x7f1203ac;
    public static int hive_language_de = 0x7f1203ad;
    public static int hive_language_en = 0x7f1203ae;
    public static int hive_language_es = 0x7f1203af;
    public static int hive_language_fr = 0x7f1203b0;
    public static int hive_language_id = 0x7f1203b1;
    public static int hive_language_it = 0x7f1203b2;
    public static int hive_language_ja = 0x7f1203b3;
    public static int hive_language_ko = 0x7f1203b4;
    public static int hive_language_ms = 0x7f1203b5;
    public static int hive_language_pt = 0x7f1203b6;
    public static int hive_language_ru = 0x7f1203b7;
    public static int hive_language_th = 0x7f1203b8;
    public static int hive_language_tr = 0x7f1203b9;
    public static int hive_language_vi = 0x7f1203ba;
    public static int hive_language_zh_Hans = 0x7f1203bb;
    public static int hive_language_zh_Hant = 0x7f1203bc;
    public static int hive_logincenter_select_dialog_loading = 0x7f1203bd;
    public static int hive_permission_calendar_desc = 0x7f1203be;
    public static int hive_permission_calendar_title = 0x7f1203bf;
    public static int hive_permission_camera_desc = 0x7f1203c0;
    public static int hive_permission_camera_title = 0x7f1203c1;
    public static int hive_permission_common_desc = 0x7f1203c2;
    public static int hive_permission_common_title = 0x7f1203c3;
    public static int hive_permission_contacts_desc = 0x7f1203c4;
    public static int hive_permission_contacts_title = 0x7f1203c5;
    public static int hive_permission_get_address = 0x7f1203c6;
    public static int hive_permission_location_desc = 0x7f1203c7;
    public static int hive_permission_location_title = 0x7f1203c8;
    public static int hive_permission_microphone_desc = 0x7f1203c9;
    public static int hive_permission_microphone_title = 0x7f1203ca;
    public static int hive_permission_ok = 0x7f1203cb;
    public static int hive_permission_phone_desc = 0x7f1203cc;
    public static int hive_permission_phone_title = 0x7f1203cd;
    public static int hive_permission_read_phone_state = 0x7f1203ce;
    public static int hive_permission_remind_address = 0x7f1203cf;
    public static int hive_permission_request = 0x7f1203d0;
    public static int hive_permission_request1 = 0x7f1203d1;
    public static int hive_permission_request10 = 0x7f1203d2;
    public static int hive_permission_request11 = 0x7f1203d3;
    public static int hive_permission_request12 = 0x7f1203d4;
    public static int hive_permission_request13 = 0x7f1203d5;
    public static int hive_permission_request14 = 0x7f1203d6;
    public static int hive_permission_request15 = 0x7f1203d7;
    public static int hive_permission_request16 = 0x7f1203d8;
    public static int hive_permission_request17 = 0x7f1203d9;
    public static int hive_permission_request2 = 0x7f1203da;
    public static int hive_permission_request3 = 0x7f1203db;
    public static int hive_permission_request4 = 0x7f1203dc;
    public static int hive_permission_request5 = 0x7f1203dd;
    public static int hive_permission_request6 = 0x7f1203de;
    public static int hive_permission_request7 = 0x7f1203df;
    public static int hive_permission_request8 = 0x7f1203e0;
    public static int hive_permission_request9 = 0x7f1203e1;
    public static int hive_permission_request_allow = 0x7f1203e2;
    public static int hive_permission_request_contacts = 0x7f1203e3;
    public static int hive_permission_request_permission = 0x7f1203e4;
    public static int hive_permission_request_phone = 0x7f1203e5;
    public static int hive_permission_request_phone_contacts = 0x7f1203e6;
    public static int hive_permission_sensors_desc = 0x7f1203e7;
    public static int hive_permission_sensors_title = 0x7f1203e8;
    public static int hive_permission_settings = 0x7f1203e9;
    public static int hive_permission_skip = 0x7f1203ea;
    public static int hive_permission_sms_desc = 0x7f1203eb;
    public static int hive_permission_sms_title = 0x7f1203ec;
    public static int hive_permission_storage_desc = 0x7f1203ed;
    public static int hive_permission_storage_title = 0x7f1203ee;
    public static int hive_permission_ui_ok = 0x7f1203ef;
    public static int hive_permission_ui_title = 0x7f1203f0;
    public static int hive_permission_write_external_storage = 0x7f1203f1;
    public static int hive_remotelogging_validation_content = 0x7f12040a;
    public static int hive_remotelogging_validation_title = 0x7f12040b;
    public static int hive_social_allow_camera_album = 0x7f120413;
    public static int hive_social_back_to_game = 0x7f120414;
    public static int hive_social_check_name_dialog_message = 0x7f120415;
    public static int hive_social_check_name_dialog_no_btn_message = 0x7f120416;
    public static int hive_social_check_name_dialog_yes_btn_message = 0x7f120417;
    public static int hive_useragree_dialog_backkey = 0x7f120418;
    public static int hive_useragree_dialog_loading = 0x7f120419;
    public static int hive_useragree_dialog_msg = 0x7f12041a;
    public static int hive_useragree_dialog_quit = 0x7f12041b;
    public static int hive_useragree_dialog_retry = 0x7f12041c;
    public static int hive_useragree_dialog_title = 0x7f12041d;

    private string() {}
  }

  public static final class style {
    public static int HiveColorDark = 0x7f130111;
    public static int HiveColorLight = 0x7f130116;
    public static int HiveNonClearTheme = 0x7f13011b;
    public static int HiveTheme = 0x7f13011c;
    public static int Theme_Hive_AppCompat_Translucent = 0x7f1301ff;
    public static int closeButton = 0x7f130336;

    private style() {}
  }

  public static final class styleable {
    public static int HiveAnimationButton_OffAnimation = 0;
    public static int HiveAnimationButton_OnAnimation = 1;
    public static int HiveTextView_forceLineBreak = 0;
    public static int HiveTextView_syncLineHeight = 1;
    public static int[] HiveAnimationButton = {0x7f040002, 0x7f040003};
    public static int[] HiveTextView = {0x7f0401f8, 0x7f040445};
    public static int MaxHeightScrollView_maxHeight = 0;
    public static int[] MaxHeightScrollView = {0x7f04030f};
    public static int ShadowLayout_sl_cornerRadius = 0;
    public static int ShadowLayout_sl_dx = 1;
    public static int ShadowLayout_sl_dy = 2;
    public static int ShadowLayout_sl_shadowColor = 3;
    public static int ShadowLayout_sl_shadowRadius = 4;
    public static int[] ShadowLayout = {0x7f040404, 0x7f040405, 0x7f040406, 0x7f040407, 0x7f040408};

    private styleable() {}
  }
}
