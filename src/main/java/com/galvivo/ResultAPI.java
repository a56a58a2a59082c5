/*
 * Carries one SDK call's outcome as an unchanging set of three values: a numeric errorCode, a Code
 * naming the cause, and a message. Every constructor hands off to the three-argument one, which
 * replaces a null code or message. Success is decided by errorCode alone, never by code. Nested
 * classes hold the store's own error numbers and the Code enum, whose constants carry fixed
 * numbers grouped by SDK area. toJson and toString render the three fields in the same way.
 */
package com.galvivo;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Result of an SDK call, handed to every listener.
 * errorCode is the numeric result: 0 is success, a negative number tells the kind of failure
 * (for example -1 invalid parameter, -5 network, -6 cancelled, -7 not initialized, -8 server
 * response, -9 session, -13 module missing). code names the exact cause.
 * Written in Java so that Kotlin callers can use both isSuccess and isSuccess().
 */
public class ResultAPI implements Serializable {

    /**
     * A fixed serialVersionUID replaces the one Java would compute from the class shape. Without
     * it, any edit to the class could make earlier serialized results fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    /** Start value of an int field that was never set. */
    public static final int INITIALIZED_INT_VALUE = Integer.MIN_VALUE;

    /**
     * -98 and -99 are errorCode values, not Code values. The (Code, String) constructor assigns
     * -99 to every code except Success, and no constructor assigns -98 on its own.
     */
    public static final int RESULT_INTERNAL_ERROR = -98;
    public static final int RESULT_COMMON_UNKNOWN = -99;
    /**
     * This shares the number -8 with the server-response kind of failure, so a check of errorCode
     * alone cannot tell the two apart.
     */
    public static final int RESULT_AUTHV4_RESOLVE_CONFLICT_FAIL = -8;

    /** errorCode values reported by the store market code. */
    public static final class IAPV4Error {
        /**
         * These small positive numbers are separate from the Code numbers. For example,
         * EMPTY_PARAM_SUBSCRIPTION_PID is 1 while Code.IAPV4EmptyParamSubscriptionPID is 4005, so
         * do not compare one against the other.
         */
        public static final int SUCCESS = 0;
        public static final int EMPTY_PARAM_SUBSCRIPTION_PID = 1;
        public static final int NO_RESTORE_PRODUCT = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int FEATURE_NOT_SUPPORTED = 4;
        public static final int ITEM_UNAVAILABLE = 5;
        public static final int FAIL_GET_ITEM_LIST = 6;
        public static final int FAIL_PRODUCT_ACKNOWLEDGE = 7;
        public static final int FAIL_QUERY_PURCHASE_HISTORY_ASYNC = 8;

        /**
         * The private constructor keeps this class a holder of constants that is never
         * instantiated.
         */
        private IAPV4Error() {
        }
    }

    /**
     * Exact cause of a result. Each code has its own number (value), grouped by area.
     */
    public enum Code {
        // General results. RefundUser is the server error_code 2300 that callers compare with it.
        Success(0),
        /**
         * The int constructor picks Fail for every non-zero errorCode, so Fail alone does not name
         * a specific cause.
         */
        Fail(1),
        NotInitialized(2),
        AgeLimit(3),
        RealNameVerification(4),
        /**
         * 2300 falls in the 2000s, which no area uses, so keeping the server's number does not
         * collide with any area range.
         */
        RefundUser(2300),

        // Common: 100+
        CommonLibraryMissing(100),
        /**
         * The three-argument constructor also substitutes this code for a null code.
         */
        CommonUnknown(101),

        // Auth: 1000+
        AuthAgreementFail_DoExit(1000),
        AuthBlacklistAccount(1001),
        AuthCanceled(1002),
        AuthHIVESocialLoginCancelled(1003),
        AuthInProgressInitialize(1004),
        AuthInProgressLoginLogout(1005),
        AuthInProgressRequestPermissionViewData(1006),
        AuthInvalidAccountSession(1007),
        AuthInvalidConfigurationXml(1008),
        AuthInvalidGuestSession(1009),
        AuthInvalidParamLoginType(1010),
        AuthInvalidParamSessionKey(1011),
        AuthInvalidParamVID(1012),
        AuthInvalidSelectedAccountURL(1013),
        AuthInvalidSelectedVID(1014),
        AuthInvalidServerResponse(1015),
        AuthInvalidUser(1016),
        AuthJsonException(1017),
        AuthMaintenanceActionDefault_DoExit(1018),
        AuthMaintenanceActionDone(1019),
        AuthMaintenanceActionExit_DoExit(1020),
        AuthMaintenanceActionOpenURL_DoExit(1021),
        AuthMaintenanceTimeover_DoExit(1022),
        AuthNetworkErrorCheckMaintenance(1023),
        AuthNetworkErrorGuestLogin(1024),
        AuthNetworkErrorInitialize(1025),
        AuthNetworkErrorLoginCenterLogin(1026),
        AuthNetworkErrorLoginCenterSignOut(1027),
        AuthNetworkErrorProcessLoginType(1028),
        AuthNetworkErrorRequestAdultConfirm(1029),
        AuthNetworkErrorRequestUpdate(1030),
        AuthNetworkErrorShowLoginSelection(1031),
        AuthNotInitialized(1032),
        AuthOnRunningV4(1033),
        AuthResponseFailCheckMaintenance(1034),
        AuthServerResponseNotSuccessful(1035),
        AuthSkipPermissionView(1036),
        AuthUserCanceled(1037),
        AuthUserInBlacklist(1038),
        AuthUserInBlacklistActionDefault_DoExit(1039),
        AuthUserInBlacklistActionDone(1040),
        AuthUserInBlacklistActionExit_DoExit(1041),
        AuthUserInBlacklistActionOpenURL_DoExit(1042),
        AuthUserInBlacklistTimeover_DoExit(1043),

        // AuthV4: 3000+
        AuthV4AgreementFailWithWebviewError_DoExit(3000),
        AuthV4AgreementFail_DoExit(3001),
        AuthV4AlreadyAuthorized(3002),
        AuthV4AlreadyInProgress(3003),
        AuthV4AppleCancel(3004),
        AuthV4CancelDialog(3005),
        AuthV4ConflictPlayer(3006),
        AuthV4ConflictPlayerHandlingFail(3007),
        AuthV4DisconnectFail(3008),
        AuthV4FacebookCancel(3009),
        AuthV4FacebookInvalidResponseData(3010),
        AuthV4FacebookResponseError(3011),
        AuthV4FacebookResponseFailGetFriends(3012),
        AuthV4GetMembershipSessionFail(3013),
        AuthV4HIVECancel(3014),
        AuthV4HelperImplifiedLoginFail(3015),
        AuthV4InProgress(3016),
        AuthV4InProgressSignIn(3017),
        AuthV4InvalidCertification(3018),
        AuthV4InvalidConfigurationXml(3019),
        AuthV4InvalidConflictInfo(3020),
        AuthV4InvalidParam(3021),
        AuthV4InvalidParamDid(3022),
        AuthV4InvalidParamPlayerID(3023),
        AuthV4InvalidPlayeridList(3024),
        AuthV4InvalidProviderType(3025),
        AuthV4InvalidResponseData(3026),
        AuthV4InvalidSavedPlayerInfo(3027),
        AuthV4InvalidServerResponse(3028),
        AuthV4InvalidSession(3029),
        AuthV4InvalidSigninSelection(3030),
        AuthV4JsonException(3031),
        AuthV4MaintenanceActionDefault_DoExit(3032),
        AuthV4MaintenanceActionDone(3033),
        AuthV4MaintenanceActionExit_DoExit(3034),
        AuthV4MaintenanceActionOpenURL_DoExit(3035),
        AuthV4MaintenanceTimeover_DoExit(3036),
        AuthV4NeedSignIn(3037),
        AuthV4NetworkError(3038),
        AuthV4NotInitialized(3039),
        AuthV4NotRegisteredDevice(3040),
        AuthV4NotSupportedProviderType(3041),
        AuthV4OnRunningV1(3042),
        AuthV4PlayerChange(3043),
        AuthV4PlayerResolved(3044),
        AuthV4ProfileResponseFail(3045),
        AuthV4ProviderAlreadyConnected(3046),
        AuthV4ProviderAlreadyDisconnected(3047),
        AuthV4ProviderLoginCancel(3048),
        AuthV4ProviderLoginError(3049),
        AuthV4ProviderMissingKey(3050),
        AuthV4ProviderNotSupportGetFriends(3051),
        AuthV4RequestMismatch(3052),
        AuthV4ResolveConflictFail(3053),
        AuthV4ResponseFailCheckProvider(3054),
        AuthV4ResponseFailGetFriendList(3055),
        AuthV4ResponseFailProviderUserID(3056),
        AuthV4ServerResponseError(3057),
        AuthV4ServiceShutdown(3058),
        AuthV4SessionExist(3059),
        AuthV4SessionMismatch(3060),
        AuthV4SessionNotExist(3061),
        AuthV4SessionProcessingFail(3062),
        AuthV4SignOutNotAllowGuestLogout(3063),
        AuthV4SigninFirst(3064),
        AuthV4SkipPermissionView(3065),
        AuthV4UserInBlacklist(3066),
        AuthV4WebviewDialogError(3067),
        AuthV4WeverseInProgressLoginLogout(3068),
        AuthV4WeverseLoginCancel(3069),
        /**
         * AuthV4 stops at 3070, well below AuthV4Google's 3500, so new AuthV4 codes can continue
         * from 3071 without clashing.
         */
        AuthV4WeverseNotSupported(3070),

        // AuthV4Google: 3500+
        AuthV4GoogleLoginCancel(3500),
        AuthV4GoogleLogout(3501),
        AuthV4GoogleNeedSignIn(3502),
        AuthV4GoogleNotSupported(3503),
        AuthV4GoogleResponseFailAchievementsIncrement(3504),
        AuthV4GoogleResponseFailAchievementsReveal(3505),
        AuthV4GoogleResponseFailAchievementsUnlock(3506),
        AuthV4GoogleResponseFailLeaderboardsSubmitScore(3507),
        AuthV4GoogleResponseFailLogin(3508),
        AuthV4GoogleResponseFailLogout(3509),
        AuthV4GoogleResponseFailPGSGetPlayerId(3510),
        AuthV4GoogleResponseFailShowAchievements(3511),
        AuthV4GoogleResponseFailShowLeaderboards(3512),

        // IAPV4: 4000+
        IAPV4CancelMarketSelect(4000),
        IAPV4CancelPayment(4001),
        IAPV4EmptyMarketList(4002),
        IAPV4EmptyMarketURL(4003),
        IAPV4EmptyParamMarketPID(4004),
        IAPV4EmptyParamSubscriptionPID(4005),
        IAPV4EmptyProductList(4006),
        IAPV4ErrorProductAcknowledgeFail(4007),
        IAPV4FailMarketConnect(4008),
        IAPV4FailPayment(4009),
        IAPV4FinishMarketPidEmpty(4010),
        IAPV4InProgressMarketConnect(4011),
        IAPV4InProgressMarketSelect(4012),
        IAPV4InProgressPurchasing(4013),
        IAPV4InProgressRestoring(4014),
        IAPV4MarketNotSupportedAPI(4015),
        IAPV4NeedMarketConnect(4016),
        IAPV4NeedRestore(4017),
        IAPV4NeedSignIn(4018),
        IAPV4NetworkError(4019),
        IAPV4NotInitialize(4020),
        IAPV4NotSupportedMarket(4021),
        IAPV4OneStoreNeedSignIn(4022),
        IAPV4PlayStorePending(4023),
        IAPV4PlayStoreQueryInventoryFail(4024),
        IAPV4ProductInfoJsonException(4025),
        IAPV4ProductNotExist(4026),
        IAPV4PromoteMarketPidEmpty(4027),
        IAPV4PurchaseParamJsonException(4028),
        IAPV4ResponseError(4029),
        IAPV4RestoreFail(4030),
        IAPV4ServerResponseError(4031),
        /**
         * This code's number is 4032, not 0. A result is a success only through errorCode.
         */
        IAPV4Success(4032),

        // Promotion: 5000+
        PromotionAlreadyShowing(5000),
        PromotionCancelPlayback(5001),
        PromotionFinishPlayback(5002),
        PromotionInvalidResponseData(5003),
        PromotionNetworkError(5004),
        PromotionNotInitialized(5005),
        PromotionServerResponseError(5006),
        PromotionShareFailed(5007),
        PromotionShowDialogFail(5008),
        PromotionStartPlayback(5009),
        PromotionYTPlayerError(5010),

        // Social: 6000+
        SocialFacebookCancelGetProfile(6000),
        SocialFacebookCancelShowInvitation(6001),
        SocialFacebookResponseFailGetProfile(6002),
        SocialGoogleCancelConnect(6003),
        SocialGoogleResponseFailConnect(6004),
        SocialInvalidParam(6005),
        SocialNeedSignIn(6006),
        SocialProviderNotInitialized(6007),
        SocialResponseFailDismissDialog(6008),

        // SocialHIVE: 6500+
        SocialHIVEInvalidParamGetProfiles(6500),
        SocialHIVEInvalidParamSendInvitationMessage(6501),
        SocialHIVEInvalidParamSendMessage(6502),
        SocialHIVEInvalidSession(6503),
        SocialHIVENetworkErrorDeviceRegistered(6504),
        SocialHIVENetworkErrorFriendsReceiveList(6505),
        SocialHIVENetworkErrorFriendsRejectRequest(6506),
        SocialHIVENetworkErrorFriendsRequest(6507),
        SocialHIVENetworkErrorGetFriends(6508),
        SocialHIVENetworkErrorGuestAuth(6509),
        SocialHIVENetworkErrorGuestCreate(6510),
        SocialHIVENetworkErrorGuestGenerate(6511),
        SocialHIVENetworkErrorGuestKey(6512),
        SocialHIVENetworkErrorGuestLogin(6513),
        SocialHIVENetworkErrorGuestStatusSaveData(6514),
        SocialHIVENetworkErrorMessageNotiCount(6515),
        SocialHIVENetworkErrorSaveDataDelete(6516),
        SocialHIVENetworkErrorSaveDataDownload(6517),
        SocialHIVENetworkErrorSaveDataUpload(6518),
        SocialHIVENetworkErrorSendInvitationMessage(6519),
        SocialHIVENetworkErrorSendMessage(6520),
        SocialHIVENetworkErrorUploadImage(6521),
        SocialHIVENetworkErrorUserMeNotification(6522),
        SocialHIVENetworkErrorWallWrite(6523),
        SocialHIVENotInitialized(6524),
        SocialHIVEResponseFail(6525),
        SocialHIVEResponseFailGetBadgeInfo(6526),
        SocialHIVEResponseFailGetFriends(6527),
        SocialHIVEResponseFailGetMyProfile(6528),
        SocialHIVEResponseFailGetPictureFromCamera(6529),
        SocialHIVEResponseFailGetPictureFromChooser(6530),
        SocialHIVEResponseFailGetPictureFromGallery(6531),
        SocialHIVEResponseFailGetProfiles(6532),
        SocialHIVEResponseFailSendMessage(6533),
        SocialHIVEResponseFailSetMyProfile(6534),
        SocialHIVESocialDialogClosed(6535),

        // Push: 7000+
        PushAgeGateUnder13(7000),
        PushInvalidParamLocalPush(7001),
        PushInvalidParamRemotePush(7002),
        PushNotInitialized(7003),

        // PlatformHelper: 7500+
        PlatformHelperEmptyPermissions(7500),
        PlatformHelperInvalidParam(7501),
        PlatformHelperNotSupported(7502),

        // UserEngagement: 8000+
        UserEngagementAlreadySetReady(8000),
        UserEngagementEmptyCouponId(8001),
        UserEngagementEmptyMarketPid(8002),
        UserEngagementListenerNotRegistered(8003),
        UserEngagementNotLogined(8004),

        // Analytics: 8500+
        AnalyticsConsentModeCanceled(8500),

        // DataStore: 9000+
        DataStoreDisabled(9000),
        DataStoreGameIsBeingInspected(9001),
        DataStoreInvalidParam(9002),
        DataStoreNeedSignIn(9003),
        DataStoreNotExistColumn(9004),
        DataStoreNotExistKey(9005),
        DataStoreNotExistPublicKey(9006),
        DataStoreNotInitialized(9007),
        DataStoreResponseError(9008),

        // Chat: 9500+
        ChatInvalidParam(9500),
        ChatNeedSignIn(9501),
        ChatNotConnected(9502),
        ChatResponseError(9503),

        // MatchMaking: 10000+
        MatchMakingNeedSignIn(10000),
        MatchMakingNotInitialized(10001),
        MatchMakingResponseError(10002);

        /**
         * Each constant stores its own number, independent of its ordinal. Inserting or reordering
         * constants keeps every getValue unchanged; persisting ordinals instead would not.
         */
        private final int value;

        Code(int value) {
            this.value = value;
        }

        /**
         * For example, Code.ChatNeedSignIn.getValue() is 9501 and Code.Success.getValue() is 0.
         */
        public int getValue() {
            return value;
        }
    }

    /**
     * The three fields are final and assigned only in the three-argument constructor, so a result
     * never changes after it is built.
     */
    private final int errorCode;
    private final Code code;
    private final String message;

    /** A success result. */
    public ResultAPI() {
        // This result has errorCode 0, Code.Success and an empty message, so isSuccess is true.
        this(0, Code.Success, "");
    }

    /** errorCode 0 gives Success, any other number Fail. */
    public ResultAPI(int errorCode) {
        // For example, ResultAPI(-5) gives Code.Fail with isSuccess false, and ResultAPI(0) gives
        // Code.Success.
        this(errorCode, errorCode == 0 ? Code.Success : Code.Fail, "");
    }

    public ResultAPI(int errorCode, Code code) {
        // The errorCode and code are taken as given and need not agree. ResultAPI(0, Code.Fail)
        // still counts as a success because only errorCode is tested.
        this(errorCode, code, "");
    }

    /** errorCode follows code: 0 for Success, RESULT_COMMON_UNKNOWN for any other code. */
    public ResultAPI(Code code, String message) {
        // Only Code.Success maps to errorCode 0. For example, ResultAPI(Code.AuthV4NeedSignIn,
        // "x") gets errorCode -99 and isFailure true.
        this(code == Code.Success ? 0 : RESULT_COMMON_UNKNOWN, code, message);
    }

    /** A null code counts as CommonUnknown and a null message as "". */
    public ResultAPI(int errorCode, Code code, String message) {
        // The errorCode is stored without any range check, so positive numbers and
        // INITIALIZED_INT_VALUE pass through unchanged.
        this.errorCode = errorCode;
        // This substitution guarantees that getCode, toString and toJson's code.name() never see
        // null.
        this.code = code != null ? code : Code.CommonUnknown;
        // A null message becomes "", so getMessage and getErrorMessage never return null.
        this.message = message != null ? message : "";
    }

    public int getErrorCode() {
        return errorCode;
    }

    public Code getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /**
     * This is the same field as getMessage under a second name.
     */
    public String getErrorMessage() {
        return message;
    }

    /** The SDK's own number for this result, the same as errorCode. */
    public int getPlatformCode() {
        // This getter and getErrorCode read the same field, so the two always agree.
        return errorCode;
    }

    public boolean isSuccess() {
        // Only exactly 0 succeeds. Negative and positive values both count as failures, and the
        // code is ignored.
        return errorCode == 0;
    }

    public boolean isFailure() {
        // This is the exact negation of isSuccess, so every result is either a success or a
        // failure and never both.
        return !isSuccess();
    }

    /** {"errorCode": Int, "code": code name, "message": String} */
    public JSONObject toJson() {
        // A new object is built on each call, so a caller that changes it does not affect this
        // result.
        JSONObject json = new JSONObject();
        try {
            json.put("errorCode", errorCode);
            // The code is written as its enum name, for example "AuthV4NeedSignIn", not as its
            // number. A reader that needs the number must use Code.valueOf on the name and then
            // getValue.
            json.put("code", code.name());
            json.put("message", message);
        } catch (JSONException e) {
            // put only throws for non-finite numbers, which cannot occur here.
        }
        return json;
    }

    @Override
    public String toString() {
        // Code does not override toString, so it prints its name, the same text that toJson
        // writes.
        return "ResultAPI(errorCode=" + errorCode + ", code=" + code + ", message=" + message + ")";
    }
}
