/*
 * Exchanges a guest login's authorization code for tokens and, on success, makes the guest the
 * signed-in account before reporting the result. The request sends the guest vid and authorization
 * code from the GuestLogin response together with the caller's verifier. On success the tokens go
 * into AuthAccount, the guest keys are saved, the account keys are blanked and AuthImpl state is
 * updated. On failure only a -8 result is reported. Both branches call AuthImpl.onLoginFinish on
 * the main dispatcher.
 */
package com.galvivo.auth

import com.galvivo.ResultAPI
import com.galvivo.base.Property
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.logincenter.GuestLogin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The verifier must be the value whose challenge was sent when this authorization code was issued,
 * or the exchange cannot match them. Being suspend, this must run inside a coroutine.
 */
internal suspend fun guestLoginFlow(
    login: GuestLogin,
    verifier: String,
    did: String?,
    fApiName: String,
    listener: AuthDataInterface.AuthLoginListener?
) {
    // request() is used here without a callback, so the exchange result is read directly in this
    // coroutine.
    val code = AuthNetwork.LoginCenter.exchangeCodeToToken(
        vid = login.response.guestVid,
        code = login.response.authorizationCode,
        verifier = verifier
    ).request()

    val response = code.response

    // response.isSuccess alone picks between storing the session and reporting a server failure.
    if (response.isSuccess) {
        AuthAccount.accessToken = response.accessToken
        AuthAccount.refreshToken = response.refreshToken
        // The guest vid and session key are saved with a fixed "v1" type, and the account keys are
        // blanked so the saved state describes only the guest.
        Property.INSTANCE.setValue(AuthKeys.GUEST_VID, login.response.guestVid)
        Property.INSTANCE.setValue(AuthKeys.GUEST_VID_TYPE, "v1")
        Property.INSTANCE.setValue(AuthKeys.GUEST_SESSION_KEY, login.response.guestSessionkey)
        Property.INSTANCE.setValue(AuthKeys.ACCOUNT_VID, "")
        Property.INSTANCE.setValue(AuthKeys.ACCOUNT_VID_TYPE, "")
        Property.INSTANCE.setValue(AuthKeys.ACCOUNT_SESSION_KEY, "")
        // writeProperties runs once after all six setValue calls, so the batch is saved together.
        Property.INSTANCE.writeProperties()

        LoggerImpl.i(AuthDataInterface.TAG, "[Login] [internalGuestLogin] success")

        // loginType is stored as AUTO even though the result below is reported with type GUEST.
        AuthImpl.loginType = AuthDataInterface.LoginType.AUTO
        AuthImpl.currentAccount = AuthDataInterface.Account(login.response.guestVid, null, did, login.response.guestSessionkey)
        AuthImpl.isLoginInProgress = false
        withContext(Dispatchers.Main) {
            // The errno checked here comes from the earlier guest login response, not the token
            // exchange; 2300 yields RefundUser, and both outcomes keep code 0.
            val result = if (login.response.errno == 2300) {
                ResultAPI(0, ResultAPI.Code.RefundUser, "[Login] [internalGuestLogin] success")
            } else {
                ResultAPI(0, ResultAPI.Code.Success, "[Login] [internalGuestLogin] success")
            }
            AuthImpl.onLoginFinish(
                result = result,
                type = AuthDataInterface.LoginType.GUEST,
                currentAccount = AuthImpl.currentAccount,
                recentAccount = null,
                apiName = fApiName,
                listener = listener
            )
        }
    } else {
        // The failure message is the server's error text followed by its errno in parentheses, and
        // no account is passed.
        withContext(Dispatchers.Main) {
            AuthImpl.onLoginFinish(
                result = ResultAPI(-8, ResultAPI.Code.AuthServerResponseNotSuccessful, "${response.error}(${response.errno})"),
                type = AuthDataInterface.LoginType.GUEST,
                currentAccount = null,
                recentAccount = null,
                apiName = fApiName,
                listener = listener
            )
        }
    }
}
