/*
 * Runs after the Play Games login made for legacy Google support. The login result is only logged,
 * and connect continues through internalConnect whether that login succeeded or failed.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.logger.LoggerImpl

internal class LegacyGoogleLoginListener(
    private val localPlayerInfo: AuthV4.PlayerInfo,
    private val provider: AuthV4ProviderAdapter,
    private val fApiName: String,
    private val listener: AuthV4.AuthV4ConnectListener
) : AuthV4ProviderAdapter.ProviderLoginListener {
    override fun onProviderLoginListener(result: ResultAPI) {
        LoggerImpl.d("[AuthV4] connect - Google Legacy Support : $result")
        AuthV4Impl.internalConnect(localPlayerInfo, provider, fApiName, listener)
    }
}
