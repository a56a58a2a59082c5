package com.galvivo.protocol.socialapi

import com.galvivo.core.Response

/**
 * Exchanges an authorization code (grant_type authorization_code, with the PKCE verifier) or a
 * refresh token (grant_type refresh_token, the token as code) for the social access and refresh
 * token.
 */
class AcaGetAuthToken : SocialApi("oauth/token") {
    class AcaGetAuthTokenResponse(coreResponse: Response) : SocialApiResponse(coreResponse) {
        var accessToken: String = ""
        var refreshToken: String = ""
        /** The reply's error_code; -1 when the call itself failed. */
        val resCode: Int
            get() = errorCode
        val resMsg: String
            get() = errorMsg

        init {
            if (result.isSuccess) {
                val json = contentJSONObject
                accessToken = json.optString("access_token")
                refreshToken = json.optString("refresh_token")
            }
        }
    }

    lateinit var response: AcaGetAuthTokenResponse
        private set

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = AcaGetAuthTokenResponse(coreResponse)
    }
}
