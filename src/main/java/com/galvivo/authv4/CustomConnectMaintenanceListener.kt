/*
 * Ends a custom connect after the maintenance check: the sign-in-progress flag is reset first,
 * then onConnectFinish gets the maintenance result with the stored conflict player, API name and
 * listener.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import java.util.ArrayList

class CustomConnectMaintenanceListener(
    val conflictPlayerInfo: AuthV4.PlayerInfo?,
    val apiName: String,
    val listener: AuthV4.AuthV4ConnectListener
):
    AuthV4.AuthV4MaintenanceListener {
    override fun onAuthV4Maintenance(
        result: ResultAPI,
        maintenanceInfo: ArrayList<AuthV4.AuthV4MaintenanceInfo>?
    ) {
        AuthV4Impl.isInProgressSign = false
        AuthV4Impl.onConnectFinish(result, conflictPlayerInfo, apiName, listener)
    }
}
