/*
 * Passes the account-switch result and player info unchanged to the wrapped listener;
 * ConflictDialogListener uses this when the dialog does not succeed.
 */
package com.galvivo.authv4.helper

import com.galvivo.AuthV4.Helper.AuthV4HelperListener
import com.galvivo.AuthV4.PlayerInfo
import com.galvivo.ResultAPI

internal class ConflictSwitchListener(
    val listener: AuthV4HelperListener
): AuthV4HelperListener {
    override fun onAuthV4Helper(result: ResultAPI, playerInfo: PlayerInfo?) {
        listener.onAuthV4Helper(result, playerInfo)
    }
}
