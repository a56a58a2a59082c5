package com.galvivo.protocol.socialapi

import com.galvivo.core.Response

/**
 * Writes a post on the wall of the signed-in user.
 */
class WallWrite : SocialApi("wall/write") {
    class WallWriteResponse(coreResponse: Response) : SocialApiResponse(coreResponse)

    lateinit var response: WallWriteResponse
        private set

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = WallWriteResponse(coreResponse)
    }
}
