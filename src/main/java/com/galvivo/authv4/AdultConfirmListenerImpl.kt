/*
 * Wraps an AuthV4AdultConfirmListener so each adult-confirmation result is first logged under
 * fApiName and then handed unchanged to the wrapped listener.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.auth.AuthDataInterface
import com.galvivo.logger.LoggerImpl

internal class AdultConfirmListenerImpl(
    private val fApiName: String,
    private val listener: AuthV4.AuthV4AdultConfirmListener
) : AuthDataInterface.AuthAdultConfirmListener {
    override fun onAuthAdultConfirm(result: ResultAPI) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, "$result")
        listener.onAuthV4AdultConfirm(result)
    }
}
