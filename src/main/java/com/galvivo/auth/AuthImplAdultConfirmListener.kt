/*
 * Wraps another adult-confirmation listener: each callback result is first logged under the stored
 * API name, then passed unchanged to the wrapped listener.
 */
package com.galvivo.auth

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl

class AuthImplAdultConfirmListener(private val fApiName: String, private val listener: AuthDataInterface.AuthAdultConfirmListener) : AuthDataInterface.AuthAdultConfirmListener {
    override fun onAuthAdultConfirm(result: ResultAPI) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
        listener.onAuthAdultConfirm(result)
    }
}
