/*
 * AuthV4 sign-in call: names its URL and keeps the answer, wrapped so that its data object can be
 * read.
 */
package com.galvivo.protocol.authv4

import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager
import org.json.JSONObject

class SignIn : AuthV4() {

    class SignInResponse(coreResponse: Response) : AuthV4Response(coreResponse) {
        val data: JSONObject?
            get() = dataJSONObject
    }

    /**
     * Set only by toResponse; reading it before then throws.
     */
    lateinit var response: SignInResponse
        private set

    override fun url() = UrlManager.AuthV4.signIn

    override fun toResponse(coreResponse: Response) {
        response = SignInResponse(coreResponse)
    }
}
