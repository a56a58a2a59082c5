/*
 * Holds string constants in a single object, grouped by concern: permission, agreement, download,
 * session, device check, migration, and guest and account identity. Each constant is a plain val,
 * not const, so Java callers reach most of them through getters on the object's instance. Only the
 * five marked @JvmField are exposed as static fields.
 */
package com.galvivo.auth

/**
 * Being internal, these names are visible only inside the same module. Being an object, it is a
 * singleton, so each constant exists once.
 */
internal object AuthKeys {
    val IS_CHECKED_PERMISSION = "auth.is_checked_permission"

    val PERMISSION_VIEW_PAGE_SHOWN = "auth.permission_view_page_shown"
    val PERMISSION_VIEW_DATA_SHOWN = "auth.permission_view_data_shown"

    val AGREEMENT_LOCAL_VERSION = "auth.agreement_local_ver"
    val AGREEMENT_LOCAL_FILE_NAME = "auth.agreement_local_file"
    val AGREEMENT_REVIEW_URL = "auth.agreement_review_url"
    val AGREEMENT_VERSION = "auth.agreement_version"
    val AGREEMENT_SCHEME_DATA = "auth.agreement_data"

    val AGREEMENT_EX_STATE = "auth.agreement_ex_state"
    val AGREEMENT_EX_SCHEME_DATA = "auth.agreement_ex_data"

    val AGREEMENT_AGREED_EVER = "auth.agreement_agreed_ever"

    val AGREEMENT_PRIVACY_STATE = "auth.agreement_privacy_state"
    /**
     * These three values carry no auth. prefix, unlike every key string defined in this object.
     */
    val AGREEMENT_PRIVACY_VALUE_AGREE = "agree"
    val AGREEMENT_PRIVACY_VALUE_COMPLETED = "completed"
    val AGREEMENT_PRIVACY_VALUE_HOLD = "hold"

    val AGREEMENT_LOG_PROPERTY = "auth.agreement_log_property"
    /**
     * Unlike the privacy values above, these log values do carry the auth. prefix.
     */
    val AGREEMENT_LOG_VALUE_SENDING = "auth.agreement_log_sending"
    val AGREEMENT_LOG_VALUE_COMPLETED = "auth.agreement_log_completed"
    val AGREEMENT_LOG_VALUE_HOLD = "auth.agreement_log_hold"

    val AGREEMENT_COUNTRY_VERSION_WITH_VID = "auth.agreement_country_version_with_vid"

    val DOWNLOAD_CHECK_APP_VERSION = "auth.download_check_app_ver"

    val SESSION_DATA = "auth.session_data"
    val SESSION_LAST_SESSION = "auth.session_last_session"
    val SESSION_LAST_SEND_TIME = "auth.session_last_send_time"
    val SESSION_LAST_STOP_TIME = "auth.session_last_stop_time"
    val SESSION_LIMIT_NUM = "auth.session_limit_num"
    val SESSION_LIMIT_TIME = "auth.session_limit_time"

    val DIDCHECK_MAC = "auth.didcheck_mac"
    val DIDCHECK_MDN = "auth.didcheck_mdn"
    val DIDCHECK_DEVICE_ID = "auth.didcheck_device_id"
    val DIDCHECK_ANDROID_ID = "auth.didcheck_android_id"
    val DIDCHECK_OS_VERSION = "auth.didcheck_os_version"
    val DIDCHECK_IS_ROOTING = "auth.didcheck_is_rooting"
    val DIDCHECK_ZONE = "auth.didcheck_zone"
    val DIDCHECK_COUNTRY = "auth.didcheck_country"
    val DIDCHECK_LANGUAGE = "auth.didcheck_language"
    val DIDCHECK_GAME_LANGUAGE = "auth.didcheck_game_language"
    val DIDCHECK_DEVICE_MODEL = "auth.didcheck_device_model"
    val DIDCHECK_OS_API_LEVEL = "auth.didcheck_os_api_level"
    val DIDCHECK_EMULATOR = "auth.didcheck_emulator"
    val DIDCHECK_ADVERTISING_ID = "auth.didcheck_advertising_id"
    val DIDCHECK_APP_VERSION = "auth.didcheck_app_version"

    val DIDCHECK_DID = "auth.didcheck_did"

    val MIGRATION_COMPLETION = "auth.migaration.completion"

    @JvmField
    val IS_AUTHORIZED = "auth.isAuthorized"

    @JvmField
    val GUEST_VID = "auth.guest_vid"
    val GUEST_VID_TYPE = "auth.guest_vid_type"
    @JvmField
    val GUEST_SESSION_KEY = "auth.guest_session_key"


    @JvmField
    val ACCOUNT_VID = "auth.account_vid"
    val ACCOUNT_VID_TYPE = "auth.account_vid_type"
    @JvmField
    val ACCOUNT_SESSION_KEY = "auth.account_session_key"
}
