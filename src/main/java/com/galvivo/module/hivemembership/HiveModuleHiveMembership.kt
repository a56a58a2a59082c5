/*
 * Implements a membership login provider that keeps the member's uid, two session keys and profile
 * name and image in the shared Property store. login builds a JSON body of app, device and player
 * fields and opens a UI activity hosting a membership web view that posts this body. The view's
 * callbacks then write or blank the stored values, and when the view finishes, the stored values
 * are read back, handed to the listener and the activity is closed. getSession refreshes the two
 * session keys through a protocol request, and logout blanks all five values; each of these
 * changes is followed by writeProperties.
 */
package com.galvivo.module.hivemembership

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.galvivo.AuthV4
import com.galvivo.Const
import com.galvivo.authv4.webviewflow.AuthV4MembershipView
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.HiveKeys
import com.galvivo.core.Platform
import com.galvivo.core.put
import com.galvivo.core.putCI
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.ModuleCheckName
import com.galvivo.module.interfaces.authv4.provider.ProviderHiveMembership
import com.galvivo.protocol.Protocol
import com.galvivo.protocol.UrlManager
import com.galvivo.protocol.membership.GetSession
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import org.json.JSONObject

class HiveModuleHiveMembership : ProviderHiveMembership {
    /**
     * Property keys for the five member values. The web view callbacks, logout and getSession
     * write them, and the getters below read them. They are internal so the anonymous lifecycle
     * object in login can reach them through membership.
     */
    internal val HIVE_UID = "authv4.hive_uid"
    internal val HIVE_SESSION = "authv4.hive_session"
    internal val HIVE_MEMBER_SESSION = "authv4.hive_member_session"
    internal val HIVE_PROFILE_NAME = "authv4.hive_profile_name"
    internal val HIVE_PROFILE_IMG = "authv4.hive_profile_img"

    /**
     * Each getter reads the store on every access rather than caching, so it reflects the latest
     * login, logout or getSession.
     */
    override val uid: String?
        get() {
            return Property.INSTANCE.getValue(HIVE_UID)
        }

    override val hiveSession: String?
        get() {
            return Property.INSTANCE.getValue(HIVE_SESSION)
        }

    override val memberSession: String?
        get() {
            return Property.INSTANCE.getValue(HIVE_MEMBER_SESSION)
        }

    override val profileName: String?
        get() {
            return Property.INSTANCE.getValue(HIVE_PROFILE_NAME)
        }

    override val profileImg: String?
        get() {
            return Property.INSTANCE.getValue(HIVE_PROFILE_IMG)
        }

    override fun login(
        activity: Activity,
        playerInfo: AuthV4.PlayerInfo?,
        did: String?,
        listener: (uid: String?, hiveToken: String?, memberToken: String?) -> Unit
    ) {

        LoggerImpl.dL("[HiveModuleHiveMembership] login: $playerInfo, did: $did")
        LoggerImpl.dR("[HiveModuleHiveMembership] login")

        // The stored member session is reused as the "member" field of the post. A null or blank
        // value, as after logout writes "", becomes "init".
        var useType = Property.INSTANCE.getValue(HIVE_MEMBER_SESSION)
        if(useType.isNullOrBlank()){
            useType = "init"
        }

        val json = JSONObject().putCI()

        // Any exception while filling the body ends login at once: the listener gets three nulls
        // and no activity is launched.
        try {
            json.put(HiveKeys.KEY_appid, ConfigurationImpl.appId)
            json.put(HiveKeys.KEY_did, did)
            json.put(HiveKeys.KEY_sdk_version, Const.HIVE_SDK_VERSION)
            json.put(HiveKeys.KEY_os_version, Android.OSVersion)
            json.put(HiveKeys.KEY_os_api_level, Android.OSVersionCode.toString())
            json.put(HiveKeys.KEY_os, Platform.platform)
            json.put(HiveKeys.KEY_device_model, Android.deviceModel)
            json.put(HiveKeys.KEY_country, Android.country)
            json.put(HiveKeys.KEY_game_language, ConfigurationImpl.hiveLanguage)
            // With no playerInfo the key is still sent, holding JSON null instead of being
            // omitted.
            json.put(
                HiveKeys.KEY_player_id,
                if (playerInfo != null) playerInfo.playerId else JSONObject.NULL
            )
            json.put(HiveKeys.KEY_member, useType)


            LoggerImpl.dL("[HiveModuleHiveMembership] Login, post data. \n\n${json.toString(4)}\n\n")
            LoggerImpl.dR("[HiveModuleHiveMembership] Login, post data.")
        } catch (e: Exception) {
            LoggerImpl.w("[HiveModuleHiveMembership] Login, invalid post data. $e")
            listener.invoke(null, null, null)
            return
        }


        // The body is serialised once here, and the lifecycle object below captures it for the web
        // view.
        val postData = json.toString()
        val intent = Intent()
        HiveUiActivity.launch(activity, intent, object : OnActivityLifecycle() {
            // Inside the anonymous object, this refers to the lifecycle object, so the provider is
            // kept under its own name to reach the keys.
            val membership = this@HiveModuleHiveMembership
            // Assigned in onCreate just before show; reading it before onCreate runs would throw.
            lateinit var webview: AuthV4MembershipView

            override fun onCreate(_activity: Activity, savedInstanceState: Bundle?) {
                LoggerImpl.dL("[HiveModuleHiveMembership] LoginOnCreate - postData: $postData")
                LoggerImpl.dR("[HiveModuleHiveMembership] LoginOnCreate")
                // The view sets the activity's content and POSTs the data to the membership page,
                // whose "member" field ("init" when no session is stored) tells it what to show.
                webview = AuthV4MembershipView(_activity, UrlManager.Membership.login, postData, "hive", object :
                    AuthV4MembershipView.HiveMembershipListener {
                    override fun onLogin(
                        uid: String?,
                        sessionKey: String?,
                        member_type: String?,
                        profile_name: String?,
                        profile_img: String?
                    ) {
                        LoggerImpl.d("[HiveModuleHiveMembership] onLogin")

                        // The listener is not called here. It runs later from onWebViewFinish,
                        // which reads these same stored values back.
                        Property.INSTANCE.setValue(membership.HIVE_UID, uid)
                        Property.INSTANCE.setValue(membership.HIVE_SESSION, sessionKey)
                        Property.INSTANCE.setValue(membership.HIVE_MEMBER_SESSION, member_type)
                        Property.INSTANCE.setValue(membership.HIVE_PROFILE_NAME, profile_name)
                        Property.INSTANCE.setValue(membership.HIVE_PROFILE_IMG, profile_img)
                        Property.INSTANCE.writeProperties()
                    }

                    override fun onLogout() {
                        LoggerImpl.d("[HiveModuleHiveMembership] onLogout")

                        // Clears the same five values as logout() but leaves the web view flow
                        // running, so the caller learns of it only when the view finishes.
                        Property.INSTANCE.setValue(membership.HIVE_UID, "")
                        Property.INSTANCE.setValue(membership.HIVE_SESSION, "")
                        Property.INSTANCE.setValue(membership.HIVE_MEMBER_SESSION, "")
                        Property.INSTANCE.setValue(membership.HIVE_PROFILE_NAME, "")
                        Property.INSTANCE.setValue(membership.HIVE_PROFILE_IMG, "")
                        Property.INSTANCE.writeProperties()
                    }

                    override fun onWebViewFinish(scheme: String?) {
                        LoggerImpl.dL("[HiveModuleHiveMembership] onWebViewFinish : $scheme")
                        LoggerImpl.dR("[HiveModuleHiveMembership] onWebViewFinish")

                        // The results come from the store, not from onLogin's arguments. If the
                        // view finishes without calling onLogin, the listener gets whatever was
                        // stored before, for example the previous session, or blanks after
                        // onLogout.
                        val uid = Property.INSTANCE.getValue(membership.HIVE_UID)
                        val hiveToken = Property.INSTANCE.getValue(membership.HIVE_SESSION)
                        val memberToken = Property.INSTANCE.getValue(membership.HIVE_MEMBER_SESSION)

                        // The listener runs before the hosting activity is finished.
                        listener.invoke(uid, hiveToken, memberToken)
                        _activity.finish()
                    }

                    override fun onReceivedError(
                        errorCode: Int,
                        description: String?,
                        failingUrl: String?
                    ) {
                        LoggerImpl.w("[HiveModuleHiveMembership] onReceivedError : errorCode : $errorCode description : $description failingURL : $failingUrl")

                        // On a load error the listener gets three nulls even when a session is
                        // stored, and the activity is closed.
                        listener.invoke(null, null, null)
                        _activity.finish()
                    }
                })
                webview.show()
            }
        })
    }


    /**
     * Blanks all five values and reports the result of writeProperties as the logout result.
     */
    override fun logout(): Boolean {
        LoggerImpl.dR("[HiveModuleHiveMembership] logout")

        Property.INSTANCE.setValue(HIVE_UID, "")
        Property.INSTANCE.setValue(HIVE_SESSION, "")
        Property.INSTANCE.setValue(HIVE_MEMBER_SESSION, "")
        Property.INSTANCE.setValue(HIVE_PROFILE_NAME, "")
        Property.INSTANCE.setValue(HIVE_PROFILE_IMG, "")

        return Property.INSTANCE.writeProperties()
    }


    override fun getSession(
        playerInfo: AuthV4.PlayerInfo,
        callback: (getSession: GetSession, hiveToken: String?, memberToken: String?) -> Unit
    ) {
        // Unlike login, this refreshes the sessions through a direct protocol request with no UI.
        val getSession = Protocol<GetSession>()

        // Failures while setting parameters are only logged. The request below still goes out with
        // whatever was set before the exception.
        try {
            getSession.setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
            getSession.setParam(HiveKeys.KEY_did, HiveLifecycle.getDid())
            getSession.setParam(HiveKeys.KEY_sdk_version, Const.HIVE_SDK_VERSION)
            getSession.setParam(HiveKeys.KEY_os_version, Android.OSVersion)
            getSession.setParam(HiveKeys.KEY_os_api_level, Android.OSVersionCode)
            getSession.setParam(HiveKeys.KEY_os, Platform.platform)
            getSession.setParam(HiveKeys.KEY_device_model, Android.deviceModel)
            getSession.setParam(HiveKeys.KEY_country, Android.country)
            getSession.setParam(HiveKeys.KEY_player_id, playerInfo.playerId)
            getSession.setParam(HiveKeys.KEY_player_token, playerInfo.playerToken)
            // The player token is sent both as a parameter and as the Authorization header.
            getSession.setHeader(HiveKeys.KEY_Authorization, playerInfo.playerToken)

            val oauthToken = HiveLifecycle.account.oauthToken
            // The OAuth token is attached only when the current account has one.
            if (oauthToken != null) {
                getSession.setOauthToken(oauthToken)
            }
        } catch (e: Exception) {
            LoggerImpl.w("[HiveModuleHiveMembership] getSession Exception: $e")
        }

        getSession.request({ getSession ->
            val hiveSession = getSession.response.hiveSession
            val memberSession = getSession.response.memberSession

            // Only a non-blank hive session overwrites the stored pair, and the member session is
            // stored along with it even if blank. A blank hive session leaves the stored values
            // untouched, yet the callback still receives the response's values, blanks included.
            if (!hiveSession.isBlank() ) {
                Property.INSTANCE.setValue(HIVE_SESSION, hiveSession)
                Property.INSTANCE.setValue(HIVE_MEMBER_SESSION, memberSession)
                Property.INSTANCE.writeProperties()
            }

            callback(getSession, hiveSession, memberSession)
        })
    }


    /**
     * Reports this module's version under its check name as a fixed literal, so the string must be
     * updated by hand with each release.
     */
    override fun getVersionInfo(): Map<String, String> {
        val map = HashMap<String, String>()
        map.put(ModuleCheckName.hive_Authv4_Hive_Membership, "25.8.0")
        return map
    }
}
