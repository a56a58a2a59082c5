/*
 * Posts the JSON body to user/me/notifications and wraps the reply; success needs both transport
 * success and error_code 0.
 */
package com.galvivo.protocol.socialapi

import com.galvivo.core.Response

/**
 * The notifications of the signed-in user.
 */
class UserMeNotification : SocialApi("user/me/notifications") {
    class UserMeNotificationResponse(coreResponse: Response) : SocialApiResponse(coreResponse)

    lateinit var response: UserMeNotificationResponse
        private set

    /**
     * Reading response before this call throws, since it is lateinit.
     */
    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = UserMeNotificationResponse(coreResponse)
    }
}
