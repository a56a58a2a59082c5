/*
 * Posts the JSON body to friends/request. The reply is read only for error_code and error_msg,
 * with success meaning error_code 0.
 */
package com.galvivo.protocol.socialfriendapi

import com.galvivo.core.Response

/**
 * Asks a uid to become a friend.
 */
class FriendsRequest : SocialFriendApi("friends/request") {
    class FriendsRequestResponse(coreResponse: Response) : SocialFriendApiResponse(coreResponse)

    lateinit var response: FriendsRequestResponse
        private set

    /**
     * The response is readable only after this call.
     */
    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = FriendsRequestResponse(coreResponse)
    }
}
