package com.galvivo.protocol.adultconfirm

import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.UrlManager
import com.galvivo.protocol.activeuser.ActiveUser

/**
 * Whether the signed-in user must still confirm being an adult: adultConfirmResult "Y" (then the
 * page at `auth_url` confirms it) or "N".
 */
class AdultCheck : ProtocolRequest() {
    class AdultCheckResponse(coreResponse: Response) : ActiveUser.ActiveUserResponse(coreResponse) {
        var adultConfirmResult: String? = null
        var adultConfirmResultMsg: String? = null

        init {
            if (result.isSuccess) {
                adultConfirmResult = contentJSONObject.optString("adult_confirm_result", null)
                adultConfirmResultMsg = contentJSONObject.optString("adult_confirm_result_msg", null)
            }
        }
    }

    lateinit var response: AdultCheckResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AdultConfirm.getAdultCheck()
        coreRequest.contentType = Request.ContentType.JSON
        coreRequest.body = jsonBody.toString().toByteArray()
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = AdultCheckResponse(coreResponse)
    }
}
