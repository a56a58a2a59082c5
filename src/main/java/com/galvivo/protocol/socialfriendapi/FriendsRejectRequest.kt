/*
 * Posts the JSON body to friends/reject_request. Only error_code and error_msg are read, and
 * success means transport success with error_code 0.
 */
package com.galvivo.protocol.socialfriendapi

import com.galvivo.core.Response

/**
 * Rejects the friend request of a uid.
 */
class FriendsRejectRequest : SocialFriendApi("friends/reject_request") {
    class FriendsRejectRequestResponse(coreResponse: Response) : SocialFriendApiResponse(coreResponse)

    lateinit var response: FriendsRejectRequestResponse
        private set

    /**
     * Reading response before this runs throws, since it is lateinit.
     */
    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = FriendsRejectRequestResponse(coreResponse)
    }
}
