package com.galvivo.protocol.socialapi

import com.galvivo.core.Response

/**
 * Creates a guest user; sent sealed with the key a [GuestKey] reply gave (requestType 1). The reply
 * gives the guest uid and its session (peppermint_guest).
 */
class GuestGenerate : SocialApi("guest/generate") {
    class GuestGenerateResponse(coreResponse: Response) : SocialApiResponse(coreResponse)

    lateinit var response: GuestGenerateResponse
        private set

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GuestGenerateResponse(coreResponse)
    }
}
