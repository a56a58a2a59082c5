/*
 * Provides a stub adapter for the APPLE provider type that supports none of the provider
 * operations. login, single-argument logout, getProfile with a listener and getFriends each log a
 * warning and deliver -2 AuthV4NotSupportedProviderType on the main thread. The two-argument
 * logout does nothing and never calls its listener.
 */
package com.galvivo.authv4.provider

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl

// NOTE : AppleGameCenter is NOT idp
internal object AuthV4ProviderAppleGameCenter : AuthV4ProviderAdapter(AuthV4.ProviderType.APPLE) {
    override fun getFriends(listener: ProviderFriendsListener) {
        val result: ResultAPI
        val message =
            "[getFriends] Apple is not supported provider."
        LoggerImpl.w(AuthV4.TAG, message)
        result = ResultAPI(
            -2,
            ResultAPI.Code.AuthV4NotSupportedProviderType,
            message
        )
        // The friends list is null on this failure, not empty.
        mainThreadHandler.post { listener.onProviderFriendsListener(result, null) }
    }


    override val isProvisionalKey: Boolean get() {
        return true
    }

    /**
     * Goes through the override below, so the warning is logged but the result reaches no one.
     */
    override fun getProfile() {
        getProfile(null)
    }

    // NOTE : lifecycle of login/logout
    override fun login(listener: ProviderLoginListener) {
        val result: ResultAPI
        val message = "[Login] Apple is not supported provider."
        LoggerImpl.w(AuthV4.TAG, message)
        result = ResultAPI(
            -2,
            ResultAPI.Code.AuthV4NotSupportedProviderType,
            message
        )
        toMainThread(result, listener)
    }

    /**
     * Never invokes the listener, so a caller waiting on it gets no callback.
     */
    override fun logout(listener: ProviderLogoutListener, bRemoveProviderAlso: Boolean) {
        // no-op
    }

    override fun getProfile(listener: ProviderGetProfileListener?) {
        val result: ResultAPI
        val message = "[getProfile] Apple is not supported provider."
        LoggerImpl.w(AuthV4.TAG, message)
        result = ResultAPI(
            -2,
            ResultAPI.Code.AuthV4NotSupportedProviderType,
            message
        )
        mainThreadHandler.post { listener?.onProviderGetProfileListener(result) }
    }

    /**
     * This is the overload the companion's logout and allLogout use, so those paths do get the -2
     * result.
     */
    override fun logout(listener: ProviderLogoutListener) {
        val result: ResultAPI
        val message = "[Logout] Apple is not supported provider."
        LoggerImpl.w(AuthV4.TAG, message)
        result = ResultAPI(
            -2,
            ResultAPI.Code.AuthV4NotSupportedProviderType,
            message
        )
        toMainThread(result, listener)
    }
}
