package com.galvivo.protocol.socialapi

import com.galvivo.core.Response
import org.json.JSONArray

/**
 * The profiles of the uids in uid_list, without name and image (those come from [ProfileGetUser]).
 */
class UsersInfo : SocialApi("users/info") {
    class UsersInfoResponse(coreResponse: Response) : SocialApiResponse(coreResponse) {
        var uidListJsonArray: JSONArray? = null

        init {
            if (result.isSuccess) {
                val json = contentJSONObject
                uidListJsonArray = json.optJSONArray("users")
            }
        }
    }

    lateinit var response: UsersInfoResponse
        private set

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = UsersInfoResponse(coreResponse)
    }
}
