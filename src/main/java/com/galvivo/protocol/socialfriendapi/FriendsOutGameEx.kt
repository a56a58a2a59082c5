/*
 * Posts the JSON body to v2/friends/other on the friend API and keeps the reply's friends array
 * alongside error_code and error_msg.
 */
package com.galvivo.protocol.socialfriendapi

import com.galvivo.core.Response
import org.json.JSONArray

/**
 * The friends who do not play this game, without names and images.
 */
class FriendsOutGameEx : SocialFriendApi("v2/friends/other") {
    class FriendsOutGameExResponse(coreResponse: Response) : SocialFriendApiResponse(coreResponse) {
        var friendJsonArray: JSONArray? = null

        init {
            // This is set on transport success whatever error_code says. optJSONArray returns null
            // when friends is absent or of another type.
            if (result.isSuccess) {
                val json = contentJSONObject
                friendJsonArray = json.optJSONArray("friends")
            }
        }
    }

    lateinit var response: FriendsOutGameExResponse
        private set

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = FriendsOutGameExResponse(coreResponse)
    }
}
