package com.galvivo.protocol.authv4

import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager

/**
 * Exchanges an authorization code (`grant_type` authorization_code, with the PKCE `code_verifier`) or a
 * refresh token (`grant_type` refresh_token) for a new access token (a JWT) and refresh token.
 */
class OauthToken : AuthV4() {

    class OauthTokenResponse(coreResponse: Response) : AuthV4Response(coreResponse) {
        val accessToken: String
            get() = dataJSONObject?.optString("access_token").orEmpty()
        val refreshToken: String
            get() = dataJSONObject?.optString("refresh_token").orEmpty()
    }

    lateinit var response: OauthTokenResponse
        private set

    override fun url() = UrlManager.AuthV4.oauthToken

    override fun toResponse(coreResponse: Response) {
        response = OauthTokenResponse(coreResponse)
    }
}
