package com.galvivo.protocol.socialapi

import com.galvivo.core.Response

/**
 * The profile of the signed-in user, without name and image (those come from [ProfileGetUser]). The
 * reply carries the profile fields (uid, id, name, picture, comment, ...) at its top level.
 */
class UserMeEx : SocialApi("v2/user/me") {
    class UserMeExResponse(coreResponse: Response) : SocialApiResponse(coreResponse)

    lateinit var response: UserMeExResponse
        private set

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = UserMeExResponse(coreResponse)
    }
}
