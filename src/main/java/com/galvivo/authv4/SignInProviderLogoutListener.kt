/*
 * Only logs the provider logout result at debug level, tagged as the blacklist error path of
 * provider sign-in. It reports nothing to any caller.
 */
package com.galvivo.authv4

import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.logger.LoggerImpl

internal class SignInProviderLogoutListener : AuthV4ProviderAdapter.ProviderLogoutListener {

    override fun onProviderLogoutListener(result: ResultAPI) {
        LoggerImpl.d(
            "[internalSignInProvider] blacklist error, provider logout result : $result"
        )
    }
}
