/*
 * Social API call to the device/registered endpoint. After the base toResponse runs, the reply is
 * kept as a DeviceRegisteredResponse, which adds no fields.
 */
package com.galvivo.protocol.socialapi

import com.galvivo.core.Response

/**
 * Whether this device is registered to the signed-in user.
 */
class DeviceRegistered : SocialApi("device/registered") {
    class DeviceRegisteredResponse(coreResponse: Response) : SocialApiResponse(coreResponse)

    lateinit var response: DeviceRegisteredResponse
        private set

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = DeviceRegisteredResponse(coreResponse)
    }
}
