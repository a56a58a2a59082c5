/*
 * Adapts an optional membership module, looked up by class name through HiveModuleManager, to the
 * AuthV4 provider contract. Login, logout and profile calls go to that module. Their results are
 * copied into the adapter's shared fields: providerUserId, isLogIn, userName and userProfileImage.
 * When the module is absent, login and the session lookup reply with code -13
 * (CommonLibraryMissing) instead of throwing. Results reach callers as ResultAPI objects, mostly
 * routed through toMainThread.
 */
package com.galvivo.authv4.provider

import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.authv4.AuthV4Account
import com.galvivo.authv4.AuthV4Network
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.authv4.provider.ProviderHiveMembership
import com.galvivo.standalone.HiveLifecycle

internal object AuthV4ProviderHive : AuthV4ProviderAdapter(AuthV4.ProviderType.HIVE) {
    /**
     * Resolved once, on first access; a missing module or one of another type yields null, which
     * the callers here handle through safe calls.
     */
    private val hiveMembership: ProviderHiveMembership? by lazy { HiveModuleManager.getHiveModule(ProviderHiveMembership::class.java.name) as? ProviderHiveMembership }

    fun getMembershipSession(): String? = hiveMembership?.memberSession

    /**
     * The module's network response is converted with AuthV4Network's toResultAPI extension,
     * brought into scope by with; the two extra callback arguments are ignored.
     */
    fun getMembershipSessionFromPlayerInfo(playerInfo: AuthV4.PlayerInfo, listener: (ResultAPI) -> Unit) {
        hiveMembership?.let { hiveMembership ->
            hiveMembership.getSession(playerInfo) { response, _, _ ->
                listener.invoke(with(AuthV4Network) { response.response.toResultAPI() })
            }
        } ?: run {
            listener.invoke(ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "HiveMembership does not exist."))
        }
    }

    /**
     * Reads the membership session, not the value stored by the setter.
     */
    override var userToken: String? = null
        get() = hiveMembership?.hiveSession

    override fun getProfile() {
        getProfile(null)
    }

    override fun login(listener: ProviderLoginListener) {
        LoggerImpl.d("[Provider Hive] Login")

        hiveMembership?.let { provider ->
            provider.login(HiveActivity.recentActivity, AuthV4Account.playerInfo, HiveLifecycle.getDid()) { pid, mbid, session ->
                when {
                    // Any one of the three values being blank counts as a cancel (-6), for example
                    // a non-empty pid with an empty session; on success only pid is kept, while
                    // mbid and session are not stored here.
                    pid.isNullOrBlank() || mbid.isNullOrBlank() || session.isNullOrBlank() -> ResultAPI(-6, ResultAPI.Code.AuthV4HIVECancel, "Canceled.")
                    else -> {
                        myProviderInfo.providerUserId = pid
                        isLogIn = true

                        ResultAPI()
                    }
                }.let {
                    AuthV4ProviderAdapter.toMainThread(it, listener)
                }
            }
        } ?: run {
            LoggerImpl.w("[Provider Hive] login - HiveMembership does not exist.")
            // Unlike the module path, this reply is invoked directly on the calling thread rather
            // than through toMainThread.
            listener.onProviderLoginListener(ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "HiveMembership does not exist."))
        }
    }

    override fun logout(listener: ProviderLogoutListener) {
        LoggerImpl.d("[Provider Hive] logout")
        hiveMembership?.logout()
        // Local state is cleared even when the module is missing, so logout always reports
        // success.
        myProviderInfo.providerUserId = ""
        isLogIn = false

        mainThreadHandler.post {
            LoggerImpl.d("[Provider Hive] logout success.")
            AuthV4ProviderAdapter.toMainThread(ResultAPI(), listener)
        }
    }

    override val isProvisionalKey: Boolean
        get() = true

    override fun getProfile(listener: ProviderGetProfileListener?) {
        LoggerImpl.i("[Provider $idpType] getProfile.")
        (hiveMembership?.profileImg ?: "").let {
            userProfileImage = it
        }

        (hiveMembership?.profileName ?: "").let {
            userName = it
        }

        super.getProfile(listener)
    }

    override fun getFriends(listener: ProviderFriendsListener) {
        val msg = "[Provider $idpType] [getFriends] Hive is not supported provider."
        LoggerImpl.w(msg)
        mainThreadHandler.post {
            listener.onProviderFriendsListener(ResultAPI(-2, ResultAPI.Code.AuthV4ProviderNotSupportGetFriends, msg), null)
        }
    }

    override fun logout(logoutListener: AuthV4ProviderAdapter.ProviderLogoutListener, bRemoveProviderAlso: Boolean) {
        logout(logoutListener)
    }
}
