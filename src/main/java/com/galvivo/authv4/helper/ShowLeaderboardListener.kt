/*
 * Continues a prior helper step. On success it opens Google leaderboards, handled by
 * LeaderboardGoogleListener, and on failure the result and player go to the listener unchanged.
 */
package com.galvivo.authv4.helper

import com.galvivo.AuthV4.Helper.AuthV4HelperListener
import com.galvivo.AuthV4.PlayerInfo
import com.galvivo.ProviderGoogle
import com.galvivo.ResultAPI

internal class ShowLeaderboardListener(
    val listener: AuthV4HelperListener?
) : AuthV4HelperListener {
    override fun onAuthV4Helper(result: ResultAPI, playerInfo: PlayerInfo?) {
        if (result.isSuccess) {
            ProviderGoogle.showLeaderboards(LeaderboardGoogleListener(listener))
        } else {
            listener?.onAuthV4Helper(result, playerInfo)
        }
    }
}
