/*
 * Posts to the deviceModify URL through DeviceManagementProtocol. The response adds no fields, so
 * success means resultCode 0, and data falls back to an empty object.
 */
package com.galvivo.protocol.authv4

import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager

/**
 * Renames a registered device.
 */
class DeviceModify : DeviceManagementProtocol() {
    override val url: String
        get() = UrlManager.DeviceManagement.deviceModify

    lateinit var response: DeviceModifyResponse
        private set

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = DeviceModifyResponse(coreResponse)
    }

    class DeviceModifyResponse(coreResponse: Response) : DeviceManagementResponse(coreResponse)
}
