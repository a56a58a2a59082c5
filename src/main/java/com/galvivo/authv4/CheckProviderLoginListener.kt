/*
 * Turns a provider login result into the finish call of a provider check, passing the adapter's
 * provider info along with the result.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderAdapter

internal class CheckProviderLoginListener(
    private val provider: AuthV4ProviderAdapter,
    private val fApiName: String,
    private val listener: AuthV4.AuthV4CheckProviderListener
) : AuthV4ProviderAdapter.ProviderLoginListener {
    override fun onProviderLoginListener(result: ResultAPI) {
        when {
            // A failure is reported under the check-provider failure code, keeping only the
            // provider's message.
            result.isFailure -> AuthV4Impl.onCheckProviderFinish(ResultAPI(ResultAPI.Code.AuthV4ResponseFailCheckProvider, result.message), provider.myProviderInfo, fApiName, listener)
            else -> AuthV4Impl.onCheckProviderFinish(result, provider.myProviderInfo, fApiName, listener)
        }
    }
}
