/*
 * Posts to the customAuthSignInIdp URL. The response exposes the reply's data object, which is
 * null when data was absent or not an object.
 */
package com.galvivo.protocol.authv4

import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager
import org.json.JSONObject

class CustomAuthSignInIdp : AuthV4() {

    class CustomAuthSignInIdpResponse(coreResponse: Response) : AuthV4Response(coreResponse) {
        val data: JSONObject?
            get() = dataJSONObject
    }

    lateinit var response: CustomAuthSignInIdpResponse
        private set

    override fun url() = UrlManager.AuthV4.customAuthSignInIdp

    override fun toResponse(coreResponse: Response) {
        response = CustomAuthSignInIdpResponse(coreResponse)
    }
}
