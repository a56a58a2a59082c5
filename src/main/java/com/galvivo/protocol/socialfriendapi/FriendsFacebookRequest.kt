package com.galvivo.protocol.socialfriendapi

import com.galvivo.core.Response

/**
 * Links the Facebook friends of a Facebook token to the user.
 */
class FriendsFacebookRequest : SocialFriendApi("friends/facebook") {
    class FriendsFacebookRequestResponse(coreResponse: Response) : SocialFriendApiResponse(coreResponse)

    lateinit var response: FriendsFacebookRequestResponse
        private set

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = FriendsFacebookRequestResponse(coreResponse)
    }
}
