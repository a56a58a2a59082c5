/*
 * Reports an account login failure by finishing the login with code -8 and the server's error text
 * as error(errno), with no tokens.
 */
package com.galvivo.auth

import com.galvivo.ResultAPI
import com.galvivo.protocol.logincenter.OauthToken

internal suspend fun internalAccountLoginError(exchangeResponse: OauthToken.OauthTokenResponse, fApiName: String, listener: AuthDataInterface.AuthLoginListener?) {
    AuthImpl.onLoginFinish(ResultAPI(-8, ResultAPI.Code.AuthServerResponseNotSuccessful, "${exchangeResponse.error}(${exchangeResponse.errno})"), AuthDataInterface.LoginType.ACCOUNT, null, null, fApiName, listener)
}
