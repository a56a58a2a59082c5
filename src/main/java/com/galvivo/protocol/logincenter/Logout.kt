/*
 * Login-center logout: sends the request as JSON to the logout URL through the base and keeps an
 * answer with no fields of its own; LoginCenterResponse judges success.
 */
package com.galvivo.protocol.logincenter

import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager

/**
 * Ends the session of the vid.
 */
class Logout : LoginCenter() {
    class LogoutResponse(coreResponse: Response) : LoginCenterResponse(coreResponse)

    lateinit var response: LogoutResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.LoginCenter.logout()
        coreRequest.contentType = Request.ContentType.JSON
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = LogoutResponse(coreResponse)
    }
}
