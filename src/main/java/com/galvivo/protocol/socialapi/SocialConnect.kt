package com.galvivo.protocol.socialapi

import com.galvivo.core.Response

/**
 * Links a social service account to the user (the caller gives the fields).
 */
class SocialConnect : SocialApi("social/connect") {
    class SocialConnectResponse(coreResponse: Response) : SocialApiResponse(coreResponse)

    lateinit var response: SocialConnectResponse
        private set

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = SocialConnectResponse(coreResponse)
    }
}
