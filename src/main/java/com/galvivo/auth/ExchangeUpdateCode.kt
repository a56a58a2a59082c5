/*
 * Trades the authorization code from an update response, together with the verifier, for access
 * and refresh tokens and stores them on AuthAccount; on failure it reports a login result to the
 * listener instead.
 */
package com.galvivo.auth

import com.galvivo.ResultAPI
import com.galvivo.protocol.logincenter.OauthToken
import com.galvivo.protocol.logincenter.Update
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Exchanges the authorization code of [update] for the account's tokens; true on success. A
 * failure is reported to [listener].
 */
suspend fun exchangeUpdateCode(update: Update, verifier: String, fApiName: String, listener: AuthDataInterface.AuthLoginListener?): Boolean {
    val authorizationCode: String = update.response.authorizationCode
    // The request's result is cast to OauthToken, so any other type throws a ClassCastException
    // out of this function.
    val exchangeToken: OauthToken = (AuthNetwork.LoginCenter.exchangeCodeToToken(update.response.accountVid, authorizationCode, verifier).request() as OauthToken)
    val response = exchangeToken.response
    if (response.isSuccess) {
        AuthAccount.accessToken = response.accessToken
        AuthAccount.refreshToken = response.refreshToken
    } else {
        // The failure is reported on the main dispatcher, with the message built as error(errno)
        // from the server response.
        withContext(Dispatchers.Main) {
            AuthImpl.onLoginFinish(
                ResultAPI(
                    -8,
                    ResultAPI.Code.AuthServerResponseNotSuccessful,
                    "${response.error}(${response.errno})"
                ), AuthDataInterface.LoginType.ACCOUNT, null, null, fApiName, listener
            )
        }
    }
    // By the time false is returned, the listener has already been notified through onLoginFinish.
    return response.isSuccess
}
