/*
 * Adapts a maintenance result into the end of initialization, using the AuthInitResult captured
 * when this listener was created.
 */
package com.galvivo.auth

import com.galvivo.ResultAPI

internal class MaintenancePopupInitListener(
    private val authInitResult: AuthDataInterface.AuthInitResult
) : AuthDataInterface.AuthMaintenanceListener {

    override fun onAuthMaintenance(
        result: ResultAPI,
        authMaintenanceInfo: AuthDataInterface.AuthMaintenanceInfo?
    ) {
        // A result for which isSuccess is true completes initialization; any other result is
        // reported as an initialization failure.
        if (result.isSuccess) {
            AuthImpl.onInitializeSuccess(authInitResult, true)
        }
        else {
            AuthImpl.onInitializeFail(result)
        }
    }
}
