package com.galvivo.protocol.authv4

import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager
import org.json.JSONArray

/**
 * Reads the account's registered phone number and devices; result code 3102 means the account
 * is not subscribed.
 */
class DeviceGet : DeviceManagementProtocol() {
    override val url: String
        get() = UrlManager.DeviceManagement.deviceGet

    lateinit var response: DeviceGetResponse
        private set

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = DeviceGetResponse(coreResponse)
    }

    class DeviceGetResponse(coreResponse: Response) : DeviceManagementResponse(coreResponse) {
        val phoneCode: String = data.optString("phone_code")
        val phoneNumber: String = data.optString("phone_number")

        /** The registered devices: {seq, os, device_model, device_name, add_date}. */
        val device: JSONArray? = data.optJSONArray("device")
    }
}
