/*
 * Bridges the Weverse module, resolved lazily through the module manager, to the provider adapter.
 * Login hands off to the module, and its callback either fills the shared user id, token and login
 * flag or clears them. A private in-progress flag blocks overlapping logins from the moment the
 * module call starts until its callback runs. Logout asks the module to log out and then clears
 * local state. Profile and friend requests are always answered as unsupported.
 */
package com.galvivo.authv4.provider

import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.authv4.provider.ProviderWeverse

internal object AuthV4ProviderWeverse : AuthV4ProviderAdapter(AuthV4.ProviderType.WEVERSE) {

    // public
    override val isProvisionalKey: Boolean get() {

        // True only when the module exists and its client id is non-null and not blank.
        weverse?.weverseClientId?.let { clientId ->
            if ( clientId.isNotBlank() ) {
                return true
            }
        }

        return false
    }

    override fun logout(listener: ProviderLogoutListener) {

        LoggerImpl.i("[AuthV4ProviderWeverse] Weverse Logout")

        // Module logout is requested before local state is cleared; if the module is absent, only
        // the local reset happens.
        weverse?.logout()

        myProviderInfo?.providerUserId = ""
        userToken = null
        isLogIn = false

        toMainThread(ResultAPI(), listener)
    }

    override fun logout(logoutListener: ProviderLogoutListener, bRemoveProviderAlso: Boolean) {
        logout(logoutListener)
    }

    override fun login(listener: ProviderLoginListener) {
        LoggerImpl.i("[AuthV4ProviderWeverse] Weverse Login")

        if (weverse == null) {
            LoggerImpl.w("[AuthV4ProviderWeverse] login - Weverse does not exist.")
            listener.onProviderLoginListener(ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "Weverse does not exist."))
            return
        }

        if (!isProvisionalKey) {
            toMainThread(
                ResultAPI(
                    -1,
                    ResultAPI.Code.AuthV4ProviderMissingKey,
                    "Provisional key does not exist"
                ),
                listener
            )
            return
        }

        // A second call while a login is pending gets -3 and never reaches the module.
        if (isLoginProgress) {

            LoggerImpl.w("[AuthV4ProviderWeverse] login in progress")

            toMainThread(
                ResultAPI(
                    -3,
                    ResultAPI.Code.AuthV4WeverseInProgressLoginLogout,
                    "[AuthV4ProviderWeverse] login in progress"
                ),
                listener
            )

            return
        }

        isLoginProgress = true

        // The in-progress flag is cleared at the top of the callback, so both the success and
        // failure paths end the pending state.
        weverse?.login(HiveActivity.recentActivity) { userId: String?, accessToken: String?, error: String? ->

            isLoginProgress = false

            // Both values must be non-blank. For example, id "123" with an empty token counts as a
            // failure: state is reset and -6 is reported with the module's error text, which may
            // be null.
            if ( !userId.isNullOrBlank() && !accessToken.isNullOrBlank() ) {

                myProviderInfo.providerUserId = userId
                userToken = accessToken
                isLogIn = true
                toMainThread(ResultAPI(), listener)

            } else {

                myProviderInfo.providerUserId = ""
                userToken = null
                isLogIn = false

                toMainThread(
                    ResultAPI(
                        -6,
                        ResultAPI.Code.AuthV4WeverseLoginCancel,
                        error
                    ),
                    listener
                )
            }
        } ?: run {
            // Runs only if the safe call yields null, that is, the module is null here or its
            // login returned null; the in-progress flag set above is left as is.
            listener.onProviderLoginListener(
                ResultAPI(
                    -13,
                    ResultAPI.Code.CommonLibraryMissing,
                    "Weverse does not exist."
                )
            )
        }
    }

    override fun getProfile(listener: ProviderGetProfileListener?) {
        LoggerImpl.w("[AuthV4ProviderWeverse] getProfile() - not supported.")

        mainThreadHandler.post {
            // With a null listener the unsupported result is posted but reported to no one.
            listener?.onProviderGetProfileListener(
                ResultAPI(
                    -2,
                    ResultAPI.Code.AuthV4WeverseNotSupported,
                    "[AuthV4ProviderWeverse] getProfile() - not supported."
                )
            )
        }
    }

    override fun getFriends(listener: ProviderFriendsListener) {
        LoggerImpl.w("[AuthV4ProviderWeverse] getFriends() - not supported.")

        mainThreadHandler.post {
            listener.onProviderFriendsListener(
                ResultAPI(
                    -2,
                    ResultAPI.Code.AuthV4WeverseNotSupported,
                    "[AuthV4ProviderWeverse] getFriends() - not supported."
                ),
                null
            )
        }
    }

    // private
    private val weverse: ProviderWeverse? by lazy {
        // Looked up once on first access; the safe cast yields null when nothing or a non-Weverse
        // object comes back.
        HiveModuleManager.getHiveModule(ProviderWeverse::class.java.getName()) as? ProviderWeverse
    }

    private var isLoginProgress = false
}
