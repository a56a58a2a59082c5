/*
 * Continues a connect request after the provider login. On success it runs the internal connect,
 * sometimes after a Play Games login first. On failure it clears the sign-in flag and reports the
 * error.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.core.Configuration

internal class ConnectProviderLoginListener(
    private val providerType: AuthV4.ProviderType,
    private val localPlayerInfo: AuthV4.PlayerInfo,
    private val provider: AuthV4ProviderAdapter,
    private val fApiName: String,
    private val listener: AuthV4.AuthV4ConnectListener
) : AuthV4ProviderAdapter.ProviderLoginListener {
    override fun onProviderLoginListener(result: ResultAPI) {
        when {
            // When the Play Games adapter lookup returns null, the elvis falls through to a direct
            // internal connect, so connect still proceeds.
            result.isSuccess -> when {
                // With legacy support, a Google sign-in also signs in to Play Games before connecting
                Configuration.googleLegacySupport && providerType == AuthV4.ProviderType.GOOGLE -> AuthV4ProviderAdapter.getInstance(AuthV4.ProviderType.GOOGLE_PLAY_GAMES)?.login(
                    LegacyGoogleLoginListener(localPlayerInfo, provider, fApiName, listener)
                ) ?: AuthV4Impl.internalConnect(localPlayerInfo, provider, fApiName, listener)
                else -> AuthV4Impl.internalConnect(localPlayerInfo, provider, fApiName, listener)
            }
            else -> {
                // Clearing the flag lets a later sign-in start. The failed result is rebuilt from
                // its error code, code and message and finished with no player info.
                AuthV4Impl.isInProgressSign = false
                val resultApi = ResultAPI(result.errorCode, result.code, result.message)
                AuthV4Impl.onConnectFinish(resultApi, null, fApiName, listener)
            }
        }
    }
}
