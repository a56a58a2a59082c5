/*
 * Posts the JSON body to friends/game on the friend API and exposes the reply's friends array
 * alongside the error fields.
 */
package com.galvivo.protocol.socialfriendapi

import com.galvivo.core.Response
import org.json.JSONArray

/**
 * The friends who play this game.
 */
class FriendsInGame : SocialFriendApi("friends/game") {
    class FriendsInGameResponse(coreResponse: Response) : SocialFriendApiResponse(coreResponse) {
        var friendJsonArray: JSONArray? = null

        init {
            // This checks transport success, not error_code, so pair it with isSuccess.
            // optJSONArray yields null for a missing or non-array friends field.
            if (result.isSuccess) {
                val json = contentJSONObject
                friendJsonArray = json.optJSONArray("friends")
            }
        }
    }

    lateinit var response: FriendsInGameResponse
        private set

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = FriendsInGameResponse(coreResponse)
    }
}
