/*
 * Social API call to the aca_user_quit_request endpoint. After the base toResponse runs, the reply
 * is kept as a response type that adds no fields.
 */
package com.galvivo.protocol.socialapi

import com.galvivo.core.Response

/**
 * Deletes the signed-in user.
 */
class AcaUserQuitRequest : SocialApi("aca_user_quit_request") {
    class AcaUserQuitRequestResponse(coreResponse: Response) : SocialApiResponse(coreResponse)

    lateinit var response: AcaUserQuitRequestResponse
        private set

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = AcaUserQuitRequestResponse(coreResponse)
    }
}
