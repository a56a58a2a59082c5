/*
 * Builds request objects for an active-user service and a login-center service, filling them with
 * app configuration, device details from Android, the device id from HiveLifecycle and values kept
 * in Property.INSTANCE. Most methods create a Protocol, set its parameters and return it without
 * sending it. getNotice, getWhiteListDomainByActiveUser and referrer instead send their request at
 * once and hand the response to a callback. Each parameter block sits in a try/catch, so a failing
 * setParam logs or prints the error and leaves a partly filled protocol instead of throwing.
 * Several login-center builders combine stored guest and account credentials, with non-blank
 * account values taking precedence.
 */
package com.galvivo.auth

import com.galvivo.AuthV4
import com.galvivo.Configuration
import com.galvivo.Const
import com.galvivo.analytics.AnalyticsReferrerSender
import com.galvivo.auth.AuthDataInterface.AuthMaintenanceActionType
import com.galvivo.auth.AuthDataInterface.AuthMaintenanceExtraButton
import com.galvivo.auth.AuthDataInterface.AuthMaintenanceInfo
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.configuration.ModuleChecker
import com.galvivo.core.HiveKeys
import com.galvivo.core.Platform
import com.galvivo.core.StringUtil
import com.galvivo.core.put
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.Protocol
import com.galvivo.protocol.activeuser.Agreement
import com.galvivo.protocol.activeuser.Download
import com.galvivo.protocol.activeuser.GetAgreement
import com.galvivo.protocol.activeuser.GetNotice
import com.galvivo.protocol.activeuser.GetWhiteListDomainByActiveUser
import com.galvivo.protocol.activeuser.Referrer
import com.galvivo.protocol.activeuser.SessionLog
import com.galvivo.protocol.activeuser.UpdateDid
import com.galvivo.protocol.logincenter.GetUid
import com.galvivo.protocol.logincenter.GetVid
import com.galvivo.protocol.logincenter.GuestLogin
import com.galvivo.protocol.logincenter.Login
import com.galvivo.protocol.logincenter.Logout
import com.galvivo.protocol.logincenter.PreLogin
import com.galvivo.protocol.logincenter.SignOut
import com.galvivo.protocol.logincenter.Update
import com.galvivo.social.SocialKeys
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.userengagement.appendQueryParameters
import org.json.JSONArray
import org.json.JSONObject
import java.util.TimeZone

internal object AuthNetwork {
    /**
     * Each request built here names its operation in the api parameter, and each also sends appid
     * and the app version. The app version goes out twice, as appversion and as
     * app_version_display, both with the same Android.appVersion value.
     */
    object ActiveUser {
        /**
         * Optional values (did, both agreement schemes and the current login vid) are added only
         * when non-blank. A missing key is therefore left out of the request rather than sent as
         * an empty string.
         */
        fun agreement(): Protocol<Agreement> {
            val protocol = Protocol<Agreement>()

            val lifecycle = HiveLifecycle
            val did = lifecycle.getDid()

            val property = Property.INSTANCE
            // Both schemes come from the persistent property store, so they reflect what was saved
            // earlier, not anything computed here.
            val scheme = property.getValue(AuthKeys.AGREEMENT_SCHEME_DATA)
            val exScheme = property.getValue(AuthKeys.AGREEMENT_EX_SCHEME_DATA)

            try {
                protocol.setParam(HiveKeys.KEY_api, "agreement")
                protocol.setParam(HiveKeys.KEY_appid, Configuration.appId)
                protocol.setParam(HiveKeys.KEY_appversion, Android.appVersion)
                protocol.setParam(HiveKeys.KEY_app_version_display, Android.appVersion)
                protocol.setParam(HiveKeys.KEY_platform, Platform.platform)
                if (!did.isNullOrBlank()) {
                    protocol.setParam(HiveKeys.KEY_did, did)
                }
                protocol.setParam(HiveKeys.KEY_country, Android.country)
                if (!scheme.isNullOrBlank()) {
                    protocol.setParam(HiveKeys.KEY_agreement, scheme)
                }
                if (!exScheme.isNullOrBlank()) {
                    protocol.setParam(HiveKeys.KEY_agreement_ex, exScheme)
                }
                if (!AuthImpl.currentLoginVid.isNullOrBlank()) {
                    protocol.setParam(HiveKeys.KEY_vid, AuthImpl.currentLoginVid)
                }

                // The account's OAuth token is attached only when one exists; without it the
                // request goes out with no token.
                lifecycle.account.oauthToken?.let {
                    protocol.setOauthToken(it)
                }
            }
            catch (e: Exception) {
                LoggerImpl.w(AuthDataInterface.TAG, "[AuthNetwork] agreement Exception: $e")
            }

            return protocol
        }

        /**
         * Sends a full device snapshot: identifiers, OS and model, rooting and emulator flags,
         * referrer, advertising data, zone and SDK module versions. Unlike agreement, did is set
         * even when it is null or blank.
         */
        fun download(): Protocol<Download> {
            val protocol = Protocol<Download>()

            val lifecycle = HiveLifecycle
            val did = lifecycle.getDid()

            val referrer = AnalyticsReferrerSender.getReferrer()

            // hive module versions
            val versions = JSONObject()
            try {
                versions.put(HiveKeys.KEY_hivev4, Const.HIVE_SDK_VERSION)
                versions.put(HiveKeys.KEY_interface_version, com.galvivo.core.Configuration.interfaceVersion)
                versions.put(HiveKeys.KEY_build_time, com.galvivo.core.Configuration.sdkBuildTime)
                versions.put(HiveKeys.KEY_track, com.galvivo.core.Configuration.trackVersion)

                // hive modules
                ModuleChecker.includeJsonDataHiveModuleVersionInfo(versions)
            }
            catch (e: Exception) {
                e.printStackTrace()
            }

            // network
            try {
                protocol.setParam(HiveKeys.KEY_api, "download")
                // The app id here comes from ConfigurationImpl.getAppId(), while agreement,
                // getAgreement, getNotice and sessionLog read Configuration.appId.
                protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.getAppId())
                protocol.setParam(HiveKeys.KEY_appversion, Android.appVersion)
                protocol.setParam(HiveKeys.KEY_app_version_display, Android.appVersion)
                protocol.setParam(HiveKeys.KEY_platform, Platform.platform)
                protocol.setParam(HiveKeys.KEY_did, did)
                protocol.setParam(HiveKeys.KEY_mdn, Android.mobileDeviceNumber)
                protocol.setParam(HiveKeys.KEY_osversion, Android.OSVersion)
                protocol.setParam(HiveKeys.KEY_device, Android.deviceModel)
                protocol.setParam(HiveKeys.KEY_country, Android.country)
                // The rooting check is sent as the string "1" or "0", while the emulator flag is
                // passed exactly as Android.isEmulator() returns it.
                protocol.setParam(HiveKeys.KEY_hacking, if (Android.isRooting()) "1" else "0")
                protocol.setParam(HiveKeys.KEY_emulator, Android.isEmulator())
                protocol.setParam(HiveKeys.KEY_referrer, referrer)
                protocol.setParam(HiveKeys.KEY_versions, versions)
                protocol.setParam(HiveKeys.KEY_advertising_id, Android.advertisingId)
                protocol.setParam(HiveKeys.KEY_is_limit_ad_tracking, Android.isLimitAdTracking)
                // The zone is sent by its name property, not as the object itself.
                protocol.setParam(HiveKeys.KEY_zone, ConfigurationImpl.getZone().name)
            }
            catch (e: Exception) {
                LoggerImpl.w(AuthDataInterface.TAG, "[AuthNetwork] download Exception: $e")
            }

            return protocol
        }

        fun getAgreement(): Protocol<GetAgreement> {
            val protocol = Protocol<GetAgreement>()

            val did = HiveLifecycle.getDid()

            val property = Property.INSTANCE
            // The stored AGREEMENT_EX_STATE string is parsed as an Int. For example, "3" becomes
            // 3, while "abc", " 3" or a missing value becomes JSONObject.NULL. In those cases
            // agreement_sms is still present, with a JSON null value, rather than left out.
            val notAgreedVersion = property.getValue(AuthKeys.AGREEMENT_EX_STATE)?.let {
                try {
                    it.toInt()
                }
                catch (e: Exception) {
                    null
                }
            } ?: JSONObject.NULL

            try {
                protocol.setParam(HiveKeys.KEY_api, "get_agreement")
                protocol.setParam(HiveKeys.KEY_appid, Configuration.appId)
                protocol.setParam(HiveKeys.KEY_appversion, Android.appVersion)
                protocol.setParam(HiveKeys.KEY_app_version_display, Android.appVersion)
                protocol.setParam(HiveKeys.KEY_platform, Platform.platform)
                if (!did.isNullOrBlank()) {
                    protocol.setParam(HiveKeys.KEY_did, did)
                }
                protocol.setParam(HiveKeys.KEY_mdn, Android.mobileDeviceNumber)
                protocol.setParam(HiveKeys.KEY_country, Android.country)
                // agreement_version is always sent as 0 from this builder.
                protocol.setParam(HiveKeys.KEY_agreement_version, 0)
                protocol.setParam(HiveKeys.KEY_agreement_sms, notAgreedVersion)
            }
            catch (e: Exception) {
                LoggerImpl.w(AuthDataInterface.TAG, "[AuthNetwork] getAgreement Exception: $e")
            }

            return protocol
        }

        /**
         * Sends the request immediately. The callback gets the response object in every case, plus
         * parsed maintenance info on success or null otherwise.
         */
        fun getNotice(callback: (GetNotice, AuthMaintenanceInfo?) -> Unit) {
            val protocol = Protocol<GetNotice>()

            val did = HiveLifecycle.getDid()

            val unixTimestamp = System.currentTimeMillis()
            // The offset is in milliseconds for the default time zone at the current instant,
            // including daylight saving. It is taken from a second clock read, a moment after
            // unixTimestamp.
            val currentOffsetFromTimeZone: Int = TimeZone.getDefault().getOffset(System.currentTimeMillis())

            try {
                protocol.setParam(HiveKeys.KEY_api, "get_notice")
                protocol.setParam(HiveKeys.KEY_appid, Configuration.appId)
                protocol.setParam(HiveKeys.KEY_appversion, Android.appVersion)
                protocol.setParam(HiveKeys.KEY_app_version_display, Android.appVersion)
                protocol.setParam(HiveKeys.KEY_platform, Platform.platform)
                if (!did.isNullOrBlank()) {
                    protocol.setParam(HiveKeys.KEY_did, did)
                }
                protocol.setParam(HiveKeys.KEY_mdn, Android.mobileDeviceNumber)
                protocol.setParam(HiveKeys.KEY_country, Android.country)
                // Local wall-clock seconds: for a zone at UTC+9 the offset is 32,400,000 ms, so
                // the timestamp is (now + 32,400,000) / 1000. Integer division drops the
                // millisecond remainder. timezone_offset below is then 32400.
                protocol.setParam(HiveKeys.KEY_timestamp, (unixTimestamp + currentOffsetFromTimeZone) / 1000)
                protocol.setParam(HiveKeys.KEY_timezone_offset, currentOffsetFromTimeZone / 1000)
            }
            catch (e: Exception) {
                LoggerImpl.w(AuthDataInterface.TAG, "[AuthNetwork] getNotice Exception: $e")
            }

            // Info is built only when both the transport result and the response itself report
            // success; any other outcome goes to the else branch.
            protocol.request { request ->
                if (request.response.result.isSuccess && request.response.isSuccess) {
                    // Maps the server's action code to an enum value: 1 opens a URL, 2 exits, 3 is
                    // done. Any other code, including 0 or 7, falls back to EXIT.
                    val actionType = when (request.response.notice_action) {
                        1 -> AuthMaintenanceActionType.OPEN_URL
                        2 -> AuthMaintenanceActionType.EXIT
                        3 -> AuthMaintenanceActionType.DONE
                        else -> AuthMaintenanceActionType.EXIT
                    }

                    val exButtons = ArrayList<AuthMaintenanceExtraButton>()
                    // A null button_list leaves exButtons empty. Entries that are not JSON objects
                    // are skipped, because optJSONObject returns null for them.
                    request.response.button_list?.let {
                        for (i in 0 until it.length()) {
                            try {
                                val obj = it.optJSONObject(i)
                                obj?.let {
                                    // optInt gives 0 when "action" is missing. When findValue
                                    // returns null, the button falls back to DONE, unlike the
                                    // top-level action, which falls back to EXIT.
                                    val exActionType = AuthMaintenanceActionType.findValue(
                                        obj.optInt("action")) ?: AuthMaintenanceActionType.DONE

                                    // optString returns an empty string for a missing key, so url
                                    // and button are never null here.
                                    val exActionUrl = obj.optString("url")
                                    val exIconUrl = obj.optString("button")
                                    exButtons.add(AuthMaintenanceExtraButton(exActionType, exActionUrl, exIconUrl))
                                }
                            }
                            catch (e: Exception) {
                                LoggerImpl.w(AuthDataInterface.TAG, "[AuthNetwork] getNotice exButtons parse Exception: $e")
                            }
                        }
                    }

                    // The arguments are positional, so their order must match the
                    // AuthMaintenanceInfo constructor.
                    val noticeInfo = AuthMaintenanceInfo(
                        request.response.notice_type,
                        request.response.notice_title,
                        request.response.notice_message,
                        request.response.notice_button,
                        actionType,
                        request.response.notice_url,
                        request.response.remaining_time,
                        exButtons,
                        request.response.contentString
                    )
                    callback.invoke(request, noticeInfo)
                }
                else {
                    callback.invoke(request, null)
                }
            }
        }

        /**
         * The parameter names differ from the other active-user calls: app_version and os instead
         * of appversion and platform. sdk_version and OS details are also added here.
         */
        fun getWhiteListDomainByActiveUser(callback: (errno: Int, response: GetWhiteListDomainByActiveUser) -> Unit) {
            val protocol = Protocol<GetWhiteListDomainByActiveUser>()

            val unixTimestamp = System.currentTimeMillis()
            val currentOffsetFromTimeZone: Int = TimeZone.getDefault().getOffset(System.currentTimeMillis())
            val osApi = Android.OSVersionCode

            try {
                protocol.setParam(HiveKeys.KEY_api, "get_whitelist_domain")
                protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.getAppId())
                protocol.setParam(HiveKeys.KEY_app_version, Android.appVersion)
                protocol.setParam(HiveKeys.KEY_app_version_display, Android.appVersion)
                protocol.setParam(HiveKeys.KEY_os, Platform.platform)
                protocol.setParam(HiveKeys.KEY_sdk_version, Const.HIVE_SDK_VERSION)
                protocol.setParam(HiveKeys.KEY_os_version, Android.OSVersion)
                // An API level of 0 is sent as JSON null; any other value is sent as a number.
                // updateDid, by contrast, sends the level as a string.
                protocol.setParam(HiveKeys.KEY_os_api_level, if (osApi == 0) JSONObject.NULL else osApi)
                protocol.setParam(HiveKeys.KEY_timestamp, (unixTimestamp + currentOffsetFromTimeZone) / 1000)
                protocol.setParam(HiveKeys.KEY_timezone_offset, currentOffsetFromTimeZone / 1000)
            }
            catch (e: Exception) {
                LoggerImpl.w(AuthV4.TAG, "[AuthNetwork] getWhiteListDomainWithActiveUser Exception: $e")
            }

            // The callback gets the errno and the response object whether or not the request
            // succeeded; there is no success check here.
            protocol.request { request ->
                callback.invoke(request.response.errno, request)
            }
        }

        /**
         * The app id for this call is the package name, or an empty string when that is null, not
         * the configured app id.
         */
        fun referrer(callback: (Referrer) -> Unit) {
            val protocol = Protocol<Referrer>()
            val referrer = AnalyticsReferrerSender.getReferrer()
            try {
                protocol.setParam(HiveKeys.KEY_api, "referrer")
                protocol.setParam(HiveKeys.KEY_appid, Android.packageName ?: "")
                protocol.setParam(HiveKeys.KEY_appversion, Android.appVersion)
                protocol.setParam(HiveKeys.KEY_app_version_display, Android.appVersion)
                protocol.setParam(HiveKeys.KEY_referrer, referrer)
            }
            catch (e: Exception) {
                LoggerImpl.w("[AuthNetwork] referrer Exception: $e")
            }

            // Success or failure is only logged; the callback is invoked in both cases with the
            // response object.
            protocol.request { request ->
                if (request.response.isSuccess) {
                    LoggerImpl.d(AuthDataInterface.TAG, "[AuthNetwork] Send Referrer success")
                }
                else {
                    LoggerImpl.d(AuthDataInterface.TAG, "[AuthNetwork] Send Referrer failed")
                }
                callback.invoke(request)
            }
        }

        /**
         * Sends stored session records together with the app id and device id, when present.
         */
        fun sessionLog(): Protocol<SessionLog> {
            val protocol = Protocol<SessionLog>()

            val did = HiveLifecycle.getDid()

            var sessionArray: JSONArray? = null
            try {
                // SESSION_DATA must hold a JSON array string. If it is missing or fails to parse,
                // sessionArray stays null and the sessions key is left out.
                sessionArray = Property.INSTANCE.getValue(AuthKeys.SESSION_DATA)?.let {
                    JSONArray(it)
                }
            }
            catch (e: Exception) {
                // unparsable session data is not sent
            }

            try {
                protocol.setParam(HiveKeys.KEY_api, "session_log")
                protocol.setParam(HiveKeys.KEY_appid, Configuration.appId)
                // Unlike the other builders, the device id check here goes through
                // StringUtil.isEmptyString.
                if (!StringUtil.isEmptyString(did)) {
                    protocol.setParam(HiveKeys.KEY_did, did)
                }
                sessionArray?.let {
                    protocol.setParam(HiveKeys.KEY_sessions, it)
                }
            }
            catch (e: Exception) {
                LoggerImpl.w(AuthDataInterface.TAG, "[AuthNetwork] sessionLog Exception: $e")
            }
            return protocol
        }

        /**
         * Every value is set without a blank check, so null fields are passed to setParam as they
         * are.
         */
        fun updateDid(): Protocol<UpdateDid> {
            val protocol = Protocol<UpdateDid>()

            val did = HiveLifecycle.getDid()

            try {
                protocol.setParam(HiveKeys.KEY_api, "update_did")
                protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.getAppId())
                protocol.setParam(HiveKeys.KEY_app_version, Android.appVersion)
                protocol.setParam(HiveKeys.KEY_app_version_display, Android.appVersion)
                protocol.setParam(HiveKeys.KEY_did, did)
                protocol.setParam(HiveKeys.KEY_platform, Platform.platform)
                protocol.setParam(HiveKeys.KEY_mdn, Android.mobileDeviceNumber)
                protocol.setParam(HiveKeys.KEY_android_id, Android.androidId)
                protocol.setParam(HiveKeys.KEY_osversion, Android.OSVersion)
                protocol.setParam(HiveKeys.KEY_device, Android.deviceModel)
                protocol.setParam(HiveKeys.KEY_hacking, if (Android.isRooting()) "1" else "0")
                protocol.setParam(HiveKeys.KEY_emulator, Android.isEmulator())
                protocol.setParam(HiveKeys.KEY_advertising_id, Android.advertisingId)
                protocol.setParam(HiveKeys.KEY_is_limit_ad_tracking, Android.isLimitAdTracking)
                protocol.setParam(HiveKeys.KEY_zone, ConfigurationImpl.getZone().name)
                protocol.setParam(HiveKeys.KEY_country, Android.country)
                // The API level is sent as its string form, for example "33".
                protocol.setParam(HiveKeys.KEY_os_api_level, Android.OSVersionCode.toString())
            }
            catch (e: Exception) {
                LoggerImpl.w(AuthDataInterface.TAG, "[AuthNetwork] updateDid Exception: $e")
            }
            return protocol
        }
    }

    /**
     * These requests set no api parameter. Apart from exchangeCodeToToken, preLogin and logout,
     * each identifies the platform as the literal "hub" where it is sent, rather than
     * Platform.platform.
     */
    object LoginCenter {
        /**
         * Builds an authorization_code grant with the PKCE code_verifier. Under PKCE, the verifier
         * must be the value whose S256 hash was sent as code_challenge in the request that issued
         * the code.
         */
        fun exchangeCodeToToken(vid: String, code: String, verifier: String): Protocol<com.galvivo.protocol.logincenter.OauthToken> {
            val protocol = Protocol<com.galvivo.protocol.logincenter.OauthToken>()

            val did = HiveLifecycle.getDid()

            try {
                // Turning off automatic token refresh is the first step, so it stays in effect
                // even if a later setParam fails.
                protocol.autoRefreshOauthToken = false
                protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.getAppId())
                protocol.setParam(HiveKeys.KEY_did, did)
                protocol.setParam(HiveKeys.KEY_vid, vid)
                protocol.setParam(HiveKeys.KEY_grant_type, "authorization_code")
                protocol.setParam(HiveKeys.KEY_client_id, com.galvivo.core.Configuration.primaryClientId)
                protocol.setParam(HiveKeys.KEY_authorization_code, code)
                protocol.setParam(HiveKeys.KEY_code_verifier, verifier)
            }
            catch (e: Throwable) {
                // failures are ignored; the protocol is returned as built so far
            }
            return protocol
        }

        /**
         * Credential resolution: guest vid, type and session key are read first, with blank values
         * treated as null. Then each non-blank account value replaces its guest counterpart one
         * field at a time. For example, guest vid "g1", a blank account vid and account session
         * key "k2" give vid "g1" and sessionKey "k2".
         */
        fun getUid(vidList: ArrayList<String>): Protocol<GetUid> {
            val protocol = Protocol<GetUid>()

            val did = HiveLifecycle.getDid()

            val property = Property.INSTANCE

            var vid = property.getValue(AuthKeys.GUEST_VID)?.takeIf { it.isNotBlank() }
            var vidType = property.getValue(AuthKeys.GUEST_VID_TYPE)?.takeIf { it.isNotBlank() }
            var sessionKey = property.getValue(AuthKeys.GUEST_SESSION_KEY)?.takeIf { it.isNotBlank() }

            property.getValue(AuthKeys.ACCOUNT_VID)?.let {
                if (!it.isBlank()) vid = it
            }
            property.getValue(AuthKeys.ACCOUNT_VID_TYPE)?.let {
                if (!it.isBlank()) vidType = it
            }
            property.getValue(AuthKeys.ACCOUNT_SESSION_KEY)?.let {
                if (!it.isBlank()) sessionKey = it
            }

            try {
                protocol.setParam(HiveKeys.KEY_appid, Configuration.appId)
                protocol.setParam(HiveKeys.KEY_did, did)
                protocol.setParam(HiveKeys.KEY_platform, "hub")
                protocol.setParam(HiveKeys.KEY_vid, vid)
                protocol.setParam(HiveKeys.KEY_vid_type, vidType)
                protocol.setParam(HiveKeys.KEY_sessionkey, sessionKey)
                // The list is wrapped as a JSON array of strings; an empty list is sent as [].
                protocol.setParam(HiveKeys.KEY_vid_list, JSONArray(vidList))
            }
            catch (e: Exception) {
                LoggerImpl.w(AuthDataInterface.TAG, "[AuthNetwork] getUid Exception: $e")
            }
            return protocol
        }

        /**
         * Uses the same guest-then-account credential resolution as getUid, but sends a uid list
         * instead of a vid list.
         */
        fun getVid(uidList: ArrayList<String>): Protocol<GetVid> {
            val protocol = Protocol<GetVid>()

            val did = HiveLifecycle.getDid()

            val property = Property.INSTANCE

            var vid = property.getValue(AuthKeys.GUEST_VID)?.takeIf { it.isNotBlank() }
            var vidType = property.getValue(AuthKeys.GUEST_VID_TYPE)?.takeIf { it.isNotBlank() }
            var sessionKey = property.getValue(AuthKeys.GUEST_SESSION_KEY)?.takeIf { it.isNotBlank() }

            property.getValue(AuthKeys.ACCOUNT_VID)?.let {
                if (!it.isBlank()) vid = it
            }
            property.getValue(AuthKeys.ACCOUNT_VID_TYPE)?.let {
                if (!it.isBlank()) vidType = it
            }
            property.getValue(AuthKeys.ACCOUNT_SESSION_KEY)?.let {
                if (!it.isBlank()) sessionKey = it
            }

            try {
                protocol.setParam(HiveKeys.KEY_appid, Configuration.appId)
                protocol.setParam(HiveKeys.KEY_did, did)
                protocol.setParam(HiveKeys.KEY_platform, "hub")
                protocol.setParam(HiveKeys.KEY_vid, vid)
                protocol.setParam(HiveKeys.KEY_vid_type, vidType)
                protocol.setParam(HiveKeys.KEY_sessionkey, sessionKey)
                protocol.setParam(HiveKeys.KEY_uid_list, JSONArray(uidList))
            }
            catch (e: Exception) {
                LoggerImpl.w(AuthDataInterface.TAG, "[AuthNetwork] getVid Exception: $e")
            }
            return protocol
        }

        /**
         * Reads only the guest keys, without any blank filtering, and adds a PKCE code challenge
         * with method S256.
         */
        fun guestLogin(challenge: String): Protocol<GuestLogin> {
            val protocol = Protocol<GuestLogin>()

            val did = HiveLifecycle.getDid()

            val property = Property.INSTANCE

            val vid = property.getValue(AuthKeys.GUEST_VID)
            val vidType = property.getValue(AuthKeys.GUEST_VID_TYPE)
            val sessionKey = property.getValue(AuthKeys.GUEST_SESSION_KEY)

            try {
                protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.getAppId())
                protocol.setParam(HiveKeys.KEY_did, did)
                protocol.setParam(HiveKeys.KEY_client_id, com.galvivo.core.Configuration.primaryClientId)
                protocol.setParam(HiveKeys.KEY_code_challenge, challenge)
                protocol.setParam(HiveKeys.KEY_code_challenge_method, "S256")   // S256 fixed

                // stored guest credentials are sent only when both vid and session key exist
                if (!vid.isNullOrBlank() && !sessionKey.isNullOrBlank()) {
                    protocol.setParam(HiveKeys.KEY_vid, vid)
                    protocol.setParam(HiveKeys.KEY_vid_type, vidType)
                    protocol.setParam(HiveKeys.KEY_sessionkey, sessionKey)
                }

                protocol.setParam(HiveKeys.KEY_country, Android.country)

                // Runs after all other parameters have been set.
                appendQueryParameters(protocol, protocol)
            }
            catch (e: Exception) {
                LoggerImpl.w(AuthDataInterface.TAG, "[AuthNetwork] guestLogin Exception: $e")
            }
            return protocol
        }

        /**
         * Resolves credentials the same way as getUid. It adds the stored social uid and uid
         * session token, which are sent even when null, plus a PKCE challenge with method S256.
         */
        fun login(challenge: String): Protocol<Login> {
            val protocol = Protocol<Login>()

            val did = HiveLifecycle.getDid()

            val property = Property.INSTANCE

            var vid = property.getValue(AuthKeys.GUEST_VID)?.takeIf { it.isNotBlank() }
            var vidType = property.getValue(AuthKeys.GUEST_VID_TYPE)?.takeIf { it.isNotBlank() }
            var sessionKey = property.getValue(AuthKeys.GUEST_SESSION_KEY)?.takeIf { it.isNotBlank() }

            property.getValue(AuthKeys.ACCOUNT_VID)?.let {
                if (!it.isBlank()) vid = it
            }
            property.getValue(AuthKeys.ACCOUNT_VID_TYPE)?.let {
                if (!it.isBlank()) vidType = it
            }
            property.getValue(AuthKeys.ACCOUNT_SESSION_KEY)?.let {
                if (!it.isBlank()) sessionKey = it
            }

            try {
                protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.getAppId())
                protocol.setParam(HiveKeys.KEY_did, did)
                protocol.setParam(HiveKeys.KEY_platform, "hub")
                protocol.setParam(HiveKeys.KEY_uid, property.getValue(SocialKeys.UID))
                protocol.setParam(HiveKeys.KEY_token, property.getValue(SocialKeys.UID_SESSION_TOKEN))
                protocol.setParam(HiveKeys.KEY_client_id, com.galvivo.core.Configuration.primaryClientId)
                protocol.setParam(HiveKeys.KEY_code_challenge, challenge)
                protocol.setParam(HiveKeys.KEY_code_challenge_method, "S256")   // S256 fixed

                // stored credentials are sent only when both vid and session key exist
                if (!vid.isNullOrBlank() && !sessionKey.isNullOrBlank()) {
                    protocol.setParam(HiveKeys.KEY_vid, vid)
                    protocol.setParam(HiveKeys.KEY_vid_type, vidType)
                    protocol.setParam(HiveKeys.KEY_sessionkey, sessionKey)
                }

                appendQueryParameters(protocol, protocol)
            }
            catch (e: Exception) {
                LoggerImpl.w(AuthDataInterface.TAG, "[AuthNetwork] login Exception: $e")
            }
            return protocol
        }

        /**
         * Resolves credentials like getUid and sends them without any non-blank check. A failure
         * prints a stack trace instead of logging a warning.
         */
        fun logout(): Protocol<Logout> {
            val protocol = Protocol<Logout>()

            val did = HiveLifecycle.getDid()

            val property = Property.INSTANCE

            var vid = property.getValue(AuthKeys.GUEST_VID)?.takeIf { it.isNotBlank() }
            var vidType = property.getValue(AuthKeys.GUEST_VID_TYPE)?.takeIf { it.isNotBlank() }
            var sessionKey = property.getValue(AuthKeys.GUEST_SESSION_KEY)?.takeIf { it.isNotBlank() }

            property.getValue(AuthKeys.ACCOUNT_VID)?.let {
                if (!it.isBlank()) vid = it
            }
            property.getValue(AuthKeys.ACCOUNT_VID_TYPE)?.let {
                if (!it.isBlank()) vidType = it
            }
            property.getValue(AuthKeys.ACCOUNT_SESSION_KEY)?.let {
                if (!it.isBlank()) sessionKey = it
            }

            try {
                protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.getAppId())
                protocol.setParam(HiveKeys.KEY_did, did)
                protocol.setParam(HiveKeys.KEY_vid, vid)
                protocol.setParam(HiveKeys.KEY_vid_type, vidType)
                protocol.setParam(HiveKeys.KEY_sessionkey, sessionKey)
            }
            catch (e: Exception) {
                e.printStackTrace()
            }
            return protocol
        }

        /**
         * Sends only the app id, plus the device id when it is non-blank.
         */
        fun preLogin(): Protocol<PreLogin> {
            val protocol = Protocol<PreLogin>()

            val did = HiveLifecycle.getDid()

            try {
                protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.getAppId())
                if (!did.isNullOrBlank()) {
                    protocol.setParam(HiveKeys.KEY_did, did)
                }
            }
            catch (e: Exception) {
                LoggerImpl.w(AuthDataInterface.TAG, "[AuthNetwork] preLogin Exception: $e")
            }
            return protocol
        }

        /**
         * Builds the same parameters as logout, from the same guest-then-account resolution, and
         * handles errors in the same way.
         */
        fun signOut(): Protocol<SignOut> {
            val protocol = Protocol<SignOut>()

            val did = HiveLifecycle.getDid()

            val property = Property.INSTANCE

            var vid = property.getValue(AuthKeys.GUEST_VID)?.takeIf { it.isNotBlank() }
            var vidType = property.getValue(AuthKeys.GUEST_VID_TYPE)?.takeIf { it.isNotBlank() }
            var sessionKey = property.getValue(AuthKeys.GUEST_SESSION_KEY)?.takeIf { it.isNotBlank() }

            property.getValue(AuthKeys.ACCOUNT_VID)?.let {
                if (!it.isBlank()) vid = it
            }
            property.getValue(AuthKeys.ACCOUNT_VID_TYPE)?.let {
                if (!it.isBlank()) vidType = it
            }
            property.getValue(AuthKeys.ACCOUNT_SESSION_KEY)?.let {
                if (!it.isBlank()) sessionKey = it
            }

            try {
                protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.getAppId())
                protocol.setParam(HiveKeys.KEY_did, did)
                protocol.setParam(HiveKeys.KEY_vid, vid)
                protocol.setParam(HiveKeys.KEY_vid_type, vidType)
                protocol.setParam(HiveKeys.KEY_sessionkey, sessionKey)
            }
            catch (e: Exception) {
                e.printStackTrace()
            }
            return protocol
        }

        /**
         * Reads only the stored guest vid, type and session key, unfiltered and unconditionally.
         * updateVid is sent as update_vid, alongside the social uid, the uid session token and a
         * PKCE challenge with method S256.
         */
        fun update(updateVid: String, challenge: String): Protocol<Update> {
            val protocol = Protocol<Update>()

            val did = HiveLifecycle.getDid()

            val property = Property.INSTANCE
            val vid = property.getValue(AuthKeys.GUEST_VID)
            val vidType = property.getValue(AuthKeys.GUEST_VID_TYPE)
            val sessionKey = property.getValue(AuthKeys.GUEST_SESSION_KEY)

            try {
                protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.getAppId())
                protocol.setParam(HiveKeys.KEY_did, did)
                protocol.setParam(HiveKeys.KEY_vid, vid)
                protocol.setParam(HiveKeys.KEY_vid_type, vidType)
                protocol.setParam(HiveKeys.KEY_sessionkey, sessionKey)
                protocol.setParam(HiveKeys.KEY_platform, "hub")
                protocol.setParam(HiveKeys.KEY_uid, property.getValue(SocialKeys.UID))
                protocol.setParam(HiveKeys.KEY_token, property.getValue(SocialKeys.UID_SESSION_TOKEN))
                protocol.setParam(HiveKeys.KEY_update_vid, updateVid)
                protocol.setParam(HiveKeys.KEY_client_id, com.galvivo.core.Configuration.primaryClientId)
                protocol.setParam(HiveKeys.KEY_code_challenge, challenge)
                protocol.setParam(HiveKeys.KEY_code_challenge_method, "S256")   // S256 fixed
            }
            catch (e: Exception) {
                LoggerImpl.w(AuthDataInterface.TAG, "[AuthNetwork] update Exception: $e")
            }
            return protocol
        }
    }
}
