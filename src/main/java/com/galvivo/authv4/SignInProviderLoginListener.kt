/*
 * Decides how sign-in proceeds once a provider login returns. A failed login, or a success with a
 * blank provider user id, ends sign-in through AuthV4Impl.onSignInFinish with no player info.
 * Other successes continue to AuthV4Impl.processGamerId. For Google with
 * Configuration.googleLegacySupport on, a Google Play Games login is chained first, and
 * GoogleLegacyLoginListener then makes the same call.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.core.Configuration

internal class SignInProviderLoginListener(
    private val provider: AuthV4ProviderAdapter,
    private val fApiName: String,
    private val listener: AuthV4.AuthV4SignInListener,
    private val providerType: AuthV4.ProviderType
) : AuthV4ProviderAdapter.ProviderLoginListener {
    override fun onProviderLoginListener(resultAPI: ResultAPI) {
        if (resultAPI.isSuccess) {
            // A successful login is still rejected when userId is null, empty or whitespace only.
            if (provider.userId.isNullOrBlank()) {
                AuthV4Impl.onSignInFinish(ResultAPI(-8, ResultAPI.Code.AuthV4ResponseFailProviderUserID, "idp user id is empty."), null, fApiName, listener)
            } else {

                if (Configuration.googleLegacySupport && providerType == AuthV4.ProviderType.GOOGLE) {
                    val instance = AuthV4ProviderAdapter.getInstance(AuthV4.ProviderType.GOOGLE_PLAY_GAMES)
                    if (instance != null) {
                        instance.login(GoogleLegacyLoginListener(provider, fApiName, listener))
                    } else {
                        AuthV4Impl.processGamerId(provider, fApiName, listener)
                    }
                } else {
                    AuthV4Impl.processGamerId(provider, fApiName, listener)
                }
            }
        } else {
            AuthV4Impl.onSignInFinish(resultAPI, null, fApiName, listener)
        }
    }
}
