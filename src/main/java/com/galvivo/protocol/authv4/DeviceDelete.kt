/*
 * Posts to the deviceDelete URL through DeviceManagementProtocol. The response adds no fields, so
 * success means resultCode 0, and data holds the answer's data object or an empty one.
 */
package com.galvivo.protocol.authv4

import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager

/**
 * Removes a registered device.
 */
class DeviceDelete : DeviceManagementProtocol() {
    override val url: String
        get() = UrlManager.DeviceManagement.deviceDelete

    lateinit var response: DeviceDeleteResponse
        private set

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = DeviceDeleteResponse(coreResponse)
    }

    class DeviceDeleteResponse(coreResponse: Response) : DeviceManagementResponse(coreResponse)
}
