/*
 * Finishes a sign-in after the maintenance check by passing the maintenance result to
 * onSignInFinish with no player info; the maintenance info list is ignored.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import java.util.ArrayList

class SelectConflictBindMaintenanceListener(
    val apiName: String,
    val listener: AuthV4.AuthV4SignInListener
):
    AuthV4.AuthV4MaintenanceListener {
    override fun onAuthV4Maintenance(
        result: ResultAPI,
        maintenanceInfo: ArrayList<AuthV4.AuthV4MaintenanceInfo>?
    ) {
        AuthV4Impl.onSignInFinish(result, null, apiName, listener)
    }
}
