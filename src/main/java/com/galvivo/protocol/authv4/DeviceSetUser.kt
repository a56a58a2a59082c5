package com.galvivo.protocol.authv4

import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager

/**
 * Subscribes the account to device management with its verified phone number and registers
 * this device.
 */
class DeviceSetUser : DeviceManagementProtocol() {
    override val url: String
        get() = UrlManager.DeviceManagement.deviceSetUser

    lateinit var response: DeviceSetUserResponse
        private set

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = DeviceSetUserResponse(coreResponse)
    }

    class DeviceSetUserResponse(coreResponse: Response) : DeviceManagementResponse(coreResponse) {
        /** The registration number of this device. */
        val seq: String = data.optString("seq")
    }
}
