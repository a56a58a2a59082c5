/*
 * AuthV4 sign-out: names its URL and keeps the answer, which has no fields beyond those of
 * AuthV4Response.
 */
package com.galvivo.protocol.authv4

import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager

class SignOut : AuthV4() {

    class SignOutResponse(coreResponse: Response) : AuthV4Response(coreResponse)

    lateinit var response: SignOutResponse
        private set

    override fun url() = UrlManager.AuthV4.signOut

    override fun toResponse(coreResponse: Response) {
        response = SignOutResponse(coreResponse)
    }
}
