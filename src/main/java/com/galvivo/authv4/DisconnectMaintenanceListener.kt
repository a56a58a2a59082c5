/*
 * Ends a disconnect when a maintenance check answers. The sign-in flag is cleared first, then the
 * maintenance result itself is reported as the disconnect result, and the maintenance list is not
 * used.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import java.util.ArrayList

internal class DisconnectMaintenanceListener(
    private val fApiName: String,
    private val listener: AuthV4.AuthV4DisconnectListener?
) : AuthV4.AuthV4MaintenanceListener {
    override fun onAuthV4Maintenance(result: ResultAPI, maintenanceInfo: ArrayList<AuthV4.AuthV4MaintenanceInfo>?) {
        AuthV4Impl.isInProgressSign = false
        AuthV4Impl.onDisconnectFinish(
            result,
            fApiName,
            listener
        )
    }
}
