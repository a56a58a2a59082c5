package com.galvivo.protocol.socialapi

import com.galvivo.core.Response

/**
 * A public key and a signature to seal the next guest request with; for a guest uid, bound to the
 * PKCE challenge.
 */
class GuestKey : SocialApi("guest/key") {
    class GuestKeyResponse(coreResponse: Response) : SocialApiResponse(coreResponse)

    lateinit var response: GuestKeyResponse
        private set

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GuestKeyResponse(coreResponse)
    }
}
