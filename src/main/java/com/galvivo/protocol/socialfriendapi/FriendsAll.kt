/*
 * Posts the JSON body to friends on the friend API and keeps the reply's friends array beside
 * error_code and error_msg.
 */
package com.galvivo.protocol.socialfriendapi

import com.galvivo.core.Response
import org.json.JSONArray

/**
 * All friends of the signed-in user.
 */
class FriendsAll : SocialFriendApi("friends") {
    class FriendsAllResponse(coreResponse: Response) : SocialFriendApiResponse(coreResponse) {
        var friendJsonArray: JSONArray? = null

        init {
            // This checks transport success only, so check isSuccess too. friendJsonArray stays
            // null when friends is absent or not an array.
            if (result.isSuccess) {
                val json = contentJSONObject
                friendJsonArray = json.optJSONArray("friends")
            }
        }
    }

    lateinit var response: FriendsAllResponse
        private set

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = FriendsAllResponse(coreResponse)
    }
}
