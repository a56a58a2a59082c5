/*
 * Finishes a disconnect once the provider logout returns. It clears the sign-in flag and reports
 * the result captured at construction, not the logout's own result.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderAdapter

internal class DisconnectLogoutListener(
    private val resultApi: ResultAPI,
    private val fApiName: String,
    private val listener: AuthV4.AuthV4DisconnectListener?
) : AuthV4ProviderAdapter.ProviderLogoutListener {
    override fun onProviderLogoutListener(result: ResultAPI) {
        AuthV4Impl.isInProgressSign = false
        AuthV4Impl.onDisconnectFinish(resultApi, fApiName, listener)
    }
}
