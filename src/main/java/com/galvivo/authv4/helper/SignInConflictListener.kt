package com.galvivo.authv4.helper

import com.galvivo.AuthV4.Helper.AuthV4HelperListener
import com.galvivo.AuthV4.PlayerInfo
import com.galvivo.ResultAPI

/**
 * Turns the post-sign-in account sync result into the final sign-in result.
 */
internal class SignInConflictListener : AuthV4HelperListener {
    override fun onAuthV4Helper(result: ResultAPI, playerInfo: PlayerInfo?) {
        if (!result.isSuccess && result.code != ResultAPI.Code.AuthV4ConflictPlayer) {
            // A failed account sync does not fail the sign-in; report success with the current player
            AuthV4HelperLegacy.signInResult(
                ResultAPI(),
                AuthV4HelperLegacy.currentPlayer()
            )
        } else {
            // Successes and conflict results are reported exactly as the sync produced them.
            AuthV4HelperLegacy.signInResult(result, playerInfo)
        }
    }
}
