/*
 * Relays the outcome of showing Google leaderboards to an optional listener, without player info.
 */
package com.galvivo.authv4.helper

import com.galvivo.AuthV4.Helper.AuthV4HelperListener
import com.galvivo.ProviderGoogle.GoogleLeaderboardsListener
import com.galvivo.ResultAPI

internal class LeaderboardGoogleListener(
    val listener: AuthV4HelperListener?
) : GoogleLeaderboardsListener {
    override fun onLeaderboardsResult(resultAPI: ResultAPI) {
        if (resultAPI.code == ResultAPI.Code.AuthV4GoogleLogout) {
            // On Google logout, the code first signs out internally, and the callback reports this
            // original result afterwards.
            AuthV4HelperLegacy.internalSignOut(LeaderboardLogoutCallback(listener, resultAPI))
        } else {
            listener?.onAuthV4Helper(resultAPI, null)
        }
    }
}
