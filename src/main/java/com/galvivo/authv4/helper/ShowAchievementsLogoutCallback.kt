/*
 * Called when the internal sign-out after an achievements Google logout ends. It reports the saved
 * achievements result with no player and discards the sign-out's result.
 */
package com.galvivo.authv4.helper

import com.galvivo.AuthV4.Helper.AuthV4HelperListener
import com.galvivo.AuthV4.PlayerInfo
import com.galvivo.ResultAPI

internal class ShowAchievementsLogoutCallback(
    val listener: AuthV4HelperListener?,
    val resultAPI: ResultAPI
) : AuthV4HelperListener {
    override fun onAuthV4Helper(result: ResultAPI, playerInfo: PlayerInfo?) {
        listener?.onAuthV4Helper(resultAPI, null)
    }
}
