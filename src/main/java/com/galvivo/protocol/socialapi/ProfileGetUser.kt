package com.galvivo.protocol.socialapi

import com.galvivo.core.Response
import org.json.JSONArray

/**
 * The profile names and images of the user ids (user_id, an id or a list).
 */
class ProfileGetUser : SocialApi("profile/get_user") {
    class ProfileGetUserResponse(coreResponse: Response) : SocialApiResponse(coreResponse) {
        var dataListJsonArray: JSONArray? = null
        /** The reply's error_code; -1 when the call itself failed. */
        val resultCode: Int
            get() = errorCode

        init {
            if (result.isSuccess) {
                val json = contentJSONObject
                dataListJsonArray = json.optJSONArray("data_list")
            }
        }
    }

    lateinit var response: ProfileGetUserResponse
        private set

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = ProfileGetUserResponse(coreResponse)
    }
}
