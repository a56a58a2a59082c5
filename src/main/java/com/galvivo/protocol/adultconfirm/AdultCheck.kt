package com.galvivo.protocol.adultconfirm

import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.ProtocolResponse
import com.galvivo.protocol.UrlManager

/**
 * Asks whether the signed-in user still has to confirm being an adult. The answer is
 * `{result_code, result_msg, adult_confirm_result: "Y"|"N", adult_confirm_result_msg, auth_url}`;
 * "Y" comes with the address of the verification page.
 */
class AdultCheck : ProtocolRequest() {
    lateinit var response: AdultCheckResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AdultConfirm.adultCheck
        coreRequest.method = Request.MethodType.POST
        coreRequest.contentType = Request.ContentType.JSON
        coreRequest.body = jsonBody.toString().toByteArray()
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = AdultCheckResponse(coreResponse)
    }

    class AdultCheckResponse(coreResponse: Response) : ProtocolResponse(coreResponse) {
        var resultCode: Int = -1
        var resultMsg: String = ""

        /** "Y" when the user must verify, "N" when not; null when the answer has none. */
        var adultConfirmResult: String? = null
        var adultConfirmResultMsg: String? = null

        override val isSuccess: Boolean
            get() = resultCode == 0

        init {
            if (coreResponse.isSuccess) {
                try {
                    resultCode = contentJSONObject.getInt("result_code")
                    resultMsg = contentJSONObject.optString("result_msg")
                    adultConfirmResult = contentJSONObject.optString("adult_confirm_result").ifBlank { null }
                    adultConfirmResultMsg = contentJSONObject.optString("adult_confirm_result_msg")
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    resultCode = -1
                    resultMsg = "[Exception] $e"
                }
            }
        }
    }
}
