package com.galvivo.protocol.socialapi

import com.galvivo.core.Response

/**
 * The profile of the user whose uid is the subPath. The reply carries the profile fields (uid, id,
 * name, picture, comment, ...) at its top level.
 */
class UserEx : SocialApi("user") {
    class UserExResponse(coreResponse: Response) : SocialApiResponse(coreResponse)

    lateinit var response: UserExResponse
        private set

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = UserExResponse(coreResponse)
    }
}
