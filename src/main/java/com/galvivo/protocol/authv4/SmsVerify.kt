package com.galvivo.protocol.authv4

import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager

/**
 * Checks the SMS code the user entered against the signature of its SmsSend.
 */
class SmsVerify : DeviceManagementProtocol() {
    override val url: String
        get() = UrlManager.DeviceManagement.smsVerify

    lateinit var response: SmsVerifyResponse
        private set

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = SmsVerifyResponse(coreResponse)
    }

    class SmsVerifyResponse(coreResponse: Response) : DeviceManagementResponse(coreResponse)
}
