/*
 * Posts the JSON body to message/noticount and reads the reply's message_count as an Int beside
 * the error fields.
 */
package com.galvivo.protocol.socialfriendapi

import com.galvivo.core.Response

/**
 * How many unread messages the signed-in user has.
 */
class MessageNotiCount : SocialFriendApi("message/noticount") {
    class MessageNotiCountResponse(coreResponse: Response) : SocialFriendApiResponse(coreResponse) {
        var messageCount: Int = 0

        init {
            // This checks transport success only. optInt gives 0 when message_count is absent or
            // not numeric, so 0 cannot tell "no messages" from a missing field; check isSuccess.
            if (result.isSuccess) {
                val json = contentJSONObject
                messageCount = json.optInt("message_count")
            }
        }
    }

    lateinit var response: MessageNotiCountResponse
        private set

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = MessageNotiCountResponse(coreResponse)
    }
}
