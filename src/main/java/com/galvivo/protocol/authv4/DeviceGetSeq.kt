package com.galvivo.protocol.authv4

import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager

/**
 * Looks up the registration number of the device with the given device key.
 */
class DeviceGetSeq : DeviceManagementProtocol() {
    override val url: String
        get() = UrlManager.DeviceManagement.deviceGetSeq

    lateinit var response: DeviceGetSeqResponse
        private set

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = DeviceGetSeqResponse(coreResponse)
    }

    class DeviceGetSeqResponse(coreResponse: Response) : DeviceManagementResponse(coreResponse) {
        /** Blank when the device is not registered. */
        val seq: String = data.optString("seq")
    }
}
