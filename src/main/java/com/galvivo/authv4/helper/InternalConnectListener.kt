/*
 * Turns a connect callback into a helper callback after logging the result and player. Success and
 * Google login cancel both return the current player captured at construction, not the connected
 * one. A player conflict records the provider type and the conflicting player in
 * AuthV4HelperLegacy and returns that player, while every other code returns no player.
 */
package com.galvivo.authv4.helper

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl

internal class InternalConnectListener constructor(
    private val listener: AuthV4.Helper.AuthV4HelperListener,
    private val currentPlayer: AuthV4.PlayerInfo?,
    private val providerType: AuthV4.ProviderType
) : AuthV4.AuthV4ConnectListener {
    override fun onAuthV4Connect(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?) {
        LoggerImpl.i(AuthV4.Helper.TAG, "internalConnect result: $result")
        LoggerImpl.iL(AuthV4.Helper.TAG, "internalConnect playerInfo: $playerInfo")
        LoggerImpl.iR(AuthV4.Helper.TAG, "internalConnect playerInfo: ${playerInfo?.playerId}")
        // Dispatch is on result.code, so any code not listed falls through to null player info.
        when (result.code) {
            ResultAPI.Code.Success -> listener.onAuthV4Helper(result, currentPlayer)
            ResultAPI.Code.AuthV4GoogleLoginCancel -> listener.onAuthV4Helper(result, currentPlayer)
            ResultAPI.Code.AuthV4ConflictPlayer -> {
                AuthV4HelperLegacy.conflictProviderType = providerType
                AuthV4HelperLegacy.conflictPlayerInfo = playerInfo
                listener.onAuthV4Helper(result, AuthV4HelperLegacy.conflictPlayerInfo)
            }
            else -> listener.onAuthV4Helper(result, null)
        }
    }
}
