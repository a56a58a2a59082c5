package com.galvivo.protocol.socialapi

import com.galvivo.core.Response

/**
 * Signs in a guest uid; sent sealed as [GuestGenerate]. The reply gives the session
 * (peppermint_guest) and the authorization code.
 */
class GuestLogin : SocialApi("guest/login") {
    class GuestLoginResponse(coreResponse: Response) : SocialApiResponse(coreResponse) {
        var authorizationCode: String = ""

        init {
            if (result.isSuccess) {
                val json = contentJSONObject
                authorizationCode = json.optString("authorization_code")
            }
        }
    }

    lateinit var response: GuestLoginResponse
        private set

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GuestLoginResponse(coreResponse)
    }
}
