/*
 * Forwards account-sync results to the wrapped listener. Both branches pass the result and player
 * on unchanged, so a conflict-player result is handled like any other.
 */
package com.galvivo.authv4.helper

import com.galvivo.AuthV4.Helper.AuthV4HelperListener
import com.galvivo.AuthV4.PlayerInfo
import com.galvivo.ResultAPI

internal class SyncAccountListener(
    private val listener: AuthV4HelperListener
) : AuthV4HelperListener {
    override fun onAuthV4Helper(result: ResultAPI, playerInfo: PlayerInfo?) {
        when (result.code) {
            ResultAPI.Code.AuthV4ConflictPlayer -> listener.onAuthV4Helper(result, playerInfo)
            else -> listener.onAuthV4Helper(result, playerInfo)
        }
    }
}
