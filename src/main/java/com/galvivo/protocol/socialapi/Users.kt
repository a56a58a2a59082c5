/*
 * Posts the JSON body, which carries uid_list, to users and takes the reply's users array beside
 * the error fields.
 */
package com.galvivo.protocol.socialapi

import com.galvivo.core.Response
import org.json.JSONArray

/**
 * The profiles of the uids in uid_list.
 */
class Users : SocialApi("users") {
    class UsersResponse(coreResponse: Response) : SocialApiResponse(coreResponse) {
        var uidListJsonArray: JSONArray? = null

        init {
            // This checks transport success alone, so the array can be set even when error_code is
            // non-zero. optJSONArray gives null when users is missing or not an array.
            if (result.isSuccess) {
                val json = contentJSONObject
                uidListJsonArray = json.optJSONArray("users")
            }
        }
    }

    lateinit var response: UsersResponse
        private set

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = UsersResponse(coreResponse)
    }
}
