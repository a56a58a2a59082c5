/*
 * Posts the JSON body to friends/receive_list. No list field is parsed here, so callers read the
 * received requests from jsonResponseData.
 */
package com.galvivo.protocol.socialfriendapi

import com.galvivo.core.Response

/**
 * The friend requests the user received.
 */
class FriendsReceiveList : SocialFriendApi("friends/receive_list") {
    class FriendsReceiveListResponse(coreResponse: Response) : SocialFriendApiResponse(coreResponse)

    lateinit var response: FriendsReceiveListResponse
        private set

    /**
     * The response is readable only after this call, because it is lateinit.
     */
    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = FriendsReceiveListResponse(coreResponse)
    }
}
