package com.galvivo.protocol.socialapi

import com.galvivo.core.Response

/**
 * Any social API the web pages name: posted to its subPath (requestType 2).
 */
class UndefinedRequest : SocialApi("") {
    class UndefinedRequestResponse(coreResponse: Response) : SocialApiResponse(coreResponse)

    lateinit var response: UndefinedRequestResponse
        private set

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = UndefinedRequestResponse(coreResponse)
    }
}
