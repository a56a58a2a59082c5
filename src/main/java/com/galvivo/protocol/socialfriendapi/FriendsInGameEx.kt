/*
 * Posts the JSON body to v2/friends/game on the friend API and keeps the reply's friends array
 * alongside error_code and error_msg.
 */
package com.galvivo.protocol.socialfriendapi

import com.galvivo.core.Response
import org.json.JSONArray

/**
 * The friends who play this game, without names and images.
 */
class FriendsInGameEx : SocialFriendApi("v2/friends/game") {
    class FriendsInGameExResponse(coreResponse: Response) : SocialFriendApiResponse(coreResponse) {
        var friendJsonArray: JSONArray? = null

        init {
            // This is set on transport success regardless of error_code. It stays null when
            // friends is missing or not a JSON array.
            if (result.isSuccess) {
                val json = contentJSONObject
                friendJsonArray = json.optJSONArray("friends")
            }
        }
    }

    lateinit var response: FriendsInGameExResponse
        private set

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = FriendsInGameExResponse(coreResponse)
    }
}
