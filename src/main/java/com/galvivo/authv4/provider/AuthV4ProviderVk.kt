/*
 * Adapts the VK module, found lazily through the module manager, to the provider adapter. Login
 * forwards to the module and copies the returned user's token, id, name and avatar into shared
 * adapter state. Logout only clears that state locally and then posts success. Friend lists are
 * always refused as unsupported.
 */
package com.galvivo.authv4.provider

import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.authv4.provider.ProviderVk

internal object AuthV4ProviderVk : AuthV4ProviderAdapter(AuthV4.ProviderType.VK) {

    // public
    override val isProvisionalKey: Boolean get() {

        // True only when the module is present and its client id is non-null and not blank; a
        // client id made only of spaces gives false.
        providerVk?.vkClientId?.let { clientId ->
            if ( clientId.isNotBlank() ) {
                return true
            }
        }

        return false
    }

    override fun logout(listener: ProviderLogoutListener) {

        LoggerImpl.w(AuthV4.TAG, "[Provider VK] Logout")
        // State is reset before the result is posted, so isLogIn already reads false when the
        // listener runs.
        userToken = null
        myProviderInfo?.providerUserId = ""
        userName = null
        isLogIn = false

        mainThreadHandler.post {
            LoggerImpl.d(AuthV4.TAG, "[Provider VK] logout success.")
            toMainThread(ResultAPI(), listener)
        }
    }

    /**
     * The removal flag has no effect; both overloads perform the same local logout.
     */
    override fun logout(logoutListener: ProviderLogoutListener, bRemoveProviderAlso: Boolean) {
        logout(logoutListener)
    }

    override fun login(listener: ProviderLoginListener) {
        LoggerImpl.d("[AuthV4ProviderVk] VK Login")

        // The module is checked first so a missing library is reported as -13; without this check
        // isProvisionalKey would also be false and the caller would get a missing-key error
        // instead.
        if (providerVk == null) {
            LoggerImpl.w("[AuthV4ProviderVk] login - VK does not exist.")
            listener.onProviderLoginListener(ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "VK does not exist."))
            return
        } else if (!isProvisionalKey) {
            LoggerImpl.w("[AuthV4ProviderVk] login - Provisional key does not exist.")
            listener.onProviderLoginListener(ResultAPI(-1, ResultAPI.Code.AuthV4ProviderMissingKey, "Provisional key does not exist"))
            return
        }

        // Success rests only on a non-null user, and its fields are copied without checks. The
        // recorded app id is the same client id the key check tested.
        providerVk?.login(HiveActivity.recentActivity) { user, error: String? ->
            user?.let { u ->
                LoggerImpl.d("[AuthV4ProviderVk] Login success.\n    $u\n")

                userToken = u.idToken
                myProviderInfo.providerAppId = providerVk?.vkClientId
                myProviderInfo.providerUserId = u.id
                userName = u.name
                userProfileImage = u.avatar
                isLogIn = true
                toMainThread(ResultAPI(), listener)

            } ?: run {
                LoggerImpl.d("[Provider VK] Login, fail to receive accessToken.")
                toMainThread(
                    ResultAPI(-6, ResultAPI.Code.AuthV4ProviderLoginCancel, error),
                    listener
                )
            }
        } ?: run {
            // Reached only when the safe call yields null: either the module is null at this point
            // or its login call returned null.
            listener.onProviderLoginListener(
                ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "VK does not exist.")
            )
        }
    }

    override fun getFriends(listener: ProviderFriendsListener) {
        LoggerImpl.w(AuthV4.TAG, "[Provider VK] GetFriends - not supported provider.")

        mainThreadHandler.post {
            listener.onProviderFriendsListener(
                ResultAPI(
                    -2,
                    ResultAPI.Code.AuthV4NotSupportedProviderType,
                    "[Provider VK] GetFriends - not supported provider."
                ),
                null
            )
        }
    }

    // private
    private val providerVk: ProviderVk? by lazy {
        // Resolved once on first use; the safe cast leaves null when the manager returns nothing
        // or an object of another type.
        HiveModuleManager.getHiveModule(ProviderVk::class.java.getName()) as? ProviderVk
    }
}
