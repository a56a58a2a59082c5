/*
 * Adapts a Google leaderboards callback to the helper listener, forwarding the ResultAPI unchanged
 * with null player info.
 */
package com.galvivo.authv4.helper

import com.galvivo.AuthV4
import com.galvivo.ProviderGoogle
import com.galvivo.ResultAPI

internal class LeaderboardsSubmitScoreListener(
    private val listener: AuthV4.Helper.AuthV4HelperListener
) : ProviderGoogle.GoogleLeaderboardsListener {
    override fun onLeaderboardsResult(resultAPI: ResultAPI) {
        listener.onAuthV4Helper(resultAPI, null)
    }
}
