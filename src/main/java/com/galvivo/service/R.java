package com.galvivo.service;

public final class R {
    private R() {}


    public static final class dimen {
        private dimen() {}


        public static int com_galvivo_sdk_conflict_btn_height = 2131165310;


        public static int com_galvivo_sdk_conflict_font_16 = 2131165311;


        public static int com_galvivo_sdk_conflict_font_20 = 2131165312;


        public static int com_galvivo_sdk_conflict_popup_width = 2131165313;


        public static int com_galvivo_sdk_conflict_size_10 = 2131165314;


        public static int com_galvivo_sdk_conflict_size_20 = 2131165315;

    }


    public static final class drawable {
        private drawable() {}


        public static int auth_copyright_daldavel = 2131231004;


        public static int auth_copyright_daldavel_holdings = 2131231005;


        public static int auth_logo_daldavel = 2131231006;


        public static int auth_logo_daldavel_holdings = 2131231007;


        public static int auth_terms_btn_x = 2131231008;


        public static int auth_terms_logo_daldavel = 2131231010;


        public static int auth_terms_logo_daldavel_holdings = 2131231011;


        public static int hive_permission_oval = 2131231253;


        public static int hive_round_bottom_10_rad = 2131231271;


        public static int hive_round_top_10_rad = 2131231272;


        public static int ic_push_action_send = 2131231293;


        public static int ic_push_action_send_black = 2131231294;


        public static int social_hive_arrow_btn = 2131231554;


        public static int social_logo_hive = 2131231555;

    }


    public static final class id {
        private id() {}


        public static int closeButton = 2131361987;


        public static int hive_adult_confirm_close_btn = 2131362182;


        public static int hive_adult_confirm_goback_btn = 2131362183;


        public static int hive_adult_confirm_goback_deactive_btn = 2131362184;


        public static int hive_adult_confirm_webview = 2131362185;


        public static int hive_adult_confirm_webview_spinner = 2131362186;


        public static int hive_authv4_close_button = 2131363328;


        public static int hive_authv4_webview = 2131363329;


        public static int hive_authv4_webview_spinner = 2131363330;


        public static int hive_close_button = 2131362961;


        public static int hive_helper_conflict_dialog_main_button = 2131362274;


        public static int hive_helper_conflict_dialog_sub_button = 2131362275;


        public static int hive_helper_conflict_dialog_title = 2131362276;


        public static int hive_helper_conflict_scroll_view = 2131362277;


        public static int hive_permission_dialog_main_button = 2131362283;


        public static int hive_permission_dialog_message = 2131362284;


        public static int hive_permission_dialog_title = 2131362285;


        public static int hive_permission_scroll_content_linear = 2131362286;


        public static int hive_permission_scroll_view = 2131362287;


        public static int hive_permission_string_text_view = 2131362288;


        public static int hive_permission_top_margin = 2131362289;


        public static int hive_webview = 2131362304;


        public static int popup_button_area_layout = 2131362663;


        public static int popup_button_main_button = 2131362664;


        public static int progressBar = 2131362672;


        public static int social_BackToGame = 2131362809;


        public static int social_BackToGameArrow = 2131362810;


        public static int social_DialogBottomWebview = 2131362811;


        public static int social_DialogTopBar = 2131362812;


        public static int social_HiveSpinner = 2131362813;


        public static int social_HiveWebview = 2131362814;


        public static int social_dialog_root = 2131362815;


        public static int webView = 2131362945;

    }


    public static final class layout {
        private layout() {}


        public static int hive_authv4_adult_confirm_dialog = 2131558478;


        public static int hive_authv4_dialog = 2131558480;


        public static int hive_authv4_gamer_id_dialog = 2131558481;


        public static int hive_authv4_helper_conflict_view = 2131558482;


        public static int hive_authv4_social_dialog = 2131558485;


        public static int hive_authv4_terms_dialog = 2131558486;


        public static int hive_fullscreen_webview = 2131558519;


        public static int hive_permission_content = 2131558520;


        public static int hive_permission_popup = 2131558521;


        public static int social_dialog = 2131558702;

    }


    public static final class string {
        private string() {}


        public static int AgeLimit = 2131886080;


        public static int AnalyticsConsentModeCanceled = 2131886081;


        public static int AuthAgreementFail_DoExit = 2131886082;


        public static int AuthCanceled = 2131886083;


        public static int AuthDialogAlreadyUsing = 2131886084;


        public static int AuthHIVESocialLoginCancelled = 2131886085;


        public static int AuthInProgressInitialize = 2131886086;


        public static int AuthInProgressLoginLogout = 2131886087;


        public static int AuthInProgressRequestPermissionViewData = 2131886088;


        public static int AuthInvalidAccountSession = 2131886089;


        public static int AuthInvalidConfigurationXml = 2131886090;


        public static int AuthInvalidGuestSession = 2131886091;


        public static int AuthInvalidParamLoginType = 2131886092;


        public static int AuthInvalidParamSessionKey = 2131886093;


        public static int AuthInvalidParamVID = 2131886094;


        public static int AuthInvalidParamVIDList = 2131886095;


        public static int AuthInvalidSelectedAccountURL = 2131886096;


        public static int AuthInvalidSelectedVID = 2131886097;


        public static int AuthInvalidServerResponse = 2131886098;


        public static int AuthInvalidUser = 2131886099;


        public static int AuthJsonException = 2131886100;


        public static int AuthMaintenanceActionDefault_DoExit = 2131886101;


        public static int AuthMaintenanceActionDone = 2131886102;


        public static int AuthMaintenanceActionExit_DoExit = 2131886103;


        public static int AuthMaintenanceActionOpenURL_DoExit = 2131886104;


        public static int AuthMaintenanceTimeover_DoExit = 2131886105;


        public static int AuthNetworkErrorCheckMaintenance = 2131886106;


        public static int AuthNetworkErrorGuestLogin = 2131886107;


        public static int AuthNetworkErrorLoginCenterLogin = 2131886108;


        public static int AuthNetworkErrorLoginCenterSignOut = 2131886109;


        public static int AuthNetworkErrorProcessLoginType = 2131886110;


        public static int AuthNetworkErrorRequestAdultConfirm = 2131886111;


        public static int AuthNetworkErrorRequestPermissionViewData = 2131886112;


        public static int AuthNetworkErrorRequestUpdate = 2131886113;


        public static int AuthNetworkErrorShowLoginSelection = 2131886114;


        public static int AuthNotInitialized = 2131886115;


        public static int AuthOnRunningV4 = 2131886116;


        public static int AuthProviderMissingKey = 2131886117;


        public static int AuthResponseFailCheckMaintenance = 2131886118;


        public static int AuthResponseFailLogoutOnlyPGSConnectedUser = 2131886119;


        public static int AuthResponseFailMaintenanceDialog = 2131886120;


        public static int AuthServerResponseNotSuccessful = 2131886121;


        public static int AuthSkipPermissionView = 2131886122;


        public static int AuthUserCanceled = 2131886123;


        public static int AuthUserInBlacklist = 2131886124;


        public static int AuthUserInBlacklistActionDefault_DoExit = 2131886125;


        public static int AuthUserInBlacklistActionDone = 2131886126;


        public static int AuthUserInBlacklistActionExit_DoExit = 2131886127;


        public static int AuthUserInBlacklistActionOpenURL_DoExit = 2131886128;


        public static int AuthUserInBlacklistTimeover_DoExit = 2131886129;


        public static int AuthV4AgreementFailWithWebviewError_DoExit = 2131886130;


        public static int AuthV4AgreementFail_DoExit = 2131886131;


        public static int AuthV4AlreadyAuthorized = 2131886132;


        public static int AuthV4AppleCancel = 2131886133;


        public static int AuthV4AppleInProgress = 2131886134;


        public static int AuthV4AppleInProgressGameCenterVC = 2131886135;


        public static int AuthV4AppleLoginCancel = 2131886136;


        public static int AuthV4AppleNotSupported = 2131886137;


        public static int AuthV4AppleResponseError = 2131886138;


        public static int AuthV4AppleResponseFailLoadAchievements = 2131886139;


        public static int AuthV4AppleResponseFailLogin = 2131886140;


        public static int AuthV4AppleResponseFailReportAchievements = 2131886141;


        public static int AuthV4AppleResponseFailReportScore = 2131886142;


        public static int AuthV4AppleResponseFailResetAchievements = 2131886143;


        public static int AuthV4AppleTimeOut = 2131886144;


        public static int AuthV4CancelDialog = 2131886145;


        public static int AuthV4ConflictPlayer = 2131886146;


        public static int AuthV4ConflictPlayerHandlingFail = 2131886147;


        public static int AuthV4FacebookCancel = 2131886148;


        public static int AuthV4FacebookInvalidResponseData = 2131886149;


        public static int AuthV4FacebookNetworkError = 2131886150;


        public static int AuthV4FacebookNetworkErrorUploadProfile = 2131886151;


        public static int AuthV4FacebookResponseError = 2131886152;


        public static int AuthV4FacebookResponseFailGetFriends = 2131886153;


        public static int AuthV4FacebookResponseFailUploadProfile = 2131886154;


        public static int AuthV4FacebookUserCanceled = 2131886155;


        public static int AuthV4GoogleLoginCancel = 2131886156;


        public static int AuthV4GoogleLogout = 2131886157;


        public static int AuthV4GoogleNeedSignIn = 2131886158;


        public static int AuthV4GoogleNetworkError = 2131886159;


        public static int AuthV4GoogleNetworkErrorUploadProfile = 2131886160;


        public static int AuthV4GoogleNotSupported = 2131886161;


        public static int AuthV4GoogleResponseFailAchievementsIncrement = 2131886162;


        public static int AuthV4GoogleResponseFailAchievementsReveal = 2131886163;


        public static int AuthV4GoogleResponseFailAchievementsUnlock = 2131886164;


        public static int AuthV4GoogleResponseFailLeaderboardsSubmitScore = 2131886165;


        public static int AuthV4GoogleResponseFailLogin = 2131886166;


        public static int AuthV4GoogleResponseFailLogout = 2131886167;


        public static int AuthV4GoogleResponseFailShowAchievements = 2131886168;


        public static int AuthV4GoogleResponseFailShowLeaderboards = 2131886169;


        public static int AuthV4GoogleResponseFailUploadProfile = 2131886170;


        public static int AuthV4HIVECancel = 2131886171;


        public static int AuthV4HIVEDialogCancel = 2131886172;


        public static int AuthV4HIVEInProgress = 2131886173;


        public static int AuthV4HIVEInvalidParam = 2131886174;


        public static int AuthV4HIVENetworkError = 2131886175;


        public static int AuthV4HIVENetworkErrorUploadProfile = 2131886176;


        public static int AuthV4HIVEResponseError = 2131886177;


        public static int AuthV4HIVEResponseFailUploadProfile = 2131886178;


        public static int AuthV4HelperImplifiedLoginFail = 2131886179;


        public static int AuthV4HuaweiInProgress = 2131886180;


        public static int AuthV4HuaweiInvalidParam = 2131886181;


        public static int AuthV4HuaweiLoginCancel = 2131886182;


        public static int AuthV4HuaweiNetworkError = 2131886183;


        public static int AuthV4HuaweiNotInitialized = 2131886184;


        public static int AuthV4HuaweiResponseError = 2131886185;


        public static int AuthV4InProgress = 2131886186;


        public static int AuthV4InProgressAuthDialog = 2131886187;


        public static int AuthV4InProgressConnect = 2131886188;


        public static int AuthV4InProgressShowAchievements = 2131886189;


        public static int AuthV4InProgressShowLeaderboard = 2131886190;


        public static int AuthV4InProgressSignIn = 2131886191;


        public static int AuthV4InvalidCertification = 2131886192;


        public static int AuthV4InvalidConfigurationXml = 2131886193;


        public static int AuthV4InvalidConflictInfo = 2131886194;


        public static int AuthV4InvalidParam = 2131886195;


        public static int AuthV4InvalidParamDid = 2131886196;


        public static int AuthV4InvalidParamPlayerID = 2131886197;


        public static int AuthV4InvalidParamSelectedPlayerid = 2131886198;


        public static int AuthV4InvalidParamViewID = 2131886199;


        public static int AuthV4InvalidPlayeridList = 2131886200;


        public static int AuthV4InvalidProviderType = 2131886201;


        public static int AuthV4InvalidResponseData = 2131886202;


        public static int AuthV4InvalidSavedPlayerInfo = 2131886203;


        public static int AuthV4InvalidServerResponse = 2131886204;


        public static int AuthV4InvalidSession = 2131886205;


        public static int AuthV4InvalidSigninSelection = 2131886206;


        public static int AuthV4JsonException = 2131886207;


        public static int AuthV4LastProviderCantDisconnect = 2131886208;


        public static int AuthV4LineCancel = 2131886209;


        public static int AuthV4LineInvalidParam = 2131886210;


        public static int AuthV4LineNetworkError = 2131886211;


        public static int AuthV4LineResponseError = 2131886212;


        public static int AuthV4MaintenanceActionDefault_DoExit = 2131886213;


        public static int AuthV4MaintenanceActionDone = 2131886214;


        public static int AuthV4MaintenanceActionExit_DoExit = 2131886215;


        public static int AuthV4MaintenanceActionOpenURL_DoExit = 2131886216;


        public static int AuthV4MaintenanceTimeover_DoExit = 2131886217;


        public static int AuthV4MembershipNetworkError = 2131886218;


        public static int AuthV4MembershipResponseFail = 2131886219;


        public static int AuthV4NeedSignIn = 2131886220;


        public static int AuthV4NetworkError = 2131886221;


        public static int AuthV4NetworkErrorSigninGuest = 2131886222;


        public static int AuthV4NotInitialized = 2131886223;


        public static int AuthV4NotRegisteredDevice = 2131886224;


        public static int AuthV4NotSupportedProviderType = 2131886225;


        public static int AuthV4OnRunningV1 = 2131886226;


        public static int AuthV4PlayerChange = 2131886227;


        public static int AuthV4PlayerResolved = 2131886228;


        public static int AuthV4ProfileNetworkError = 2131886229;


        public static int AuthV4ProfileResponseFail = 2131886230;


        public static int AuthV4ProviderAlreadyConnected = 2131886231;


        public static int AuthV4ProviderAlreadyDisconnected = 2131886232;


        public static int AuthV4ProviderLoginCancel = 2131886233;


        public static int AuthV4ProviderLoginError = 2131886234;


        public static int AuthV4ProviderLogoutError = 2131886235;


        public static int AuthV4ProviderMissingKey = 2131886236;


        public static int AuthV4ProviderNotSupportGetFriends = 2131886237;


        public static int AuthV4ProviderNotSupportedMyInquiry = 2131886238;


        public static int AuthV4QQCancel = 2131886239;


        public static int AuthV4QQCancelLogin = 2131886240;


        public static int AuthV4QQCancelUploadProfile = 2131886241;


        public static int AuthV4QQInProgress = 2131886242;


        public static int AuthV4QQInProgressLoginLogout = 2131886243;


        public static int AuthV4QQInvalidParam = 2131886244;


        public static int AuthV4QQInvalidResponseData = 2131886245;


        public static int AuthV4QQNetworkError = 2131886246;


        public static int AuthV4QQNetworkErrorUploadProfile = 2131886247;


        public static int AuthV4QQNotInitialized = 2131886248;


        public static int AuthV4QQResponseError = 2131886249;


        public static int AuthV4QQResponseFailLogin = 2131886250;


        public static int AuthV4QQResponseFailLogout = 2131886251;


        public static int AuthV4QQResponseFailUploadProfile = 2131886252;


        public static int AuthV4ResponseFailCheckProvider = 2131886253;


        public static int AuthV4ResponseFailGetFriendList = 2131886254;


        public static int AuthV4ResponseFailProviderUserID = 2131886255;


        public static int AuthV4ResponseFailSelectedPlayerID = 2131886256;


        public static int AuthV4ResponseFailSigninGuest = 2131886257;


        public static int AuthV4ResponseFailSigninProvider = 2131886258;


        public static int AuthV4ResponseFailSocialDialog = 2131886259;


        public static int AuthV4ServerResponseError = 2131886260;


        public static int AuthV4ServiceShutdown = 2131886261;


        public static int AuthV4SessionExist = 2131886262;


        public static int AuthV4SessionNotExist = 2131886263;


        public static int AuthV4SessionProcessingFail = 2131886264;


        public static int AuthV4SignOutNotAllowGuestLogout = 2131886265;


        public static int AuthV4SigninFirst = 2131886266;


        public static int AuthV4SkipPermissionView = 2131886267;


        public static int AuthV4UserInBlacklist = 2131886268;


        public static int AuthV4VKCancel = 2131886269;


        public static int AuthV4VKCancelLogin = 2131886270;


        public static int AuthV4VKInProgress = 2131886271;


        public static int AuthV4VKInvalidParam = 2131886272;


        public static int AuthV4VKInvalidParamSDK = 2131886273;


        public static int AuthV4VKInvalidSession = 2131886274;


        public static int AuthV4VKNetworkError = 2131886275;


        public static int AuthV4VKNetworkErrorUploadProfile = 2131886276;


        public static int AuthV4VKNotInitialized = 2131886277;


        public static int AuthV4VKResponseError = 2131886278;


        public static int AuthV4VKResponseFailGetFriends = 2131886279;


        public static int AuthV4VKResponseFailLogin = 2131886280;


        public static int AuthV4VKResponseFailLogout = 2131886281;


        public static int AuthV4VKResponseFailUploadProfile = 2131886282;


        public static int AuthV4VKTokenResponseError = 2131886283;


        public static int AuthV4WebviewDialogError = 2131886284;


        public static int AuthV4WechatInProgress = 2131886285;


        public static int AuthV4WechatInProgressLoginLogout = 2131886286;


        public static int AuthV4WechatInvalidAppKey = 2131886287;


        public static int AuthV4WechatInvalidResponseData = 2131886288;


        public static int AuthV4WechatLoginCancel = 2131886289;


        public static int AuthV4WechatNetworkError = 2131886290;


        public static int AuthV4WechatNetworkErrorLogin = 2131886291;


        public static int AuthV4WechatNetworkErrorUserInfo = 2131886292;


        public static int AuthV4WechatNotSupportedRequest = 2131886293;


        public static int AuthV4WechatResponseError = 2131886294;


        public static int AuthV4WechatResponseFail = 2131886295;


        public static int AuthV4WechatResponseFailLogin = 2131886296;


        public static int AuthV4WechatResponseFailUserInfo = 2131886297;


        public static int AuthV4WeverseInProgressLoginLogout = 2131886298;


        public static int AuthV4WeverseLoginCancel = 2131886299;


        public static int AuthV4WeverseNetworkError = 2131886300;


        public static int AuthV4WeverseNotSupported = 2131886301;


        public static int AuthV4WeverseResponseError = 2131886302;


        public static int AuthV4WeverseResponseFailLogin = 2131886303;


        public static int ChatInvalidParam = 2131886304;


        public static int ChatNeedSignIn = 2131886305;


        public static int ChatNotConnected = 2131886306;


        public static int ChatResponseError = 2131886307;


        public static int CommonHTTPConnectionException = 2131886308;


        public static int CommonHTTPConnectionOpenException = 2131886309;


        public static int CommonHTTPContentEncodingNotSupported = 2131886310;


        public static int CommonHTTPDecryptionFailed = 2131886311;


        public static int CommonHTTPGzipDecodeFailed = 2131886312;


        public static int CommonHTTPInvalidBody = 2131886313;


        public static int CommonHTTPInvalidJSON = 2131886314;


        public static int CommonHTTPInvalidURL = 2131886315;


        public static int CommonHTTPInvalidURLRequest = 2131886316;


        public static int CommonHTTPNetworkError = 2131886317;


        public static int CommonHTTPResponseException = 2131886318;


        public static int CommonInProgress = 2131886319;


        public static int CommonLibraryMissing = 2131886320;


        public static int CommonNotSupported = 2131886321;


        public static int CommonUnknown = 2131886322;


        public static int DataStoreDisabled = 2131886324;


        public static int DataStoreGameIsBeingInspected = 2131886325;


        public static int DataStoreInvalidParam = 2131886326;


        public static int DataStoreNeedSignIn = 2131886327;


        public static int DataStoreNotExistColumn = 2131886328;


        public static int DataStoreNotExistKey = 2131886329;


        public static int DataStoreNotExistPublicKey = 2131886330;


        public static int DataStoreNotInitialized = 2131886331;


        public static int DataStoreResponseError = 2131886332;


        public static int IAPAlreadyInInitialize = 2131886338;


        public static int IAPAppStoreError = 2131886339;


        public static int IAPAppStoreResponseEmpty = 2131886340;


        public static int IAPAppleReceiptNotConnected = 2131886341;


        public static int IAPBadgeParamJsonException = 2131886342;


        public static int IAPBlockedUser = 2131886343;


        public static int IAPCancelPayment = 2131886344;


        public static int IAPCannotFindGamePID = 2131886345;


        public static int IAPDialogActionDefault_DoExit = 2131886346;


        public static int IAPDialogActionDone = 2131886347;


        public static int IAPDialogActionExit_DoExit = 2131886348;


        public static int IAPDialogActionOpenURL_DoExit = 2131886349;


        public static int IAPDialogTimeover_DoExit = 2131886350;


        public static int IAPEmptyMarketPID = 2131886351;


        public static int IAPEmptyMarketURL = 2131886352;


        public static int IAPEmptyProduct = 2131886353;


        public static int IAPEmptyTransaction = 2131886354;


        public static int IAPFailCreateSKPayment = 2131886355;


        public static int IAPFailMarketInitialize = 2131886356;


        public static int IAPFailPayment = 2131886357;


        public static int IAPFailRestore = 2131886358;


        public static int IAPInProgressCheckPromotePurchase = 2131886359;


        public static int IAPInProgressConnectingAppStore = 2131886360;


        public static int IAPInProgressMarketSelection = 2131886361;


        public static int IAPInProgressPurchasing = 2131886362;


        public static int IAPInProgressRestoring = 2131886363;


        public static int IAPInitializeMarketListIsEmpty = 2131886364;


        public static int IAPInitializeMarketURLISEmpty = 2131886365;


        public static int IAPInvalidMarketPID = 2131886366;


        public static int IAPInvalidParamEmptyMarketPID = 2131886367;


        public static int IAPInvalidParamLocationCode = 2131886368;


        public static int IAPLebiBalanceNetworkError = 2131886369;


        public static int IAPLebiBalanceParamJsonException = 2131886370;


        public static int IAPLebiInitializeJsonException = 2131886371;


        public static int IAPLebiInitializeNetworkError = 2131886372;


        public static int IAPLebiInternalRequestException = 2131886373;


        public static int IAPLebiPostException = 2131886374;


        public static int IAPLebiPurchaseJsonException = 2131886375;


        public static int IAPLebiPurchaseNetworkError = 2131886376;


        public static int IAPLebiRestoreNetworkError = 2131886377;


        public static int IAPLebiVerifyOrderJsonException = 2131886378;


        public static int IAPLebiVerifyOrderNetworkError = 2131886379;


        public static int IAPMarketNotSupportedAPI = 2131886380;


        public static int IAPNeedLogin = 2131886381;


        public static int IAPNeedRestore = 2131886382;


        public static int IAPNeedShopInitialize = 2131886383;


        public static int IAPNetworkError = 2131886384;


        public static int IAPNetworkJsonException = 2131886385;


        public static int IAPNotInitialize = 2131886386;


        public static int IAPNotSelectedMarket = 2131886387;


        public static int IAPNotSupportedMarket = 2131886388;


        public static int IAPNotSupportedOSVersion = 2131886389;


        public static int IAPNothingToRestore = 2131886390;


        public static int IAPOneStoreInvalidRequestID = 2131886391;


        public static int IAPOneStoreNetworkInvalidError = 2131886392;


        public static int IAPOneStoreNetworkNullError = 2131886393;


        public static int IAPOneStoreProductInfoError = 2131886394;


        public static int IAPOneStoreProductListEmpty = 2131886395;


        public static int IAPOneStoreProductNetworkError = 2131886396;


        public static int IAPOneStorePurchaseError = 2131886397;


        public static int IAPPlayStoreLaunchPurchaseFlowException = 2131886398;


        public static int IAPPlayStorePending = 2131886399;


        public static int IAPPlayStoreQueryInventoryFail = 2131886400;


        public static int IAPPlayStoreSetupFail = 2131886401;


        public static int IAPProductNotExist = 2131886402;


        public static int IAPPromoCodeAlreadyUsed = 2131886403;


        public static int IAPPromoCodeMatchMultiMarketPID = 2131886404;


        public static int IAPPromoCodeNotMatchMarketPID = 2131886405;


        public static int IAPPurchaseParamJsonException = 2131886406;


        public static int IAPResponseError = 2131886407;


        public static int IAPRestrictPayments = 2131886408;


        public static int IAPServerDefaultError = 2131886409;


        public static int IAPShopInfoParamJsonException = 2131886410;


        public static int IAPV4AppStoreError = 2131886411;


        public static int IAPV4AppStoreResponseEmpty = 2131886412;


        public static int IAPV4CancelMarketSelect = 2131886413;


        public static int IAPV4CancelPayment = 2131886414;


        public static int IAPV4EmptyMarketList = 2131886415;


        public static int IAPV4EmptyMarketURL = 2131886416;


        public static int IAPV4EmptyParamMarketPID = 2131886417;


        public static int IAPV4EmptyProductList = 2131886418;


        public static int IAPV4FailCreateSKPayment = 2131886419;


        public static int IAPV4FailMarketConnect = 2131886420;


        public static int IAPV4FailPayment = 2131886421;


        public static int IAPV4FailToConvertNSSet = 2131886422;


        public static int IAPV4FailToRestore = 2131886423;


        public static int IAPV4FinishMarketPidEmpty = 2131886424;


        public static int IAPV4InProgressCheckPromote = 2131886425;


        public static int IAPV4InProgressConnectAppStore = 2131886426;


        public static int IAPV4InProgressMarketConnect = 2131886427;


        public static int IAPV4InProgressMarketSelect = 2131886428;


        public static int IAPV4InProgressPurchasing = 2131886429;


        public static int IAPV4InProgressRestoring = 2131886430;


        public static int IAPV4InvalidLogType = 2131886431;


        public static int IAPV4LebiBalanceNetworkError = 2131886432;


        public static int IAPV4LebiBalanceParamJsonException = 2131886433;


        public static int IAPV4LebiCancel = 2131886434;


        public static int IAPV4LebiFinishFail = 2131886435;


        public static int IAPV4LebiInitializeJsonException = 2131886436;


        public static int IAPV4LebiInitializeNetworkError = 2131886437;


        public static int IAPV4LebiInternalRequestException = 2131886438;


        public static int IAPV4LebiPostException = 2131886439;


        public static int IAPV4LebiPurchaseJsonException = 2131886440;


        public static int IAPV4LebiPurchaseNetworkError = 2131886441;


        public static int IAPV4LebiRestoreNetworkError = 2131886442;


        public static int IAPV4LebiVerifyOrderJsonException = 2131886443;


        public static int IAPV4LebiVerifyOrderNetworkError = 2131886444;


        public static int IAPV4MarketNotSupportedAPI = 2131886445;


        public static int IAPV4MarketPidListEmptyInIAPServer = 2131886446;


        public static int IAPV4NeedMarketConnect = 2131886447;


        public static int IAPV4NeedRestore = 2131886448;


        public static int IAPV4NeedSignIn = 2131886449;


        public static int IAPV4NetworkError = 2131886450;


        public static int IAPV4NotInitialize = 2131886451;


        public static int IAPV4NotSupportedMarket = 2131886452;


        public static int IAPV4NothingToRestore = 2131886453;


        public static int IAPV4OneStoreCancelPayment = 2131886454;


        public static int IAPV4OneStoreError = 2131886455;


        public static int IAPV4OneStoreException = 2131886456;


        public static int IAPV4OneStoreFailPayment = 2131886457;


        public static int IAPV4OneStoreFinishFail = 2131886458;


        public static int IAPV4OneStoreInvalidParam = 2131886459;


        public static int IAPV4OneStoreInvalidResponseData = 2131886460;


        public static int IAPV4OneStoreNeedRestore = 2131886461;


        public static int IAPV4OneStoreNeedSignIn = 2131886462;


        public static int IAPV4OneStoreNetworkError = 2131886463;


        public static int IAPV4OneStoreNothingToRestore = 2131886464;


        public static int IAPV4OneStoreProductNotExist = 2131886465;


        public static int IAPV4OneStoreRefund = 2131886466;


        public static int IAPV4OneStoreResponseError = 2131886467;


        public static int IAPV4OneStoreUnablePayment = 2131886468;


        public static int IAPV4OneStoreV5NeedUpdateException = 2131886469;


        public static int IAPV4OneStoreV5RemoteException = 2131886470;


        public static int IAPV4OneStoreV5SecurityException = 2131886471;


        public static int IAPV4PendingPurchase = 2131886472;


        public static int IAPV4PlayStoreFinishFail = 2131886473;


        public static int IAPV4PlayStoreLaunchPurchaseFlowException = 2131886474;


        public static int IAPV4PlayStoreQueryInventoryFail = 2131886475;


        public static int IAPV4PlayStoreSetupFail = 2131886476;


        public static int IAPV4ProductInfoJsonException = 2131886477;


        public static int IAPV4ProductNotExist = 2131886478;


        public static int IAPV4ProductNotExistInIAPServer = 2131886479;


        public static int IAPV4ProductNotExsitInAppStore = 2131886480;


        public static int IAPV4PromoteMarketPidEmpty = 2131886481;


        public static int IAPV4PurchaseParamJsonException = 2131886482;


        public static int IAPV4RequestMarketJsonException = 2131886483;


        public static int IAPV4RequestProductJsonException = 2131886484;


        public static int IAPV4ResponseError = 2131886485;


        public static int IAPV4RestrictPayments = 2131886486;


        public static int IAPV4ServerResponseError = 2131886487;


        public static int MatchMakingNeedSignIn = 2131886488;


        public static int MatchMakingNotInitialized = 2131886489;


        public static int MatchMakingResponseError = 2131886490;


        public static int PlatformHelperEmptyPermissions = 2131886491;


        public static int PlatformHelperInvalidParam = 2131886492;


        public static int PlatformHelperNotSupported = 2131886493;


        public static int PromotionAlreadyShowing = 2131886494;


        public static int PromotionCancelPlayback = 2131886495;


        public static int PromotionFinishPlayback = 2131886496;


        public static int PromotionInvalidResponseData = 2131886497;


        public static int PromotionNetworkError = 2131886498;


        public static int PromotionNetworkErrorShowCustomContents = 2131886499;


        public static int PromotionNetworkErrorShowOfferwall = 2131886500;


        public static int PromotionNotInitialized = 2131886501;


        public static int PromotionResponseFailGetViewInfo = 2131886502;


        public static int PromotionServerResponseError = 2131886503;


        public static int PromotionShareFailed = 2131886504;


        public static int PromotionShowDialogFail = 2131886505;


        public static int PromotionStartPlayback = 2131886506;


        public static int PromotionYTPlayerError = 2131886507;


        public static int PushAgeGateUnder13 = 2131886508;


        public static int PushInvalidParamLocalPush = 2131886509;


        public static int PushInvalidParamRemotePush = 2131886510;


        public static int PushInvalidResponseData = 2131886511;


        public static int PushNeedSignIn = 2131886512;


        public static int PushNetworkError = 2131886513;


        public static int PushNotInitialized = 2131886514;


        public static int PushServerResponseError = 2131886515;


        public static int SocialCancelDismissDialog = 2131886516;


        public static int SocialFacebookCancelGetFriends = 2131886517;


        public static int SocialFacebookCancelGetProfile = 2131886518;


        public static int SocialFacebookCancelPost = 2131886519;


        public static int SocialFacebookCancelSendMessage = 2131886520;


        public static int SocialFacebookCancelShowInvitation = 2131886521;


        public static int SocialFacebookException = 2131886522;


        public static int SocialFacebookInvalidParamPost = 2131886523;


        public static int SocialFacebookMessageDialogShowFail = 2131886524;


        public static int SocialFacebookNotInitialized = 2131886525;


        public static int SocialFacebookOperationException = 2131886526;


        public static int SocialFacebookPostDialogShowFail = 2131886527;


        public static int SocialFacebookResponseFailGetFriends = 2131886528;


        public static int SocialFacebookResponseFailGetProfile = 2131886529;


        public static int SocialFacebookResponseFailPost = 2131886530;


        public static int SocialFacebookResponseFailSendMessage = 2131886531;


        public static int SocialFacebookResponseFailShowInvitation = 2131886532;


        public static int SocialFacebookSendInvitationCancelled = 2131886533;


        public static int SocialFacebookSendInvitationFail = 2131886534;


        public static int SocialFacebookServiceException = 2131886535;


        public static int SocialFacebookShareCancelled = 2131886536;


        public static int SocialFacebookShareFail = 2131886537;


        public static int SocialGoogleCancelConnect = 2131886538;


        public static int SocialGoogleCancelGetProfile = 2131886539;


        public static int SocialGoogleInProgressConnect = 2131886540;


        public static int SocialGoogleNetworkErrorUpdateServerFlag = 2131886541;


        public static int SocialGoogleNotInitialized = 2131886542;


        public static int SocialGoogleResponseFailConnect = 2131886543;


        public static int SocialGoogleResponseFailGetProfile = 2131886544;


        public static int SocialGoogleResponseFailUpdateServerFlag = 2131886545;


        public static int SocialHIVEInProgressSocialDialog = 2131886546;


        public static int SocialHIVEInvalidParamContentSendMessage = 2131886547;


        public static int SocialHIVEInvalidParamFriendType = 2131886548;


        public static int SocialHIVEInvalidParamGetProfiles = 2131886549;


        public static int SocialHIVEInvalidParamReceiptSendMessage = 2131886550;


        public static int SocialHIVEInvalidParamSendInvitationMessage = 2131886551;


        public static int SocialHIVEInvalidParamSendMessage = 2131886552;


        public static int SocialHIVEInvalidParamSetMyProfile = 2131886553;


        public static int SocialHIVEInvalidParamUID = 2131886554;


        public static int SocialHIVEInvalidParamVID = 2131886555;


        public static int SocialHIVEInvalidSession = 2131886556;


        public static int SocialHIVENetworkErrorGetBadgeInfo = 2131886557;


        public static int SocialHIVENetworkErrorGetFriends = 2131886558;


        public static int SocialHIVENetworkErrorGetMyProfile = 2131886559;


        public static int SocialHIVENetworkErrorGetUIDByVIDList = 2131886560;


        public static int SocialHIVENetworkErrorGetVIDByUIDList = 2131886561;


        public static int SocialHIVENetworkErrorSendInvitationMessage = 2131886562;


        public static int SocialHIVENetworkErrorSendMessage = 2131886563;


        public static int SocialHIVENetworkErrorSetMyProfile = 2131886564;


        public static int SocialHIVENotInitialized = 2131886565;


        public static int SocialHIVEResponseFail = 2131886566;


        public static int SocialHIVEResponseFailDialogWebView = 2131886567;


        public static int SocialHIVEResponseFailGetBadgeInfo = 2131886568;


        public static int SocialHIVEResponseFailGetFriends = 2131886569;


        public static int SocialHIVEResponseFailGetMyProfile = 2131886570;


        public static int SocialHIVEResponseFailGetPictureFromCamera = 2131886571;


        public static int SocialHIVEResponseFailGetPictureFromGallery = 2131886572;


        public static int SocialHIVEResponseFailGetProfiles = 2131886573;


        public static int SocialHIVEResponseFailGetUID = 2131886574;


        public static int SocialHIVEResponseFailGetVID = 2131886575;


        public static int SocialHIVEResponseFailInvalidUIDList = 2131886576;


        public static int SocialHIVEResponseFailInvalidVIDList = 2131886577;


        public static int SocialHIVEResponseFailSendMessage = 2131886578;


        public static int SocialHIVEResponseFailSetMyProfile = 2131886579;


        public static int SocialHIVEResponseFailSocialDialog = 2131886580;


        public static int SocialHIVESocialDialogClosed = 2131886581;


        public static int SocialInvalidParam = 2131886582;


        public static int SocialResponseFailDismissDialog = 2131886583;


        public static int Success = 2131886584;


        public static int TestError = 2131886585;


        public static int TestWithNSDictionary = 2131886586;


        public static int TestWithNSError = 2131886587;


        public static int TestWithNSString = 2131886588;


        public static int UserEngagementAlreadySetReady = 2131886589;


        public static int UserEngagementEmptyCouponId = 2131886590;


        public static int UserEngagementEmptyMarketPid = 2131886591;


        public static int UserEngagementHandlerNotRegistered = 2131886592;


        public static int UserEngagementListenerNotRegistered = 2131886593;


        public static int UserEngagementNotLogined = 2131886594;


        public static int UserEngagementResponseFail = 2131886595;


        public static int hive_iapv4_pg_payment = 2131887019;

    }


    public static final class xml {
        private xml() {}


        public static int provider_paths = 2132082697;

    }

}
