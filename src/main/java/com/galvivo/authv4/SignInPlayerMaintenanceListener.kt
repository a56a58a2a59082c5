/*
 * Passes the maintenance check result, with the stored player info and API name, to
 * AuthV4Impl.onSignInFinish. The maintenance info list is not used.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI

internal class SignInPlayerMaintenanceListener(
    private val playerInfo: AuthV4.PlayerInfo,
    private val fApiName: String,
    private val listener: AuthV4.AuthV4SignInListener
) : AuthV4.AuthV4MaintenanceListener {

    override fun onAuthV4Maintenance(result: ResultAPI, maintenanceInfo: ArrayList<AuthV4.AuthV4MaintenanceInfo>?) {
        AuthV4Impl.onSignInFinish(result, playerInfo, fApiName, listener)
    }
}
