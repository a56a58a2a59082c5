/*
 * Bridges an optional Steam module, found through HiveModuleManager, to the AuthV4 provider
 * contract. Login hands the recent activity to the module, then stores the returned SteamID as
 * providerUserId and the ticket as userToken. Logout clears those same fields and isLogIn. A
 * private flag rejects a second login while an earlier one is still waiting for its callback.
 * Friends and profile requests are answered with code -2 as unsupported.
 */
package com.galvivo.authv4.provider

import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.authv4.provider.ProviderSteam

internal object AuthV4ProviderSteam : AuthV4ProviderAdapter(AuthV4.ProviderType.STEAM) {
    private val steam: ProviderSteam? by lazy { HiveModuleManager.getHiveModule(ProviderSteam::class.java.name) as? ProviderSteam }

    /**
     * Set before the module is called and cleared first thing in its callback, whatever the
     * outcome; while it is true, a further login gets -3 (AuthV4InProgress).
     */
    private var isLoginProgress: Boolean = false

    override val isProvisionalKey: Boolean
        get() = true

    override fun login(listener: ProviderLoginListener) {
        LoggerImpl.i("[AuthV4ProviderSteam] Steam Login")

        steam?.let { steam ->
            when {
                !this.isProvisionalKey -> toMainThread(
                    ResultAPI(
                        -1, ResultAPI.Code.AuthV4ProviderMissingKey, "Provisional key does not exist"
                    ), listener
                )
                this.isLoginProgress -> {
                    LoggerImpl.w("[AuthV4ProviderSteam] login in progress")
                    toMainThread(
                        ResultAPI(
                            -3,
                            ResultAPI.Code.AuthV4InProgress,
                            "[AuthV4ProviderSteam] login in progress"
                        ), listener
                    )
                }
                else -> {

                    this.isLoginProgress = true
                    // The flag is reset before the result is checked, so a cancelled attempt does
                    // not block the next login.
                    steam.login(HiveActivity.recentActivity) { ticket, steamSteamID ->
                        this.isLoginProgress = false

                        when {
                            // Both the ticket and the SteamID must be non-blank; if either is
                            // missing, the provider state is wiped, so a cancel (-6) leaves no
                            // identity from an earlier login.
                            ticket.isNullOrBlank() || steamSteamID.isNullOrBlank() -> {
                                myProviderInfo.providerUserId = ""
                                userToken = null
                                isLogIn = false


                                toMainThread(ResultAPI(-6, ResultAPI.Code.AuthV4ProviderLoginCancel), listener)
                            }
                            else -> {
                                myProviderInfo.providerUserId = steamSteamID
                                userToken = ticket
                                isLogIn = true
                                toMainThread(ResultAPI(), listener)
                            }
                        }
                    }
                }
            }
        } ?: run {
            LoggerImpl.w("[AuthV4ProviderSteam] login - Steam does not exist.")
            // This reply goes directly out on the caller's thread rather than through
            // toMainThread.
            listener.onProviderLoginListener(ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "Steam does not exist."))
        }
    }

    override fun logout(listener: ProviderLogoutListener) {
        LoggerImpl.i("[AuthV4ProviderSteam] Steam Logout")
        myProviderInfo.providerUserId = ""
        userToken = null
        isLogIn = false

        // No module call is made: logout only resets local state and reports success, even when
        // the module is missing.
        toMainThread(ResultAPI(), listener)
    }

    /**
     * bRemoveProviderAlso is ignored, so both logout forms behave the same.
     */
    override fun logout(logoutListener: ProviderLogoutListener, bRemoveProviderAlso: Boolean) {
        logout(logoutListener)
    }

    override fun getFriends(listener: ProviderFriendsListener) {
        LoggerImpl.w("[AuthV4ProviderSteam] getFriends() - not supported.")
        mainThreadHandler.post {
            listener.onProviderFriendsListener(ResultAPI(-2, ResultAPI.Code.AuthV4NotSupportedProviderType, "[AuthV4ProviderSteam] getFriends() - not supported."), null)
        }
    }

    override fun getProfile(listener: ProviderGetProfileListener?) {
        LoggerImpl.w("[AuthV4ProviderSteam] getProfile() - not supported.")

        mainThreadHandler.post {
            // A null listener is allowed by the nullable parameter; the task is still posted but
            // delivers nothing.
            listener?.onProviderGetProfileListener(ResultAPI(-2, ResultAPI.Code.AuthV4NotSupportedProviderType, "[AuthV4ProviderSteam] getProfile() - not supported."))
        }
    }
}
