/*
 * Continues a guest sign-in after the maintenance check by handing the maintenance result and
 * player info to AuthV4Impl.onSignInFinish.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl

internal class SignInGuestMaintenanceListener(
    private val fApiName: String,
    private val resultApi: ResultAPI,
    private val playerInfo: AuthV4.PlayerInfo?,
    private val listener: AuthV4.AuthV4SignInListener
) : AuthV4.AuthV4MaintenanceListener {

    override fun onAuthV4Maintenance(result: ResultAPI, maintenanceInfo: ArrayList<AuthV4.AuthV4MaintenanceInfo>?) {
        // The log records the stored resultApi, while onSignInFinish receives the maintenance
        // result, so the two may differ.
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, resultApi.toString())
        AuthV4Impl.onSignInFinish(result, playerInfo, fApiName, listener)
    }
}
