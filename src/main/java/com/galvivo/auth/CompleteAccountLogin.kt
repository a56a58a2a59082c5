/*
 * Finishes an account login by trading the login response's account vid and authorization code,
 * plus the caller's verifier, for OAuth tokens. If the exchange fails, it reports the error on the
 * main thread and stops. If it succeeds, it stores the tokens in AuthAccount, swaps the stored
 * guest keys for account keys, updates AuthImpl's login state and reports the result to
 * onLoginFinish on the main thread.
 */
package com.galvivo.auth

import com.galvivo.ResultAPI
import com.galvivo.base.Property
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.logincenter.Login
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun completeAccountLogin(login: Login, verifier: String, uid: String, did: String?, fApiName: String, listener: AuthDataInterface.AuthLoginListener?) {
    val oauthRes = AuthNetwork.LoginCenter.exchangeCodeToToken(
        login.response.accountVid,
        login.response.authorizationCode,
        verifier
    ).request()
    val res = oauthRes.response
    // Nothing below runs on failure, so tokens, stored keys and AuthImpl state keep their earlier
    // values.
    if (!res.isSuccess) {
        withContext(Dispatchers.Main){
            internalAccountLoginError(res, fApiName, listener)
        }
        return
    }

    AuthAccount.accessToken = res.accessToken
    AuthAccount.refreshToken = res.refreshToken

    // Guest keys are blanked so that only the account identity stays stored.
    Property.INSTANCE.setValue(AuthKeys.GUEST_VID, "")
    Property.INSTANCE.setValue(AuthKeys.GUEST_VID_TYPE, "")
    Property.INSTANCE.setValue(AuthKeys.GUEST_SESSION_KEY, "")
    Property.INSTANCE.setValue(AuthKeys.ACCOUNT_VID, login.response.accountVid)
    Property.INSTANCE.setValue(AuthKeys.ACCOUNT_VID_TYPE, "v1")
    Property.INSTANCE.setValue(AuthKeys.ACCOUNT_SESSION_KEY, login.response.accountSessionkey)
    Property.INSTANCE.setValue(AuthKeys.IS_AUTHORIZED, "true")
    // All the setValue calls above are persisted together by this one write.
    Property.INSTANCE.writeProperties()

    val msg = "[Login] [internalAccountLogin] success."

    LoggerImpl.i(AuthDataInterface.TAG, msg)

    // The state is set before the main-thread callback, so onLoginFinish and the listener see the
    // new currentAccount.
    AuthImpl.loginType = AuthDataInterface.LoginType.AUTO
    AuthImpl.currentAccount = AuthDataInterface.Account(login.response.accountVid, uid, did, login.response.accountSessionkey)
    AuthImpl.isLoginInProgress = false

    withContext(Dispatchers.Main){
        // errno 2300 reports the account as a refund user
        val result = if (login.response.errno == 2300) {
            ResultAPI(0, ResultAPI.Code.RefundUser, msg)
        } else {
            ResultAPI(0, ResultAPI.Code.Success, msg)
        }
        // A refund user still gets the account passed along, only the result code differs.
        AuthImpl.onLoginFinish(result, AuthDataInterface.LoginType.ACCOUNT, AuthImpl.currentAccount, null, fApiName, listener)
    }
}
