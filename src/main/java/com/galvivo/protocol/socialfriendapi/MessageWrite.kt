package com.galvivo.protocol.socialfriendapi

import com.galvivo.core.Response

/**
 * Sends a message (or an invitation) to the uids in uid.
 */
class MessageWrite : SocialFriendApi("message/write") {
    class MessageWriteResponse(coreResponse: Response) : SocialFriendApiResponse(coreResponse)

    lateinit var response: MessageWriteResponse
        private set

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = MessageWriteResponse(coreResponse)
    }
}
