package com.galvivo.protocol.authv4

import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager

/**
 * Sends a verification code by SMS to the given phone number, or to the account's registered
 * number when none is given; use_api names the call the code is for.
 */
class SmsSend : DeviceManagementProtocol() {
    override val url: String
        get() = UrlManager.DeviceManagement.smsSend

    lateinit var response: SmsSendResponse
        private set

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = SmsSendResponse(coreResponse)
    }

    class SmsSendResponse(coreResponse: Response) : DeviceManagementResponse(coreResponse) {
        /** Goes with the code the user enters, to SmsVerify and to the call of use_api. */
        val signature: String = data.optString("signature")
    }
}
