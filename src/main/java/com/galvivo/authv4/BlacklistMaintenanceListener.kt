/*
 * Forwards a maintenance callback to the caller's listener on the main looper. It logs the result
 * first, then delivers the list captured at construction in place of the list passed in.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl
import java.util.ArrayList

internal class BlacklistMaintenanceListener(
    private val fApiName: String,
    private val listener: AuthV4.AuthV4MaintenanceListener,
    private val infoList: ArrayList<AuthV4.AuthV4MaintenanceInfo>
) : AuthV4.AuthV4MaintenanceListener {
    override fun onAuthV4Maintenance(result: ResultAPI, maintenanceInfo: ArrayList<AuthV4.AuthV4MaintenanceInfo>?) {
        // Posting moves the callback onto the main thread, whatever thread calls in.
        AuthV4Impl.mainLooperHandler.post {
            LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
            listener.onAuthV4Maintenance(result, infoList)
        }
    }
}
