/*
 * AuthV4 player sign-in: names its URL and keeps the wrapped answer. Unlike the other sign-in
 * calls here, its data is read as an array.
 */
package com.galvivo.protocol.authv4

import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager
import org.json.JSONArray

class SignInPlayer : AuthV4() {

    class SignInPlayerResponse(coreResponse: Response) : AuthV4Response(coreResponse) {
        val data: JSONArray?
            get() = dataJSONArray
    }

    /**
     * Set by toResponse; reading it first throws.
     */
    lateinit var response: SignInPlayerResponse
        private set

    override fun url() = UrlManager.AuthV4.signInPlayer

    override fun toResponse(coreResponse: Response) {
        response = SignInPlayerResponse(coreResponse)
    }
}
