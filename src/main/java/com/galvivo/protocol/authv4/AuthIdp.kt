/*
 * Posts an AuthV4 request to the authIdp URL and exposes the reply's data. toResponse only builds
 * the response. data is null unless the reply's data was a JSON object.
 */
package com.galvivo.protocol.authv4

import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager
import org.json.JSONObject

class AuthIdp : AuthV4() {

    class AuthIdpResponse(coreResponse: Response) : AuthV4Response(coreResponse) {
        val data: JSONObject?
            get() = dataJSONObject
    }

    lateinit var response: AuthIdpResponse
        private set

    override fun url() = UrlManager.AuthV4.authIdp

    override fun toResponse(coreResponse: Response) {
        response = AuthIdpResponse(coreResponse)
    }
}
