/*
 * Login-center sign-out: the request goes as JSON to the signOut URL through the base. The answer,
 * which has no fields of its own, is built after the base has read it.
 */
package com.galvivo.protocol.logincenter

import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager

/**
 * Ends the session of the vid and forgets the device's sign-in.
 */
class SignOut : LoginCenter() {
    class SignOutResponse(coreResponse: Response) : LoginCenterResponse(coreResponse)

    lateinit var response: SignOutResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.LoginCenter.signOut()
        coreRequest.contentType = Request.ContentType.JSON
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = SignOutResponse(coreResponse)
    }
}
