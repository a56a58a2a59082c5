/*
 * On a successful conflict resolution, clears the stored conflict info and reports
 * AuthV4PlayerResolved together with the current player from AuthV4HelperLegacy. A failure is
 * forwarded unchanged with no player info.
 */
package com.galvivo.authv4.helper

import com.galvivo.AuthV4
import com.galvivo.ResultAPI

internal class ResolveConflictListener(private val listener: AuthV4.Helper.AuthV4HelperListener) :
    AuthV4.AuthV4ResolveConflictListener {
    override fun onAuthV4ResolveConflict(result: ResultAPI) {
        if (result.isSuccess) {
            val resolveResult = ResultAPI(
                -6,
                ResultAPI.Code.AuthV4PlayerResolved
            )
            AuthV4HelperLegacy.cleanUpConflictInfo()
            listener.onAuthV4Helper(resolveResult, AuthV4HelperLegacy.currentPlayer())
        } else {
            listener.onAuthV4Helper(result, null)
        }
    }
}
