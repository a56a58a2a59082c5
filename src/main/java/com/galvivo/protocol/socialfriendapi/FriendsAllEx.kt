/*
 * Posts the JSON body to v2/friends on the friend API and keeps the reply's friends array; the
 * reply is parsed like the friends variant.
 */
package com.galvivo.protocol.socialfriendapi

import com.galvivo.core.Response
import org.json.JSONArray

/**
 * All friends of the signed-in user, without names and images.
 */
class FriendsAllEx : SocialFriendApi("v2/friends") {
    class FriendsAllExResponse(coreResponse: Response) : SocialFriendApiResponse(coreResponse) {
        var friendJsonArray: JSONArray? = null

        init {
            // This is filled on transport success even if error_code is non-zero. It is null when
            // the reply has no friends array.
            if (result.isSuccess) {
                val json = contentJSONObject
                friendJsonArray = json.optJSONArray("friends")
            }
        }
    }

    lateinit var response: FriendsAllExResponse
        private set

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = FriendsAllExResponse(coreResponse)
    }
}
