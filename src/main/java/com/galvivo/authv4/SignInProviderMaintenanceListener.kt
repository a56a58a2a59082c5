/*
 * Calls AuthV4Account.memoryReset first. It then finishes the sign-in with the maintenance result
 * and the stored player info, which may be null.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI

internal class SignInProviderMaintenanceListener(
    private val playerInfo: AuthV4.PlayerInfo?,
    private val fApiName: String,
    private val listener: AuthV4.AuthV4SignInListener
) : AuthV4.AuthV4MaintenanceListener {

    override fun onAuthV4Maintenance(result: ResultAPI, maintenanceInfo: ArrayList<AuthV4.AuthV4MaintenanceInfo>?) {
        AuthV4Account.memoryReset()
        AuthV4Impl.onSignInFinish(result, playerInfo, fApiName, listener)
    }
}
