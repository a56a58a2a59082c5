package com.galvivo.protocol

import com.galvivo.core.Configuration
import org.json.JSONObject

/**
 * Builds every URL the SDK requests from ONE server address, [Configuration.serverUrl] (a setting of the
 * configuration file), as `<server>/<group>/<name>`. A mirror map set from provisioning replaces a host
 * that failed with its mirror.
 */
object UrlManager {
    private var mirrorHosts: Map<String, String> = emptyMap()

    private fun url(group: String, name: String) = "${Configuration.serverUrl.trimEnd('/')}/$group/$name"

    /**
     * [json] maps a host to its mirror host, e.g. {"api.example": "api-mirror.example"}.
     */
    fun setMirrorUrl(json: JSONObject) {
        mirrorHosts = json.keys().asSequence().associateWith { json.optString(it) }.filterValues { it.isNotBlank() }
    }

    /**
     * The same URL on the mirror host, or null when [url]'s host has no mirror.
     */
    fun getMirrorUrl(url: String): String? {
        val uri = try { java.net.URI(url) } catch (e: Exception) { return null }
        val mirror = mirrorHosts[uri.host ?: return null] ?: return null
        return java.net.URI(uri.scheme, uri.userInfo, mirror, uri.port, uri.path, uri.query, uri.fragment).toString()
    }

    object Provision {
        fun getMetadataInitInteraction() = url("provision", "metadata_init_interaction")
        fun getVerifyRemoteLogging() = url("provision", "verify_remote_logging")
        val getAgreement get() = url("provision", "get_agreement")
        val integration get() = url("provision", "integration")
        val download get() = url("provision", "download")
        val noticePopupSettleBill get() = url("provision", "notice_popup_settle_bill")
        val getMaintenance get() = url("provision", "get_maintenance")
        val getBlockedCountry get() = url("provision", "get_blocked_country")
        val agreementDetermineBasePlayer get() = url("provision", "agreement_determine_base_player")
        val addSetInfo get() = url("provision", "add_set_info")
    }

    object AuthV4 {
        val idp get() = url("authv4", "idp")
        val signIn get() = url("authv4", "signin")
        val signInIdp get() = url("authv4", "signin_idp")
        val signInPlayer get() = url("authv4", "signin_player")
        val customAuthSignInIdp get() = url("authv4", "custom_auth_signin_idp")
        val oauthToken get() = url("authv4", "oauth_token")
        val signOut get() = url("authv4", "signout")
        val playerDelete get() = url("authv4", "player_delete")
        val blacklist get() = url("authv4", "blacklist")
        val connect get() = url("authv4", "connect")
        val customAuthConnect get() = url("authv4", "custom_auth_connect")
        val disconnect get() = url("authv4", "disconnect")
        val selectIdp get() = url("authv4", "select_idp")
        val isGamerId get() = url("authv4", "is_gamer_id")
        val getIdpUid get() = url("authv4", "get_idp_uid")
        val getPolicy get() = url("authv4", "get_policy")
        val authIdp get() = url("authv4", "auth_idp")
        val authIdpToken get() = url("authv4", "auth_idp_token")
        /** The provider-choice page of showSignIn. */
        val viewIdp get() = url("authv4", "view_idp")
        /** The conflict-selection page of showConflictSelection. */
        val viewSelectIdp get() = url("authv4", "view_select_idp")
    }

    object ProfileApi {
        val getPlayer get() = url("profile", "get_player")
        val upload get() = url("profile", "upload")
        val uploadFile get() = url("profile", "upload_file")
    }

    object ProfileWeb {
        /** The profile page; callers append `/<player id>`. */
        val view get() = url("profile_web", "view")
    }

    object DeviceManagement {
        val smsSend: String get() = url("devicemanagement", "sms_send")
        val smsVerify: String get() = url("devicemanagement", "sms_verify")
        val deviceSetUser: String get() = url("devicemanagement", "device_set_user")
        val deviceModifyUser: String get() = url("devicemanagement", "device_modify_user")
        val deviceAdd: String get() = url("devicemanagement", "device_add")
        val deviceGet: String get() = url("devicemanagement", "device_get")
        val deviceGetSeq: String get() = url("devicemanagement", "device_get_seq")
        val deviceModify: String get() = url("devicemanagement", "device_modify")
        val deviceDelete: String get() = url("devicemanagement", "device_delete")
        val deviceDeleteUser: String get() = url("devicemanagement", "device_delete_user")
    }

    object AdultConfirm {
        val adultCheck: String get() = url("adultconfirm", "adult_check")
        val diHash: String get() = url("adultconfirm", "di_hash")

        /** The identity verification page. */
        val adultConfirm: String get() = url("adultconfirm", "verify")
    }

    object Membership {
        val getSession: String get() = url("membership", "get_session")

        /** The membership login page, opened with a POST of the device and player data. */
        val login: String get() = url("membership", "login")
    }

    /** The device management terms page; callers append "/<company>/<company index>". */
    object Terms {
        val deviceManagement: String get() = url("terms", "device_management")
    }

    object WithHive {
        /** The customer support contact page. */
        val customerAsk: String get() = url("withhive", "customer_ask")
    }

    object CustomerCenter {
        /** The inquiry page of the customer center. */
        @get:JvmName("inquiryValue")
        val inquiry: String get() = url("customercenter", "inquiry")

        fun getInquiry(): String = inquiry
    }

    object Chatbot {
        /** The chatbot page. */
        val chat: String get() = url("chatbot", "chat")
    }

    object LoginCenter {
        fun getUid() = url("logincenter", "get_uid")
        fun getVid() = url("logincenter", "get_vid")
        fun guestLogin() = url("logincenter", "guest_login")
        fun login() = url("logincenter", "login")
        fun logout() = url("logincenter", "logout")
        fun signOut() = url("logincenter", "sign_out")
        fun preLogin() = url("logincenter", "pre_login")
        fun update() = url("logincenter", "update")
        fun oauthToken() = url("logincenter", "oauth_token")
    }

    /** The active-user APIs, one path per `api` name the request carries. */
    object ActiveUser {
        fun getUrl(api: String) = url("activeuser", api)
    }

    /** The social APIs; [path] is the API's path, e.g. "user/me". */
    object SocialApi {
        fun getUrl(path: String) = url("socialapi", path)
    }

    object SocialFriendApi {
        fun getUrl(path: String) = url("socialfriendapi", path)
    }

    object SocialOtherApi {
        fun getUrl(path: String) = url("socialotherapi", path)
    }

    /** The social web pages the SDK opens in its WebViews. */
    object SocialWeb {
        val server get() = url("socialweb", "").trimEnd('/')
        val login get() = url("socialweb", "auth")
        val logout get() = url("socialweb", "auth/logout_proc")
        val guestAcquire get() = url("socialweb", "guest")
        val guestBind get() = url("socialweb", "guest/bind")
        val home get() = url("socialweb", "home")
        val game get() = url("socialweb", "game")
        val profile get() = url("socialweb", "profile")
        /** A page path is appended to this. */
        val undefinedRequest get() = url("socialweb", "")
    }

    object SocialFriendWeb {
        val message get() = url("socialfriendweb", "message")
        /** A page path is appended to this. */
        val undefinedRequest get() = url("socialfriendweb", "")
    }

    object CommunityWeb {
        val view get() = url("community", "view")
    }

    object HiveChat {
        val channel get() = url("chat", "channel")
        val channelV2 get() = url("chat", "channel_v2")
        /** The address of the realtime connection (WebSocket). */
        val socket get() = url("chat", "socket")
    }

    object HiveChatPlugin {
        val like get() = url("chat", "like")
    }

    object DataStore {
        val get get() = url("datastore", "get")
        val getDataKey get() = url("datastore", "get_data_key")
        val getUserKey get() = url("datastore", "get_user_key")
        val insert get() = url("datastore", "insert")
    }

    object MatchMaking {
        fun url(name: String) = url("matchmaking", name)
    }

    object IapV4 {
        fun getMarket() = url("iapv4", "market")
        fun getProduct() = url("iapv4", "product")
        fun getPurchase() = url("iapv4", "purchase")
        fun getRestorePurchase() = url("iapv4", "restore_purchase")
        fun getFinalizePurchase() = url("iapv4", "finalize_purchase")
        fun getSignature() = url("iapv4", "signature")
        fun getRefund() = url("iapv4", "refund")
    }

    object PushV4 {
        val agreementInfo get() = url("pushv4", "agreement_info")
        val fcmInfo get() = url("pushv4", "fcm_info")
        val opens get() = url("pushv4", "opens")
        val senderId get() = url("pushv4", "sender_id")
        val tokens get() = url("pushv4", "tokens")
    }

    /**
     * The Firebase options come from the push server (pushv4 FcmInfo); no API key is built into
     * the SDK, so the fallback is empty.
     */
    object Fcm {
        fun getApiKey() = ""
    }

    object Analytics {
        val log get() = url("analytics", "log")
    }

    /** The concurrent-user report and the standby server it falls back to. */
    object ActiveCcu {
        val ccu get() = url("ccu", "active")
    }

    object StandByCcu {
        val ccu get() = url("ccu", "standby")
    }

    object PromotionV2 {
        /** [name] is the request's name, e.g. "init", "review", "navigation". */
        fun getUrl(name: String) = url("promotion", name)
    }

    object UserEngagement {
        fun getConsumeCoupon() = url("userengagement", "consume_coupon")
    }
}
