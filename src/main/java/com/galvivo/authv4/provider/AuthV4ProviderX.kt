/*
 * Connects the X module, looked up lazily from the module manager, to the provider adapter. Login
 * forwards to the module and stores the returned id, name and token in shared state only when the
 * id and token are usable. Logout clears that state locally and posts success. Friend lists are
 * always refused as unsupported.
 */
package com.galvivo.authv4.provider

import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.authv4.provider.ProviderX

internal object AuthV4ProviderX : AuthV4ProviderAdapter(AuthV4.ProviderType.X) {

    // public
    override val isProvisionalKey: Boolean get() {

        // Gives true only for a present module whose client id is non-null and not blank.
        providerX?.xClientId?.let { clientId ->
            if (clientId.isNotBlank()) {
                return true
            }
        }

        return false
    }

    override fun logout(listener: ProviderLogoutListener) {

        LoggerImpl.w(AuthV4.TAG, "[Provider X] Logout")
        userToken = null
        myProviderInfo?.providerUserId = ""
        userName = null
        isLogIn = false

        mainThreadHandler.post {
            LoggerImpl.d(AuthV4.TAG, "[Provider X] logout success.")
            toMainThread(ResultAPI(), listener)
        }
    }

    /**
     * The removal flag is ignored; this simply runs the one-argument logout.
     */
    override fun logout(logoutListener: ProviderLogoutListener, bRemoveProviderAlso: Boolean) {
        logout(logoutListener)
    }

    override fun login(listener: ProviderLoginListener) {
        LoggerImpl.d("[AuthV4ProviderX] X Login")

        // Checking the module before the key keeps a missing library reported as -13 rather than
        // as a missing key.
        if (providerX == null) {
            LoggerImpl.w("[AuthV4ProviderX] login - X does not exist.")
            listener.onProviderLoginListener(ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "X does not exist."))
            return
        } else if (!isProvisionalKey) {
            LoggerImpl.w("[AuthV4ProviderX] login - Provisional key does not exist.")
            listener.onProviderLoginListener(ResultAPI(-1, ResultAPI.Code.AuthV4ProviderMissingKey, "Provisional key does not exist"))
            return
        }

        // Success needs a non-blank id and token; the name is stored even when null. A valid id
        // with a blank token fails with -6 and leaves the earlier state untouched.
        providerX?.login(HiveActivity.recentActivity) { userId: String?, userName: String?, accessToken: String?, error: String? ->
            if ( !userId.isNullOrBlank() && !accessToken.isNullOrBlank() ) {
                LoggerImpl.d("[AuthV4ProviderX] Login success.\n    id: $userId\n    name: $userName\n")

                // The callback's userName parameter shadows the property, which is why these
                // assignments go through this.
                this.userToken = accessToken
                this.myProviderInfo.providerUserId = userId
                this.userName = userName
                this.isLogIn = true
                toMainThread(ResultAPI(), listener)

            } else {
                LoggerImpl.d("[Provider X] Login, fail to receive accessToken.")
                toMainThread(
                    ResultAPI(-6, ResultAPI.Code.AuthV4ProviderLoginCancel, error),
                    listener
                )
            }
        } ?: run {
            // Runs when the safe call gives null: the module is null here or its login returned
            // null.
            listener.onProviderLoginListener(
                ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "X does not exist.")
            )
        }
    }

    override fun getFriends(listener: ProviderFriendsListener) {
        LoggerImpl.w(AuthV4.TAG, "[Provider X] GetFriends - not supported provider.")

        mainThreadHandler.post {
            listener.onProviderFriendsListener(
                ResultAPI(
                    -2,
                    ResultAPI.Code.AuthV4NotSupportedProviderType,
                    "[Provider X] GetFriends - not supported provider."
                ),
                null
            )
        }
    }

    // private
    private val providerX: ProviderX? by lazy {
        // Resolved once on first use; the safe cast leaves null when the manager returns nothing
        // or an object of another type.
        HiveModuleManager.getHiveModule(ProviderX::class.java.getName()) as? ProviderX
    }
}
