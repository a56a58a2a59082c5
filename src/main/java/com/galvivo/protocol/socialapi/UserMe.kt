package com.galvivo.protocol.socialapi

import com.galvivo.core.Response

/**
 * The profile of the signed-in user. The reply carries the profile fields (uid, id, name, picture,
 * comment, ...) at its top level.
 */
class UserMe : SocialApi("user/me") {
    class UserMeResponse(coreResponse: Response) : SocialApiResponse(coreResponse)

    lateinit var response: UserMeResponse
        private set

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = UserMeResponse(coreResponse)
    }
}
