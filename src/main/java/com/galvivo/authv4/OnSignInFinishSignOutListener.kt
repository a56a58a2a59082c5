/*
 * Carries the API name, sign-in result and player captured at construction into a sign-out
 * callback.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl

// Reports the kept sign-in result once sign-out has finished.
class OnSignInFinishSignOutListener(private val fApiName: String,
                                    private val listener: AuthV4.AuthV4SignInListener?,
                                    private val signInResult: ResultAPI,
                                    private val playerInfo: AuthV4.PlayerInfo?)
    : AuthV4.AuthV4SignOutListener {
    /**
     * The sign-out result only goes to the callback log; if the listener is not null, it gets the
     * stored sign-in result and player unchanged.
     */
    override fun onAuthV4SignOut(result: ResultAPI) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
        listener?.onAuthV4SignIn(signInResult, playerInfo)
    }

}
