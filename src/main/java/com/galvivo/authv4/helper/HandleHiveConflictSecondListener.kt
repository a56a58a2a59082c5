/*
 * Forwards each helper result and player info unchanged to the wrapped listener, adding no
 * handling of its own.
 */
package com.galvivo.authv4.helper

import com.galvivo.AuthV4
import com.galvivo.ResultAPI

internal class HandleHiveConflictSecondListener(
    private val listener: AuthV4.Helper.AuthV4HelperListener
) :
    AuthV4.Helper.AuthV4HelperListener {
    override fun onAuthV4Helper(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?) {
        listener.onAuthV4Helper(result, playerInfo)
    }

}
