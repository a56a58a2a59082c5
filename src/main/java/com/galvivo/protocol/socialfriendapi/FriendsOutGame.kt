/*
 * Posts the JSON body to friends/other on the friend API and keeps the reply's friends array
 * beside the error fields.
 */
package com.galvivo.protocol.socialfriendapi

import com.galvivo.core.Response
import org.json.JSONArray

/**
 * The friends who do not play this game.
 */
class FriendsOutGame : SocialFriendApi("friends/other") {
    class FriendsOutGameResponse(coreResponse: Response) : SocialFriendApiResponse(coreResponse) {
        var friendJsonArray: JSONArray? = null

        init {
            // This checks transport success only, so a failed error_code can still leave an array.
            // It is null if friends is missing or not an array.
            if (result.isSuccess) {
                val json = contentJSONObject
                friendJsonArray = json.optJSONArray("friends")
            }
        }
    }

    lateinit var response: FriendsOutGameResponse
        private set

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = FriendsOutGameResponse(coreResponse)
    }
}
