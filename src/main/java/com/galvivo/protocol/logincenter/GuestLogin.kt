/*
 * Guest sign-in on the login center. The request goes as JSON to the guestLogin URL through the
 * base. The answer yields the guest vid, session key and authorization code that the OauthToken
 * exchange needs.
 */
package com.galvivo.protocol.logincenter

import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager

/**
 * Signs in (or creates) the guest of this device; the authorization code is exchanged through
 * [OauthToken] with the PKCE verifier.
 */
class GuestLogin : LoginCenter() {
    class GuestLoginResponse(coreResponse: Response) : LoginCenterResponse(coreResponse) {
        var guestVid: String = ""
        var guestSessionkey: String = ""
        var authorizationCode: String = ""

        /**
         * All three stay empty when the call fails, and a missing key also reads as empty, so
         * check authorizationCode before exchanging it.
         */
        init {
            if (result.isSuccess) {
                val json = contentJSONObject
                guestVid = json.optString("guest_vid")
                guestSessionkey = json.optString("guest_sessionkey")
                authorizationCode = json.optString("authorization_code")
            }
        }
    }

    lateinit var response: GuestLoginResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.LoginCenter.guestLogin()
        coreRequest.contentType = Request.ContentType.JSON
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GuestLoginResponse(coreResponse)
    }
}
