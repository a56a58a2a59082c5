/*
 * Holds string constants for the social code: property and JSON keys, request type identifiers and
 * relative URL paths.
 */
package com.galvivo.social

object SocialKeys {
    /**
     * These top-level keys are plain vals rather than const, so Kotlin reads them through the
     * object's getters instead of inlining them at call sites.
     */
    val UID =  "social.uid"
    val UID_SESSION_TOKEN = "social.session_token"
    val ENABLE_PGS = "social.pgs.enable"
    val RETRY_PGS = "social.pgs.retry_count"
    val MAX_RETRY_PGS = "social.pgs.max_retry"
    val PEPPERMINT = "peppermint"
    /**
     * guestLoginFlow uses this both as the Property key for the guest session and as the field it
     * reads from the guest login response data.
     */
    val PEPPERMINT_GUEST = "peppermint_guest"
    val DID = "did"
    /**
     * Property key under which guestLoginFlow stores AuthImpl's current uid after a successful
     * guest token exchange.
     */
    val PEPPERMINT_GUEST_UID = "guest_uid"
    val PGS_PLAYERID = "pgs.playerid"
    val PGS_ACCESS_TOKEN = "pgs.access.token"
    /**
     * guestLoginFlow strips this field from the guest login response data, together with the guest
     * session, before completing the login.
     */
    val AUTHORIZATION_CODE = "authorization_code"

    /**
     * Request type names, each prefixed with "social/"; they are const in a companion, so they are
     * inlined and read as PeppermintSocialRequestType.SOCIAL_REQUEST_CONNECT and so on.
     */
    class PeppermintSocialRequestType {
        companion object {
            const val SOCIAL_REQUEST_CONNECT = "social/connect"
            const val SOCIAL_REQUEST_APP_EXIT = "social/appexit"
            const val SOCIAL_REQUEST_LOGOUT = "social/logout"
            const val SOCIAL_REQUEST_IS_AUTHORIZED = "social/is_authorized"
            const val SOCIAL_REQUEST_FRIENDS = "social/request_friends"
            const val SOCIAL_REQUEST_USER_PROFILE = "social/request_user_profile"
            const val SOCIAL_REQUEST_USER_TOKEN = "social/request_user_token"
            const val SOCIAL_REQUEST_INVITE_DIALOG = "social/invite_dialog"
            const val SOCIAL_REQUEST_SEND_APP_MESSAGE = "social/send_app_message"
            const val SOCIAL_REQUEST_INVITATION_LIST = "social/request_invitation_list"
            const val SOCIAL_REQUEST_SEND_APP_INVITATION = "social/send_app_invitation"
            const val SOCIAL_REQUEST_RECEIVED_INVITE = "social/received_invite"
            const val SOCIAL_REQUEST_CHECK_REALNAME = "social/checkRealName"
            const val SOCIAL_REQUEST_UNKNOWN = "social/unknown"
            const val SOCIAL_REQUEST_SHARE_APP_ACTIVITY = "social/share_app_activity"
            const val SOCIAL_REQUEST_BUSINESS_MODEL = "social/business_model"
            const val SOCIAL_REQUEST_USER_PROFILE_IMAGE = "social/user_profile_image"
            const val SOCIAL_REQUEST_QUERY = "social/query"
        }
    }
    /**
     * Relative request paths. The last two entries are single names without a slash rather than
     * nested segments.
     */
    class PeppermintRequestUrlPath {
        companion object {
            const val PEPPERMINT_AUTH_PATH = "auth"
            const val PEPPERMINT_LOGOUT_PATH = "auth/logout_proc"
            const val PEPPERMINT_GUEST_ACQUIRE_UID_PATH = "guest"
            const val PEPPERMINT_AUTH_BY_PGS_PATH = "pgs/signup"
            const val PEPPERMINT_GUEST_BIND_PATH = "guest/bind"
            const val PEPPERMINT_ASYNC_API_PGS_SET_AUTO_LOGIN = "aca_login_play_games_service"
            const val PEPPERMINT_ASYNC_API_PGS_UPDATE_PLAYERID = "aca_login_play_games_service_set"
        }
    }
}
