/*
 * Forwards each helper result to the wrapped listener but always drops the player info, passing
 * null.
 */
package com.galvivo.authv4.helper

import com.galvivo.AuthV4.Helper.AuthV4HelperListener
import com.galvivo.AuthV4.PlayerInfo
import com.galvivo.ResultAPI

internal class SignOutListener(
    val listener: AuthV4HelperListener
) : AuthV4HelperListener {
    override fun onAuthV4Helper(result: ResultAPI, playerInfo: PlayerInfo?) {
        listener.onAuthV4Helper(result, null)
    }
}
