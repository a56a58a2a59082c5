/*
 * Handles the sign-in that follows a conflict. It clears the stored conflict info first, then
 * reports failures unchanged and turns success into a player-change result.
 */
package com.galvivo.authv4.helper

import com.galvivo.AuthV4.AuthV4SignInListener
import com.galvivo.AuthV4.Helper.AuthV4HelperListener
import com.galvivo.AuthV4.PlayerInfo
import com.galvivo.ResultAPI

internal class ConflictSignInListener(
    val listener: AuthV4HelperListener
) : AuthV4SignInListener {
    override fun onAuthV4SignIn(result: ResultAPI, playerInfo: PlayerInfo?) {
        AuthV4HelperLegacy.cleanUpConflictInfo()
        if (result.isSuccess) {
            // The original success result is replaced, while the player info still passes through.
            val newResult = ResultAPI(
                -15,
                ResultAPI.Code.AuthV4PlayerChange
            )
            listener.onAuthV4Helper(newResult, playerInfo)
        } else {
            listener.onAuthV4Helper(result, playerInfo)
        }
    }
}
