/*
 * Posts to the deviceModifyUser URL through DeviceManagementProtocol's JSON POST. The response
 * adds no fields, so callers check resultCode, 0 on success, and resultMsg, which carries the
 * transport error on failure.
 */
package com.galvivo.protocol.authv4

import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager

/**
 * Changes the account's registered phone number, authorised by a verified signature.
 */
class DeviceModifyUser : DeviceManagementProtocol() {
    override val url: String
        get() = UrlManager.DeviceManagement.deviceModifyUser

    lateinit var response: DeviceModifyUserResponse
        private set

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = DeviceModifyUserResponse(coreResponse)
    }

    class DeviceModifyUserResponse(coreResponse: Response) : DeviceManagementResponse(coreResponse)
}
