/*
 * Posts the JSON body to user/modify_info and reads only error_code and error_msg from the reply.
 */
package com.galvivo.protocol.socialapi

import com.galvivo.core.Response

/**
 * Sets the comment of the signed-in user.
 */
class UserModify : SocialApi("user/modify_info") {
    class UserModifyResponse(coreResponse: Response) : SocialApiResponse(coreResponse)

    lateinit var response: UserModifyResponse
        private set

    /**
     * The response is readable only after this call.
     */
    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = UserModifyResponse(coreResponse)
    }
}
