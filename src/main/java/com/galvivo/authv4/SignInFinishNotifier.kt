/*
 * Completes a sign-in. It notifies HiveLifecycle of the current account, logs the callback, and
 * stores the player id under authv4.sign_in_finish. It then calls the listener, which is skipped
 * when null.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.base.Property
import com.galvivo.logger.LoggerImpl
import com.galvivo.standalone.HiveLifecycle

internal fun notifySignInFinish(
        fApiName: String,
        signInResult: ResultAPI,
        playerInfo: AuthV4.PlayerInfo,
        listener: AuthV4.AuthV4SignInListener?
    ) {
        HiveLifecycle.onSignIn(AuthV4Account.toHiveAccount())

        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, signInResult.toString())
        // The property is set and written before the listener is invoked.
        Property.INSTANCE.setValue("authv4.sign_in_finish", playerInfo.playerId.toString())
        Property.INSTANCE.writeProperties()

        listener?.onAuthV4SignIn(signInResult, playerInfo)
    }
