/*
 * Posts to the deviceDeleteUser URL through DeviceManagementProtocol's JSON POST. The response
 * adds no fields, so callers check resultCode, 0 on success, and resultMsg, which carries the
 * transport error on failure.
 */
package com.galvivo.protocol.authv4

import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager

/**
 * Ends the account's device management subscription, authorised by a verified signature.
 */
class DeviceDeleteUser : DeviceManagementProtocol() {
    override val url: String
        get() = UrlManager.DeviceManagement.deviceDeleteUser

    lateinit var response: DeviceDeleteUserResponse
        private set

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = DeviceDeleteUserResponse(coreResponse)
    }

    class DeviceDeleteUserResponse(coreResponse: Response) : DeviceManagementResponse(coreResponse)
}
