package com.galvivo.promotion;

public final class R {
    private R() {
    }

    public static final class attr {
        public static int facebookIcVector1 = 2130969026;
        public static int facebookIcVector2 = 2130969027;
        public static int facebookMessengerIcVector1 = 2130969028;
        public static int facebookMessengerIcVector2 = 2130969029;
        public static int hivePromotionCustomReviewBodyTextColor = 2130969157;
        public static int hivePromotionCustomReviewButton = 2130969158;
        public static int hivePromotionCustomReviewLeftButton = 2130969159;
        public static int hivePromotionCustomReviewLeftButtonTextColor = 2130969160;
        public static int hivePromotionCustomReviewRightButton = 2130969161;
        public static int newsBannerFooterIcon = 2130969426;
        public static int newsBottomBarOutline = 2130969427;
        public static int newsBottomBarPlane = 2130969428;
        public static int newsCloseBtnVector1 = 2130969429;
        public static int newsCloseBtnVector2 = 2130969430;
        public static int newsCloseBtnVector3 = 2130969431;
        public static int newsCloseBtnVector4 = 2130969432;
        public static int newsForceOffBtnVectorIn = 2130969433;
        public static int newsForceOffBtnVectorOut = 2130969434;
        public static int newsForceOnBtnVectorIn = 2130969435;
        public static int newsForceOnBtnVectorOut = 2130969436;
        public static int newsMainOutline = 2130969437;
        public static int newsMainPage = 2130969438;
        public static int newsOffColor = 2130969439;
        public static int newsOnColor = 2130969440;
        public static int newsSubOutline = 2130969441;
        public static int newsSubPage = 2130969442;
        public static int newsTabBackground = 2130969443;
        public static int round = 2130969540;
        public static int xIcVector1 = 2130969846;
        public static int xIcVector2 = 2130969847;

        private attr() {
        }
    }

    public static final class bool {
        public static int com_galvivo_sdk_ui_is_portrait = 2131034114;
        public static int com_galvivo_sdk_ui_is_tablet = 2131034115;

        private bool() {
        }
    }

    public static final class color {
        public static int com_galvivo_sdk_promotion_banner_force_text_off_color = 2131099765;
        public static int com_galvivo_sdk_promotion_banner_force_text_on_color = 2131099766;
        public static int com_galvivo_sdk_promotion_banner_remain_time_text_color = 2131099767;
        public static int com_galvivo_sdk_promotion_banner_remain_time_title_text_color = 2131099768;
        public static int com_galvivo_sdk_promotion_dialog_background_color = 2131099769;
        public static int com_galvivo_sdk_promotion_news_activity_background_color = 2131099770;
        public static int com_galvivo_sdk_promotion_news_tab_item_off_color = 2131099771;
        public static int com_galvivo_sdk_promotion_news_tab_item_on_color = 2131099772;
        public static int hiveDarkNewsBottomBarOutline = 2131099882;
        public static int hiveDarkNewsBottomBarPlane = 2131099883;
        public static int hiveDarkNewsMainOutline = 2131099884;
        public static int hiveDarkNewsMainPage = 2131099885;
        public static int hiveDarkNewsSubOutline = 2131099886;
        public static int hiveDarkNewsSubPage = 2131099887;
        public static int hiveLightNewsBottomBarOutline = 2131099911;
        public static int hiveLightNewsBottomBarPlane = 2131099912;
        public static int hiveLightNewsMainOutline = 2131099913;
        public static int hiveLightNewsMainPage = 2131099914;
        public static int hiveLightNewsSubOutline = 2131099915;
        public static int hiveLightNewsSubPage = 2131099916;

        private color() {
        }
    }

    public static final class dimen {
        public static int com_galvivo_sdk_progress_max_bar_height = 2131165364;
        public static int com_galvivo_sdk_promotion_customview_v2_banner_bottom_height = 2131165365;
        public static int com_galvivo_sdk_promotion_customview_v2_banner_button_horizontal_margin = 2131165366;
        public static int com_galvivo_sdk_promotion_customview_v2_banner_button_margin = 2131165367;
        public static int com_galvivo_sdk_promotion_customview_v2_banner_button_width = 2131165368;
        public static int com_galvivo_sdk_promotion_customview_v2_banner_horizontal_margin = 2131165369;
        public static int com_galvivo_sdk_promotion_customview_v2_banner_vertical_margin = 2131165370;
        public static int com_galvivo_sdk_promotion_customview_v2_full_bottom_height = 2131165371;
        public static int com_galvivo_sdk_promotion_customview_v2_full_button_horizontal_margin = 2131165372;
        public static int com_galvivo_sdk_promotion_customview_v2_full_button_margin = 2131165373;
        public static int com_galvivo_sdk_promotion_customview_v2_full_button_width = 2131165374;
        public static int com_galvivo_sdk_promotion_customview_v2_full_progress_bar_height = 2131165375;
        public static int com_galvivo_sdk_promotion_review_popup_button_area_top_margin = 2131165376;
        public static int com_galvivo_sdk_promotion_review_popup_message_text_size = 2131165377;
        public static int com_galvivo_sdk_promotion_review_popup_message_top_margin = 2131165378;
        public static int com_galvivo_sdk_promotion_review_popup_title_line_spacing = 2131165379;
        public static int com_galvivo_sdk_promotion_review_popup_top_margin = 2131165380;
        public static int com_galvivo_sdk_ua_share_2btn_area_left_margin = 2131165408;
        public static int com_galvivo_sdk_ua_share_2btn_left_margin = 2131165409;
        public static int com_galvivo_sdk_ua_share_3btn_area_left_margin = 2131165410;
        public static int com_galvivo_sdk_ua_share_3btn_left_margin = 2131165411;
        public static int com_galvivo_sdk_ua_share_btn_area_top_margin = 2131165412;
        public static int com_galvivo_sdk_ua_share_btn_size = 2131165413;
        public static int com_galvivo_sdk_ua_share_popup_3btn_width = 2131165414;
        public static int com_galvivo_sdk_ua_share_popup_4btn_width = 2131165415;
        public static int com_galvivo_sdk_ua_share_popup_5btn_width = 2131165416;
        public static int com_galvivo_sdk_ua_share_popup_bottom_margin = 2131165417;
        public static int com_galvivo_sdk_ua_share_popup_middle_margin = 2131165418;
        public static int com_galvivo_sdk_ua_share_popup_title_text_size = 2131165419;
        public static int promotion_news_banner_footer_item_height_percent = 2131165830;
        public static int promotion_news_banner_frame_view_bottom_content_height_percent = 2131165831;
        public static int promotion_news_banner_frame_view_margin_start_end = 2131165832;
        public static int promotion_news_banner_frame_view_margin_top_bottom = 2131165833;
        public static int promotion_news_banner_item_badge_inner_icon_image_percent = 2131165834;
        public static int promotion_news_banner_item_badge_inner_text_font_size = 2131165835;
        public static int promotion_news_banner_item_badge_inner_text_percent = 2131165836;
        public static int promotion_news_banner_item_badge_margin_left_percent = 2131165837;
        public static int promotion_news_banner_item_gift_imageView_width_percent = 2131165838;
        public static int promotion_news_banner_item_height_percent = 2131165839;
        public static int promotion_news_banner_item_imageView_round_percent = 2131165840;
        public static int promotion_news_banner_item_margin = 2131165841;
        public static int promotion_news_banner_item_marginTop_percent = 2131165842;
        public static int promotion_news_force_layout_height_percent = 2131165843;
        public static int promotion_news_force_textView_height_percent = 2131165844;
        public static int promotion_news_frame_view_force_btn_size = 2131165845;
        public static int promotion_news_tab_item_badge_marginStart = 2131165846;
        public static int promotion_news_tab_item_badge_marginTop = 2131165847;
        public static int promotion_news_tab_item_badge_size = 2131165848;
        public static int promotion_news_tab_item_content_size = 2131165849;
        public static int promotion_news_tab_item_height_percent = 2131165850;
        public static int promotion_news_tab_item_icon_size = 2131165851;
        public static int promotion_news_tab_item_marginEnd = 2131165852;
        public static int promotion_news_tab_item_marginStart = 2131165853;
        public static int promotion_news_tab_item_marginTop = 2131165854;
        public static int promotion_news_tab_item_radius = 2131165855;
        public static int promotion_news_tab_item_text_min_size_percent = 2131165856;
        public static int promotion_news_tab_item_text_size_percent = 2131165857;
        public static int promotion_news_tab_item_text_spacing_percent = 2131165858;
        public static int promotion_news_tab_list_margin = 2131165859;
        public static int promotion_news_view_back_btn_margin = 2131165860;
        public static int promotion_news_view_back_btn_size = 2131165861;
        public static int promotion_news_view_close_btn_size = 2131165862;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int hive_progress_bar = 2131231258;
        public static int hive_promotion_btn_native_x = 2131231259;
        public static int hive_promotion_custom_review_left_button = 2131231260;
        public static int hive_promotion_custom_review_left_button_dark = 2131231261;
        public static int hive_promotion_custom_review_right_button = 2131231262;
        public static int hive_promotion_custom_review_right_button_dark = 2131231263;
        public static int hive_promotion_offerwall_btn_x = 2131231264;
        public static int hive_promotion_review_popup_btn_close = 2131231265;
        public static int hive_promotion_review_star = 2131231266;
        public static int promotion_1_box_check_d_flat = 2131231503;
        public static int promotion_1_box_check_s_flat = 2131231504;
        public static int promotion_banner_close_from_down_to_up = 2131231505;
        public static int promotion_banner_close_from_up_to_down = 2131231506;
        public static int promotion_banner_force_from_off_to_on = 2131231507;
        public static int promotion_banner_force_from_on_to_off = 2131231508;
        public static int promotion_banner_remain_time_layout = 2131231509;
        public static int promotion_banner_timer_vector = 2131231510;
        public static int promotion_custom_review_close_btn_dark = 2131231511;
        public static int promotion_custom_review_close_btn_light = 2131231512;
        public static int promotion_customview_btn_close_vector = 2131231513;
        public static int promotion_customview_btn_next_vector = 2131231514;
        public static int promotion_customview_btn_prev_vector = 2131231515;
        public static int promotion_customview_btn_refresh_vector = 2131231516;
        public static int promotion_customview_rounded_shape = 2131231517;
        public static int promotion_news_banner_badge_border = 2131231518;
        public static int promotion_news_banner_footer_icon = 2131231519;
        public static int promotion_news_banner_footer_icon_dark = 2131231520;
        public static int promotion_news_force_from_off_to_on = 2131231521;
        public static int promotion_news_force_from_on_to_off = 2131231522;
        public static int promotion_news_frame = 2131231523;
        public static int promotion_news_frame_close_from_down_to_up = 2131231524;
        public static int promotion_news_frame_close_from_up_to_down = 2131231525;
        public static int promotion_news_fullscreen_back_btn_from_down_to_up = 2131231526;
        public static int promotion_news_fullscreen_back_btn_from_up_to_down = 2131231527;
        public static int promotion_news_fullscreen_close_from_down_to_up = 2131231528;
        public static int promotion_news_fullscreen_close_from_up_to_down = 2131231529;
        public static int promotion_news_tab_item_background = 2131231530;
        public static int promotion_news_tab_item_background_dark = 2131231531;
        public static int promotion_news_tab_item_default_icon = 2131231532;
        public static int promotion_news_tab_item_overlay_background = 2131231533;
        public static int promotion_news_tab_item_overlay_background_land = 2131231534;
        public static int promotion_news_v2_back_btn = 2131231535;
        public static int promotion_news_v2_badge = 2131231536;
        public static int promotion_news_v2_badge_gift_icon = 2131231537;
        public static int promotion_news_v2_badge_time_icon = 2131231538;
        public static int promotion_news_v2_force_btn = 2131231539;
        public static int promotion_news_v2_frame_bottom = 2131231540;
        public static int promotion_news_v2_frame_close_btn = 2131231541;
        public static int promotion_news_v2_fullscreen_close_btn = 2131231542;
        public static int promotion_news_v2_gift_icon = 2131231543;
        public static int promotion_ua_share_btn_facebook = 2131231544;
        public static int promotion_ua_share_btn_kakao = 2131231545;
        public static int promotion_ua_share_btn_line = 2131231546;
        public static int promotion_ua_share_btn_messenger = 2131231547;
        public static int promotion_ua_share_btn_sms = 2131231548;
        public static int promotion_ua_share_btn_telegram = 2131231549;
        public static int promotion_ua_share_btn_url = 2131231550;
        public static int promotion_ua_share_btn_wechat = 2131231551;
        public static int promotion_ua_share_btn_whatsapp = 2131231552;
        public static int promotion_ua_share_btn_x = 2131231553;

        private drawable() {
        }
    }

    public static final class id {
        public static int back_imageView = 2131361928;
        public static int bannerItem_layout = 2131361930;
        public static int bodyTextView = 2131361942;
        public static int buttonLayout = 2131361960;
        public static int buttonSpace = 2131361962;
        public static int close_imageView = 2131361988;
        public static int close_image_space = 2131361989;
        public static int content = 2131362010;
        public static int contentLayout = 2131362011;
        public static int contentLayout_bottom = 2131362012;
        public static int contentLayout_marginBottom = 2131362013;
        public static int contentLayout_marginEnd = 2131362014;
        public static int contentLayout_marginStart = 2131362015;
        public static int contentLayout_marginTop = 2131362016;
        public static int contentLayout_round = 2131362017;
        public static int contentLayout_top = 2131362018;
        public static int contentViewLayout = 2131362020;
        public static int content_marginBottom = 2131362021;
        public static int content_marginEnd = 2131362022;
        public static int content_marginStart = 2131362023;
        public static int content_marginTop = 2131362024;
        public static int contents = 2131362025;
        public static int footerItem_layout = 2131362152;
        public static int forceBtn = 2131362153;
        public static int forceBtn_marginStart = 2131362154;
        public static int forceLayout = 2131362155;
        public static int forceTextView = 2131362156;
        public static int forceTextView_marginStart = 2131362157;
        public static int frameLayout = 2131362160;
        public static int frameLayout_frameLayout = 2131362161;
        public static int frameLayout_imageView = 2131362162;
        public static int frame_close_btn = 2131362163;
        public static int fullscreen_frameLayout = 2131362166;
        public static int hive_default_popup_dialog_close = 2131362213;
        public static int hive_default_popup_dialog_main_button = 2131362214;
        public static int hive_default_popup_dialog_message = 2131362215;
        public static int hive_default_popup_dialog_sub_button = 2131362216;
        public static int hive_default_popup_dialog_timer = 2131362217;
        public static int hive_default_popup_dialog_title = 2131362218;
        public static int hive_default_popup_scroll_view = 2131362219;
        public static int hive_default_popup_top_margin = 2131362220;
        public static int hive_promotion_review_popup_star = 2131362290;
        public static int imageView = 2131362317;
        public static int iv_close_button = 2131362332;
        public static int iv_promotion_view_full_close_button = 2131362333;
        public static int leftButton = 2131362340;
        public static int linearLayout = 2131362348;
        public static int news_frameView_layout = 2131362626;
        public static int popupLayout = 2131362662;
        public static int promotion_banner_remain_time_layout = 2131362676;
        public static int promotion_banner_remain_time_layout_padding_left = 2131362677;
        public static int promotion_banner_remain_time_layout_padding_right = 2131362678;
        public static int promotion_customview_v2_bg = 2131362679;
        public static int promotion_customview_v2_bottom = 2131362680;
        public static int promotion_customview_v2_btn_close = 2131362681;
        public static int promotion_customview_v2_btn_next = 2131362682;
        public static int promotion_customview_v2_btn_prev = 2131362683;
        public static int promotion_customview_v2_btn_refresh = 2131362684;
        public static int promotion_customview_v2_loadingbar = 2131362685;
        public static int promotion_customview_v2_root = 2131362686;
        public static int promotion_customview_v2_webview = 2131362687;
        public static int promotion_dialog = 2131362688;
        public static int promotion_news_banner_badge_marginBottom = 2131362689;
        public static int promotion_news_banner_badge_marginLeft = 2131362690;
        public static int promotion_news_banner_item_badge_icon_image = 2131362691;
        public static int promotion_news_banner_item_badge_inner_marginCenter = 2131362692;
        public static int promotion_news_banner_item_badge_inner_marginLeft = 2131362693;
        public static int promotion_news_banner_item_badge_inner_marginRight = 2131362694;
        public static int promotion_news_banner_item_badge_layout = 2131362695;
        public static int promotion_news_banner_item_badge_layout_background = 2131362696;
        public static int promotion_news_banner_item_badge_text = 2131362697;
        public static int promotion_news_banner_item_gift_imageView = 2131362698;
        public static int promotion_news_banner_item_imageView = 2131362699;
        public static int promotion_news_banner_item_imageView_marginBottom = 2131362700;
        public static int promotion_news_banner_item_imageView_marginEnd = 2131362701;
        public static int promotion_news_banner_item_imageView_marginStart = 2131362702;
        public static int promotion_news_banner_item_imageView_round = 2131362703;
        public static int promotion_news_banner_listView = 2131362704;
        public static int promotion_ua_root = 2131362705;
        public static int promotion_ua_share_bottom_body = 2131362706;
        public static int promotion_ua_share_bottom_body_row1 = 2131362707;
        public static int promotion_ua_share_bottom_body_row2 = 2131362708;
        public static int promotion_ua_share_bottom_body_row3 = 2131362709;
        public static int promotion_ua_share_btn_close_image = 2131362710;
        public static int promotion_ua_share_button = 2131362711;
        public static int promotion_ua_share_button_000 = 2131362712;
        public static int promotion_ua_share_textview_share = 2131362713;
        public static int promotion_view_banner_child_layout = 2131362714;
        public static int promotion_view_banner_child_layout_top = 2131362715;
        public static int promotion_view_banner_close_btn = 2131362716;
        public static int promotion_view_banner_force_btn = 2131362717;
        public static int promotion_view_banner_force_btn_margin_left = 2131362718;
        public static int promotion_view_banner_force_layout = 2131362719;
        public static int promotion_view_banner_force_textview = 2131362720;
        public static int promotion_view_banner_force_textview_margin_left = 2131362721;
        public static int promotion_view_banner_margin_bottom = 2131362722;
        public static int promotion_view_banner_margin_end = 2131362723;
        public static int promotion_view_banner_margin_start = 2131362724;
        public static int promotion_view_banner_margin_top = 2131362725;
        public static int promotion_view_banner_parent = 2131362726;
        public static int promotion_view_banner_root = 2131362727;
        public static int promotion_view_custom_imageview = 2131362728;
        public static int promotion_view_custom_webview = 2131362729;
        public static int promotion_view_footer_layout = 2131362730;
        public static int promotion_view_footer_layout_margin_bottom = 2131362731;
        public static int promotion_view_full_close_button = 2131362732;
        public static int promotion_view_full_loadingbar = 2131362733;
        public static int promotion_view_full_root = 2131362734;
        public static int promotion_view_full_webview = 2131362735;
        public static int promotion_view_spinner = 2131362736;
        public static int refreshButton = 2131362742;
        public static int remain_time_icon = 2131362743;
        public static int remain_time_textView = 2131362744;
        public static int remain_time_textView_margin_left = 2131362745;
        public static int remain_time_tile_textView_margin_left = 2131362746;
        public static int remain_time_title_textView = 2131362747;
        public static int rightButton = 2131362754;
        public static int rootLayout_paddingBottom = 2131362759;
        public static int root_layout = 2131362760;
        public static int rounded_corner = 2131362762;
        public static int tabItem_background = 2131362847;
        public static int tabItem_badge = 2131362848;
        public static int tabItem_badge_marginStart = 2131362849;
        public static int tabItem_badge_marginTop = 2131362850;
        public static int tabItem_icon = 2131362851;
        public static int tabItem_icon_marginEnd = 2131362852;
        public static int tabItem_icon_marginStart = 2131362853;
        public static int tabItem_icon_marginTop = 2131362854;
        public static int tabItem_layout = 2131362855;
        public static int tabItem_overlay_background = 2131362856;
        public static int tabItem_textView = 2131362857;
        public static int tabItem_textView_layout = 2131362858;
        public static int tabItem_textView_layout_marginEnd = 2131362859;
        public static int tabItem_textView_marginEnd = 2131362860;
        public static int tabLayout = 2131362861;
        public static int tabLayout_marginTop = 2131362862;
        public static int tabList = 2131362863;
        public static int titleTextView = 2131362905;
        public static int uiLayout = 2131362920;
        public static int uiLayout_marginBottom = 2131362921;
        public static int uiLayout_marginEnd = 2131362922;
        public static int uiLayout_marginStart = 2131362923;
        public static int uiLayout_marginTop = 2131362924;
        public static int vv_youtube = 2131362944;
        public static int webView = 2131362945;
        public static int youtube_control_dialog = 2131362958;
        public static int youtube_player_view = 2131362960;

        private id() {
        }
    }

    public static final class integer {
        public static int com_galvivo_sdk_promotion_customview_v2_banner_bottom_button_height = 2131427333;
        public static int com_galvivo_sdk_promotion_customview_v2_banner_bottom_vertical_margin = 2131427334;
        public static int com_galvivo_sdk_promotion_customview_v2_banner_button_center_space = 2131427335;
        public static int com_galvivo_sdk_promotion_customview_v2_banner_height = 2131427336;
        public static int com_galvivo_sdk_promotion_customview_v2_banner_progress_bar_bottom_margin = 2131427337;
        public static int com_galvivo_sdk_promotion_customview_v2_banner_progress_bar_height = 2131427338;
        public static int com_galvivo_sdk_promotion_customview_v2_banner_progress_bar_top_margin = 2131427339;
        public static int com_galvivo_sdk_promotion_customview_v2_banner_webview_height = 2131427340;
        public static int com_galvivo_sdk_promotion_customview_v2_banner_width = 2131427341;
        public static int com_galvivo_sdk_promotion_customview_v2_full_bottom_button_height = 2131427342;
        public static int com_galvivo_sdk_promotion_customview_v2_full_bottom_vertical_margin = 2131427343;
        public static int com_galvivo_sdk_promotion_customview_v2_full_button_center_space = 2131427344;
        public static int com_galvivo_sdk_promotion_customview_v2_full_webview_height = 2131427345;

        private integer() {
        }
    }

    public static final class layout {
        public static int activity_promotion_news_v2 = 2131558428;
        public static int hive_promotion_custom_review = 2131558522;
        public static int hive_promotion_custom_review_contents = 2131558523;
        public static int hive_promotion_review_popup = 2131558524;
        public static int news_banner_fragment = 2131558648;
        public static int news_frame_view = 2131558649;
        public static int news_v2_fullscreen_view = 2131558650;
        public static int news_web_fragment = 2131558651;
        public static int promotion_customview_v2_banner = 2131558684;
        public static int promotion_customview_v2_full = 2131558685;
        public static int promotion_dialog = 2131558686;
        public static int promotion_news_banner_footer_item = 2131558687;
        public static int promotion_news_banner_item = 2131558688;
        public static int promotion_news_tab_item = 2131558689;
        public static int promotion_ua_dialog = 2131558690;
        public static int promotion_ua_dialog_btn = 2131558691;
        public static int promotion_video_control_dialog = 2131558692;
        public static int promotion_video_sub = 2131558693;
        public static int promotion_view_banner = 2131558694;
        public static int promotion_view_frame = 2131558695;
        public static int promotion_view_full = 2131558696;
        public static int promotion_webvideo_main = 2131558697;

        private layout() {
        }
    }

    public static final class string {
        public static int hive_promotion_banner_remain_time_timer = 2131887090;
        public static int hive_promotion_banner_remain_time_title = 2131887091;
        public static int hive_promotion_custom_review_body = 2131887092;
        public static int hive_promotion_custom_review_button_left = 2131887093;
        public static int hive_promotion_custom_review_button_right = 2131887094;
        public static int hive_promotion_custom_review_title = 2131887095;
        public static int hive_promotion_in_progress = 2131887096;
        public static int hive_promotion_news_banner_item_badge = 2131887097;
        public static int hive_promotion_news_tab_item = 2131887098;
        public static int hive_promotion_review_button_left = 2131887099;
        public static int hive_promotion_review_button_right = 2131887100;
        public static int hive_promotion_review_time = 2131887101;
        public static int hive_promotion_share_clipboard = 2131887102;
        public static int hive_promotion_share_selectapp = 2131887103;
        public static int hive_promotion_share_title = 2131887104;
        public static int hive_promotion_style_banner = 2131887105;
        public static int hive_promotion_style_banner_dont_show_again_period_1 = 2131887106;
        public static int hive_promotion_style_banner_dont_show_again_period_2 = 2131887107;
        public static int hive_promotion_style_banner_dont_show_again_period_3 = 2131887108;
        public static int hive_promotion_style_banner_dont_show_again_period_4 = 2131887109;
        public static int hive_promotion_style_banner_dont_show_again_period_5 = 2131887110;
        public static int hive_promotion_style_banner_dont_show_again_period_6 = 2131887111;
        public static int hive_promotion_style_banner_dont_show_again_period_7 = 2131887112;
        public static int hive_promotion_ue_errordialog_message = 2131887113;
        public static int promotion_news_banner_footer_item_imageView_ratio = 2131887269;
        public static int promotion_news_banner_item_badge_inner_margin_center_ratio = 2131887270;
        public static int promotion_news_banner_item_badge_inner_margin_left_ratio = 2131887271;
        public static int promotion_news_banner_item_badge_inner_margin_right_ratio = 2131887272;
        public static int promotion_news_banner_item_badge_margin_bottom_ratio = 2131887273;
        public static int promotion_news_banner_item_margin_bottom_ratio = 2131887274;
        public static int promotion_news_frame_view_force_btn_marginStart = 2131887275;
        public static int promotion_news_frame_view_force_textView_marginStart = 2131887276;
        public static int promotion_news_tab_icon_marginEnd_ratio = 2131887277;
        public static int promotion_news_tab_icon_marginStart_ratio = 2131887278;
        public static int promotion_news_tab_item_paddingBottom = 2131887279;
        public static int promotion_news_tab_item_textView_marginEnd_ratio = 2131887280;

        private string() {
        }
    }

    public static final class style {
        public static int HiveColorDark_Promotion = 2131951892;
        public static int HiveColorLight_Promotion = 2131951897;
        public static int Theme_Hive_Promotion_News = 2131952128;

        private style() {
        }
    }

    public static final class styleable {
        public static int[] NewsColorStyle = {2130969439, 2130969440};
        public static int NewsColorStyle_newsOffColor = 0x00000000;
        public static int NewsColorStyle_newsOnColor = 0x00000001;
        public static int[] PromotionViewRoundedCorner = {2130969540};
        public static int PromotionViewRoundedCorner_round = 0x00000000;

        private styleable() {
        }
    }
}
