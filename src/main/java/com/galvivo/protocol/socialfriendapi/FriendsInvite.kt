/*
 * Posts the JSON body to friends/invite on the friend API. Only the reply's friends array is
 * pulled out; any messages field stays in jsonResponseData.
 */
package com.galvivo.protocol.socialfriendapi

import com.galvivo.core.Response
import org.json.JSONArray

/**
 * The users the signed-in user invited (friends), and the invitation messages received (messages).
 */
class FriendsInvite : SocialFriendApi("friends/invite") {
    class FriendsInviteResponse(coreResponse: Response) : SocialFriendApiResponse(coreResponse) {
        var friendJsonArray: JSONArray? = null

        init {
            // This is filled whenever transport succeeds, even with a non-zero error_code. It is
            // null when friends is absent or not an array.
            if (result.isSuccess) {
                val json = contentJSONObject
                friendJsonArray = json.optJSONArray("friends")
            }
        }
    }

    lateinit var response: FriendsInviteResponse
        private set

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = FriendsInviteResponse(coreResponse)
    }
}
