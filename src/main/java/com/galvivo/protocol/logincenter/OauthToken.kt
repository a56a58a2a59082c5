/*
 * Token call of the login center: the request goes as JSON to the oauthToken URL through the base.
 * The base reads the answer first, then its two tokens are copied out.
 */
package com.galvivo.protocol.logincenter

import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager

/**
 * Exchanges an authorization code (grant_type authorization_code) or a refresh token (grant_type
 * refresh_token) for an access and a refresh token.
 */
class OauthToken : LoginCenter() {
    class OauthTokenResponse(coreResponse: Response) : LoginCenterResponse(coreResponse) {
        var accessToken: String = ""
        var refreshToken: String = ""

        init {
            // Only a successful result fills the tokens. Otherwise both stay empty, as does any
            // token the server leaves out, so a blank accessToken means there is no usable token.
            if (result.isSuccess) {
                val json = contentJSONObject
                accessToken = json.optString("access_token")
                refreshToken = json.optString("refresh_token")
            }
        }
    }

    lateinit var response: OauthTokenResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.LoginCenter.oauthToken()
        coreRequest.contentType = Request.ContentType.JSON
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = OauthTokenResponse(coreResponse)
    }
}
