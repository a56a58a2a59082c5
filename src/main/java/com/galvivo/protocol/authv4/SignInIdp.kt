/*
 * AuthV4 sign-in through an identity provider: names its URL and keeps the wrapped answer, whose
 * data is read as an object.
 */
package com.galvivo.protocol.authv4

import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager
import org.json.JSONObject

class SignInIdp : AuthV4() {

    class SignInIdpResponse(coreResponse: Response) : AuthV4Response(coreResponse) {
        /**
         * Read anew from the response on each access.
         */
        val data: JSONObject?
            get() = dataJSONObject
    }

    lateinit var response: SignInIdpResponse
        private set

    override fun url() = UrlManager.AuthV4.signInIdp

    override fun toResponse(coreResponse: Response) {
        response = SignInIdpResponse(coreResponse)
    }
}
