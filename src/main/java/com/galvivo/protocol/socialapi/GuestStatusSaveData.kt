/*
 * Social API call to the guest/status_savedata endpoint. After the base toResponse runs, the reply
 * is kept as a GuestStatusSaveDataResponse, which adds no fields.
 */
package com.galvivo.protocol.socialapi

import com.galvivo.core.Response

/**
 * Whether the guest uid has save data.
 */
class GuestStatusSaveData : SocialApi("guest/status_savedata") {
    class GuestStatusSaveDataResponse(coreResponse: Response) : SocialApiResponse(coreResponse)

    lateinit var response: GuestStatusSaveDataResponse
        private set

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GuestStatusSaveDataResponse(coreResponse)
    }
}
