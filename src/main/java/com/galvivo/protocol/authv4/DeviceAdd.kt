package com.galvivo.protocol.authv4

import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager

/**
 * Registers this device with the account, authorised by a verified signature.
 */
class DeviceAdd : DeviceManagementProtocol() {
    override val url: String
        get() = UrlManager.DeviceManagement.deviceAdd

    lateinit var response: DeviceAddResponse
        private set

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = DeviceAddResponse(coreResponse)
    }

    class DeviceAddResponse(coreResponse: Response) : DeviceManagementResponse(coreResponse) {
        /** The registration number of this device. */
        val seq: String = data.optString("seq")
    }
}
