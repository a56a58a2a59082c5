/*
 * Posts to the authIdpToken URL and reads the provider user id and token out of the reply's data
 * object. Both are null when data is not an object.
 */
package com.galvivo.protocol.authv4

import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager

class AuthIdpToken : AuthV4() {

    class AuthIdpTokenResponse(coreResponse: Response) : AuthV4Response(coreResponse) {
        val idpUserId: String?
            get() = dataJSONObject?.optString("idp_user_id")
        val idpToken: String?
            get() = dataJSONObject?.optString("idp_token")
    }

    lateinit var response: AuthIdpTokenResponse
        private set

    override fun url() = UrlManager.AuthV4.authIdpToken

    override fun toResponse(coreResponse: Response) {
        response = AuthIdpTokenResponse(coreResponse)
    }
}
