/*
 * Defines the shared base for identity provider adapters and a companion that routes login, logout
 * and activity lifecycle calls to them. Each adapter registers itself in the companion's
 * providerMap when constructed, keyed by its provider type. The companion's login and logout look
 * in that map first and fall back to getInstance, then re-post every result to the main looper
 * through mainThreadHandler. Instances read their settings from configuration: providerJsonObject
 * from the Hive provider config and the email-collection flag from Configuration.metaData, both
 * keyed by the provider type's value.
 */
package com.galvivo.authv4.provider

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.authv4.AuthV4Module
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.Configuration
import com.galvivo.logger.LoggerImpl
import org.json.JSONObject

/**
 * Each subclass passes its provider type, and init builds the ProviderInfo from it and puts the
 * instance into providerMap.
 */
internal abstract class AuthV4ProviderAdapter(providerType: AuthV4.ProviderType) {

// providerInfo instance
    val myProviderInfo: AuthV4.ProviderInfo

    /**
     * The companion's login wraps this listener so the caller's own listener always runs on the
     * main thread.
     */
    interface ProviderLoginListener {
        fun onProviderLoginListener(result: ResultAPI)
    }

    abstract fun login(listener: ProviderLoginListener)

    interface ProviderLogoutListener {
        fun onProviderLogoutListener(result: ResultAPI)
    }

    abstract fun logout(listener: ProviderLogoutListener)
    /**
     * The companion's logout and allLogout only ever call the single-argument overload.
     */
    abstract fun logout(listener: ProviderLogoutListener, bRemoveProviderAlso: Boolean)

    interface ProviderFriendsListener {
        // The list is nullable; the APPLE adapter passes null on its failure result.
        fun onProviderFriendsListener(result: ResultAPI, providerUserIdList: ArrayList<String>?)
    }

    abstract fun getFriends(listener: ProviderFriendsListener)

    interface ProviderGetProfileListener {
        fun onProviderGetProfileListener(result: ResultAPI)
    }

    interface ProviderPlayerIdListener {
        fun onResult(resultAPI: ResultAPI, playerId: String?, authCode: String?)
    }

    //region provider common value
    open var userCode: String? = null
    open var userToken: String? = null

    open var userName: String? = null
    open var userProfileImage: String? = null

    open var isLogIn: Boolean = false
    abstract val isProvisionalKey: Boolean
    //endregion

    //region lifecycle methods...
    open fun onNewIntent(intent: Intent?) {}
    open fun onResume() {}
    open fun onStart() {}
    open fun onStop() {}
    open fun onResult(requestCode: Int, responseCode: Int, intent: Intent?) {}
    open fun onCreate(savedInstanceState: Bundle?) {}
    open fun onSaveInstanceState(outState: Bundle?) {}
    open fun onDestroy() {}
    //endregion

    val providerJsonObject: JSONObject? by lazy {
        getProviderFromHiveConfig()
    }

    val idpAppId: String?
        get() {
            return myProviderInfo.providerAppId
        }

    /**
     * Not cached: every read rescans Configuration.metaData.
     */
    val idpGetEmailState: Boolean
        get() {
            return getProviderEmailState()
        }

    val idpType: AuthV4.ProviderType
        get() {
            return myProviderInfo.providerType
        }

    open val userId: String?
        get() {
            return myProviderInfo.providerUserId
        }

    /**
     * Passes a null listener, so the result is computed and posted but reaches no one unless a
     * subclass overrides this.
     */
    open fun getProfile() {
        getProfile(null)
    }

    companion object {
        /**
         * Filled only by the init block of constructed adapters; constructing a second adapter of
         * the same type replaces the first entry.
         */
        private val providerMap = HashMap<AuthV4.ProviderType, AuthV4ProviderAdapter>()
        private fun findClassForName(name: String): Boolean {
            return try {
                Class.forName(name)
                true
            } catch (e: Exception) {
                false
            }
        }

        /**
         * Calls logout on every provider type that resolves and ignores each result; an exception
         * from one provider is logged and the loop moves on. The caller's listener gets a success
         * ResultAPI posted right after the loop, without waiting for any provider's logout to
         * finish.
         */
        fun allLogout(listener: ProviderLogoutListener) {
            LoggerImpl.i(AuthV4.TAG, "AuthV4ProviderAdapter.allLogout()")
            for (providerType in AuthV4.ProviderType.values()) {
                try {
                    // Resolving a type that maps to a Kotlin object initializes that object, so
                    // this loop can create and register adapters that were never used before.
                    val provider = getInstance(providerType)
                    provider?.logout(object : ProviderLogoutListener {
                        override fun onProviderLogoutListener(result: ResultAPI) {

                        }
                    })
                } catch (t: Throwable) {
                    LoggerImpl.w(AuthV4.TAG, "ProviderImpl all logout exception: " + t.message)
                }
            }
            toMainThread(ResultAPI(), listener)
        }

        /**
         * Most types map to Kotlin singleton objects, whose first access runs the base init and
         * adds them to providerMap. QQ, WECHAT, LINE and HUAWEI come from AuthV4Module and are
         * null when it has no provider for that type. FACEBOOK is returned only if an adapter was
         * already registered, and any other type yields null.
         */
        fun getInstance(providerType: AuthV4.ProviderType): AuthV4ProviderAdapter? {

            return when (providerType) {
                AuthV4.ProviderType.HIVE -> AuthV4ProviderHive
                AuthV4.ProviderType.FACEBOOK -> providerMap[AuthV4.ProviderType.FACEBOOK]
                AuthV4.ProviderType.GOOGLE -> AuthV4ProviderGoogle

                AuthV4.ProviderType.QQ -> AuthV4Module.getProvider(AuthV4.ProviderType.QQ)?.providerModuleInstance
                AuthV4.ProviderType.VK -> AuthV4ProviderVk
                AuthV4.ProviderType.WECHAT -> AuthV4Module.getProvider(AuthV4.ProviderType.WECHAT)?.providerModuleInstance
                AuthV4.ProviderType.APPLE -> AuthV4ProviderAppleGameCenter
                AuthV4.ProviderType.SIGNIN_APPLE -> AuthV4ProviderAppleSignIn
                AuthV4.ProviderType.LINE -> AuthV4Module.getProvider(AuthV4.ProviderType.LINE)?.providerModuleInstance
                AuthV4.ProviderType.WEVERSE -> AuthV4ProviderWeverse
                AuthV4.ProviderType.GOOGLE_PLAY_GAMES -> AuthV4ProviderGooglePlayGames
                AuthV4.ProviderType.HUAWEI -> AuthV4Module.getProvider(AuthV4.ProviderType.HUAWEI)?.providerModuleInstance
                AuthV4.ProviderType.STEAM -> AuthV4ProviderSteam
                AuthV4.ProviderType.X -> AuthV4ProviderX
                AuthV4.ProviderType.TELEGRAM -> AuthV4ProviderTelegram
                else -> null
            }
        }

        fun login(providerType: AuthV4.ProviderType, listener: ProviderLoginListener) {
            // Map first, then getInstance; for example a FACEBOOK login with no registered adapter
            // falls through to the -13 result below.
            var provider = providerMap[providerType]

            if (provider == null) {
                provider = getInstance(providerType)
            }

            if (provider == null) {
                val message = "[login] this provider type is invalid. : " + providerType
                LoggerImpl.w(AuthV4.TAG, message)
                val result = ResultAPI(
                    -13,
                    ResultAPI.Code.CommonLibraryMissing,
                    message
                )
                // Posted rather than called directly, so even this immediate failure reaches the
                // listener asynchronously on the main thread.
                toMainThread(result, listener)
                return
            }

            // The provider may answer on any thread; the wrapper re-posts the result to the main
            // thread before the caller sees it.
            provider.login(object : ProviderLoginListener {
                override fun onProviderLoginListener(result: ResultAPI) {
                    toMainThread(result, listener)
                }
            })
        }

        /**
         * Same lookup and same -13 CommonLibraryMissing result as login when no adapter resolves.
         */
        fun logout(providerType: AuthV4.ProviderType, listener: ProviderLogoutListener) {
            var provider = providerMap[providerType]
            if (provider == null) {
                provider = getInstance(providerType)
            }

            if (provider == null) {
                val message = "[logout] this provider type is invalid. : " + providerType
                LoggerImpl.w(AuthV4.TAG, message)
                val result = ResultAPI(
                    -13,
                    ResultAPI.Code.CommonLibraryMissing,
                    message
                )
                toMainThread(result, listener)
                return
            }

            provider.logout(object : ProviderLogoutListener {
                override fun onProviderLogoutListener(result: ResultAPI) {
                    toMainThread(result, listener)
                }
            })
        }

        //region Lifecycle method
        fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            // Only adapters already in providerMap get callbacks; the activity argument is not
            // passed on.
            for (adapter in providerMap.values) {
                adapter.onCreate(savedInstanceState)
            }
        }

        fun onActivityDestroyed() {
            for (adapter in providerMap.values) {
                adapter.onDestroy()
            }
        }

        fun onActivityNewIntent(intent: Intent?) {
            for (adapter in providerMap.values) {
                adapter.onNewIntent(intent)
            }
        }

        fun onActivityResult(requestCode: Int, responseCode: Int, intent: Intent?) {
            for (adapter in providerMap.values) {
                adapter.onResult(requestCode, responseCode, intent)
            }
        }

        /**
         * As with onActivityCreated, the activity itself is not forwarded, only the resume event.
         */
        fun onActivityResumed(activity: Activity) {
            for (adapter in providerMap.values) {
                adapter.onResume()
            }
        }

        fun onActivitySaveInstanceState(outState: Bundle?) {
            for (adapter in providerMap.values) {
                adapter.onSaveInstanceState(outState)
            }
        }

        fun onActivityStarted() {
            for (adapter in providerMap.values) {
                adapter.onStart()
            }
        }

        fun onActivityStopped() {
            for (adapter in providerMap.values) {
                adapter.onStop()
            }
        }
        //endregion

        val mainThreadHandler = Handler(Looper.getMainLooper())

        /**
         * The two public overloads differ by listener type and each sets just one argument of the
         * private helper below.
         */
        fun toMainThread(result: ResultAPI, providerListener: ProviderLoginListener?) {
            toMainThread(result, providerListener, null)
        }

        fun toMainThread(result: ResultAPI, providerListener: ProviderLogoutListener?) {
            toMainThread(result, null, providerListener)
        }

        private fun toMainThread(
            result: ResultAPI,
            providerLoginListener: ProviderLoginListener?,
            providerLogoutListener: ProviderLogoutListener?
        ) {

            // Posting defers the callback until the current call returns, even on the main thread;
            // when both listeners are null nothing is delivered.
            mainThreadHandler.post {
                if (providerLoginListener != null) {
                    providerLoginListener.onProviderLoginListener(result)
                } else if (providerLogoutListener != null) {
                    providerLogoutListener.onProviderLogoutListener(result)
                }
            }
        }


    }

    /**
     * Scans metaData's idp_email_collection array for the first object whose idp equals this
     * provider's type value and maps its state string: true, TRUE and 1 give true, and anything
     * else gives false. For example state "1" returns true and "yes" returns false. No metaData,
     * no array or no matching entry also returns false.
     */
    private fun getProviderEmailState(): Boolean {
        var state: Boolean = false
        val metaData = Configuration.metaData

        metaData?.optJSONArray("idp_email_collection")?.let { jsonArray ->
            for (index in 0 until jsonArray.length()) {
                jsonArray.optJSONObject(index)?.let { jsonObject ->
                    if (jsonObject.optString("idp") == idpType.value) {
                        state = when (jsonObject.optString("state")) {
                            "true" -> true
                            "false" -> false
                            "TRUE" -> true
                            "FALSE" -> false
                            "1" -> true
                            "0" -> false
                            else -> false
                        }

                        LoggerImpl.d("[Provider $idpType] getProviderEmailState: $state")
                        // Returns at the first match, so a later entry for the same idp is
                        // ignored.
                        return state
                    }
                }
            }
        }


        return state
    }

    /**
     * Only SIGNIN_APPLE's value is renamed, to the config key signinwithapple; every other value,
     * null included, passes through unchanged.
     */
    private fun providerKeyChecker(_key: String?): String? {
        return if (_key == AuthV4.ProviderType.SIGNIN_APPLE.value) {
            "signinwithapple"
        } else {
            _key
        }
    }

    open fun getProviderFromHiveConfig(): JSONObject? {
        val key = providerKeyChecker(idpType.value)
        // A null key returns null without querying the config.
        return ConfigurationImpl.getProviderFromHiveConfig(key ?: return null)
    }

    val isSetCheckProviderListener: Boolean
        get() = AuthV4Impl.checkProviderListener != null

    /**
     * Calls AuthV4Impl's check-provider listener directly on the calling thread with a success
     * ResultAPI and the given info; does nothing when no listener is set.
     */
    fun notifyChangedProviderInfo(providerInfo: AuthV4.ProviderInfo) {
        val authV4CheckProviderListener = AuthV4Impl.checkProviderListener
        authV4CheckProviderListener?.onDeviceProviderInfo(ResultAPI(), providerInfo)
    }

    /**
     * Succeeds only when userProfileImage starts with http; a null value or one such as a relative
     * path yields -9 AuthV4ProfileResponseFail. The result is always posted to the main thread,
     * and with a null listener it is dropped.
     */
    open fun getProfile(listener: ProviderGetProfileListener?) {
        val result: ResultAPI
        val profileImage: String? = userProfileImage
        if (profileImage == null || !profileImage.startsWith("http")) {
            val message =
                "[Provider " + idpType + "] - getProfile" + " : userProfileImage is null or blank."
            LoggerImpl.w(message)
            result = ResultAPI(
                -9,
                ResultAPI.Code.AuthV4ProfileResponseFail,
                message
            )
        } else {
            result = ResultAPI()
        }
        mainThreadHandler.post { listener?.onProviderGetProfileListener(result) }
    }

    /**
     * Runs in the base constructor, so the adapter is in providerMap as soon as construction
     * reaches this block, and a later adapter of the same type overwrites it.
     */
    init {
        myProviderInfo = AuthV4.ProviderInfo(providerType)
        providerMap[myProviderInfo.providerType] = this
    }
}
