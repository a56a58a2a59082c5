/*
 * Completes a guest login by first recording uid and session through AuthImpl, then handing the
 * GuestLogin response JSON to the listener.
 */
package com.galvivo.social

import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.auth.AuthImpl
import com.galvivo.protocol.socialapi.GuestLogin

internal fun completeGuestLogin(uid: String,
    uidSession: String,
    listener: SocialHive.AsyncRequestListener,
    resultApi: ResultAPI,
    requestApi: GuestLogin) {
    AuthImpl.onC2SModuleLogin(uid, uidSession)
    listener.onComplete(resultApi, requestApi.response.jsonResponseData)
}
