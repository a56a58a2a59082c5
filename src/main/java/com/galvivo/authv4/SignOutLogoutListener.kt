/*
 * Finishes sign-out once the provider logout returns. It clears AuthV4Impl.isInProgressSign, then
 * reports a default ResultAPI through onSignOutFinish, ignoring the logout's own result.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderAdapter

internal class SignOutLogoutListener(
    private val fApiName: String,
    private val listener: AuthV4.AuthV4SignOutListener
) : AuthV4ProviderAdapter.ProviderLogoutListener {
    
    override fun onProviderLogoutListener(result: ResultAPI) {
        AuthV4Impl.isInProgressSign = false
        AuthV4Impl.onSignOutFinish(ResultAPI(), fApiName, listener)
    }
}
